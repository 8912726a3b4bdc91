// Stand-in for Minecraft's Component: literal text, or a translation key with %s arguments.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.locale.Language;

public class Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args);
    }

    public static Component empty() {
        return literal("");
    }

    public String getString() {
        // String.format here accepts any Java format; Minecraft's translation parser takes only
        // %s, %1$s and %%.
        return translatable ? String.format(Locale.ROOT, Language.getOrDefault(text), args) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
