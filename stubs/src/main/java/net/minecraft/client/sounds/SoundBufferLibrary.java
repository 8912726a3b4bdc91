// Stand-in for Minecraft's SoundBufferLibrary: the game's own sound files, of which there are none here.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
