// Stand-in for Minecraft's Sound: one entry of a sound event. Nothing here reads its settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    public enum Type {
        FILE
    }

    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Sound.Type type,
            boolean stream, boolean preload, int attenuationDistance) {
    }
}
