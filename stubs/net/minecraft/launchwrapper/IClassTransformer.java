// Stand-in for launchwrapper's net.minecraft.launchwrapper.IClassTransformer (the host cannot be had here).
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
