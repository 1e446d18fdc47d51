// Stand-in for Minecraft 1.7.10's net.minecraft.client.Minecraft (the host cannot be had here): its startup
// opens the window, shows Forge's splash and loads the mods as FML does, then the stand-in game ends.
package net.minecraft.client;

import cpw.mods.fml.client.SplashProgress;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.ProgressManager;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.util.Session;

import org.lwjgl.opengl.Display;

public class Minecraft {
    private static final String[] LOADING_PHASES =
            { "Construction", "PreInitialization", "Initialization", "PostInitialization", "LoadComplete" };
    private static final long STEP_PAUSE_MILLIS = 700L;
    private static Minecraft theMinecraft;

    public final File mcDataDir;
    private final Session session;

    public Minecraft(Session session, File mcDataDir) {
        this.session = session;
        this.mcDataDir = mcDataDir;
        theMinecraft = this;
    }

    // getMinecraft
    public static Minecraft func_71410_x() {
        return theMinecraft;
    }

    // getSession
    public Session func_110432_I() {
        return session;
    }

    public void startGame() throws Exception {
        Display.setTitle("Minecraft 1.7.10");
        // Both icons are zero-filled buffers, where the game reads its 16 and 32 pixel icon images
        // from its assets.
        Display.setIcon(new ByteBuffer[] { ByteBuffer.allocate(16 * 16 * 4), ByteBuffer.allocate(32 * 32 * 4) });
        Display.create();
        SplashProgress.start();
        loadMods();
        SplashProgress.finish();
    }

    // FML's part: every @Mod class in the coremod jars that contain FML mods is created, its static
    // @SidedProxy fields get their client side, and its @Mod.EventHandler methods get the init event.
    private void loadMods() throws Exception {
        LaunchClassLoader loader = (LaunchClassLoader) getClass().getClassLoader();
        List<Class<?>> modClasses = new ArrayList<Class<?>>();
        // Only the classes in these jars are searched for @Mod, where FML scans every jar in the
        // mods folder.
        for (File jar : loader.getModJars()) {
            JarFile jarFile = new JarFile(jar);
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                String name = entry.getName();
                if (!name.endsWith(".class"))
                    continue;
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(Mod.class))
                    modClasses.add(type);
            }
            jarFile.close();
        }

        List<Object> mods = new ArrayList<Object>();
        ProgressManager.ProgressBar phases = ProgressManager.push("Loading", LOADING_PHASES.length);
        for (String phase : LOADING_PHASES) {
            phases.step(phase);
            ProgressManager.ProgressBar bar = ProgressManager.push(phase, modClasses.size());
            for (int i = 0; i < modClasses.size(); i++) {
                Class<?> type = modClasses.get(i);
                bar.step(type.getAnnotation(Mod.class).name());
                // Only construction and the init event reach a mod; FML also sends pre-init,
                // post-init and load-complete events to their handlers.
                if (phase.equals("Construction"))
                    mods.add(construct(type, loader));
                else if (phase.equals("Initialization"))
                    initialize(mods.get(i));
                // FML does not pause between steps.
                Thread.sleep(STEP_PAUSE_MILLIS);
            }
            ProgressManager.pop(bar);
        }
        ProgressManager.pop(phases);
        System.out.println("[FML] Loaded " + modClasses.size() + " mod(s)");
    }

    private static Object construct(Class<?> type, ClassLoader loader) throws Exception {
        Object mod = type.newInstance();
        for (Field field : type.getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null && Modifier.isStatic(field.getModifiers()))
                field.set(null, Class.forName(proxy.clientSide(), true, loader).newInstance());
        }
        return mod;
    }

    private static void initialize(Object mod) throws Exception {
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && Arrays.equals(method.getParameterTypes(),
                    new Class<?>[] { FMLInitializationEvent.class }))
                method.invoke(mod, new FMLInitializationEvent());
        }
    }
}
