/*
 * Plays one speaker's song on the client as a streamed sound whose audio comes from a song file
 * instead of a registered sound resource. resolve hands the engine a fixed streamed Sound, and
 * getStream opens the file on a background executor, wrapped so playback begins at the speaker's
 * current tick. Each tick looks up the speaker block entity at the stored position and stops the
 * sound when it is gone, inactive, or has switched song or playback revision. Otherwise the tick
 * recomputes volume from distance and moves the sound to the speaker. Failures while opening or
 * decoding are recorded once, logged, and stop the sound, and the manager polls hasFailed and
 * hasEndedNaturally to decide what to do next.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class StageBoxSpeakerSoundInstance extends AbstractTickableSoundInstance {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volume is full within 6 blocks and falls linearly to zero at 128 blocks; see
     * calculateDistanceVolume.
     */
    private static final float FULL_VOLUME_RANGE_BLOCKS = 6.0F;
    private static final float MAX_HEARING_RANGE_BLOCKS = 128.0F;

    /**
     * Every speaker sound shares this one id; the file actually played is chosen per instance by
     * songPath.
     */
    private static final ResourceLocation EXTERNAL_SOUND_ID = ResourceLocation.fromNamespaceAndPath("stagebox", "external_stream");
    private static final SoundEvent EXTERNAL_SOUND_EVENT = SoundEvent.createVariableRangeEvent(EXTERNAL_SOUND_ID);
    /**
     * Unit volume and pitch, weight 1, streamed rather than preloaded. The attenuation distance
     * comes from the speaker range on the block entity.
     */
    private static final Sound EXTERNAL_STREAM_SOUND = new Sound(
            EXTERNAL_SOUND_ID,
            ConstantFloat.of(1.0F),
            ConstantFloat.of(1.0F),
            1,
            Sound.Type.FILE,
            true,
            false,
            StageBoxSpeakerBlockEntity.SPEAKER_RANGE_BLOCKS
    );
    /**
     * One-entry set holding the Sound above. resolve returns it without using the SoundManager it
     * is given.
     */
    private static final WeighedSoundEvents EXTERNAL_SOUND_SET = createExternalSoundSet();

    private final BlockPos blockPos;
    private final String songPath;
    private final int startTicks;
    private final int durationTicks;
    /**
     * When the block entity's revision differs from this value, tick stops the instance.
     */
    private final int playbackRevision;
    /**
     * Starts at startTicks and advances once per tick, tracking the song position on this client.
     */
    private int localPlaybackTicks;
    private boolean endedNaturally;
    /**
     * volatile because markFailed can run on the background executor inside getStream and from the
     * audio stream's failure callback, while hasFailed is polled from the client tick.
     */
    private volatile boolean failed;
    private volatile String failureReason = "";

    public StageBoxSpeakerSoundInstance(BlockPos blockPos, String songPath, int startTicks, int durationTicks, int playbackRevision) {
        super(EXTERNAL_SOUND_EVENT, SoundSource.RECORDS, RandomSource.create());
        this.blockPos = blockPos.immutable();
        this.songPath = songPath;
        // Negative positions and durations clamp to 0. A duration of 0 means tick never ends the
        // song on its own.
        this.startTicks = Math.max(0, startTicks);
        this.durationTicks = Math.max(0, durationTicks);
        this.playbackRevision = playbackRevision;
        this.localPlaybackTicks = this.startTicks;
        this.looping = false;
        this.delay = 0;
        // Starts silent until tick sets the real volume; canStartSilent lets the engine begin
        // playing it at zero volume.
        this.volume = 0.0F;
        this.pitch = 1.0F;
        // The engine applies no attenuation, so distance falloff comes entirely from
        // calculateDistanceVolume.
        this.attenuation = SoundInstance.Attenuation.NONE;
        // Sets a valid position before the first tick runs.
        this.updatePosition();
    }

    private static WeighedSoundEvents createExternalSoundSet() {
        WeighedSoundEvents soundSet = new WeighedSoundEvents(EXTERNAL_SOUND_ID, null);
        soundSet.addSound(EXTERNAL_STREAM_SOUND);
        return soundSet;
    }

    public void stopPlayback() {
        this.stop();
    }

    public String getSongPath() {
        return this.songPath;
    }

    public int getPlaybackRevision() {
        return this.playbackRevision;
    }

    public boolean hasEndedNaturally() {
        return this.endedNaturally;
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    /**
     * Lets the manager mark this instance failed when the sound manager refuses to play it.
     */
    public void failPlayback(String reason, Throwable throwable) {
        this.markFailed(reason, throwable);
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        // The sound field is set directly because this override performs no lookup that would set
        // it.
        this.sound = EXTERNAL_STREAM_SOUND;
        return EXTERNAL_SOUND_SET;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        // Runs on Minecraft's background executor. Every failure path returns the empty stream, so
        // the future still completes normally.
        return CompletableFuture.supplyAsync(() -> {
            Path songFile = StageBoxMusicLibrary.resolveSongFile(this.songPath);
            if (songFile == null || !Files.isRegularFile(songFile)) {
                // A null path or a non-regular file fails at once, without opening anything.
                return this.failStream("Missing .ogg file for " + this.songPath, null);
            }

            InputStream inputStream = null;
            try {
                inputStream = Files.newInputStream(songFile);
                // Later decoding errors come back through this handler and mark the instance
                // failed, with the file named in the reason.
                return new StageBoxOggAudioStream(inputStream, this.startTicks,
                        throwable -> this.markFailed("Could not stream .ogg file " + songFile, throwable));
            } catch (IOException | RuntimeException exception) {
                // The stream constructor can throw after the file is opened, for example while
                // skipping to the start tick, so the open stream is closed here.
                closeQuietly(inputStream);
                return this.failStream("Could not open .ogg file " + songFile, exception);
            }
        }, Util.backgroundExecutor());
    }

    /**
     * Volume is the speaker's scale times the distance factor. Example: with startTicks 100 and
     * durationTicks 200, the counter reaches 200 after 100 ticks, so the sound stops with
     * endedNaturally set.
     */
    @Override
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        if (level == null) {
            this.stop();
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(this.blockPos);
        if (!(blockEntity instanceof StageBoxSpeakerBlockEntity speakerBlockEntity)
                || !speakerBlockEntity.isActive()
                || !speakerBlockEntity.getPlayingSongPath().equals(this.songPath)
                || speakerBlockEntity.getPlaybackRevision() != this.playbackRevision) {
            this.stop();
            return;
        }

        this.volume = speakerBlockEntity.getVolumeScale() * this.calculateDistanceVolume(minecraft.player);
        this.localPlaybackTicks++;
        if (this.durationTicks > 0 && this.localPlaybackTicks >= this.durationTicks) {
            this.endedNaturally = true;
            this.stop();
            return;
        }
        this.updatePosition();
    }

    /**
     * Falls back to facing north when there is no level or the block lacks the facing property.
     * The sound sits 0.2 blocks above the speaker centre.
     */
    private void updatePosition() {
        Direction facing = Direction.NORTH;
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            BlockState state = level.getBlockState(this.blockPos);
            if (state.hasProperty(StageBoxSpeakerBlock.FACING)) {
                facing = state.getValue(StageBoxSpeakerBlock.FACING);
            }
        }

        Vec3 center = StageBoxSpeakerBlock.getSpeakerCenter(this.blockPos, facing);
        this.x = center.x;
        this.y = center.y + 0.2D;
        this.z = center.z;
    }

    /**
     * Linear falloff between the two ranges: at 67 blocks the factor is 1 - (67 - 6) / (128 - 6) =
     * 0.5. With no player the sound is silent.
     */
    private float calculateDistanceVolume(LocalPlayer player) {
        if (player == null) {
            return 0.0F;
        }

        double distanceSqr = player.distanceToSqr(this.x, this.y, this.z);
        float distance = (float) Math.sqrt(distanceSqr);
        if (distance <= FULL_VOLUME_RANGE_BLOCKS) {
            return 1.0F;
        }
        if (distance >= MAX_HEARING_RANGE_BLOCKS) {
            return 0.0F;
        }

        return 1.0F - ((distance - FULL_VOLUME_RANGE_BLOCKS) / (MAX_HEARING_RANGE_BLOCKS - FULL_VOLUME_RANGE_BLOCKS));
    }

    private AudioStream failStream(String reason, Throwable throwable) {
        this.markFailed(reason, throwable);
        return StageBoxOggAudioStream.empty();
    }

    /**
     * Only the first failure sets the reason and is logged, but every call stops the sound.
     */
    private void markFailed(String reason, Throwable throwable) {
        if (!this.failed) {
            this.failed = true;
            this.failureReason = reason;
            if (throwable == null) {
                LOGGER.warn("StageBox speaker playback failed: {}", reason);
            } else {
                LOGGER.warn("StageBox speaker playback failed: {}", reason, throwable);
            }
        }

        this.stop();
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }

        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
