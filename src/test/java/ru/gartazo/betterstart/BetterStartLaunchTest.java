/*
 * Starts the game once for the whole class through Launch.main, with the packaged mod jar in mods/
 * and a hand-written config/splash.properties, then checks what the mod changed: the registered
 * transformer, the proxy, the window title and icons, the splash settings and the drawn loading
 * screen. Several tests build their own launch class loader over the same game directory and reach
 * ProgressManager, SplashProgress and BetterStartSplash through it. The push, pop and drawProgress
 * helpers drive progress bars and record the texts the splash draws. Each test that calls
 * Display.create destroys the display in a finally block.
 */
package ru.gartazo.betterstart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

// Starts the game once, as the README's start command does, with the packaged mod jar in mods/;
// the game's and the mod's classes are reached through the launch class loader that the start made.
public class BetterStartLaunchTest {
    /**
     * The splash test expects these exact bytes back, so SplashProgress must not rewrite the file
     * even though its start() stores its config. The file asks for the splash off, a white
     * background and a custom logo, so the mod's own values can be told apart from the file's.
     */
    private static final byte[] SPLASH_PROPERTIES =
            "enabled=false\nbackground=0xFFFFFF\nlogoTexture=custom.png\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Set once in startGame and read by every test and by newMinecraft.
     */
    private static File gameDir;

    @BeforeClass
    public static void startGame() throws Exception {
        // A fresh temporary directory, so mods/ holds only this jar and config/ only the file
        // written below.
        gameDir = Files.createTempDirectory("betterstart").toFile();
        new File(gameDir, "mods").mkdirs();
        new File(gameDir, "config").mkdirs();
        // The modJar system property must name the built jar; without it Paths.get gets null and
        // the start fails before any test runs.
        Files.copy(Paths.get(System.getProperty("modJar")), new File(gameDir, "mods/betterstart.jar").toPath());
        Files.write(new File(gameDir, "config/splash.properties").toPath(), SPLASH_PROPERTIES);
        // Launch.main leaves Launch.classLoader set after the game has started, and the tests read
        // the mod's classes through it.
        Launch.main(new String[] { "--username", "Player", "--gameDir", gameDir.getPath() });
    }

    @Test
    public void coremodRegistersItsTransformerFromTheManifest() {
        // Only betterstart.jar sits in mods/, so a count of one means its plugin named exactly one
        // transformer class.
        assertEquals(1, Launch.classLoader.getTransformers().size());
        assertEquals("ru.gartazo.betterstart.core.BetterStartTransformer",
                Launch.classLoader.getTransformers().get(0).getClass().getName());
    }

    @Test
    public void modInitHasTheClientProxy() throws Exception {
        // proxy is a public static field, so it is read with a null receiver.
        Object proxy = Launch.classLoader.loadClass("ru.gartazo.betterstart.BetterStart").getField("proxy").get(null);
        assertEquals("ru.gartazo.betterstart.ClientProxy", proxy.getClass().getName());
    }

    @Test
    public void windowTitleIsUsernameAndBrand() {
        // The title the started game left on the window; "Player" is the username passed in
        // startGame.
        assertEquals("Player | STALKER V4", Display.getTitle());
    }

    @Test
    public void windowTitleIsBrandAloneWithoutUsername() throws Exception {
        // A separate loader lets the static title method be called with a hand-made Minecraft
        // instead of the started game.
        LaunchClassLoader loader = Launch.createClassLoader(gameDir);
        Method title = loader.loadClass("ru.gartazo.betterstart.core.BetterStartSplash")
                .getMethod("getWindowTitle", loader.loadClass("net.minecraft.client.Minecraft"));
        // A null session and a blank name give the same result: the brand alone.
        assertEquals("STALKER V4", title.invoke(null, newMinecraft(loader, null)));
        assertEquals("STALKER V4", title.invoke(null, newMinecraft(loader, "  ")));
    }

    @Test
    public void windowGetsTheThreeBundledIcons() throws Exception {
        Field field = Display.class.getDeclaredField("icons");
        field.setAccessible(true);
        ByteBuffer[] icons = (ByteBuffer[]) field.get(null);
        int[] sizes = new int[icons.length];
        // Each icon buffer holds 4 bytes per pixel of a square image: a 128 x 128 icon has 65536
        // bytes, 65536 / 4 = 16384, and the square root of that is 128.
        for (int i = 0; i < icons.length; i++)
            sizes[i] = (int) Math.sqrt(icons[i].remaining() / 4);
        assertArrayEquals(new int[] { 128, 32, 16 }, sizes);
    }

