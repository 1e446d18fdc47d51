// Stand-in for launchwrapper's net.minecraft.launchwrapper.LaunchClassLoader (the host cannot be had here):
// it defines the game's and the mods' classes itself, passing their bytes through the registered
// transformers, and leaves the libraries and the launcher to its parent.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {
    /**
     * A fixed list: launchwrapper also lets callers add exclusions with addClassLoaderExclusion.
     */
    private static final String[] PARENT_PACKAGES = { "java.", "javax.", "sun.", "org.lwjgl.",
            "org.apache.logging.", "org.objectweb.asm.", "net.minecraft.launchwrapper." };

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    private final List<File> modJars = new ArrayList<File>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    public void registerTransformer(String transformerClassName) throws Exception {
        // A failure here propagates, where launchwrapper logs it and goes on.
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
    }

    public List<IClassTransformer> getTransformers() {
        return transformers;
    }

    // The jars whose coremod also holds FML mods (FMLCorePluginContainsFMLMod).
    public List<File> getModJars() {
        return modJars;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String parentPackage : PARENT_PACKAGES) {
            if (name.startsWith(parentPackage))
                return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null)
                return type;
            URL source = findResource(name.replace('.', '/') + ".class");
            if (source == null)
                return super.loadClass(name, resolve);
            byte[] bytes = readClass(name, source);
            for (IClassTransformer transformer : transformers)
                bytes = transformer.transform(name, name, bytes);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static byte[] readClass(String name, URL source) throws ClassNotFoundException {
        try {
            InputStream input = source.openStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) > 0;)
                    output.write(buffer, 0, read);
                return output.toByteArray();
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
