// Stand-in for Minecraft's GuiGraphics: draws fills and text into an image at twice the GUI scale,
// and keeps the strings drawn so that the host can print them.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private static final int SCALE = 2;

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<String> strings = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10 * SCALE));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage getImage() {
        return image;
    }

    public List<String> getStrings() {
        return strings;
    }

    /**
     * Moves the origin of what is drawn next.
     */
    public void translate(int x, int y) {
        offsetX += x;
        offsetY += y;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect((offsetX + Math.min(x1, x2)) * SCALE, (offsetY + Math.min(y1, y2)) * SCALE,
                Math.abs(x2 - x1) * SCALE, Math.abs(y2 - y1) * SCALE);
    }

    /**
     * A text colour without alpha is drawn opaque.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        strings.add(text);
        graphics.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        // The dropShadow flag is ignored here, while the game's GuiGraphics draws a dark copy of
        // the text beneath it when the flag is true.
        graphics.drawString(text, (offsetX + x) * SCALE, (offsetY + y + 8) * SCALE);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, color, true);
    }

    /**
     * Breaks the text between words into lines no wider than width.
     */
    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        String line = "";
        for (String word : text.getString().split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(longer) > width) {
                drawString(font, line, x, y, color, false);
                y += font.lineHeight;
                longer = word;
            }
            line = longer;
        }
        drawString(font, line, x, y, color, false);
    }
}
