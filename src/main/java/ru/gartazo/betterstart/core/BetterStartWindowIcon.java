/*
 * Sets the application's window and taskbar icon from bundled PNG resources, and on Windows the
 * process AppUserModelID, using reflection throughout so that missing LWJGL, JNA, SDL or AWT
 * Taskbar classes only skip a step. apply() runs four steps in order: AppUserModelID, AWT taskbar
 * icon, LWJGL Display icon buffers, then native Win32 class and window icons loaded from a
 * temporary .ico file built from the 16 and 32 pixel PNGs. Static flags make each step stop after
 * its first success and limit each kind of warning to one per process, so callers may invoke
 * apply() repeatedly. State is plain static fields with no synchronization.
 */
package ru.gartazo.betterstart.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BetterStartWindowIcon
{
    private static final Logger LOG = LogManager.getLogger("betterstart");

    private static final String ICON_SOURCE_RESOURCE = "/assets/betterstart/textures/gui/stalker_icon.png";
    private static final String ICON_16_RESOURCE = "/assets/betterstart/textures/gui/stalker_icon_16.png";
    private static final String ICON_32_RESOURCE = "/assets/betterstart/textures/gui/stalker_icon_32.png";
    private static final String DEFAULT_WINDOWS_APP_USER_MODEL_ID = "ru.gartazo.stalkerv4";

    /**
     * Win32 constants passed to User32 calls: IMAGE_ICON and LR_LOADFROMFILE for LoadImage,
     * WM_SETICON with ICON_SMALL or ICON_BIG as its wParam, and the GCLP indices that select the
     * class big and small icon slots for SetClassLong(Ptr)W.
     */
    private static final int IMAGE_ICON = 1;
    private static final int LR_LOADFROMFILE = 0x00000010;
    private static final int WM_SETICON = 0x0080;
    private static final int ICON_SMALL = 0;
    private static final int ICON_BIG = 1;
    private static final int GCLP_HICON = -14;
    private static final int GCLP_HICONSM = -34;

    /**
     * Each applied flag is set only after its step succeeds, so a failed or skipped step is
     * attempted again on the next apply() call.
     */
    private static boolean displayIconApplied;
    private static boolean taskbarIconApplied;
    private static boolean windowsWindowIconApplied;
    private static boolean windowsAppUserModelIdApplied;
    /**
     * Once-only warning switches: after the first failure of a step is logged, later failures of
     * the same step are swallowed without logging.
     */
    private static boolean warningLogged;
    private static boolean taskbarWarningLogged;
    private static boolean windowsWindowIconWarningLogged;
    private static boolean appUserModelIdWarningLogged;
    /**
     * Cached .ico path, reused while the file still exists; the two handles loaded from it stay
     * referenced here after the class and window icons are set.
     */
    private static Path windowsIconFile;
    private static Object windowsBigIcon;
    private static Object windowsSmallIcon;

    private BetterStartWindowIcon()
    {
    }

    /**
     * Performs only the AppUserModelID step and none of the icon work, so it can run before any
     * window exists.
     */
    public static void applyProcessHints()
    {
        applyWindowsAppUserModelId();
    }

    /**
     * Steps that throw from inside the try (reading the source image, the Display icon) abort the
     * remaining steps; the taskbar and Win32 steps catch their own errors, so their failures never
     * stop the sequence.
     */
    public static void apply()
    {
        applyWindowsAppUserModelId();

        try
        {
            BufferedImage sourceIcon = readImage(ICON_SOURCE_RESOURCE);
            applyTaskbarIcon(sourceIcon);
            applyDisplayIcon(sourceIcon);
            applyWindowsWindowIcon();
        }
        catch (Exception e)
        {
            if (!warningLogged)
            {
                warningLogged = true;
                LOG.warn("Failed to update BetterStart window icon", e);
            }
        }
    }

    /**
     * The icon array argument is ignored; the bundled icons are applied instead and the constant 3
     * is returned whatever the outcome.
     */
    public static int apply(ByteBuffer[] ignoredVanillaIcons)
    {
        apply();
        return 3;
    }

    private static ByteBuffer readIcon(String resource) throws IOException
    {
        return toIconBuffer(readImage(resource));
    }

    /**
     * Runs only while the Display is not yet created and only once; the buffers are ordered source
     * image first, then the 32 and 16 pixel resources.
     */
    private static void applyDisplayIcon(BufferedImage sourceIcon) throws Exception
    {
        if (displayIconApplied || isDisplayCreated())
        {
            return;
        }

        invokeDisplaySetIcon(new ByteBuffer[] {
                toIconBuffer(sourceIcon),
                readIcon(ICON_32_RESOURCE),
                readIcon(ICON_16_RESOURCE)
        });
        displayIconApplied = true;
    }

    /**
     * Any reflection failure, including a missing Display class, reports true so that
     * applyDisplayIcon skips rather than calling setIcon.
     */
    private static boolean isDisplayCreated()
    {
        try
        {
            return ((Boolean) getDisplayClass().getMethod("isCreated").invoke(null)).booleanValue();
        }
        catch (Throwable ignored)
        {
            return true;
        }
    }

    private static void invokeDisplaySetIcon(ByteBuffer[] icons) throws Exception
    {
        getDisplayClass().getMethod("setIcon", ByteBuffer[].class).invoke(null, (Object) icons);
    }

    /**
     * The lwjglx Display class is preferred; the standard LWJGL class is tried only when that one
     * is absent, and its ClassNotFoundException propagates.
     */
    private static Class<?> getDisplayClass() throws ClassNotFoundException
    {
        try
        {
            return Class.forName("org.lwjglx.opengl.Display");
        }
        catch (ClassNotFoundException ignored)
        {
            return Class.forName("org.lwjgl.opengl.Display");
        }
    }

    /**
     * Throws IOException when the resource is missing or ImageIO finds no decoder for it; the
     * stream is closed in every case.
     */
    private static BufferedImage readImage(String resource) throws IOException
    {
        InputStream input = BetterStartWindowIcon.class.getResourceAsStream(resource);

        if (input == null)
        {
            throw new IOException("Missing bundled resource " + resource);
        }

        try
        {
            BufferedImage image = ImageIO.read(input);

            if (image == null)
            {
                throw new IOException("Could not decode " + resource);
            }

            return image;
        }
        finally
        {
            closeQuietly(input);
        }
    }

    /**
     * Converts every pixel from the ARGB int that getRGB returns into four RGBA bytes in row-major
     * order, producing width times height times 4 bytes.
     */
    private static ByteBuffer toIconBuffer(BufferedImage image)
    {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);

        for (int i = 0; i < pixels.length; i++)
        {
            int pixel = pixels[i];
            // ARGB -> RGBA
            buffer.putInt((pixel << 8) | ((pixel >> 24) & 0xff));
        }

        // Flip resets position to zero and sets the limit to the bytes written, so the receiver
        // reads the whole image.
        buffer.flip();
        return buffer;
    }

    /**
     * Windows only; the java.awt.Taskbar API is reached by reflection so the class still loads on
     * runtimes without it, where the step is skipped and retried on each call.
     */
    private static void applyTaskbarIcon(BufferedImage image)
    {
        if (taskbarIconApplied || !isWindows())
        {
            return;
        }

        try
        {
            Class<?> taskbarClass = Class.forName("java.awt.Taskbar");

            if (!((Boolean) taskbarClass.getMethod("isTaskbarSupported").invoke(null)).booleanValue())
            {
                return;
            }

            Object taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
            Class<?> featureClass = Class.forName("java.awt.Taskbar$Feature");
            Object iconImageFeature = findEnumConstant(featureClass, "ICON_IMAGE");

            // If the ICON_IMAGE feature constant is not found, the support check is skipped and
            // setIconImage is attempted directly.
            if (iconImageFeature != null
                    && !((Boolean) taskbarClass.getMethod("isSupported", featureClass).invoke(taskbar, iconImageFeature)).booleanValue())
            {
                return;
            }

            Method setIconImage = taskbarClass.getMethod("setIconImage", Image.class);

            setIconImage.invoke(taskbar, image);
            taskbarIconApplied = true;
        }
        catch (ClassNotFoundException e)
        {
            // Taskbar API is not available on this runtime.
        }
        catch (Throwable t)
        {
            if (!taskbarWarningLogged)
            {
                taskbarWarningLogged = true;
                LOG.warn("Failed to update BetterStart taskbar icon", t);
            }
        }
    }

    /**
     * Needs a nonzero HWND; when none is available yet the method returns without setting the
     * flag, so a later apply() retries.
     */
    private static void applyWindowsWindowIcon()
    {
        if (windowsWindowIconApplied || !isWindows())
        {
            return;
        }

        try
        {
            long hwndValue = getWin32WindowHandle();

            if (hwndValue == 0L)
            {
                return;
            }

            Object hwnd = newNativeHandle("com.sun.jna.platform.win32.WinDef$HWND", hwndValue);
            Path iconFile = getWindowsIconFile();
            // Both sizes come from the same .ico file; LoadImage picks the entry matching the
            // requested 32 or 16 pixel size.
            windowsBigIcon = loadWindowsIcon(iconFile, 32);
            windowsSmallIcon = loadWindowsIcon(iconFile, 16);

            // The class icons are replaced and WM_SETICON is also posted to the window itself,
            // covering windows that use either source.
            setWindowsClassIcon(hwnd, GCLP_HICON, windowsBigIcon);
            setWindowsClassIcon(hwnd, GCLP_HICONSM, windowsSmallIcon);
            postWindowsIconMessage(hwnd, ICON_BIG, windowsBigIcon);
            postWindowsIconMessage(hwnd, ICON_SMALL, windowsSmallIcon);

            windowsWindowIconApplied = true;
        }
        catch (ClassNotFoundException e)
        {
            // JNA or SDL is not available; skip silently.
        }
        catch (Throwable t)
        {
            if (!windowsWindowIconWarningLogged)
            {
                windowsWindowIconWarningLogged = true;
                LOG.warn("Failed to update BetterStart Win32 window icon", t);
            }
        }
    }

    /**
     * Resolves the native HWND through SDL: Display.getWindow yields the SDL window pointer, its
     * property set is fetched, and the Win32 HWND pointer property is read with 0 as the default
     * when absent.
     */
    private static long getWin32WindowHandle() throws Exception
    {
        long sdlWindow = getSdlWindowHandle();

        if (sdlWindow == 0L)
        {
            return 0L;
        }

        Class<?> videoClass = Class.forName("org.lwjgl.sdl.SDLVideo");
        Class<?> propertiesClass = Class.forName("org.lwjgl.sdl.SDLProperties");
        int properties = ((Integer) videoClass.getMethod("SDL_GetWindowProperties", Long.TYPE).invoke(null, sdlWindow)).intValue();
        String hwndProperty = (String) videoClass.getField("SDL_PROP_WINDOW_WIN32_HWND_POINTER").get(null);

        return ((Long) propertiesClass.getMethod("SDL_GetPointerProperty", Integer.TYPE, CharSequence.class, Long.TYPE)
                .invoke(null, properties, hwndProperty, 0L)).longValue();
    }

    /**
     * Any failure or a non-numeric return yields 0, which callers treat as no window yet.
     */
    private static long getSdlWindowHandle()
    {
        try
        {
            Object value = getDisplayClass().getMethod("getWindow").invoke(null);
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }
        catch (Throwable ignored)
        {
            return 0L;
        }
    }

    /**
     * Throws IOException when LoadImage returns a null or zero handle; otherwise wraps the
     * returned HANDLE in an HICON.
     */
    private static Object loadWindowsIcon(Path iconFile, int size) throws Exception
    {
        Class<?> user32Class = Class.forName("com.sun.jna.platform.win32.User32");
        Class<?> hInstanceClass = Class.forName("com.sun.jna.platform.win32.WinDef$HINSTANCE");
        Class<?> handleClass = Class.forName("com.sun.jna.platform.win32.WinNT$HANDLE");
        Class<?> hIconClass = Class.forName("com.sun.jna.platform.win32.WinDef$HICON");
        Object user32 = user32Class.getField("INSTANCE").get(null);
        Object handle = user32Class.getMethod("LoadImage", hInstanceClass, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                .invoke(user32, null, iconFile.toString(), Integer.valueOf(IMAGE_ICON), Integer.valueOf(size), Integer.valueOf(size), Integer.valueOf(LR_LOADFROMFILE));

        if (isNullNativeHandle(handle))
        {
            throw new IOException("User32.LoadImage failed for " + iconFile);
        }

        return hIconClass.getConstructor(handleClass).newInstance(handle);
    }

    /**
     * The 64-bit check chooses the pointer-sized SetClassLongPtrW or SetClassLongW, and the icon
     * is passed as a raw pointer built from its handle value.
     */
    private static void setWindowsClassIcon(Object hwnd, int classIconIndex, Object icon) throws Exception
    {
        invokeUser32Function(is64BitProcess() ? "SetClassLongPtrW" : "SetClassLongW", Long.TYPE, new Object[] {
                hwnd,
                Integer.valueOf(classIconIndex),
                createNativePointer(getNativeHandleValue(icon))
        });
    }

    /**
     * PostMessage queues WM_SETICON asynchronously, so this returns before the window processes it
     * and the call's result is not checked.
     */
    private static void postWindowsIconMessage(Object hwnd, int iconType, Object icon) throws Exception
    {
        Class<?> user32Class = Class.forName("com.sun.jna.platform.win32.User32");
        Class<?> hwndClass = Class.forName("com.sun.jna.platform.win32.WinDef$HWND");
        Class<?> wParamClass = Class.forName("com.sun.jna.platform.win32.WinDef$WPARAM");
        Class<?> lParamClass = Class.forName("com.sun.jna.platform.win32.WinDef$LPARAM");
        Object user32 = user32Class.getField("INSTANCE").get(null);
        Object wParam = wParamClass.getConstructor(Long.TYPE).newInstance(Long.valueOf(iconType));
        Object lParam = lParamClass.getConstructor(Long.TYPE).newInstance(Long.valueOf(getNativeHandleValue(icon)));

        user32Class.getMethod("PostMessage", hwndClass, Integer.TYPE, wParamClass, lParamClass)
                .invoke(user32, hwnd, Integer.valueOf(WM_SETICON), wParam, lParam);
    }

    private static Object newNativeHandle(String handleClassName, long pointerValue) throws Exception
    {
        Class<?> pointerClass = Class.forName("com.sun.jna.Pointer");
        Class<?> handleClass = Class.forName(handleClassName);

        return handleClass.getConstructor(pointerClass).newInstance(createNativePointer(pointerValue));
    }

    private static Object createNativePointer(long pointerValue) throws Exception
    {
        return Class.forName("com.sun.jna.Pointer").getMethod("createConstant", Long.TYPE)
                .invoke(null, Long.valueOf(pointerValue));
    }

    /**
     * Reads the handle's underlying Pointer and converts it to its raw address; a null pointer
     * gives 0.
     */
    private static long getNativeHandleValue(Object handle) throws Exception
    {
        Class<?> pointerTypeClass = Class.forName("com.sun.jna.PointerType");
        Object pointer = pointerTypeClass.getMethod("getPointer").invoke(handle);

        return getNativePointerValue(pointer);
    }

    private static boolean isNullNativeHandle(Object handle) throws Exception
    {
        return handle == null || getNativeHandleValue(handle) == 0L;
    }

    private static long getNativePointerValue(Object pointer) throws Exception
    {
        if (pointer == null)
        {
            return 0L;
        }

        Class<?> pointerClass = Class.forName("com.sun.jna.Pointer");
        return ((Long) pointerClass.getMethod("nativeValue", pointerClass).invoke(null, pointer)).longValue();
    }

    /**
     * Looks up the named export from user32 by name on every call and invokes it with the given
     * return type.
     */
    private static Object invokeUser32Function(String name, Class<?> returnType, Object[] arguments) throws Exception
    {
        Class<?> functionClass = Class.forName("com.sun.jna.Function");
        Object function = functionClass.getMethod("getFunction", String.class, String.class)
                .invoke(null, "user32", name);

        return functionClass.getMethod("invoke", Class.class, Object[].class)
                .invoke(function, returnType, arguments);
    }

    /**
     * True when the JVM reports a 64-bit data model or the OS architecture string contains 64.
     */
    private static boolean is64BitProcess()
    {
        return "64".equals(System.getProperty("sun.arch.data.model", ""))
                || System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Builds the .ico in memory: a 6-byte header (reserved 0, type 1 for icon, entry count), one
     * 16-byte directory entry per image, then the PNG data in the same order.
     */
    private static Path getWindowsIconFile() throws IOException
    {
        if (windowsIconFile != null && Files.isRegularFile(windowsIconFile))
        {
            return windowsIconFile;
        }

        IconFileEntry[] entries = new IconFileEntry[] {
                createIconFileEntry(ICON_16_RESOURCE),
                createIconFileEntry(ICON_32_RESOURCE)
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        writeShortLE(output, 0);
        writeShortLE(output, 1);
        writeShortLE(output, entries.length);

        // Image data starts right after the header and directory; with two entries the first PNG
        // starts at 6 + 2 * 16 = 38 and the second at 38 plus the first PNG's length.
        int offset = 6 + entries.length * 16;

        for (int i = 0; i < entries.length; i++)
        {
            IconFileEntry entry = entries[i];

            output.write(toIcoSizeByte(entry.width));
            output.write(toIcoSizeByte(entry.height));
            // The color-count and reserved bytes are zero, then one plane and 32 bits per pixel.
            output.write(0);
            output.write(0);
            writeShortLE(output, 1);
            writeShortLE(output, 32);
            writeIntLE(output, entry.png.length);
            writeIntLE(output, offset);

            offset += entry.png.length;
        }

        for (int i = 0; i < entries.length; i++)
        {
            output.write(entries[i].png, 0, entries[i].png.length);
        }

        // The temp file is deleted when the JVM exits, and the cached path is rebuilt if the file
        // has disappeared.
        windowsIconFile = Files.createTempFile("betterstart-window-icon-", ".ico");
        Files.write(windowsIconFile, output.toByteArray());
        windowsIconFile.toFile().deleteOnExit();
        return windowsIconFile;
    }

    /**
     * Decodes the resource and re-encodes it as PNG, so the .ico embeds PNG data whatever the
     * source encoding; a false return from ImageIO.write means no PNG writer.
     */
    private static IconFileEntry createIconFileEntry(String resource) throws IOException
    {
        BufferedImage image = readImage(resource);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        if (!ImageIO.write(image, "png", output))
        {
            throw new IOException("Could not encode " + resource);
        }

        return new IconFileEntry(image.getWidth(), image.getHeight(), output.toByteArray());
    }

    /**
     * The ICO directory stores sizes in one byte, where 0 means 256; sizes of 256 and above map to
     * 0 and smaller ones keep their low byte.
     */
    private static int toIcoSizeByte(int size)
    {
        return size >= 256 ? 0 : size & 0xFF;
    }

    /**
     * Writes the low byte first, as the ICO format stores its fields little-endian; e.g. 32
     * becomes 0x20 0x00.
     */
    private static void writeShortLE(ByteArrayOutputStream output, int value)
    {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
    }

    private static void writeIntLE(ByteArrayOutputStream output, int value)
    {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
        output.write((value >> 16) & 0xFF);
        output.write((value >> 24) & 0xFF);
    }

    /**
     * The ID comes from the betterstart.appUserModelId system property, falling back to the
     * default; a blank value skips the step.
     */
    private static void applyWindowsAppUserModelId()
    {
        if (windowsAppUserModelIdApplied || !isWindows())
        {
            return;
        }

        String appUserModelId = System.getProperty("betterstart.appUserModelId", DEFAULT_WINDOWS_APP_USER_MODEL_ID);

        if (appUserModelId == null || appUserModelId.trim().length() == 0)
        {
            return;
        }

        try
        {
            Class<?> shell32Class = Class.forName("com.sun.jna.platform.win32.Shell32");
            Class<?> wStringClass = Class.forName("com.sun.jna.WString");
            Field instanceField = shell32Class.getField("INSTANCE");
            Constructor<?> wStringConstructor = wStringClass.getConstructor(String.class);
            Method setAppUserModelId = shell32Class.getMethod("SetCurrentProcessExplicitAppUserModelID", wStringClass);
            Object result = setAppUserModelId.invoke(instanceField.get(null), wStringConstructor.newInstance(appUserModelId));

            // A failing HRESULT leaves the flag unset without logging, so the call is repeated on
            // the next apply().
            if (isSuccessResult(result))
            {
                windowsAppUserModelIdApplied = true;
            }
        }
        catch (ClassNotFoundException e)
        {
            // JNA is not available; skip silently.
        }
        catch (Throwable t)
        {
            if (!appUserModelIdWarningLogged)
            {
                appUserModelIdWarningLogged = true;
                LOG.warn("Failed to update BetterStart Windows AppUserModelID", t);
            }
        }
    }

    /**
     * Returns null when the class is not an enum or has no constant with that name.
     */
    private static Object findEnumConstant(Class<?> enumClass, String name)
    {
        Object[] constants = enumClass.getEnumConstants();

        if (constants == null)
        {
            return null;
        }

        for (int i = 0; i < constants.length; i++)
        {
            Object constant = constants[i];

            if (constant instanceof Enum && name.equals(((Enum) constant).name()))
            {
                return constant;
            }
        }

        return null;
    }

    /**
     * A null result counts as success; numbers and objects exposing intValue succeed when
     * non-negative, following the HRESULT rule that negative values are failures; anything else
     * counts as failure.
     */
    private static boolean isSuccessResult(Object result)
    {
        if (result == null)
        {
            return true;
        }

        if (result instanceof Number)
        {
            return ((Number) result).intValue() >= 0;
        }

        try
        {
            Method intValue = result.getClass().getMethod("intValue");
            Object value = intValue.invoke(result);
            return value instanceof Number && ((Number) value).intValue() >= 0;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Matches any os.name containing "win" after lower-casing.
     */
    private static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static void closeQuietly(InputStream input)
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * One image for the .ico: its pixel width and height for the directory entry and its
     * PNG-encoded bytes for the data section.
     */
    private static final class IconFileEntry
    {
        private final int width;
        private final int height;
        private final byte[] png;

        private IconFileEntry(int width, int height, byte[] png)
        {
            this.width = width;
            this.height = height;
            this.png = png;
        }
    }
}
