/*
 * Checks how StageBoxMusicLibrary scans the stagebox_music folder under FMLPaths.GAMEDIR into
 * playlists and songs, and how it normalizes, splits and resolves song paths. Each test points
 * GAMEDIR at its own temporary directory before calling the library.
 */
package com.example.stagebox.speaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageBoxMusicLibraryTest {
    @TempDir
    Path gameDir;

    /**
     * Files are left empty, so the scan goes by names and extensions alone.
     */
    private void file(String relativePath) throws IOException {
        Path file = gameDir.resolve("stagebox_music").resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "");
    }

    @Test
    void scanListsFoldersAsPlaylistsAndTheirOggFilesAsSongsIgnoringCase() throws IOException {
        FMLPaths.GAMEDIR.set(gameDir);
        assertFalse(StageBoxMusicLibrary.scanLibrary().hasSongs());
        // Covers an upper-case extension, a text file, a nested folder and a file outside any
        // folder.
        for (String path : List.of("rock/b.ogg", "rock/A.OGG", "rock/notes.txt", "rock/live/c.ogg", "Jazz/x.ogg", "stray.ogg")) {
            file(path);
        }
        StageBoxMusicLibrary.MusicLibrarySnapshot library = StageBoxMusicLibrary.scanLibrary();
        // Only top-level folders become playlists; rock/live does not.
        assertEquals(List.of("Jazz", "rock"), library.playlists().stream().map(StageBoxMusicLibrary.MusicPlaylist::name).toList());
        // Looked up as ROCK, the rock songs come back with their paths as written and the
        // extension dropped from each name.
        assertEquals(List.of(new StageBoxMusicLibrary.MusicSong("rock", "rock/A.OGG", "A"), new StageBoxMusicLibrary.MusicSong("rock", "rock/b.ogg", "b")),
                library.songsForPlaylist("ROCK"));
        // Three songs in all: rock/live/c.ogg, stray.ogg and notes.txt are not counted.
        assertEquals(3, library.allSongs().size());
        // Song paths are matched without regard to case.
        assertEquals("b", library.findSong("Rock/B.ogg").displayName());
        assertNull(library.findSong("rock/notes.txt"));
        assertNull(library.findPlaylist("pop"));
        assertEquals(List.of(), library.songsForPlaylist(""));
    }

    @Test
    void pathsAreNormalizedAndNeverLeaveTheMusicFolder() {
        FMLPaths.GAMEDIR.set(gameDir);
        // Trimmed, backslashes turned into slashes, and the . and empty segments dropped, so "
        // Demo\.\/a.ogg " becomes Demo/a.ogg.
        assertEquals("Demo/a.ogg", StageBoxMusicLibrary.normalizeSongPath(" Demo\\.\\/a.ogg "));
        // A path that climbs above the music folder becomes empty, and so does null.
        assertEquals("", StageBoxMusicLibrary.normalizeSongPath("Demo/../../secret.ogg"));
        assertEquals("", StageBoxMusicLibrary.normalizeSongPath(null));
        // The playlist name is the whole folder part, so a nested song gives Demo/sub and a song
        // at the top gives none.
        assertEquals("Demo/sub", StageBoxMusicLibrary.extractPlaylistName("Demo/sub/a.ogg"));
        assertEquals("", StageBoxMusicLibrary.extractPlaylistName("a.ogg"));
        assertEquals("Intro", StageBoxMusicLibrary.getSongDisplayName("Demo\\Intro.OGG"));
        // A path leading out of the music folder resolves to null.
        assertNull(StageBoxMusicLibrary.resolveSongFile("./.."));
        assertTrue(StageBoxMusicLibrary.resolveSongFile("Demo/a.ogg").endsWith(Path.of("stagebox_music", "Demo", "a.ogg")));
    }
}
