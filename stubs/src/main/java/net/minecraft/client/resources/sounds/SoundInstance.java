// Stand-in for Minecraft's SoundInstance: a sound to play, where, how loud, and from which stream.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;

import org.jetbrains.annotations.Nullable;

public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }

    @Nullable
    WeighedSoundEvents resolve(SoundManager soundManager);

    Sound getSound();

    /**
     * Abstract here; Minecraft's default loads the sound's file through the buffer library.
     */
    CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping);

    boolean isLooping();

    default boolean canStartSilent() {
        return false;
    }

    float getVolume();

    double getX();

    double getY();

    double getZ();
}
