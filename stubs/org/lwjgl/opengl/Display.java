// Stand-in for LWJGL 2's org.lwjgl.opengl.Display, Minecraft 1.7.10's game window, over LWJGL 3's GLFW
// (LWJGL 2 has no natives for Arm).
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;

public final class Display {
    private static String title = "Game";
    private static ByteBuffer[] icons;
    private static long window;
    private static GLCapabilities capabilities;

    private Display() {
    }

    public static void setTitle(String newTitle) {
        title = newTitle;
        if (window != 0L)
            GLFW.glfwSetWindowTitle(window, newTitle);
    }

    public static String getTitle() {
        return title;
    }

    // Takes square RGBA icons; they are kept until the window is created.
    public static int setIcon(ByteBuffer[] newIcons) {
        icons = newIcons;
        // Gives the icon count even before the window exists, where LWJGL 2 gives 0 then.
        return newIcons.length;
    }

    public static boolean isCreated() {
        return window != 0L;
    }

    // Opens the window and makes its GL context current on the calling thread.
    public static void create() {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        // Failures throw IllegalStateException rather than LWJGL 2's checked LWJGLException.
        if (!GLFW.glfwInit())
            throw new IllegalStateException("GLFW could not be initialised");
        // The size is fixed at 854 by 480; LWJGL 2 takes it from the mode set with setDisplayMode.
        window = GLFW.glfwCreateWindow(854, 480, title, 0L, 0L);
        if (window == 0L)
            throw new IllegalStateException("Could not create the window");
        makeCurrent();
        capabilities = GL.createCapabilities();
        if (icons != null)
            applyIcons();
    }

    public static int getWidth() {
        int[] width = new int[1];
        GLFW.glfwGetFramebufferSize(window, width, new int[1]);
        return width[0];
    }

    public static int getHeight() {
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(window, new int[1], height);
        return height[0];
    }

    public static void makeCurrent() {
        GLFW.glfwMakeContextCurrent(window);
        GL.setCapabilities(capabilities);
    }

    public static void releaseContext() {
        GLFW.glfwMakeContextCurrent(0L);
        GL.setCapabilities(null);
    }

    public static void update() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    public static void destroy() {
        GLFW.glfwDestroyWindow(window);
        window = 0L;
        GL.setCapabilities(null);
        GLFW.glfwTerminate();
    }

    private static void applyIcons() {
        GLFWImage.Buffer images = GLFWImage.malloc(icons.length);
        for (int i = 0; i < icons.length; i++) {
            int size = (int) Math.sqrt(icons[i].remaining() / 4);
            ByteBuffer pixels = BufferUtils.createByteBuffer(icons[i].remaining());
            pixels.put(icons[i].duplicate()).flip();
            images.get(i).set(size, size, pixels);
        }
        GLFW.glfwSetWindowIcon(window, images);
        images.free();
    }
}
