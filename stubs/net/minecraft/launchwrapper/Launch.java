// Stand-in for launchwrapper's net.minecraft.launchwrapper.Launch, the game's launcher (the host cannot be had
// here): --username NAME, --gameDir DIR (default: the working directory). It registers the coremods of the
// jars in DIR/mods as FML does, then starts Minecraft through the launch class loader.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.lwjgl.opengl.Display;

public class Launch {
    public static LaunchClassLoader classLoader;

    public static void main(String[] args) throws Exception {
        String username = "Player";
        File gameDir = new File(".");
        // Unlike launchwrapper, which parses options with joptsimple, this loop takes words in
        // pairs, skips an unknown option together with the word after it, and ignores a trailing
        // lone word.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--username".equals(args[i]))
                username = args[i + 1];
            else if ("--gameDir".equals(args[i]))
                gameDir = new File(args[i + 1]);
        }

        classLoader = createClassLoader(gameDir);
        Thread.currentThread().setContextClassLoader(classLoader);
        Class<?> session = classLoader.loadClass("net.minecraft.util.Session");
        Class<?> minecraft = classLoader.loadClass("net.minecraft.client.Minecraft");
        Object game = minecraft.getConstructor(session, File.class)
                .newInstance(session.getConstructor(String.class).newInstance(username), gameDir);
        minecraft.getMethod("startGame").invoke(game);
        Display.destroy();
    }

    // The launch class loader over the classpath and DIR/mods, with each jar's FMLCorePlugin created,
    // given its injectData call and its transformers registered.
    public static LaunchClassLoader createClassLoader(File gameDir) throws Exception {
        String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] sources = new URL[classpath.length];
        for (int i = 0; i < classpath.length; i++)
            sources[i] = new File(classpath[i]).toURI().toURL();
        LaunchClassLoader loader = new LaunchClassLoader(sources);

        File[] jars = new File(gameDir, "mods").listFiles();
        if (jars == null)
            return loader;
        Arrays.sort(jars);
        for (File jar : jars) {
            if (!jar.getName().endsWith(".jar"))
                continue;
            loader.addURL(jar.toURI().toURL());
            JarFile jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            jarFile.close();
            String pluginClass = manifest == null ? null : manifest.getMainAttributes().getValue("FMLCorePlugin");
            if (pluginClass == null)
                continue;

            System.out.println("[FML] Loading coremod " + pluginClass + " from " + jar.getName());
            Object plugin = loader.loadClass(pluginClass).newInstance();
            plugin.getClass().getMethod("injectData", Map.class).invoke(plugin, new HashMap<String, Object>());
            for (String transformer : (String[]) plugin.getClass().getMethod("getASMTransformerClass").invoke(plugin)) {
                System.out.println("[FML] Registering transformer " + transformer);
                loader.registerTransformer(transformer);
            }
            if ("true".equals(manifest.getMainAttributes().getValue("FMLCorePluginContainsFMLMod")))
                loader.getModJars().add(jar);
        }
        return loader;
    }
}