    @Test
    public void splashOverridesAndKeepsSplashProperties() throws Exception {
        Class<?> splash = Launch.classLoader.loadClass("cpw.mods.fml.client.SplashProgress");
        // The file says enabled=false and background=0xFFFFFF, so these values can only come from
        // the mod.
        assertEquals(true, staticField(splash, "enabled"));
        assertEquals(0x05080B, staticField(splash, "backgroundColor"));
        // access$100 is the accessor that returns logoTexture; its location must stay the default
        // mojang.png, not the custom.png from the file.
        Method logoTexture = splash.getDeclaredMethod("access$100");
        logoTexture.setAccessible(true);
        Object logo = logoTexture.invoke(null);
        Field location = logo.getClass().getDeclaredField("location");
        location.setAccessible(true);
        assertEquals("textures/gui/title/mojang.png", location.get(logo));
        assertArrayEquals(SPLASH_PROPERTIES, Files.readAllBytes(new File(gameDir, "config/splash.properties").toPath()));
    }

    @Test
    public void loadingScreenDrawsBackgroundAndBar() throws Exception {
        LaunchClassLoader loader = Launch.createClassLoader(gameDir);
        // start() looks up the data directory through Minecraft, so a Minecraft is built in this
        // loader first.
        newMinecraft(loader, "Player");
        Object bar = push(loader, "Loading", 4);
        // One step of four done, so the bar is a quarter full.
        bar.getClass().getMethod("step", String.class).invoke(bar, "Mods");
        Class<?> splash = loader.loadClass("cpw.mods.fml.client.SplashProgress");
        // The splash thread takes over this context and finish() makes it current here again, so
        // the pixel reads below see the last frame.
        Display.create();
        try {
            splash.getMethod("start").invoke(null);
            // Gives the splash thread time to draw frames before finish() stops it.
            Thread.sleep(1500);
            splash.getMethod("finish").invoke(null);

            int width = Display.getWidth();
            int height = Display.getHeight();
            // The reference colour is the bundled splash.png at (80, 45), with the alpha masked
            // off.
            int placeholder = ImageIO.read(getClass().getResource("/assets/betterstart/textures/gui/splash.png"))
                    .getRGB(80, 45) & 0xFFFFFF;
            assertEquals(Integer.toHexString(placeholder), Integer.toHexString(pixel(width / 2, height / 2)));
            // The bottom-right corner, where SplashProgress draws the Forge logo, must show only
            // the background.
            assertEquals("no Forge logo", Integer.toHexString(placeholder), Integer.toHexString(pixel(width - 48, height - 48)));
            // Recomputes the mod's bar width. For an 854 px window: 854 * 0.52 = 444.08, which
            // lies within 360..620, and 854 - 96 = 758, so the width is 444.08 and barLeft =
            // round(427 - 222.04) = 205.
            float barWidth = Math.min(Math.max(360.0f, Math.min(620.0f, width * 0.52f)), Math.max(240.0f, width - 96.0f));
            int barLeft = Math.round(width / 2 - barWidth / 2);
            // 20 px inside the left end of the bar row is filled (a quarter done); 20 px inside
            // the right end is not.
            assertTrue(isOrange(pixel(barLeft + 20, height - 71)));
            assertTrue(!isOrange(pixel(Math.round(barLeft + barWidth - 20), height - 71)));
        } finally {
            Display.destroy();
        }
    }

    @Test
    public void progressStatusIsTheInnermostBarsTitleAndMessage() throws Exception {
        LaunchClassLoader loader = Launch.createClassLoader(gameDir);
        // Each case gives a title, a message (null means no step) and the text expected. A title
        // equal to the message is drawn once, an empty title gives the message alone, and an empty
        // title with no step gives "Loading".
        String[][] cases = { { "Forge", "Loading mods", "Forge: Loading mods" }, { "Forge", "Forge", "Forge" },
                { "", "Loading mods", "Loading mods" }, { "", null, "Loading" } };
        Display.create();
        try {
            for (String[] expected : cases) {
                // The outer bar makes the tested bar the innermost one.
                Object outer = push(loader, "Outer", 1);
                Object bar = push(loader, expected[0], 1);
                if (expected[1] != null)
                    bar.getClass().getMethod("step", String.class).invoke(bar, expected[1]);
                List<String> drawn = drawProgress(loader, 1);
                assertTrue(expected[2] + " in " + drawn, drawn.contains(expected[2]));
                // Popped innermost first, so ProgressManager is empty again for the next case.
                pop(loader, bar);
                pop(loader, outer);
            }
        } finally {
            Display.destroy();
        }
    }

