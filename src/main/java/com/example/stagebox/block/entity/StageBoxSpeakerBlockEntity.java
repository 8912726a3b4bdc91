/*
 * Server-side state for a speaker block. It records which song is selected and which is playing,
 * the volume, and the play position, and it saves all of these to NBT and sends them to clients
 * through block update packets. The play position is not counted tick by tick: it is derived from
 * the current game time minus an anchored start time, so it stays correct across skipped ticks.
 * Speakers joined by wires share one playback state. Each network operation builds a
 * NetworkPlaybackState and applies it to every connected speaker, and the highest playbackRevision
 * wins. serverTick moves to the next track at the end of a song, auto-pauses when no player is in
 * range, and runs a delayed network resync after loading.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class StageBoxSpeakerBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Radius in blocks, measured from the speaker centre. hasNearbyPlayers compares it squared
     * (128 * 128 = 16384) against each player's squared distance.
     */
    public static final int SPEAKER_RANGE_BLOCKS = 128;

    /**
     * Registry of loaded speakers, filled in onLoad and emptied in setRemoved. Weak keys let an
     * entity that never reaches setRemoved be collected. The synchronized wrapper does not guard
     * iteration, so getLoadedSpeakers locks on the set itself.
     */
    private static final Set<StageBoxSpeakerBlockEntity> LOADED_SPEAKERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Modulus applied to playbackTicks during play, so clients are sent an update every 20 ticks
     * of song position (one second at the normal tick rate).
     */
    private static final int SERVER_SYNC_INTERVAL_TICKS = 20;
    /**
     * Used twice: as the delay between scheduling and running a load resync, and as the minimum
     * gap claimLoadResync enforces between two resyncs of the same network.
     */
    private static final int LOAD_RESYNC_DEBOUNCE_TICKS = 4;
    /**
     * Sentinel meaning no start time is anchored. While it is set, the position is read from
     * playbackTicks instead of being derived from game time.
     */
    private static final long PLAY_START_UNSET = Long.MIN_VALUE;
    /**
     * Per level, maps a network master's packed position to the game time of that network's last
     * load resync. Keys are weak on the level so unloaded levels drop out.
     */
    private static final Map<Level, Map<Long, Long>> LAST_LOAD_RESYNC_TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Selected fields follow what the menu points at. Playing fields follow what is actually
     * playing. They differ after a selection changes without a new play.
     */
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    /**
     * Always kept within 0..100 by clampVolume, both on load and on every setter.
     */
    private int volumePercent = 100;
    /**
     * Cached position in ticks. While playing, each server tick recomputes it from
     * playStartGameTime, and it is stored as is while stopped or seeking.
     */
    private int playbackTicks;
    private int playingDurationTicks;
    /**
     * Incremented on each start, stop, new track and seek-while-playing. Across a wired network,
     * the speaker with the higher value holds the newer state.
     */
    private int playbackRevision;
    /**
     * Game time at which tick 0 of the current song would have played. The position is the current
     * game time minus this value.
     */
    private long playStartGameTime = PLAY_START_UNSET;
    /**
     * The user's intent to play. It stays true while auto-paused, when the ACTIVE block state is
     * false.
     */
    private boolean wantsPlayback;
    private boolean autoPaused;
    /**
     * A one-shot flag plus the game time at which the load resync may run. Long.MAX_VALUE means it
     * has never been scheduled, which serverTick uses to schedule it once when onLoad could not.
     */
    private boolean queuedLoadNetworkResync;
    private long loadNetworkResyncGameTime = Long.MAX_VALUE;

    /**
     * Seven ints mirrored into the menu. 0 is active, 1 volume, 2 position, 3 duration, 4
     * wantsPlayback, 5 autoPaused and 6 revision, and unknown indexes read 0. Only indexes 1 to 3
     * are writable, and writes set the field directly without setChanged or a client update.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> isActive() ? 1 : 0;
                case 1 -> volumePercent;
                case 2 -> playbackTicks;
                case 3 -> playingDurationTicks;
                case 4 -> wantsPlayback ? 1 : 0;
                case 5 -> autoPaused ? 1 : 0;
                case 6 -> playbackRevision;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 1) {
                volumePercent = clampVolume(value);
            } else if (index == 2) {
                playbackTicks = Math.max(0, value);
            } else if (index == 3) {
                playingDurationTicks = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return 7;
        }
    };

    public StageBoxSpeakerBlockEntity(BlockPos pos, BlockState blockState) {
        super(StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get(), pos, blockState);
    }

    /**
     * Grows the one-block box by 1.5 on each horizontal side and 1.0 vertically, so it measures 4
     * x 3 x 4 blocks.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(1.5D, 1.0D, 1.5D);
    }

    @Override
    public void onLoad() {
        // Registers the speaker for getLoadedSpeakers and queues a network resync. On the client,
        // or before a level is set, scheduling returns without doing anything.
        super.onLoad();
        LOADED_SPEAKERS.add(this);
        scheduleLoadNetworkResync();
    }

    @Override
    public void setRemoved() {
        // Drops the speaker from the registry before the base class marks it removed.
        LOADED_SPEAKERS.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("SelectedPlaylist", selectedPlaylistName);
        tag.putString("SelectedSongPath", selectedSongPath);
        tag.putString("PlayingPlaylist", playingPlaylistName);
        tag.putString("PlayingSongPath", playingSongPath);
        tag.putInt("VolumePercent", volumePercent);
        tag.putInt("PlaybackTicks", playbackTicks);
        tag.putInt("PlayingDurationTicks", playingDurationTicks);
        tag.putInt("PlaybackRevision", playbackRevision);
        tag.putLong("PlayStartGameTime", playStartGameTime);
        tag.putBoolean("WantsPlayback", wantsPlayback);
        tag.putBoolean("AutoPaused", autoPaused);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Song paths pass through normalizeSongPath on load. Playlist names left blank are rebuilt
        // from the path.
        selectedPlaylistName = tag.getString("SelectedPlaylist");
        selectedSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.getString("SelectedSongPath"));
        playingPlaylistName = tag.getString("PlayingPlaylist");
        playingSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.getString("PlayingSongPath"));
        // A missing key falls back to 100, because getInt would return 0 and silently mute older
        // saves.
        volumePercent = tag.contains("VolumePercent") ? clampVolume(tag.getInt("VolumePercent")) : 100;
        playbackTicks = Math.max(0, tag.getInt("PlaybackTicks"));
        playingDurationTicks = Math.max(0, tag.getInt("PlayingDurationTicks"));
        playbackRevision = Math.max(0, tag.getInt("PlaybackRevision"));
        // A missing start time becomes the unset sentinel, and serverTick then re-anchors it from
        // the stored playbackTicks.
        playStartGameTime = tag.contains("PlayStartGameTime") ? tag.getLong("PlayStartGameTime") : PLAY_START_UNSET;
        wantsPlayback = tag.getBoolean("WantsPlayback");
        autoPaused = tag.getBoolean("AutoPaused");
        if (selectedPlaylistName.isBlank()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(selectedSongPath);
        }
        if (playingPlaylistName.isBlank()) {
            playingPlaylistName = StageBoxMusicLibrary.extractPlaylistName(playingSongPath);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields that are saved to disk. This tag and the packet below
        // carry the data sent by syncState.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.stagebox.stagebox_speaker");
    }

    @Nullable
    @Override
    public StageBoxSpeakerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new StageBoxSpeakerMenu(containerId, playerInventory, this, dataAccess);
    }

    /**
     * Returns a copy built under the set's lock, so callers can iterate without holding it.
     * Removed entities are skipped, and a null level matches only speakers whose level is also
     * null.
     */
    public static List<StageBoxSpeakerBlockEntity> getLoadedSpeakers(@Nullable Level level) {
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        synchronized (LOADED_SPEAKERS) {
            for (StageBoxSpeakerBlockEntity speaker : LOADED_SPEAKERS) {
                if (speaker != null && !speaker.isRemoved() && speaker.getLevel() == level) {
                    speakers.add(speaker);
                }
            }
        }
        return speakers;
    }

    public String getSelectedPlaylistName() {
        return selectedPlaylistName;
    }

    public String getSelectedSongPath() {
        return selectedSongPath;
    }

    public String getPlayingPlaylistName() {
        return playingPlaylistName;
    }

    public String getPlayingSongPath() {
        return playingSongPath;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    /**
     * Converts the 0..100 percentage to a 0.0..1.0 factor; for example, 75 gives 0.75.
     */
    public float getVolumeScale() {
        return volumePercent / 100.0F;
    }

    public int getPlaybackTicks() {
        return playbackTicks;
    }

    public int getPlayingDurationTicks() {
        return playingDurationTicks;
    }

    public int getPlaybackRevision() {
        return playbackRevision;
    }

    public boolean wantsPlayback() {
        return wantsPlayback;
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    /**
     * Reads the ACTIVE block state property, and is false when the state lacks that property.
     */
    public boolean isActive() {
        return getBlockState().hasProperty(StageBoxSpeakerBlock.ACTIVE)
                && getBlockState().getValue(StageBoxSpeakerBlock.ACTIVE);
    }

    /**
     * A non-empty path decides the playlist, and the playlistName argument is then ignored. An
     * empty path keeps the trimmed argument, or "" for null. The playing fields are left
     * unchanged.
     */
    public void setSelectedSong(String playlistName, String songPath) {
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        selectedSongPath = normalizedSongPath;
        if (!normalizedSongPath.isEmpty()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        } else {
            selectedPlaylistName = playlistName == null ? "" : playlistName.trim();
        }
        syncState();
    }

    /**
     * Records the selection first, so playSelectedTrack plays exactly that path.
     */
    public void playSelection(String playlistName, String songPath, int durationTicks, int startTicks) {
        setSelectedSong(playlistName, songPath);
        playSelectedTrack(durationTicks, startTicks);
    }

    /**
     * Starts the selected song at startTicks. The start is clamped to the duration, and the start
     * time is anchored so that the position derives from game time. For example, a start of 300
     * with a duration of 200 clamps to 199, and at game time 1000 the start time becomes 801.
     */
    public void playSelectedTrack(int durationTicks, int startTicks) {
        if (level == null || level.isClientSide) {
            return;
        }
        // An empty selection turns this call into a stop. It still bumps the revision but leaves
        // playbackTicks and the duration as they were.
        if (selectedSongPath.isEmpty()) {
            playingSongPath = "";
            playingPlaylistName = "";
            wantsPlayback = false;
            autoPaused = false;
            playStartGameTime = PLAY_START_UNSET;
            playbackRevision++;
            setActiveState(false);
            syncState();
            return;
        }
        playingSongPath = selectedSongPath;
        playingPlaylistName = selectedPlaylistName.isBlank()
                ? StageBoxMusicLibrary.extractPlaylistName(playingSongPath)
                : selectedPlaylistName;
        playingDurationTicks = Math.max(0, durationTicks);
        playbackTicks = clampPlaybackTicks(startTicks, playingDurationTicks);
        playStartGameTime = level.getGameTime() - playbackTicks;
        wantsPlayback = true;
        // Playback is wanted either way. With no player in range it starts auto-paused and the
        // block stays inactive.
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * Keeps the playing song path, so seekPlayback remains allowed afterwards and takes its
     * stopped branch.
     */
    public void stopPlayback() {
        wantsPlayback = false;
        autoPaused = false;
        playbackTicks = 0;
        playStartGameTime = PLAY_START_UNSET;
        playbackRevision++;
        setActiveState(false);
        syncState();
    }

    /**
     * Does nothing without a playing song. While playing, it re-anchors the start time and bumps
     * the revision. While stopped, it only stores the clamped position and duration, with the
     * start time left unset.
     */
    public void seekPlayback(int playbackTicks, int durationTicks) {
        if (level == null || level.isClientSide || playingSongPath.isEmpty()) {
            return;
        }
        boolean shouldKeepPlaying = wantsPlayback;
        playingDurationTicks = Math.max(0, durationTicks);
        this.playbackTicks = clampPlaybackTicks(playbackTicks, playingDurationTicks);
        if (shouldKeepPlaying) {
            playStartGameTime = level.getGameTime() - this.playbackTicks;
            autoPaused = !hasNearbyPlayers();
            playbackRevision++;
            setActiveState(!autoPaused);
        } else {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
            setActiveState(false);
        }
        syncState();
    }

    /**
     * Skips the save and client update when the clamped value matches the current one.
     */
    public void setVolumePercent(int volumePercent) {
        int clampedVolume = clampVolume(volumePercent);
        if (this.volumePercent != clampedVolume) {
            this.volumePercent = clampedVolume;
            syncState();
        }
    }

    /**
     * Each connected speaker applies the change itself, so each one saves and syncs separately.
     */
    public void setSelectedSongForConnectedNetwork(String playlistName, String songPath) {
        StageBoxSpeakerWireNetwork.forConnectedSpeakers(this, speaker -> speaker.setSelectedSong(playlistName, songPath));
    }

    /**
     * Builds one shared state so every speaker gets the same revision and start time, instead of
     * each speaker bumping its own. An empty path yields a stopped state with position 0. The
     * revision is one above the network maximum: with revisions 3, 7 and 5, every speaker receives
     * 8.
     */
    public void playSelectionForConnectedNetwork(String playlistName, String songPath, int durationTicks, int startTicks, int volumePercent) {
        if (level == null || level.isClientSide) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        int clampedVolume = clampVolume(volumePercent);
        int clampedDuration = Math.max(0, durationTicks);
        int clampedStart = clampPlaybackTicks(startTicks, clampedDuration);
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        String selectedPlaylist = normalizedSongPath.isEmpty()
                ? (playlistName == null ? "" : playlistName.trim())
                : StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        int nextRevision = nextNetworkPlaybackRevision(speakers);
        long currentGameTime = level.getGameTime();
        NetworkPlaybackState networkState = new NetworkPlaybackState(
                selectedPlaylist,
                normalizedSongPath,
                normalizedSongPath.isEmpty() ? "" : selectedPlaylist,
                normalizedSongPath,
                !normalizedSongPath.isEmpty(),
                nextRevision,
                normalizedSongPath.isEmpty() ? 0 : clampedStart,
                clampedDuration,
                clampedVolume,
                normalizedSongPath.isEmpty() ? PLAY_START_UNSET : currentGameTime - clampedStart
        );
        applyNetworkPlaybackStateToSpeakers(speakers, networkState);
    }

    /**
     * Stops the whole network from its resolved state, which keeps the song fields while clearing
     * the play flag and position. The fallback uses this speaker's fields when no connected
     * speaker is found.
     */
    public void stopPlaybackForConnectedNetwork() {
        if (level == null || level.isClientSide) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (currentState == null) {
            currentState = new NetworkPlaybackState(
                    selectedPlaylistName,
                    selectedSongPath,
                    playingPlaylistName,
                    playingSongPath,
                    false,
                    playbackRevision,
                    0,
                    playingDurationTicks,
                    volumePercent,
                    PLAY_START_UNSET
            );
        }
        NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                false,
                nextNetworkPlaybackRevision(speakers),
                0,
                currentState.durationTicks(),
                currentState.volumePercent(),
                PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToSpeakers(speakers, stoppedState);
    }

    /**
     * Ignored when the network has no playing song. When the network is stopped, the revision is
     * kept, the position stays 0 and only the duration changes. When it is playing, all speakers
     * jump to the new position with a fresh revision.
     */
    public void seekPlaybackForConnectedNetwork(int playbackTicks, int durationTicks) {
        if (level == null || level.isClientSide) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (currentState == null || currentState.playingSongPath().isEmpty()) {
            return;
        }
        int clampedDuration = Math.max(0, durationTicks);
        int clampedPlaybackTicks = clampPlaybackTicks(playbackTicks, clampedDuration);
        NetworkPlaybackState seekState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                currentState.wantsPlayback(),
                currentState.wantsPlayback() ? nextNetworkPlaybackRevision(speakers) : currentState.playbackRevision(),
                currentState.wantsPlayback() ? clampedPlaybackTicks : 0,
                clampedDuration,
                currentState.volumePercent(),
                currentState.wantsPlayback() ? level.getGameTime() - clampedPlaybackTicks : PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToSpeakers(speakers, seekState);
    }

    public void setVolumePercentForConnectedNetwork(int volumePercent) {
        StageBoxSpeakerWireNetwork.forConnectedSpeakers(this, speaker -> speaker.setVolumePercent(volumePercent));
    }

    /**
     * The order matters. The end-of-song check runs before the resync and before auto-pause, and
     * an ended song returns right away because advancePlaybackAtEnd replaces the whole state.
     */
    public void serverTick() {
        if (level == null || level.isClientSide) {
            return;
        }
        long currentGameTime = level.getGameTime();
        // Schedules the resync once when onLoad ran before the level was available. After that the
        // time is no longer MAX_VALUE, so it never repeats.
        if (!queuedLoadNetworkResync && loadNetworkResyncGameTime == Long.MAX_VALUE) {
            scheduleLoadNetworkResync();
        }
        if (wantsPlayback && !playingSongPath.isEmpty()) {
            ensurePlayStartGameTime(currentGameTime);
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // Uses the unclamped elapsed time, because getPlaybackTicksAt stops at duration - 1
            // and could never reach the end. With a duration of 200 and a start time of 1000, game
            // time 1200 gives an elapsed time of 200, which ends the song. A duration of 0 never
            // ends.
            if (playingDurationTicks > 0 && getElapsedPlaybackTicks(currentGameTime) >= playingDurationTicks) {
                advancePlaybackAtEnd();
                return;
            }
        }
        processQueuedLoadNetworkResync(currentGameTime);
        // Not playing, so the ACTIVE state is cleared if it is still set.
        if (!wantsPlayback || playingSongPath.isEmpty()) {
            if (isActive()) {
                setActiveState(false);
                syncState();
            }
            return;
        }

        boolean hasNearbyPlayers = hasNearbyPlayers();
        // The auto-pause keeps wantsPlayback and the start time. Because the position is still
        // measured from playStartGameTime, time spent auto-paused counts toward the song.
        if (!hasNearbyPlayers) {
            if (!autoPaused || isActive()) {
                autoPaused = true;
                setActiveState(false);
                syncState();
            }
            return;
        }

        // A player came back in range, so the block is reactivated.
        if (autoPaused || !isActive()) {
            autoPaused = false;
            setActiveState(true);
            syncState();
        }

        if (isActive()) {
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // Marks the entity dirty every tick so the saved position stays current. Clients are
            // only updated when the position is a multiple of 20.
            setChanged();
            if (playbackTicks % SERVER_SYNC_INTERVAL_TICKS == 0) {
                syncState();
            }
        }
    }

    /**
     * Writes the block only when the property exists and its value differs, which avoids a
     * redundant update on every call. UPDATE_ALL notifies neighbours and clients.
     */
    private void setActiveState(boolean active) {
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        if (state.hasProperty(StageBoxSpeakerBlock.ACTIVE) && state.getValue(StageBoxSpeakerBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(StageBoxSpeakerBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    /**
     * Marks the data for saving, then resends the unchanged block state. On a server, this sends
     * the packet from getUpdatePacket to clients that see the block.
     */
    private void syncState() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Server only. The resync becomes eligible four ticks from now.
     */
    private void scheduleLoadNetworkResync() {
        if (level == null || level.isClientSide) {
            return;
        }
        queuedLoadNetworkResync = true;
        loadNetworkResyncGameTime = level.getGameTime() + LOAD_RESYNC_DEBOUNCE_TICKS;
    }

    /**
     * Runs at most once per schedule, and only for a network of two or more speakers that is
     * currently playing. It restarts every speaker from the resolved position with a new revision
     * and a single start time. The master's packed position keys the claim, so the first speaker
     * of that network to reach this point wins and the rest skip.
     */
    private void processQueuedLoadNetworkResync(long currentGameTime) {
        if (!queuedLoadNetworkResync || currentGameTime < loadNetworkResyncGameTime) {
            return;
        }
        queuedLoadNetworkResync = false;
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            return;
        }
        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, currentGameTime);
        if (networkState == null || !networkState.wantsPlayback() || networkState.playingSongPath().isEmpty()) {
            return;
        }
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master == null || !claimLoadResync(level, master.getBlockPos().asLong(), currentGameTime)) {
            return;
        }
        // Clamped again because the shared duration may have grown past the position, and the
        // restart anchors the start time at currentGameTime - playbackTicks.
        int playbackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        NetworkPlaybackState restartState = new NetworkPlaybackState(
                networkState.selectedPlaylistName(),
                networkState.selectedSongPath(),
                networkState.playingPlaylistName(),
                networkState.playingSongPath(),
                true,
                nextNetworkPlaybackRevision(speakers),
                playbackTicks,
                networkState.durationTicks(),
                networkState.volumePercent(),
                currentGameTime - playbackTicks
        );
        applyNetworkPlaybackStateToSpeakers(speakers, restartState);
    }

    // Lets only one speaker per network restart playback within the debounce window.
    private static boolean claimLoadResync(Level level, long networkKey, long currentGameTime) {
        // Example: a claim at game time 500 is stored. A claim at 503 is refused because 3 < 4,
        // and a claim at 504 succeeds and overwrites the stored time. The per-level map is created
        // on first use.
        synchronized (LAST_LOAD_RESYNC_TICKS) {
            Map<Long, Long> levelResyncs = LAST_LOAD_RESYNC_TICKS.computeIfAbsent(level, ignored -> new HashMap<>());
            Long lastResync = levelResyncs.get(networkKey);
            if (lastResync != null && currentGameTime - lastResync < LOAD_RESYNC_DEBOUNCE_TICKS) {
                return false;
            }
            levelResyncs.put(networkKey, currentGameTime);
            return true;
        }
    }

    /**
     * Copies the resolved network state into this speaker only. It uses forceSync false, so
     * nothing is written or sent when the state already matches.
     */
    private void syncPlaybackStateFromNetwork() {
        if (level == null || level.isClientSide) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            return;
        }
        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (networkState != null) {
            applyNetworkPlaybackState(networkState);
        }
    }

    /**
     * A lone speaker advances through its own library. In a network, the master picks the next
     * song for everyone. That state starts with a duration of 0, so speakers reaching the end test
     * later in the same tick no longer pass it, and the track advances once.
     */
    private void advancePlaybackAtEnd() {
        if (level == null || level.isClientSide) {
            return;
        }
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            playNextFromServerLibraryOrStop();
            return;
        }
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != null) {
            master.playNextForConnectedNetworkOrStop(speakers);
        }
    }

    /**
     * Chooses the newest speaker by isNewerPlaybackState. Among speakers in the same session, it
     * then takes the furthest position and the largest duration, deriving the start time from that
     * position. For example, if the canonical speaker is at 100 and a peer at 104, the result is
     * 104 with a start time of now - 104. It returns null only for an empty list.
     */
    private static NetworkPlaybackState resolveNetworkPlaybackState(List<StageBoxSpeakerBlockEntity> speakers, long currentGameTime) {
        StageBoxSpeakerBlockEntity canonical = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        if (canonical == null) {
            return null;
        }
        int sharedPlaybackTicks = canonical.wantsPlayback ? canonical.getPlaybackTicksAt(currentGameTime) : 0;
        int sharedDurationTicks = canonical.playingDurationTicks;
        long sharedPlayStartGameTime = canonical.wantsPlayback
                ? canonical.resolvePlayStartGameTime(currentGameTime)
                : PLAY_START_UNSET;
        if (canonical.wantsPlayback && !canonical.playingSongPath.isEmpty()) {
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                if (isSamePlaybackSession(speaker, canonical)) {
                    int speakerPlaybackTicks = speaker.getPlaybackTicksAt(currentGameTime);
                    if (speakerPlaybackTicks > sharedPlaybackTicks) {
                        sharedPlaybackTicks = speakerPlaybackTicks;
                        sharedPlayStartGameTime = currentGameTime - speakerPlaybackTicks;
                    }
                    sharedDurationTicks = Math.max(sharedDurationTicks, speaker.playingDurationTicks);
                }
            }
        }
        return new NetworkPlaybackState(
                canonical.selectedPlaylistName,
                canonical.selectedSongPath,
                canonical.playingPlaylistName,
                canonical.playingSongPath,
                canonical.wantsPlayback,
                canonical.playbackRevision,
                sharedPlaybackTicks,
                sharedDurationTicks,
                canonical.volumePercent,
                sharedPlayStartGameTime
        );
    }

    // The speaker with the lowest packed block position leads the network.
    @Nullable
    private static StageBoxSpeakerBlockEntity resolveNetworkMaster(List<StageBoxSpeakerBlockEntity> speakers) {
        // Skips null and removed entries, and returns null when none remain.
        StageBoxSpeakerBlockEntity master = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.isRemoved()) {
                continue;
            }
            if (master == null || Long.compare(speaker.getBlockPos().asLong(), master.getBlockPos().asLong()) < 0) {
                master = speaker;
            }
        }
        return master;
    }

    /**
     * Returns one above the highest revision in the network. At Integer.MAX_VALUE it returns 1
     * instead of overflowing to a negative value.
     */
    private static int nextNetworkPlaybackRevision(List<StageBoxSpeakerBlockEntity> speakers) {
        int maxRevision = 0;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null) {
                maxRevision = Math.max(maxRevision, speaker.playbackRevision);
            }
        }
        return maxRevision == Integer.MAX_VALUE ? 1 : maxRevision + 1;
    }

    /**
     * Compares by revision first, then prefers a speaker that wants playback, then a non-empty
     * song over an empty one, then the further position. On a full tie, the current speaker is
     * kept, so the earlier speaker in the list wins.
     */
    private static boolean isNewerPlaybackState(StageBoxSpeakerBlockEntity candidate, StageBoxSpeakerBlockEntity current) {
        if (candidate.playbackRevision != current.playbackRevision) {
            return candidate.playbackRevision > current.playbackRevision;
        }
        if (candidate.wantsPlayback != current.wantsPlayback) {
            return candidate.wantsPlayback;
        }
        if (!candidate.playingSongPath.equals(current.playingSongPath)) {
            return !candidate.playingSongPath.isEmpty() && current.playingSongPath.isEmpty();
        }
        return candidate.playbackTicks > current.playbackTicks;
    }

    /**
     * A speaker is in the same session only if it is playing the same song under the same
     * revision. Stale or stopped peers cannot move the shared position.
     */
    private static boolean isSamePlaybackSession(StageBoxSpeakerBlockEntity speaker, StageBoxSpeakerBlockEntity canonical) {
        return speaker.wantsPlayback
                && speaker.playbackRevision == canonical.playbackRevision
                && speaker.playingSongPath.equals(canonical.playingSongPath);
    }

    private void applyNetworkPlaybackState(NetworkPlaybackState networkState) {
        applyNetworkPlaybackState(networkState, false);
    }

    /**
     * Computes what would change before writing, and returns early when nothing differs unless
     * forceSync is set. A stopped state always clears the position and start time. A playing state
     * decides auto-pause from this speaker's own nearby players, so speakers in one network can
     * differ in ACTIVE.
     */
    private void applyNetworkPlaybackState(NetworkPlaybackState networkState, boolean forceSync) {
        int targetPlaybackTicks = networkState.wantsPlayback()
                ? clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks())
                : 0;
        long targetPlayStartGameTime = networkState.wantsPlayback()
                ? networkState.playStartGameTime()
                : PLAY_START_UNSET;
        int targetVolumePercent = clampVolume(networkState.volumePercent());
        boolean playbackStateChanged = playbackRevision != networkState.playbackRevision()
                || wantsPlayback != networkState.wantsPlayback()
                || !selectedPlaylistName.equals(networkState.selectedPlaylistName())
                || !selectedSongPath.equals(networkState.selectedSongPath())
                || !playingPlaylistName.equals(networkState.playingPlaylistName())
                || !playingSongPath.equals(networkState.playingSongPath())
                || playStartGameTime != targetPlayStartGameTime;
        boolean playbackTimeChanged = playbackTicks != targetPlaybackTicks
                || playingDurationTicks != Math.max(0, networkState.durationTicks());
        boolean volumeChanged = volumePercent != targetVolumePercent;
        if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
            return;
        }

        selectedPlaylistName = networkState.selectedPlaylistName();
        selectedSongPath = networkState.selectedSongPath();
        playingPlaylistName = networkState.playingPlaylistName();
        playingSongPath = networkState.playingSongPath();
        wantsPlayback = networkState.wantsPlayback();
        playbackRevision = networkState.playbackRevision();
        playingDurationTicks = Math.max(0, networkState.durationTicks());
        playbackTicks = targetPlaybackTicks;
        playStartGameTime = targetPlayStartGameTime;
        volumePercent = targetVolumePercent;
        if (wantsPlayback && !playingSongPath.isEmpty()) {
            if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
                setChanged();
                return;
            }
            boolean hasNearbyPlayers = hasNearbyPlayers();
            autoPaused = !hasNearbyPlayers;
            setActiveState(hasNearbyPlayers);
            syncState();
        } else {
            autoPaused = false;
            setActiveState(false);
            syncState();
        }
    }

    /**
     * Forces a save and client update on every live speaker, even one whose fields already match,
     * so each speaker's clients get the new revision.
     */
    private static void applyNetworkPlaybackStateToSpeakers(List<StageBoxSpeakerBlockEntity> speakers, NetworkPlaybackState networkState) {
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.isRemoved()) {
                speaker.applyNetworkPlaybackState(networkState, true);
            }
        }
    }

    private static int clampVolume(int volumePercent) {
        return Mth.clamp(volumePercent, 0, 100);
    }

    /**
     * With a positive duration, the range is 0..duration-1; for example, 250 with a duration of
     * 200 gives 199. With a duration of 0 or less, only negatives are raised to 0.
     */
    private static int clampPlaybackTicks(int playbackTicks, int durationTicks) {
        if (durationTicks > 0) {
            return Mth.clamp(playbackTicks, 0, Math.max(0, durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    /**
     * Clamped position for display and storage. The end-of-song test uses getElapsedPlaybackTicks
     * instead.
     */
    private int getPlaybackTicksAt(long currentGameTime) {
        return clampPlaybackTicks(getElapsedPlaybackTicks(currentGameTime), playingDurationTicks);
    }

    private int getElapsedPlaybackTicks(long currentGameTime) {
        // With no anchored start time, the stored position stands in for the elapsed time.
        if (playStartGameTime == PLAY_START_UNSET) {
            return Math.max(0, playbackTicks);
        }
        return safeTickCount(currentGameTime - playStartGameTime);
    }

    /**
     * Anchors the start time so play continues from the stored position. For example, a stored
     * position of 300 at game time 5000 gives a start time of 4700.
     */
    private void ensurePlayStartGameTime(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            playStartGameTime = currentGameTime - Math.max(0, playbackTicks);
        }
    }

    /**
     * Gives the same result as ensurePlayStartGameTime without modifying the speaker, so it can be
     * read from peers.
     */
    private long resolvePlayStartGameTime(long currentGameTime) {
        return playStartGameTime == PLAY_START_UNSET
                ? currentGameTime - Math.max(0, playbackTicks)
                : playStartGameTime;
    }

    /**
     * A start time later than the current game time gives 0. A gap beyond the int range is capped
     * at Integer.MAX_VALUE instead of wrapping.
     */
    private static int safeTickCount(long ticks) {
        if (ticks <= 0L) {
            return 0;
        }
        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    /**
     * True as soon as any player in the level is within range of the speaker centre. Comparing
     * squared distances avoids a square root.
     */
    private boolean hasNearbyPlayers() {
        if (level == null) {
            return false;
        }
        Vec3 speakerCenter = StageBoxSpeakerBlock.getSpeakerCenter(worldPosition, getFacing());
        double rangeSqr = SPEAKER_RANGE_BLOCKS * (double) SPEAKER_RANGE_BLOCKS;
        for (Player player : level.players()) {
            if (player.distanceToSqr(speakerCenter) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to NORTH when the block state has no FACING property.
     */
    private Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(StageBoxSpeakerBlock.FACING)) {
            return state.getValue(StageBoxSpeakerBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Called on the master with the whole network. It scans the library for the playing playlist.
     * One song or fewer stops every speaker instead of looping. Otherwise it plays the next song
     * in list order, matched case-insensitively, or the first song when the current one is not
     * found; with 3 songs, index 2 wraps to 0.
     */
    private void playNextForConnectedNetworkOrStop(List<StageBoxSpeakerBlockEntity> speakers) {
        if (level == null || level.isClientSide) {
            return;
        }
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (currentState == null || !currentState.wantsPlayback() || currentState.playingSongPath().isEmpty()) {
            return;
        }
        int nextRevision = nextNetworkPlaybackRevision(speakers);
        StageBoxMusicLibrary.MusicLibrarySnapshot librarySnapshot = StageBoxMusicLibrary.scanLibrary();
        List<StageBoxMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(currentState.playingPlaylistName());
        if (songs.size() <= 1) {
            NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                    currentState.selectedPlaylistName(),
                    currentState.selectedSongPath(),
                    currentState.playingPlaylistName(),
                    currentState.playingSongPath(),
                    false,
                    nextRevision,
                    0,
                    currentState.durationTicks(),
                    currentState.volumePercent(),
                    PLAY_START_UNSET
            );
            applyNetworkPlaybackStateToSpeakers(speakers, stoppedState);
            return;
        }
        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(currentState.playingSongPath())) {
                currentIndex = i;
                break;
            }
        }
        // The new state has a duration of 0, so its end is not detected until a duration is set,
        // for example through menu index 3 or a seek.
        StageBoxMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        NetworkPlaybackState nextState = new NetworkPlaybackState(
                nextSong.playlistName(),
                nextSong.relativePath(),
                nextSong.playlistName(),
                nextSong.relativePath(),
                true,
                nextRevision,
                0,
                0,
                currentState.volumePercent(),
                level.getGameTime()
        );
        applyNetworkPlaybackStateToSpeakers(speakers, nextState);
    }

    /**
     * Follows the same rules as the network version, but writes only this speaker's fields. A
     * playlist of one or zero songs ends in stopPlayback.
     */
    private void playNextFromServerLibraryOrStop() {
        StageBoxMusicLibrary.MusicLibrarySnapshot librarySnapshot = StageBoxMusicLibrary.scanLibrary();
        List<StageBoxMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(playingPlaylistName);
        if (songs.size() <= 1) {
            stopPlayback();
            return;
        }
        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(playingSongPath)) {
                currentIndex = i;
                break;
            }
        }
        StageBoxMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        selectedPlaylistName = nextSong.playlistName();
        selectedSongPath = nextSong.relativePath();
        playingPlaylistName = nextSong.playlistName();
        playingSongPath = nextSong.relativePath();
        playbackTicks = 0;
        playingDurationTicks = 0;
        // The new song starts at the current game time, with the duration unknown (0) until one is
        // supplied.
        playStartGameTime = level == null ? PLAY_START_UNSET : level.getGameTime();
        wantsPlayback = true;
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * An immutable snapshot of one network's playback, applied to every speaker as a single unit
     * so they all share the same revision and start time.
     */
    private record NetworkPlaybackState(
            String selectedPlaylistName,
            String selectedSongPath,
            String playingPlaylistName,
            String playingSongPath,
            boolean wantsPlayback,
            int playbackRevision,
            int playbackTicks,
            int durationTicks,
            int volumePercent,
            long playStartGameTime
    ) {
    }
}
