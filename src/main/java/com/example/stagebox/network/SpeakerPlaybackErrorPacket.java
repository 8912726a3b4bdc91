/*
 * Client report that a song failed to play, letting the server stop that playback. The report is
 * dropped unless there is a sender, the chunk is loaded, the path normalizes to something
 * non-empty, a speaker block entity stands there and the player is within 144 blocks. Playback is
 * then stopped across the connected network only when both path and revision equal the speaker's
 * current ones.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerPlaybackErrorPacket(BlockPos blockPos, String songPath, int playbackRevision) {
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerPlaybackErrorPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeUtf(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.writeVarInt(packet.playbackRevision);
    }

    public static SpeakerPlaybackErrorPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPlaybackErrorPacket(buffer.readBlockPos(), buffer.readUtf(MAX_SONG_PATH_LENGTH), buffer.readVarInt());
    }

    public static void handle(SpeakerPlaybackErrorPacket packet, CustomPayloadEvent.Context context) {
        handleOnServer(packet, context.getSender());
    }

    private static void handleOnServer(SpeakerPlaybackErrorPacket packet, ServerPlayer player) {
        // Checked first so a report for an unloaded position is dropped before the block there is
        // read.
        if (player == null || !player.level().hasChunkAt(packet.blockPos)) {
            return;
        }

        // The normalized form is what gets compared to the speaker's playing path, so differently
        // written paths for one song still match.
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(packet.songPath);
        if (normalizedSongPath.isEmpty()) {
            return;
        }

        if (!(player.level().getBlockEntity(packet.blockPos) instanceof StageBoxSpeakerBlockEntity speakerBe)) {
            return;
        }

        // Compared in squared form against distanceToSqr: a player 150 blocks away gives 22500,
        // above 20736 (144 squared), and is ignored.
        double maxReportDistance = 144.0D;
        if (player.distanceToSqr(Vec3.atCenterOf(packet.blockPos)) > maxReportDistance * maxReportDistance) {
            return;
        }

        // A stale report about an earlier song, or an earlier start of the same song with an older
        // revision, fails one of these checks and changes nothing.
        if (speakerBe.getPlayingSongPath().equals(normalizedSongPath)
                && speakerBe.getPlaybackRevision() == packet.playbackRevision) {
            speakerBe.stopPlaybackForConnectedNetwork();
        }
    }
}
