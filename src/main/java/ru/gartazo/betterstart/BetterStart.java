/*
 * Registers the mod with Forge Mod Loader for Minecraft 1.7.10 only. Its init handler passes the
 * initialization event to a proxy that matches the running side.
 */
package ru.gartazo.betterstart;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("MissingPackageInfo")
@Mod(
    modid = BetterStart.MODID,
    version = Tags.VERSION,
    name = BetterStart.NAME,
    acceptedMinecraftVersions = "[1.7.10]")
public final class BetterStart {

    public static final String MODID = "betterstart";
    public static final String NAME = "BetterStart";

    public static final Logger LOG = LogManager.getLogger(MODID);

    /**
     * FML fills this field before any event handler runs: ClientProxy on the client, CommonProxy
     * on a dedicated server. init relies on it being set.
     */
    @SidedProxy(
        clientSide = "ru.gartazo.betterstart.ClientProxy",
        serverSide = "ru.gartazo.betterstart.CommonProxy")
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
    }
}
