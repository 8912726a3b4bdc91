package com.example.stagebox.speaker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Songs are .ogg files in the game directory's stagebox_music folder. Each folder directly in it is
 * a playlist named after the folder, so stagebox_music/Demo/Intro.ogg is the song "Intro" with the
 * path "Demo/Intro.ogg" in the playlist "Demo". Anything else in the folder is ignored.
 */
public final class StageBoxMusicLibrary {
    private static final String MUSIC_FOLDER = "stagebox_music";
    private static final String OGG_EXTENSION = ".ogg";

    private StageBoxMusicLibrary() {
    }

    /**
     * Reads the folder anew on every call. Playlists are sorted by name and songs by display name,
     * both ignoring case. A missing folder is an empty library.
     */
    public static MusicLibrarySnapshot scanLibrary() {
        List<MusicPlaylist> playlists = new ArrayList<>();
        for (Path folder : listFolder(FMLPaths.GAMEDIR.get().resolve(MUSIC_FOLDER))) {
            if (!Files.isDirectory(folder)) {
                continue;
            }
            String playlistName = folder.getFileName().toString();
            List<MusicSong> songs = new ArrayList<>();
            for (Path file : listFolder(folder)) {
                String fileName = file.getFileName().toString();
                if (Files.isRegularFile(file) && fileName.toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION)) {
                    songs.add(new MusicSong(playlistName, playlistName + "/" + fileName, stripOggExtension(fileName)));
                }
            }
            songs.sort(Comparator.comparing(MusicSong::displayName, String.CASE_INSENSITIVE_ORDER));
            playlists.add(new MusicPlaylist(playlistName, List.copyOf(songs)));
        }
        playlists.sort(Comparator.comparing(MusicPlaylist::name, String.CASE_INSENSITIVE_ORDER));
        return new MusicLibrarySnapshot(List.copyOf(playlists));
    }

    /**
     * Paths always use "/" and never leave the music folder. Empty and "." segments are dropped and
     * any ".." rejects the whole path: " Demo\.\a.ogg " gives "Demo/a.ogg", "a/../b.ogg" gives ""
     * and null gives "".
     */
    public static String normalizeSongPath(String path) {
        if (path == null) {
            return "";
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.trim().replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return "";
            }
            if (!segment.isEmpty() && !segment.equals(".")) {
                segments.add(segment);
            }
        }
        return String.join("/", segments);
    }

    /**
     * The folder part of the path: "Demo/a.ogg" gives "Demo", a bare "a.ogg" gives "".
     */
    public static String extractPlaylistName(String path) {
        String normalized = normalizeSongPath(path);
        return normalized.substring(0, Math.max(0, normalized.lastIndexOf('/')));
    }

    /**
     * The file name less its extension, in any case: "Demo/Intro.OGG" gives "Intro".
     */
    public static String getSongDisplayName(String path) {
        String normalized = normalizeSongPath(path);
        return stripOggExtension(normalized.substring(normalized.lastIndexOf('/') + 1));
    }

    /**
     * The file may not exist. Null for a path that normalizes to "".
     */
    @Nullable
    public static Path resolveSongFile(String path) {
        String normalized = normalizeSongPath(path);
        return normalized.isEmpty() ? null : FMLPaths.GAMEDIR.get().resolve(MUSIC_FOLDER).resolve(normalized);
    }

    /**
     * A missing or unreadable folder lists as empty.
     */
    private static List<Path> listFolder(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.toList();
        } catch (IOException exception) {
            return List.of();
        }
    }

    private static String stripOggExtension(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION)
                ? fileName.substring(0, fileName.length() - OGG_EXTENSION.length())
                : fileName;
    }

    public record MusicSong(String playlistName, String relativePath, String displayName) {
    }

    public record MusicPlaylist(String name, List<MusicSong> songs) {
    }

    /**
     * One scan of the folder. Names and paths are looked up ignoring case.
     */
    public record MusicLibrarySnapshot(List<MusicPlaylist> playlists) {
        public static MusicLibrarySnapshot empty() {
            return new MusicLibrarySnapshot(List.of());
        }

        public boolean hasSongs() {
            return !allSongs().isEmpty();
        }

        /**
         * Every song of every playlist, in playlist order and then song order.
         */
        public List<MusicSong> allSongs() {
            List<MusicSong> songs = new ArrayList<>();
            for (MusicPlaylist playlist : playlists) {
                songs.addAll(playlist.songs());
            }
            return songs;
        }

        @Nullable
        public MusicPlaylist findPlaylist(String name) {
            for (MusicPlaylist playlist : playlists) {
                if (playlist.name().equalsIgnoreCase(name)) {
                    return playlist;
                }
            }
            return null;
        }

        public List<MusicSong> songsForPlaylist(String name) {
            MusicPlaylist playlist = findPlaylist(name);
            return playlist == null ? List.of() : playlist.songs();
        }

        @Nullable
        public MusicSong findSong(String path) {
            for (MusicSong song : allSongs()) {
                if (song.relativePath().equalsIgnoreCase(path)) {
                    return song;
                }
            }
            return null;
        }
    }
}