    @Test
    public void progressPercentFollowsNestedBarsUpTo99() throws Exception {
        LaunchClassLoader loader = Launch.createClassLoader(gameDir);
        Object outer = push(loader, "Loading", 4);
        Object inner = push(loader, "Mods", 2);
        Method step = outer.getClass().getMethod("step", String.class);
        step.invoke(outer, "one");
        step.invoke(outer, "two");
        // Outer is now 2 of 4 and inner 2 of 2, and the drawn figure is expected to be 50%.
        step.invoke(inner, "a");
        step.invoke(inner, "b");
        Display.create();
        try {
            List<String> drawn = drawProgress(loader, 15);
            assertEquals("50%", drawn.get(drawn.size() - 1));
            // With outer at 4 of 4 every bar is complete, yet the figure must stop at 99%.
            step.invoke(outer, "three");
            step.invoke(outer, "four");
            drawn = drawProgress(loader, 15);
            assertEquals("99%", drawn.get(drawn.size() - 1));
        } finally {
            Display.destroy();
        }
    }

    // Draws frames of the BetterStart bar, 0.1 s apart, and returns the texts of the last one.
    @SuppressWarnings("unchecked")
    private static List<String> drawProgress(LaunchClassLoader loader, int frames) throws Exception {
        // Loaded through the launch loader, so it extends that loader's FontRenderer and fits
        // drawProgress's parameter type.
        Object font = loader.loadClass(RecordingFontRenderer.class.getName()).newInstance();
        Method draw = loader.loadClass("ru.gartazo.betterstart.core.BetterStartSplash").getMethod("drawProgress",
                loader.loadClass("net.minecraft.client.gui.FontRenderer"), int.class, int.class);
        // Read by reflection, because the instance's class comes from another loader and cannot be
        // cast here.
        List<String> drawn = (List<String>) font.getClass().getField("drawn").get(font);
        for (int frame = 0; frame < frames; frame++) {
            Thread.sleep(100);
            // Cleared before each frame, so only the last frame's texts are returned.
            drawn.clear();
            draw.invoke(null, font, 854, 480);
        }
        return drawn;
    }

    private static Object newMinecraft(LaunchClassLoader loader, String username) throws Exception {
        Class<?> session = loader.loadClass("net.minecraft.util.Session");
        // A null username gives a null Session rather than a Session with a null name.
        return loader.loadClass("net.minecraft.client.Minecraft").getConstructor(session, File.class)
                .newInstance(username == null ? null : session.getConstructor(String.class).newInstance(username), gameDir);
    }

    private static Object push(LaunchClassLoader loader, String title, int steps) throws Exception {
        return loader.loadClass("cpw.mods.fml.common.ProgressManager").getMethod("push", String.class, int.class)
                .invoke(null, title, steps);
    }

    private static void pop(LaunchClassLoader loader, Object bar) throws Exception {
        Class<?> progress = loader.loadClass("cpw.mods.fml.common.ProgressManager");
        progress.getMethod("pop", bar.getClass()).invoke(null, bar);
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // The colour of the last frame at x, y from the top left of the window (Mesa's software GL keeps it
    // in the back buffer after the swap).
    private static int pixel(int x, int y) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(4);
        GL11.glReadBuffer(GL11.GL_BACK);
        // GL counts rows from the bottom, so row y from the top is height - 1 - y.
        GL11.glReadPixels(x, Display.getHeight() - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        // Packs the red, green and blue bytes into 0xRRGGBB and drops the alpha.
        return (rgba.get(0) & 0xFF) << 16 | (rgba.get(1) & 0xFF) << 8 | rgba.get(2) & 0xFF;
    }

    private static boolean isOrange(int rgb) {
        // Red above 150 and blue below 100 counts as orange; green is not checked.
        return (rgb >> 16 & 0xFF) > 150 && (rgb & 0xFF) < 100;
    }

    // Records the texts that the splash draws; it is loaded through the launch class loader.
    public static class RecordingFontRenderer extends FontRenderer {
        public final List<String> drawn = new ArrayList<String>();

        @Override
        public int func_78276_b(String text, int x, int y, int rgb) {
            // Records the text and returns x unchanged, so nothing is drawn and no GL calls are
            // made.
            drawn.add(text);
            return x;
        }
    }
}
