/*
 * Client screen for a speaker block that scans the local music library, lets the player browse
 * playlists, filter and order songs, and sends select, play, stop, volume and seek requests to the
 * server as SpeakerActionPacket messages. Each client tick it copies the selection, the playing
 * song, the volume and the playback ticks from the block entity at the menu's position. It then
 * advances a locally shown progress counter between server updates and relabels the buttons. A
 * fixed set of row buttons is made in init and relabeled from scroll offsets into the playlist
 * list and the filtered visibleSongs list. Local actions update fields and stop client-side sound
 * at once, before the server replies. The remaining methods draw a neon panel, spinning vinyl,
 * equalizer and aura, animated by game time.
 */
package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundManager;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxMusicLibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * Number of playlist rows shown at once; playlistScroll picks which slice of the library's
     * playlists fills them.
     */
    private static final int PLAYLIST_ROWS = 5;
    /**
     * Number of song rows shown at once; songScroll offsets into visibleSongs by this window.
     */
    private static final int SONG_ROWS = 6;
    /**
     * ARGB colors; the leading byte is alpha, so the 0xEE and 0xF0 panels are slightly
     * see-through.
     */
    private static final int COLOR_PANEL = 0xEE111722;
    private static final int COLOR_PANEL_DARK = 0xF006090D;
    private static final int COLOR_PANEL_SOFT = 0xEE18202D;
    private static final int COLOR_NEON_CYAN = 0xFF32F6FF;
    private static final int COLOR_NEON_PINK = 0xFFFF4FA3;
    private static final int COLOR_NEON_GREEN = 0xFF62FF9A;
    private static final int COLOR_TEXT_MUTED = 0xFF9DADBF;

    /**
     * Row buttons in top-to-bottom order; the button at index i shows the item at scroll + i, or
     * is hidden when there is none.
     */
    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    /**
     * Shared by the shuffle order and by random-song picks.
     */
    private final RandomSource random = RandomSource.create();
    /**
     * Replaced only by reloadLibrary, which init calls; the empty default means no playlists or
     * songs before that.
     */
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    /**
     * Songs of the browsed playlist after search filtering and ordering, held as an immutable
     * copy; song row indices refer into this list.
     */
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();

    private EditBox searchBox;
    private Button playButton;
    private Button stopButton;
    private Button nextButton;
    private Button randomButton;
    private Button sortAzButton;
    private Button shuffleButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;

    /**
     * Playlist whose songs are listed; can differ from the selected and the playing playlist.
     * Blank means none chosen.
     */
    private String browsePlaylistName = "";
    /**
     * These four mirror the block entity and are overwritten on every sync; song paths are
     * compared with equalsIgnoreCase throughout.
     */
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private int playlistScroll;
    private int songScroll;
    /**
     * Starts at 100 until the first sync reads the menu's value.
     */
    private int volumePercent = 100;
    /**
     * Position shown on the progress bar; it advances by one per client tick between server
     * updates and is replaced whenever the synced value changes.
     */
    private int displayPlaybackTicks;
    private int durationTicks;
    /**
     * Last playback tick count taken from the block entity; set to -1 after a local play or stop
     * so the next synced value differs and is adopted, not ignored as unchanged.
     */
    private int lastSyncedPlaybackTicks = -1;
    private boolean wantsPlayback;
    private boolean autoPaused;
    private boolean shuffleSongs;

    public StageBoxSpeakerScreen(StageBoxSpeakerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 420;
        this.imageHeight = 236;
        // Places the inventory label far below the 236-pixel panel.
        this.inventoryLabelY = 1000;
    }

    @Override
    protected void init() {
        super.init();
        // init can run again, for example when the window is resized, so the row lists are emptied
        // before new buttons are added for the rebuilt widgets.
        playlistButtons.clear();
        songButtons.clear();
        // Order matters: the library must be loaded and the selected playlist synced before
        // ensureBrowsePlaylist can fall back to the selected playlist.
        reloadLibrary();
        syncStateFromBlockEntity();
        ensureBrowsePlaylist();

        // Positions are offsets from leftPos and topPos that match the three panels drawn in
        // renderBg at x + 8, x + 132 and x + 308.
        int playlistX = this.leftPos + 12;
        int songsX = this.leftPos + 136;
        int controlsX = this.leftPos + 314;
        int playlistY = this.topPos + 42;
        int songsY = this.topPos + 66;

        searchBox = new EditBox(this.font, songsX, this.topPos + 40, 154, 18, Component.translatable("gui.stagebox.search"));
        searchBox.setMaxLength(60);
        // Every edit sends the song list back to its top, because the filtered list can be shorter
        // than the old scroll offset.
        searchBox.setResponder(value -> {
            songScroll = 0;
            rebuildSongList();
            updateButtonState();
        });
        this.addRenderableWidget(searchBox);

        for (int i = 0; i < PLAYLIST_ROWS; i++) {
            // Copied into an effectively final local so each lambda keeps its own row number.
            int row = i;
            Button button = addStageBoxButton(Component.empty(), playlistX, playlistY + i * 22, 96, 20, btn -> selectVisiblePlaylist(row), ButtonStyle.LIST);
            playlistButtons.add(button);
        }

        for (int i = 0; i < SONG_ROWS; i++) {
            int row = i;
            Button button = addStageBoxButton(Component.empty(), songsX, songsY + i * 22, 154, 20, btn -> selectVisibleSong(row), ButtonStyle.LIST);
            songButtons.add(button);
        }

        // Up and down arrows beside each list move its scroll by one row.
        addStageBoxButton(Component.literal("^"), playlistX + 98, playlistY, 20, 20, btn -> scrollPlaylists(-1), ButtonStyle.SMALL);
        addStageBoxButton(Component.literal("v"), playlistX + 98, playlistY + 22, 20, 20, btn -> scrollPlaylists(1), ButtonStyle.SMALL);
        addStageBoxButton(Component.literal("^"), songsX + 156, songsY, 20, 20, btn -> scrollSongs(-1), ButtonStyle.SMALL);
        addStageBoxButton(Component.literal("v"), songsX + 156, songsY + 22, 20, 20, btn -> scrollSongs(1), ButtonStyle.SMALL);

        // rebuildSongList always sorts by name first, so turning shuffle off gives the A-Z order.
        sortAzButton = addStageBoxButton(Component.translatable("gui.stagebox.sort_az"), songsX, this.topPos + 204, 74, 20, btn -> {
            shuffleSongs = false;
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);
        // Each press draws fresh random swaps in rebuildSongList, so pressing again gives a new
        // order.
        shuffleButton = addStageBoxButton(Component.translatable("gui.stagebox.sort_random"), songsX + 80, this.topPos + 204, 96, 20, btn -> {
            shuffleSongs = true;
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);

        playButton = addStageBoxButton(Component.translatable("gui.stagebox.play"), controlsX, this.topPos + 42, 92, 20, btn -> playSelectedSong(), ButtonStyle.PRIMARY);
        stopButton = addStageBoxButton(Component.translatable("gui.stagebox.stop"), controlsX, this.topPos + 66, 92, 20, btn -> stopPlaying(), ButtonStyle.DANGER);
        nextButton = addStageBoxButton(Component.translatable("gui.stagebox.next"), controlsX, this.topPos + 90, 92, 20, btn -> playNextSong(), ButtonStyle.SECONDARY);
        randomButton = addStageBoxButton(Component.translatable("gui.stagebox.random"), controlsX, this.topPos + 114, 92, 20, btn -> playRandomSong(), ButtonStyle.SECONDARY);
        // Made after syncStateFromBlockEntity, so the slider starts at the synced volume.
        volumeSlider = addRenderableWidget(new VolumeSlider(controlsX, this.topPos + 140, 92, 20, volumePercent));
        progressSlider = addRenderableWidget(new ProgressSlider(controlsX, this.topPos + 164, 92, 20));

        // Runs after searchBox exists, so the first list already reads its (empty) filter.
        rebuildSongList();
        updateButtonState();
        this.setInitialFocus(searchBox);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // Game time plus the partial tick gives a smooth, steadily rising value for the
        // animations.
        float time = getVisualTime(partialTick);

        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF004060A);
        guiGraphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, 0xF00B1018);
        // The outer border turns green while the menu reports the speaker active.
        drawNeonBorder(guiGraphics, x + 3, y + 3, this.imageWidth - 6, this.imageHeight - 6, this.menu.isActive() ? COLOR_NEON_GREEN : 0xFF283446);

        guiGraphics.fill(x + 5, y + 5, x + this.imageWidth - 5, y + 27, 0xF0141C2A);
        guiGraphics.fill(x + 5, y + 27, x + this.imageWidth - 5, y + this.imageHeight - 5, 0xEA0A0D14);

        // The first two panels are the same rectangles mouseScrolled tests, so wheel scrolling
        // follows what the player sees.
        drawPanel(guiGraphics, x + 8, y + 28, 122, 168, COLOR_PANEL_DARK, 0xFF243144);
        drawPanel(guiGraphics, x + 132, y + 28, 174, 168, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + 308, y + 28, this.imageWidth - 316, 196, COLOR_PANEL_SOFT, 0xFF314258);
        drawPanel(guiGraphics, x + 132, y + 200, 174, 28, 0xEE111720, 0xFF253246);

        drawHeaderLights(guiGraphics, x, y, time);
        drawVinyl(guiGraphics, x + 360, y + 72, 29, time);
        drawEqualizer(guiGraphics, x + 320, y + 108, 80, 28, time);
        drawPlaybackAura(guiGraphics, x + 312, y + 188, 100, 32, time);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, not to the window.
        guiGraphics.drawString(this.font, this.title, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.drawString(this.font, this.menu.isActive() ? Component.translatable("gui.stagebox.state_on") : Component.translatable("gui.stagebox.state_off"),
                326, 10, this.menu.isActive() ? COLOR_NEON_GREEN : COLOR_TEXT_MUTED, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.playlists"), 12, 22, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.songs"), 132, 22, COLOR_NEON_PINK, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.search"), 132, 31, COLOR_TEXT_MUTED, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.selected_song"), 314, 190, COLOR_TEXT_MUTED, false);
        // The selected song and the playing song get separate lines, since selecting does not
        // always start playback.
        guiGraphics.drawString(this.font, getSelectedSongLabel(), 314, 202, 0xFFFFFFFF, false);
        guiGraphics.drawString(this.font, getPlayingSongLabel(), 314, 216, getPlayingTextColor(), false);

        if (!musicLibrary.hasSongs()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.music_empty"), 140, 72, 146, 0xFFB0B0);
        }
    }

    @Override
    public void containerTick() {
        // Sync runs first so the one-tick progress advance starts from the newest server value,
        // and button labels then show the result.
        super.containerTick();
        syncStateFromBlockEntity();
        tickDisplayProgress();
        updateButtonState();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets and labels through super, then tooltips on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search box takes input it keeps every key but Escape (256), so a letter bound
        // to the inventory key is typed instead of closing the screen.
        if (keyCode != 256 && searchBox.canConsumeInput()) {
            searchBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel over the playlist panel scrolls playlists and over the songs panel scrolls
        // songs; a positive scrollY (wheel up) moves one row toward the top.
        if (isInside(mouseX, mouseY, this.leftPos + 8, this.topPos + 28, 122, 168)) {
            scrollPlaylists(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        if (isInside(mouseX, mouseY, this.leftPos + 132, this.topPos + 28, 174, 168)) {
            scrollSongs(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void reloadLibrary() {
        musicLibrary = StageBoxMusicLibrary.scanLibrary();
    }

    private void syncStateFromBlockEntity() {
        // Volume is read from the menu before the block entity check, so it still updates when the
        // block entity is absent; a focused slider is left alone so syncing does not fight the
        // player's change.
        volumePercent = menu.getVolumePercent();
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }

        // With no level or no speaker block entity at the menu position, all other fields keep
        // their previous values.
        if (this.minecraft == null || this.minecraft.level == null
                || !(this.minecraft.level.getBlockEntity(menu.getBlockPos()) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        selectedPlaylistName = speaker.getSelectedPlaylistName();
        selectedSongPath = speaker.getSelectedSongPath();
        playingPlaylistName = speaker.getPlayingPlaylistName();
        playingSongPath = speaker.getPlayingSongPath();
        volumePercent = speaker.getVolumePercent();
        wantsPlayback = speaker.wantsPlayback();
        autoPaused = speaker.isAutoPaused();
        // A synced duration above zero wins; otherwise it comes from the local OGG cache for the
        // playing path.
        durationTicks = resolveDurationTicks(speaker.getPlayingDurationTicks(), playingSongPath);

        int syncedPlaybackTicks = speaker.getPlaybackTicks();
        // Only a changed server value replaces the local counter. Example: server sends 100, the
        // screen shows 100, 101, 102 over the next ticks while the server value stays 100, then
        // jumps to 140 once 140 arrives.
        if (syncedPlaybackTicks != lastSyncedPlaybackTicks) {
            displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
            lastSyncedPlaybackTicks = syncedPlaybackTicks;
        }

        // Written again here because the block entity's volume may differ from the menu's value
        // read above.
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }
        if (progressSlider != null && !progressSlider.isSeeking()) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
    }

    private void tickDisplayProgress() {
        // The counter stays still while stopped, auto-paused or while the duration is unknown.
        if (!this.menu.isActive() || autoPaused || durationTicks <= 0) {
            return;
        }
        if (progressSlider != null && progressSlider.isSeeking()) {
            return;
        }
        // Clamped to durationTicks - 1, so with a 200-tick song the display stops at 199.
        displayPlaybackTicks = clampPlaybackTicks(displayPlaybackTicks + 1);
        if (progressSlider != null) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
    }

    /**
     * Precedence: keep the current browse playlist if it still exists, else use the selected
     * playlist, else the first playlist, else blank when the library has none.
     */
    private void ensureBrowsePlaylist() {
        if (!browsePlaylistName.isBlank() && musicLibrary.findPlaylist(browsePlaylistName) != null) {
            return;
        }
        if (!selectedPlaylistName.isBlank() && musicLibrary.findPlaylist(selectedPlaylistName) != null) {
            browsePlaylistName = selectedPlaylistName;
            return;
        }
        browsePlaylistName = musicLibrary.playlists().isEmpty() ? "" : musicLibrary.playlists().get(0).name();
    }

    private void rebuildSongList() {
        ensureBrowsePlaylist();
        // Copied into a mutable list because it is filtered and sorted in place.
        List<StageBoxMusicLibrary.MusicSong> rebuiltSongs = new ArrayList<>(musicLibrary.songsForPlaylist(browsePlaylistName));
        // searchBox is null during the first call from init, before it is created.
        String filter = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (!filter.isEmpty()) {
            // Case-insensitive substring match on the display name; Locale.ROOT keeps lower-casing
            // independent of the player's language settings.
            rebuiltSongs.removeIf(song -> !song.displayName().toLowerCase(Locale.ROOT).contains(filter));
        }

        // Sorting first gives the shuffle a fixed starting order, and it is the whole A-Z order
        // when shuffle is off.
        rebuiltSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (shuffleSongs) {
            // Fisher-Yates shuffle: walking from the end, each position is swapped with a random
            // index in 0..i, so every order is equally likely.
            for (int i = rebuiltSongs.size() - 1; i > 0; i--) {
                int swapIndex = random.nextInt(i + 1);
                StageBoxMusicLibrary.MusicSong current = rebuiltSongs.get(i);
                rebuiltSongs.set(i, rebuiltSongs.get(swapIndex));
                rebuiltSongs.set(swapIndex, current);
            }
        }

        visibleSongs = List.copyOf(rebuiltSongs);
        // The scroll cap keeps the last page full: 10 songs with 6 rows allow offsets 0 to 4, and
        // fewer than 6 songs force 0.
        songScroll = Mth.clamp(songScroll, 0, Math.max(0, visibleSongs.size() - SONG_ROWS));
    }

    private void updateButtonState() {
        List<StageBoxMusicLibrary.MusicPlaylist> playlists = musicLibrary.playlists();
        // Clamped again here because the playlist count may have changed since the last scroll.
        playlistScroll = Mth.clamp(playlistScroll, 0, Math.max(0, playlists.size() - PLAYLIST_ROWS));
        for (int i = 0; i < playlistButtons.size(); i++) {
            int index = playlistScroll + i;
            Button button = playlistButtons.get(i);
            if (index < playlists.size()) {
                StageBoxMusicLibrary.MusicPlaylist playlist = playlists.get(index);
                // The browsed playlist is marked with "> " and disabled, so clicking it again does
                // nothing.
                boolean highlighted = playlist.name().equalsIgnoreCase(browsePlaylistName);
                button.visible = true;
                button.active = !highlighted;
                button.setMessage(Component.literal((highlighted ? "> " : "  ") + trimText(playlist.name(), 12)));
            } else {
                button.visible = false;
            }
        }

        for (int i = 0; i < songButtons.size(); i++) {
            int index = songScroll + i;
            Button button = songButtons.get(i);
            if (index < visibleSongs.size()) {
                StageBoxMusicLibrary.MusicSong song = visibleSongs.get(index);
                // Songs are highlighted by the selected path, not the playing one.
                boolean highlighted = song.relativePath().equalsIgnoreCase(selectedSongPath);
                button.visible = true;
                button.active = !highlighted;
                button.setMessage(Component.literal((highlighted ? "> " : "  ") + trimText(song.displayName(), 20)));
            } else {
                button.visible = false;
            }
        }

        boolean hasSongs = musicLibrary.hasSongs();
        boolean hasVisibleSongs = !visibleSongs.isEmpty();
        boolean hasSelectedSong = !selectedSongPath.isBlank();
        if (playButton != null) {
            // Play needs a library with songs and a non-blank selected path.
            playButton.active = hasSongs && hasSelectedSong;
        }
        if (stopButton != null) {
            stopButton.active = menu.isActive();
        }
        if (nextButton != null) {
            // Next needs a visible list and something to step from: the playing song while active,
            // or the selected song.
            nextButton.active = hasVisibleSongs && (menu.isActive() || !selectedSongPath.isBlank());
        }
        if (randomButton != null) {
            // Enabled when either list could supply a candidate, matching playRandomSong's
            // fallback to the whole library.
            randomButton.active = hasVisibleSongs || hasSongs;
        }
        if (sortAzButton != null) {
            sortAzButton.active = hasSongs;
        }
        if (shuffleButton != null) {
            shuffleButton.active = hasSongs;
        }
    }

    private void selectVisiblePlaylist(int row) {
        int index = playlistScroll + row;
        if (index < 0 || index >= musicLibrary.playlists().size()) {
            return;
        }
        // Changing the browsed playlist keeps the selection and playback as they are and returns
        // the song list to its top.
        browsePlaylistName = musicLibrary.playlists().get(index).name();
        songScroll = 0;
        rebuildSongList();
        updateButtonState();
    }

    private void selectVisibleSong(int row) {
        int index = songScroll + row;
        if (index < 0 || index >= visibleSongs.size()) {
            return;
        }
        StageBoxMusicLibrary.MusicSong song = visibleSongs.get(index);
        // While the speaker plays or wants playback, clicking a song plays it at once; otherwise
        // it is only selected, and SELECT is sent with position 0 and the cached duration.
        if (menu.isActive() || wantsPlayback) {
            playSong(song);
            return;
        }
        applyLocalSongSelection(song);
        sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, volumePercent);
    }

    private void playSelectedSong() {
        StageBoxMusicLibrary.MusicSong song = getSelectedSong();
        // Falls back to the first visible song if nothing resolves, and does nothing when the list
        // is empty as well.
        if (song == null && !visibleSongs.isEmpty()) {
            song = visibleSongs.get(0);
        }
        playSong(song);
    }

    private void playNextSong() {
        if (visibleSongs.isEmpty()) {
            return;
        }
        // Steps from the playing song while active, else from the selected one, wrapping at the
        // end: with 5 songs, index 4 goes to (4 + 1) % 5 = 0. A path not in the filtered list
        // gives -1 and plays the first song.
        String anchorPath = menu.isActive() && !playingSongPath.isBlank() ? playingSongPath : selectedSongPath;
        int currentIndex = findSongIndex(visibleSongs, anchorPath);
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % visibleSongs.size();
        playSong(visibleSongs.get(nextIndex));
    }

    private void playRandomSong() {
        // Picks from the filtered list when it has songs, else from every song in the library.
        List<StageBoxMusicLibrary.MusicSong> candidates = !visibleSongs.isEmpty() ? visibleSongs : musicLibrary.allSongs();
        if (candidates.isEmpty()) {
            return;
        }
        playSong(candidates.get(random.nextInt(candidates.size())));
    }

    private void playSong(StageBoxMusicLibrary.MusicSong song) {
        if (song == null) {
            return;
        }
        // Playing a song switches browsing to its playlist so the song is listed. When that changes
        // the playlist, rebuildSongList runs before the selection is applied. The same playlist
        // keeps its list, so a shuffled order stays as shown.
        boolean samePlaylist = song.playlistName().equalsIgnoreCase(browsePlaylistName);
        browsePlaylistName = song.playlistName();
        if (!samePlaylist) {
            rebuildSongList();
        }
        applyLocalSongSelection(song);
        // Stops local sound right away so the old track does not overlap the new one until the
        // server answers.
        StageBoxSpeakerSoundManager.stopSpeaker(menu.getBlockPos());
        playingPlaylistName = song.playlistName();
        playingSongPath = song.relativePath();
        displayPlaybackTicks = 0;
        // Passing 0 forces the duration to come from the local OGG cache for the new path.
        durationTicks = resolveDurationTicks(0, song.relativePath());
        // Lets the next synced playback value replace the local counter even if it equals an old
        // one.
        lastSyncedPlaybackTicks = -1;
        if (progressSlider != null) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
        sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, volumePercent, displayPlaybackTicks, durationTicks);
    }

    private void stopPlaying() {
        // Resets the local progress and sound at once; the STOP packet carries blank names, the
        // current volume, position 0 and the known duration.
        displayPlaybackTicks = 0;
        lastSyncedPlaybackTicks = -1;
        if (progressSlider != null) {
            progressSlider.setProgressTicks(0, durationTicks);
        }
        StageBoxSpeakerSoundManager.stopSpeaker(menu.getBlockPos());
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(menu.getBlockPos(), SpeakerActionPacket.Action.STOP, "", "", volumePercent, 0, durationTicks));
    }

    private void sendVolumeUpdate(int volumePercent) {
        // The parameter shadows the field; the clamped value is stored and sent with the current
        // position and duration.
        this.volumePercent = Mth.clamp(volumePercent, 0, 100);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(menu.getBlockPos(), SpeakerActionPacket.Action.VOLUME, "", "", this.volumePercent, displayPlaybackTicks, durationTicks));
    }

    private void sendSeekUpdate(int playbackTicks) {
        // Seeking is ignored when nothing is playing; otherwise the position is clamped to
        // durationTicks - 1 before sending.
        if (playingSongPath.isBlank()) {
            return;
        }
        displayPlaybackTicks = clampPlaybackTicks(playbackTicks);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(menu.getBlockPos(), SpeakerActionPacket.Action.SEEK,
                playingPlaylistName, playingSongPath, volumePercent, displayPlaybackTicks, durationTicks));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action, StageBoxMusicLibrary.MusicSong song, int volumePercent) {
        // Shorter form for SELECT: position 0 and the duration cached for the song's path.
        sendSpeakerAction(action, song, volumePercent, 0, resolveDurationTicks(0, song.relativePath()));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action, StageBoxMusicLibrary.MusicSong song, int volumePercent, int playbackTicks, int durationTicks) {
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(menu.getBlockPos(), action, song.playlistName(), song.relativePath(), volumePercent, playbackTicks, durationTicks));
    }

    /**
     * Updates local fields only; every caller sends a packet right after, so the server learns the
     * choice.
     */
    private void applyLocalSongSelection(StageBoxMusicLibrary.MusicSong song) {
        selectedPlaylistName = song.playlistName();
        selectedSongPath = song.relativePath();
    }

    private StageBoxMusicLibrary.MusicSong getSelectedSong() {
        // Looks the selected path up in the whole library, so a song hidden by the search filter
        // or in another playlist still resolves; otherwise the first visible song, or null.
        StageBoxMusicLibrary.MusicSong currentSong = musicLibrary.findSong(selectedSongPath);
        if (currentSong != null) {
            return currentSong;
        }
        return visibleSongs.isEmpty() ? null : visibleSongs.get(0);
    }

    /**
     * Case-insensitive path search returning the first match, or -1 when the path is absent.
     */
    private static int findSongIndex(List<StageBoxMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollPlaylists(int delta) {
        // Same clamp as updateButtonState: 8 playlists with 5 rows allow offsets 0 to 3.
        playlistScroll = Mth.clamp(playlistScroll + delta, 0, Math.max(0, musicLibrary.playlists().size() - PLAYLIST_ROWS));
        updateButtonState();
    }

    private void scrollSongs(int delta) {
        songScroll = Mth.clamp(songScroll + delta, 0, Math.max(0, visibleSongs.size() - SONG_ROWS));
        updateButtonState();
    }

    private String getSelectedSongLabel() {
        // Shows the display name taken from the path, cut to 15 characters, or "-" when nothing is
        // selected.
        return selectedSongPath.isBlank() ? "-" : trimText(StageBoxMusicLibrary.getSongDisplayName(selectedSongPath), 15);
    }

    private String getPlayingSongLabel() {
        if (playingSongPath.isBlank()) {
            return "-";
        }
        // "|| " marks an auto-paused song and "> " a playing one.
        String prefix = autoPaused ? "|| " : "> ";
        return prefix + trimText(StageBoxMusicLibrary.getSongDisplayName(playingSongPath), 12);
    }

    private int getPlayingTextColor() {
        if (autoPaused) {
            return 0xFFD966;
        }
        return menu.isActive() ? 0x59FF8F : 0xBBBBBB;
    }

    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        // A positive synced duration is used as is; zero or less falls back to the OGG cache for
        // the path.
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }
        return StageBoxOggAudioCache.getDurationTicks(songPath);
    }

    private int clampPlaybackTicks(int playbackTicks) {
        // Without a known duration only negative values are corrected, as there is no upper bound
        // to use.
        if (durationTicks > 0) {
            return Mth.clamp(playbackTicks, 0, Math.max(0, durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private static String trimText(String text, int maxLength) {
        // Keeps maxLength - 3 characters plus "...", so the result is exactly maxLength: 16
        // letters with a limit of 12 become the first 9 and "...".
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text;
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private Button addStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        return addRenderableWidget(new StageBoxButton(x, y, width, height, message, onPress, style));
    }

    /**
     * The style chooses only the accent color of a button's bottom bar.
     */
    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL
    }

    private class StageBoxButton extends Button {
        private final ButtonStyle style;

        StageBoxButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, ButtonStyle style) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
            this.style = style;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Accent color for the bottom bar; inactive buttons use a grey bar instead.
            int accent = switch (style) {
                case PRIMARY -> COLOR_NEON_GREEN;
                case SECONDARY -> COLOR_NEON_PINK;
                case DANGER -> 0xFFFF5A5A;
                case LIST -> COLOR_NEON_CYAN;
                case SMALL -> 0xFF7A8CA5;
            };
            int fill = this.active ? 0xEE17202E : 0xAA0B0E13;
            // Hover or focus on an active button brightens the fill and adds a one-pixel cyan glow
            // around it.
            if (this.isHoveredOrFocused() && this.active) {
                fill = 0xF0212C3D;
                guiGraphics.fill(this.getX() - 1, this.getY() - 1, this.getX() + this.getWidth() + 1, this.getY() + this.getHeight() + 1, 0x5532F6FF);
            }
            drawPanel(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), fill, this.active ? 0xFF314258 : 0xFF1A2230);
            guiGraphics.fill(this.getX() + 2, this.getY() + this.getHeight() - 3, this.getX() + this.getWidth() - 2, this.getY() + this.getHeight() - 2, this.active ? accent : 0xFF2D3642);
            int textColor = this.active ? 0xFFFFFFFF : 0xFF677384;
            // (height - 8) / 2 centers the 8-pixel text line: a 20-pixel button draws it at y + 6.
            guiGraphics.drawCenteredString(StageBoxSpeakerScreen.this.font, this.getMessage(), this.getX() + this.getWidth() / 2, this.getY() + (this.getHeight() - 8) / 2, textColor);
        }
    }

    /**
     * Maps the slider's 0..1 value to a 0..100 volume percent.
     */
    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height, int volumePercent) {
            super(x, y, width, height, Component.empty(), Mth.clamp(volumePercent, 0, 100) / 100.0D);
            updateMessage();
        }

        void setVolumePercent(int volumePercent) {
            // Writing the field directly skips applyValue, so syncing from the server does not
            // send a VOLUME packet back.
            this.value = Mth.clamp(volumePercent, 0, 100) / 100.0D;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Rounded to whole percent: a value of 0.456 shows 46.
            int percent = Mth.clamp((int) Math.round(this.value * 100.0D), 0, 100);
            this.setMessage(Component.translatable("gui.stagebox.volume", percent));
        }

        @Override
        protected void applyValue() {
            // Runs when the player moves the slider, sending a VOLUME packet for each change.
            int percent = Mth.clamp((int) Math.round(this.value * 100.0D), 0, 100);
            StageBoxSpeakerScreen.this.sendVolumeUpdate(percent);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.value, COLOR_NEON_CYAN);
        }
    }

    /**
     * Shows playback as a fraction of the duration and sends a seek when clicked.
     */
    private class ProgressSlider extends AbstractSliderButton {
        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0D);
            updateMessage();
        }

        boolean isSeeking() {
            return false;
        }

        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                // 50 ticks into a 200-tick song gives 0.25; an unknown duration shows an empty
                // bar.
                this.value = Mth.clamp((double) playbackTicks / durationTicks, 0.0D, 1.0D);
            } else {
                this.value = 0.0D;
            }
            updateMessage();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // super.onClick moves the value to the mouse and applyValue updates the shown ticks;
            // the seek is sent from that new value.
            super.onClick(mouseX, mouseY);
            StageBoxSpeakerScreen.this.sendSeekUpdate(ticksFromValue());
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
        }

        @Override
        protected void updateMessage() {
            // Label reads as current position over total, both formatted by the OGG cache.
            this.setMessage(Component.literal(StageBoxOggAudioCache.formatTicks(ticksFromValue()) + " / "
                    + StageBoxOggAudioCache.formatTicks(durationTicks)));
        }

        @Override
        protected void applyValue() {
            // Updates the shared display counter at once, so the bar does not snap back before the
            // server answers.
            displayPlaybackTicks = ticksFromValue();
            updateMessage();
        }

        private int ticksFromValue() {
            if (durationTicks <= 0) {
                return 0;
            }
            // round(value × duration) clamped to durationTicks - 1: a full bar on a 200-tick song
            // gives 199.
            return Mth.clamp((int) Math.round(this.value * durationTicks), 0, Math.max(0, durationTicks - 1));
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.value, COLOR_NEON_PINK);
        }
    }

    /**
     * Draws a panel, a 3-pixel track near the bottom, a filled part proportional to the value, a
     * 5-by-7 white knob at its end and the label near the top.
     */
    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accentColor) {
        int x = slider.getX();
        int y = slider.getY();
        int width = slider.getWidth();
        int height = slider.getHeight();
        drawPanel(guiGraphics, x, y, width, height, COLOR_PANEL, slider.active ? 0xFF314258 : 0xFF1A2230);
        int trackX = x + 6;
        int trackY = y + height - 6;
        int trackWidth = width - 12;
        guiGraphics.fill(trackX, trackY, trackX + trackWidth, trackY + 3, 0xFF253246);
        // Fill length in pixels: a 92-wide slider has an 80-pixel track, so 0.5 fills 40.
        int filled = (int) Math.round(trackWidth * Mth.clamp(value, 0.0D, 1.0D));
        guiGraphics.fill(trackX, trackY, trackX + filled, trackY + 3, accentColor);
        int knobX = trackX + filled;
        guiGraphics.fill(knobX - 2, trackY - 2, knobX + 3, trackY + 5, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(this.font, slider.getMessage(), x + width / 2, y + 4, slider.active ? 0xFFFFFFFF : 0xFF677384);
    }

    private float getVisualTime(float partialTick) {
        // Without a level only the partial tick is returned, so the animations hold nearly still.
        if (this.minecraft != null && this.minecraft.level != null) {
            return this.minecraft.level.getGameTime() + partialTick;
        }
        return partialTick;
    }

    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        // The border comes from filling the whole rectangle first and then the fill inset by one
        // pixel; a faint one-pixel highlight line is drawn near the top.
        guiGraphics.fill(x, y, x + width, y + height, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    private void drawNeonBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        // Four one-pixel edges drawn along the inside of the rectangle.
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private void drawHeaderLights(GuiGraphics guiGraphics, int x, int y, float time) {
        // 18 lights spaced 6 pixels apart follow a travelling sine wave: above 0.35 cyan, below
        // -0.35 pink, between them dim.
        int startX = x + 180;
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? COLOR_NEON_CYAN : wave < -0.35F ? COLOR_NEON_PINK : 0xFF354254;
            guiGraphics.fill(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    private void drawVinyl(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float time) {
        // Concentric filled circles, each painted over the last: glow ring, disc, groove area,
        // label and spindle hole.
        drawCircle(guiGraphics, centerX, centerY, radius + 4, this.menu.isActive() ? 0x2232F6FF : 0x182A3444);
        drawCircle(guiGraphics, centerX, centerY, radius, 0xFF05070A);
        drawCircle(guiGraphics, centerX, centerY, radius - 5, 0xFF111824);
        drawCircle(guiGraphics, centerX, centerY, 8, this.menu.isActive() ? 0xFF2AF2FF : 0xFF516071);
        drawCircle(guiGraphics, centerX, centerY, 3, 0xFF080A0E);
        // Spokes turn with game time while active and rest at a fixed angle otherwise.
        float spin = this.menu.isActive() ? time * 0.18F : 0.8F;
        for (int i = 0; i < 3; i++) {
            // 2.094 radians is about a third of a turn, so the three spokes sit 120 degrees apart,
            // from radius 12 to 23.
            double angle = spin + i * 2.094D;
            int x1 = centerX + (int) Math.round(Math.cos(angle) * 12.0D);
            int y1 = centerY + (int) Math.round(Math.sin(angle) * 12.0D);
            int x2 = centerX + (int) Math.round(Math.cos(angle) * 23.0D);
            int y2 = centerY + (int) Math.round(Math.sin(angle) * 23.0D);
            drawLine(guiGraphics, x1, y1, x2, y2, 0xFF344456);
        }
    }

    private void drawEqualizer(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        int bars = 12;
        int gap = 2;
        // With width 80, 12 bars and 2-pixel gaps, each bar is (80 - 22) / 12 = 4 pixels wide.
        int barWidth = Math.max(2, (width - gap * (bars - 1)) / bars);
        for (int i = 0; i < bars; i++) {
            float wave = this.menu.isActive() ? (float) Math.sin(time * 0.32F + i * 0.9F) : -0.55F;
            // The wave in -1..1 maps to 0..1 and then to 5..27 pixels for height 28; when stopped,
            // -0.55 gives a fixed height of 9.
            int barHeight = 5 + (int) (((wave + 1.0F) * 0.5F) * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? COLOR_NEON_CYAN : i % 3 == 1 ? COLOR_NEON_PINK : COLOR_NEON_GREEN;
            guiGraphics.fill(barX, y + height - barHeight, barX + barWidth, y + height, color);
            guiGraphics.fill(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight, 0x66FFFFFF);
        }
    }

    private void drawPlaybackAura(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        if (!this.menu.isActive()) {
            return;
        }
        // Alpha pulses between 0x22 and 0x42 as the sine term adds 0 to 0x20.
        int alpha = 0x22 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 0x10);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
    }

    private void drawCircle(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Scanline fill: each row's half width follows from the circle equation; radius 3 at
            // dy 2 gives sqrt(5) truncated to 2, a 5-pixel row.
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.fill(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }

    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Steps along the longer axis one pixel at a time so the line has no gaps; a zero-length
        // line draws a single pixel.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps == 0) {
            guiGraphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (i / (float) steps));
            int y = y1 + Math.round((y2 - y1) * (i / (float) steps));
            guiGraphics.fill(x, y, x + 1, y + 1, color);
        }
    }
}
