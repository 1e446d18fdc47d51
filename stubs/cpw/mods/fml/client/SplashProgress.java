// Stand-in for Forge's cpw.mods.fml.client.SplashProgress, the loading screen drawn while FML loads
// (the host cannot be had here). It has the shape that BetterStartTransformer's patterns match: the
// accessors carry the names javac gives synthetic ones, and the runner is the top-level class
// SplashProgress$3 below (no anonymous classes in this file, so no generated name meets it).
package cpw.mods.fml.client;

import cpw.mods.fml.common.ProgressManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class SplashProgress {
    static boolean enabled;
    static int backgroundColor;
    static int fontColor;
    static int barBorderColor;
    static int barColor;
    static int barBackgroundColor;
    static Texture logoTexture;
    static Texture forgeTexture;
    static SplashFontRenderer fontRenderer;
    static volatile boolean done;
    static Thread thread;
    static final Properties config = new Properties();

    static String getString(String key, String def) {
        String value = config.getProperty(key, def);
        config.setProperty(key, value);
        return value;
    }

    public static void start() {
        File configFile = new File(Minecraft.func_71410_x().mcDataDir, "config/splash.properties");
        try {
            Reader reader = new FileReader(configFile);
            config.load(reader);
            reader.close();
        } catch (IOException e) {
            // No file yet: the defaults are written below.
        }

        enabled = Boolean.parseBoolean(getString("enabled", "true"));
        backgroundColor = Integer.decode(getString("background", "0xFFFFFF"));
        fontColor = Integer.decode(getString("font", "0x000000"));
        barBorderColor = Integer.decode(getString("barBorder", "0xC0C0C0"));
        barColor = Integer.decode(getString("bar", "0xCB3D35"));
        barBackgroundColor = Integer.decode(getString("barBackground", "0xFFFFFF"));
        String logo = getString("logoTexture", "textures/gui/title/mojang.png");
        String forge = getString("forgeTexture", "fml:textures/gui/forge.gif");

        try {
            configFile.getParentFile().mkdirs();
            Writer writer = new FileWriter(configFile);
            config.store(writer, "Splash screen properties");
            writer.close();
        } catch (IOException e) {
            System.err.println("Could not save the splash screen properties: " + e);
        }

        if (!enabled)
            return;
        logoTexture = new Texture(logo);
        forgeTexture = new Texture(forge);
        fontRenderer = new SplashFontRenderer();
        Display.releaseContext();
        done = false;
        thread = new Thread(new SplashProgress$3(), "Splash");
        thread.start();
    }

    public static void finish() {
        if (!enabled)
            return;
        done = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Forge's finish() also deletes the font, logo and Forge textures after joining the
        // thread; this stub only makes the display current again.
        Display.makeCurrent();
    }

    static Texture access$100() {
        return logoTexture;
    }

    static Texture access$200() {
        return forgeTexture;
    }

    static SplashFontRenderer access$300() {
        return fontRenderer;
    }

    static int access$500() {
        return backgroundColor;
    }

    static int access$1000() {
        return fontColor;
    }

    static int access$1100() {
        return barBorderColor;
    }

    static int access$1200() {
        return barBackgroundColor;
    }

    static int access$1300() {
        return barColor;
    }

    // Minecraft's art is not here: each texture is one flat grey texel, named by its location.
    static class Texture {
        final String location;
        final int name;

        Texture(String location) {
            this.location = location;
            name = GL11.glGenTextures();
            bind();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            ByteBuffer texel = BufferUtils.createByteBuffer(4).putInt(0, 0x808080FF);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texel);
        }

        void bind() {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        }
    }

    static class SplashFontRenderer extends FontRenderer {
    }
}

// The splash thread: draws frames on the window until finish().
class SplashProgress$3 implements Runnable {
    @Override
    public void run() {
        Display.makeCurrent();
        while (!SplashProgress.done) {
            Iterator<ProgressManager.ProgressBar> bars = ProgressManager.barIterator();
            ProgressManager.ProgressBar outer = bars.hasNext() ? bars.next() : null;
            ProgressManager.ProgressBar inner = outer;
            while (bars.hasNext())
                inner = bars.next();
            int background = SplashProgress.access$500();
            int w = Display.getWidth();
            int h = Display.getHeight();

            GL11.glViewport(0, 0, w, h);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glOrtho(320 - w / 2, 320 + w / 2, 240 + h / 2, 240 - h / 2, -1, 1);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
            GL11.glClearColor((background >> 16 & 0xFF) / 255.0f, (background >> 8 & 0xFF) / 255.0f,
                    (background & 0xFF) / 255.0f, 1.0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

            // Mojang logo
            setColor(SplashProgress.access$500());
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            SplashProgress.access$100().bind();
            quad(320 - 128, 240 - 128, 256, 256);
            GL11.glDisable(GL11.GL_TEXTURE_2D);

            // the outer and the inner progress bar
            GL11.glPushMatrix();
            GL11.glTranslatef(320 - 200, 240 + h / 2 - 100, 0);
            drawBar(outer);
            GL11.glTranslatef(0, 40, 0);
            drawBar(inner);
            GL11.glPopMatrix();

            // Forge logo
            setColor(SplashProgress.access$500());
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            SplashProgress.access$200().bind();
            quad(320 + w / 2 - 80, 240 + h / 2 - 80, 64, 64);
            GL11.glDisable(GL11.GL_TEXTURE_2D);

            Display.update();
            LockSupport.parkNanos(15000000L);
        }
        Display.releaseContext();
    }

    private void setColor(int color) {
        GL11.glColor3ub((byte) (color >> 16), (byte) (color >> 8), (byte) color);
    }

    private void drawBar(ProgressManager.ProgressBar bar) {
        if (bar == null)
            return;
        SplashProgress.access$300().func_78276_b(bar.getTitle() + " - " + bar.getMessage(), 0, 0,
                SplashProgress.access$1000());
        setColor(SplashProgress.access$1100());
        quad(0, 14, 400, 16);
        setColor(SplashProgress.access$1200());
        quad(1, 15, 398, 14);
        setColor(SplashProgress.access$1300());
        quad(1, 15, 398 * bar.getStep() / Math.max(1, bar.getSteps()), 14);
    }

    private static void quad(int x, int y, int width, int height) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x, y + height);
        GL11.glVertex2f(x + width, y + height);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
    }
}
