// Stand-in for Minecraft's Font: a fixed advance of 6 pixels a character and 9-pixel lines.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
