/*
 * Client-to-server request that drives a speaker's playback from its open menu. encode and decode
 * must handle the fields in the same order and with the same string caps. On the server the sender
 * must have a speaker menu open on the packet's position, and a speaker block entity must stand
 * there; only then is the action dispatched to the matching connected-network method on that block
 * entity. Each action reads only some of the fields, but all of them are always sent.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerActionPacket(BlockPos blockPos, Action action, String playlistName, String songPath, int volumePercent, int playbackTicks, int durationTicks) {
    /**
     * Caps passed to both writeUtf and readUtf; a longer string fails to encode or decode.
     */
    private static final int MAX_PLAYLIST_LENGTH = 256;
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerActionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeEnum(packet.action);
        buffer.writeUtf(packet.playlistName, MAX_PLAYLIST_LENGTH);
        buffer.writeUtf(packet.songPath, MAX_SONG_PATH_LENGTH);
        // VarInts are short for small non-negative values; a negative value still round-trips but
        // takes five bytes.
        buffer.writeVarInt(packet.volumePercent);
        buffer.writeVarInt(packet.playbackTicks);
        buffer.writeVarInt(packet.durationTicks);
    }

    public static SpeakerActionPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerActionPacket(buffer.readBlockPos(), buffer.readEnum(Action.class), buffer.readUtf(MAX_PLAYLIST_LENGTH), buffer.readUtf(MAX_SONG_PATH_LENGTH), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(SpeakerActionPacket packet, CustomPayloadEvent.Context context) {
        // getSender gives null when there is no sending player, and handleOnServer drops the
        // packet then.
        handleOnServer(packet, context.getSender());
    }

    private static void handleOnServer(SpeakerActionPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Matching the open menu's position limits a client to the speaker whose screen it has
        // open, and stillValid closes that menu once the player leaves or the block is gone.
        if (!(player.containerMenu instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.blockPos)) {
            return;
        }

        if (!(player.level().getBlockEntity(packet.blockPos) instanceof StageBoxSpeakerBlockEntity be)) {
            return;
        }

        // Volume and tick values are forwarded exactly as received, with no range check in this
        // handler.
        switch (packet.action) {
            case SELECT -> be.setSelectedSongForConnectedNetwork(packet.playlistName, packet.songPath);
            case PLAY -> be.playSelectionForConnectedNetwork(packet.playlistName, packet.songPath, packet.durationTicks, packet.playbackTicks, packet.volumePercent);
            case STOP -> be.stopPlaybackForConnectedNetwork();
            case VOLUME -> be.setVolumePercentForConnectedNetwork(packet.volumePercent);
            case SEEK -> be.seekPlaybackForConnectedNetwork(packet.playbackTicks, packet.durationTicks);
        }
    }

    /**
     * writeEnum sends the ordinal, so reordering these constants changes what each number means on
     * the wire.
     */
    public enum Action {
        SELECT, PLAY, STOP, VOLUME, SEEK
    }
}
