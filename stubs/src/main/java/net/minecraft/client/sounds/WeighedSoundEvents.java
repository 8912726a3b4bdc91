// Stand-in for Minecraft's WeighedSoundEvents: the sounds that a sound event may play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }
}
