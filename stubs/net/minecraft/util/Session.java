// Stand-in for Minecraft's net.minecraft.util.Session: the player's login (the host cannot be had here).
package net.minecraft.util;

public class Session {
    private final String username;

    public Session(String username) {
        this.username = username;
    }

    // getUsername
    public String func_111285_a() {
        return username;
    }
}
