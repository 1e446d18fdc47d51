// Stand-in for Minecraft's net.minecraft.client.gui.FontRenderer (the host cannot be had here): text is
// measured and drawn with a java.awt font about 8 px high, as Minecraft's, turned into a GL texture.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class FontRenderer {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    // drawString: draws the text with its top left corner at x, y in the colour rgb; returns the x after it.
    public int func_78276_b(String text, int x, int y, int rgb) {
        int width = func_78256_a(text);
        int height = METRICS.getHeight();
        if (width == 0)
            return x;

        // Text goes through java.awt, so § formatting codes are drawn as plain characters, while
        // Minecraft's renderer consumes them and switches colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(FONT);
        graphics.setColor(new Color(rgb));
        graphics.drawString(text, 0, METRICS.getAscent());
        graphics.dispose();

        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        for (int pixel : image.getRGB(0, 0, width, height, null, 0, width))
            pixels.putInt(pixel << 8 | pixel >>> 24);
        pixels.flip();

        int texture = GL11.glGenTextures();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(x + width, y + height);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(x + width, y);
        GL11.glEnd();
        GL11.glPopAttrib();
        GL11.glDeleteTextures(texture);
        return x + width;
    }

    // getStringWidth
    public int func_78256_a(String text) {
        return text == null ? 0 : METRICS.stringWidth(text);
    }
}
