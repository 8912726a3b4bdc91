/*
 * Keeps the client's speaker sounds in step with the speaker block entities in the loaded level,
 * one sound per block position. tick calls syncSpeaker for every loaded speaker, which starts,
 * keeps or replaces its sound, and then drops entries whose sound stopped or whose speaker is no
 * longer loaded. A song and playback revision that failed at a position are remembered so they are
 * not retried every tick; that record clears when the speaker goes idle or its song or revision
 * changes. A failure also notifies the player and, when connected, reports it to the server.
 * Losing the level or the sound manager clears all state.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxMusicLibrary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class StageBoxSpeakerSoundManager {
    /**
     * Sounds started here, keyed by speaker position. Entries are removed by stopSpeaker, by the
     * prune loop in tick, and by clearAll.
     */
    private static final Map<BlockPos, StageBoxSpeakerSoundInstance> ACTIVE_SOUNDS = new HashMap<>();
    /**
     * Song and revision that failed at each position. A record blocks restarts until the speaker's
     * song or revision differs.
     */
    private static final Map<BlockPos, FailedPlayback> FAILED_PLAYBACKS = new HashMap<>();

    private StageBoxSpeakerSoundManager() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.getSoundManager() == null) {
            clearAll();
            return;
        }

        // Positions seen this tick. Tracked sounds whose position is missing from this set are
        // stopped in the loop below.
        Set<BlockPos> loadedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            BlockPos blockPos = speaker.getBlockPos();
            loadedSpeakers.add(blockPos);
            syncSpeaker(minecraft, speaker);
        }

        Iterator<Map.Entry<BlockPos, StageBoxSpeakerSoundInstance>> iterator = ACTIVE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, StageBoxSpeakerSoundInstance> entry = iterator.next();
            StageBoxSpeakerSoundInstance sound = entry.getValue();
            // Pruning runs after syncing, so sounds stopped during this tick's sync or by their
            // own tick are removed here too.
            if (!sound.isStopped() && loadedSpeakers.contains(entry.getKey())) {
                continue;
            }

            minecraft.getSoundManager().stop(sound);
            iterator.remove();
        }
    }

    /**
     * The entry is removed first, so the map stops tracking it even when no sound manager exists
     * to stop the sound.
     */
    public static void stopSpeaker(BlockPos blockPos) {
        Minecraft minecraft = Minecraft.getInstance();
        StageBoxSpeakerSoundInstance existing = ACTIVE_SOUNDS.remove(blockPos);
        if (existing != null && minecraft.getSoundManager() != null) {
            existing.stopPlayback();
            minecraft.getSoundManager().stop(existing);
        }
    }

    public static void clearAll() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() != null) {
            for (StageBoxSpeakerSoundInstance sound : ACTIVE_SOUNDS.values()) {
                sound.stopPlayback();
                minecraft.getSoundManager().stop(sound);
            }
        }

        ACTIVE_SOUNDS.clear();
        FAILED_PLAYBACKS.clear();
    }

    /**
     * The order of checks matters. An idle or songless speaker clears its failure record, and a
     * finished duration just stops the sound. A matching failure record blocks a restart, and a
     * failed instance is reported. A running or naturally ended instance with the same song and
     * revision is left alone. Anything else gets a new sound starting at the speaker's current
     * playback tick.
     */
    private static void syncSpeaker(Minecraft minecraft, StageBoxSpeakerBlockEntity speaker) {
        BlockPos blockPos = speaker.getBlockPos();
        if (!speaker.isActive()) {
            stopSpeaker(blockPos);
            FAILED_PLAYBACKS.remove(blockPos);
            return;
        }

        String songPath = speaker.getPlayingSongPath();
        if (songPath.isEmpty()) {
            stopSpeaker(blockPos);
            FAILED_PLAYBACKS.remove(blockPos);
            return;
        }

        int durationTicks = speaker.getPlayingDurationTicks();
        // Unlike the idle cases above, this keeps the failure record, so the same song and
        // revision still cannot restart.
        if (durationTicks > 0 && speaker.getPlaybackTicks() >= durationTicks) {
            stopSpeaker(blockPos);
            return;
        }

        int playbackRevision = speaker.getPlaybackRevision();
        FailedPlayback failedPlayback = FAILED_PLAYBACKS.get(blockPos);
        if (failedPlayback != null) {
            if (failedPlayback.matches(songPath, playbackRevision)) {
                stopSpeaker(blockPos);
                return;
            }

            // The speaker now has a different song or revision, so the old failure no longer
            // applies.
            FAILED_PLAYBACKS.remove(blockPos);
        }

        StageBoxSpeakerSoundInstance existing = ACTIVE_SOUNDS.get(blockPos);
        if (existing != null && existing.hasFailed()) {
            handlePlaybackFailure(minecraft, blockPos, existing);
            return;
        }

        // A sound that reached its duration is not restarted while its entry remains and the
        // speaker holds the same song and revision.
        if (existing != null
                && existing.hasEndedNaturally()
                && existing.getPlaybackRevision() == playbackRevision
                && existing.getSongPath().equals(songPath)) {
            return;
        }

        if (existing != null
                && !existing.isStopped()
                && existing.getPlaybackRevision() == playbackRevision
                && existing.getSongPath().equals(songPath)) {
            return;
        }

        // Clears any previous sound at this position before the replacement starts.
        stopSpeaker(blockPos);

        StageBoxSpeakerSoundInstance sound = new StageBoxSpeakerSoundInstance(
                blockPos,
                songPath,
                speaker.getPlaybackTicks(),
                durationTicks,
                playbackRevision
        );
        // If play throws, the instance is marked failed and handled like a stream failure instead
        // of being tracked.
        try {
            minecraft.getSoundManager().play(sound);
            ACTIVE_SOUNDS.put(blockPos, sound);
        } catch (RuntimeException exception) {
            sound.failPlayback("Could not start StageBox speaker sound", exception);
            handlePlaybackFailure(minecraft, blockPos, sound);
        }
    }

    private static void handlePlaybackFailure(Minecraft minecraft, BlockPos blockPos, StageBoxSpeakerSoundInstance sound) {
        // An immutable copy is used as the key so it cannot change after insertion.
        FAILED_PLAYBACKS.put(blockPos.immutable(), new FailedPlayback(sound.getSongPath(), sound.getPlaybackRevision()));
        stopSpeaker(blockPos);
        notifyPlaybackFailure(minecraft, sound);
        if (minecraft.getConnection() != null) {
            StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(blockPos, sound.getSongPath(), sound.getPlaybackRevision()));
        }
    }

    private static void notifyPlaybackFailure(Minecraft minecraft, StageBoxSpeakerSoundInstance sound) {
        if (minecraft.player == null) {
            return;
        }

        String songName = StageBoxMusicLibrary.getSongDisplayName(sound.getSongPath());
        // Shown on the action bar, with the song's display name.
        minecraft.player.displayClientMessage(Component.literal("StageBox: Khong phat duoc \"" + songName + "\". Da dung loa."), true);
    }

    /**
     * Identifies a failed attempt; matches requires both the song path and the revision to be
     * equal.
     */
    private record FailedPlayback(String songPath, int playbackRevision) {
        private boolean matches(String songPath, int playbackRevision) {
            return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
        }
    }
}
