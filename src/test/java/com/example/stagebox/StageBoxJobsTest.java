/*
 * Drives a TestGame through text commands such as place, tick, use, click, slide, tp and relog,
 * and checks its printed output, speaker dumps and list of client sounds. Each test starts from a
 * new temporary game directory, adds songs by their library path and places the blocks it needs.
 * wiredPair and playing give the shared start of two wired speakers, optionally with a song
 * playing. Several checks match one substring across neighbouring fields of a speaker dump, so
 * they depend on the order of those fields.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job, played through the stand-in game's console.
 */
class StageBoxJobsTest {
    /**
     * JUnit makes a fresh empty directory for each test, so one test's songs never reach another.
     */
    @TempDir
    Path gameDir;

    /**
     * Speakers at 0 64 0 and 3 64 0 facing south, wired behind, past their first load resync, with
     * the screen of the first open.
     */
    private TestGame wiredPair() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg").song("Demo/beep.ogg", "beep.ogg");
        // Facing south, each block's back is its north side. The wire row at z -1 from x 0 to 3
        // therefore touches the backs of both main blocks, at 0 and 3, and of the second part at 2
        // 64 0. The first part stands at -1 64 0.
        game.run("place stagebox:stagebox_speaker 0 64 0", "place stagebox:stagebox_speaker 3 64 0",
                "place stagebox:speaker_wire 0 64 -1", "place stagebox:speaker_wire 1 64 -1",
                "place stagebox:speaker_wire 2 64 -1", "place stagebox:speaker_wire 3 64 -1", "tick 5", "use 0 64 0");
        return game;
    }

    private static TestGame playing(TestGame game, String song) {
        // The tick after the song click lets the selection reach the speaker before Play is
        // clicked.
        game.run("click " + song, "tick 1", "click Play", "tick 5");
        return game;
    }

    @Test
    void modLoadsBlocksScreenChannelAndClientTick() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg");
        assertEquals("block 0 64 -1 stagebox:speaker_wire\n", game.run("place stagebox:speaker_wire 0 64 -1"));
        assertTrue(game.run("place stagebox:stagebox_speaker 0 64 0").contains("block 0 64 0 stagebox:stagebox_speaker"));
        String screen = game.run("use 0 64 0", "screen");
        assertTrue(screen.contains("screen \"StageBox Speaker\"") && screen.contains("text \"Playlists\""), screen);
        playing(game, "tone");
        assertEquals(1, game.sounds().size());
    }

    @Test
    void placingFacesThePlayerAndBreakingEitherHalfRemovesBoth() throws IOException {
        TestGame game = new TestGame(gameDir);
        // A player looking west places a speaker facing east, and one step clockwise of east puts
        // the part at 0 64 1.
        assertEquals("block 0 64 0 stagebox:stagebox_speaker facing=east active=false\n"
                + "block 0 64 1 stagebox:stagebox_speaker_part facing=east\n", game.run("place stagebox:stagebox_speaker 0 64 0 west"));
        // The part of a speaker at 1 64 1 facing south would stand at 0 64 1, which is taken.
        assertEquals("nothing happened\n", game.run("place stagebox:stagebox_speaker 1 64 1 north"));
        // Breaking the part clears it first and the main block after it; breaking the main block
        // below clears them in the other order.
        assertEquals("block 0 64 1 minecraft:air\nblock 0 64 0 minecraft:air\n", game.run("break 0 64 1"));
        game.run("place stagebox:stagebox_speaker 0 64 0 west");
        assertEquals("block 0 64 0 minecraft:air\nblock 0 64 1 minecraft:air\n", game.run("break 0 64 0"));
    }

    @Test
    void wireJoinsTheBacksOfMainAndPartBlocksOnly() throws IOException {
        TestGame game = wiredPair();
        // A speaker whose front, not back, touches the wire, and one with no wire.
        game.run("place stagebox:speaker_wire 4 64 -1", "place stagebox:speaker_wire 5 64 -1",
                "place stagebox:stagebox_speaker 5 64 -2", "place stagebox:stagebox_speaker 10 64 0");
        game.run("click tone", "tick 1");
        // Selecting on the speaker at 0 64 0 reaches the one at 3 64 0 along the wire.
        assertTrue(game.speaker(3, 64, 0).contains("selected=\"Demo/tone.ogg\""));
        // An empty selection shows that the speaker whose front meets the wire, and the unwired
        // one, were left out.
        assertTrue(game.speaker(5, 64, -2).contains("selected=\"\""));
        assertTrue(game.speaker(10, 64, 0).contains("selected=\"\""));
    }

    @Test
    void eitherHalfOpensTheMainMenuUntilTheSpeakerGoesOrThePlayerWalksOff() throws IOException {
        TestGame game = new TestGame(gameDir);
        game.run("place stagebox:stagebox_speaker 0 64 0");
        // Using the part at -1 64 0 opens the main block's menu.
        assertEquals("screen \"StageBox Speaker\"\n", game.run("use -1 64 0"));
        // Nine blocks away, the screen is gone after one tick; back at 0 64 1 it can be opened
        // again.
        game.run("tp 0 64 9", "tick 1");
        assertEquals("no screen\n", game.run("screen"));
        game.run("tp 0 64 1", "use -1 64 0", "tick 1");
        assertTrue(game.run("screen").startsWith("screen"));
        game.run("break 0 64 0", "tick 1");
        assertEquals("no screen\n", game.run("screen"));
        assertEquals("nothing happened\n", game.run("use 5 64 5"));
    }

    @Test
    void screenListsPlaylistsSongsSearchesAndScrolls() throws IOException {
        // notes.txt isn't an .ogg file and stray.ogg sits directly in the music folder, so neither
        // shows; Solo/one.ogg makes a second playlist.
        TestGame game = new TestGame(gameDir).song("Solo/one.ogg", "beep.ogg").song("Demo/notes.txt", "stray").song("stray.ogg", "stray");
        for (int i = 1; i <= 7; i++) {
            game.song("Demo/song" + i + ".ogg", "beep.ogg");
        }
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0");
        List<String> widgets = TestGame.lines(game.run("screen"), "widget \"");
        // The open Demo playlist is marked with > and is inactive, Solo sorts after it, and only
        // six song rows fit, so song7 stays hidden until the scroll.
        assertTrue(widgets.containsAll(List.of("widget \"> Demo\" active=false", "widget \"  Solo\" active=true",
                "widget \"  song1\" active=true", "widget \"  song6\" active=true")), widgets.toString());
        assertFalse(widgets.toString().contains("song7") || widgets.toString().contains("notes"));
        // The wheel over the song panel scrolls one row.
        game.run("wheel 200 120 -1");
        assertTrue(game.run("screen").contains("widget \"  song7\""));
        game.run("click Search", "type 3");
        List<String> songs = TestGame.lines(game.run("screen"), "widget \"  song");
        // Searching for 3 leaves song3 as the only song row.
        assertEquals(List.of("widget \"  song3\" active=true"), songs);
        // E, the inventory key, is typed into the search box, and Escape still closes the screen.
        assertTrue(game.run("type e", "screen").contains("text \"3e\""));
        assertEquals("closed\n", game.run("close"));
    }

    @Test
    void emptyLibraryShowsWhereTheMusicGoes() {
        TestGame game = new TestGame(gameDir);
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0");
        assertTrue(game.run("screen").contains("stagebox_music/<playlist>/"));
    }

    @Test
    void selectingWhileStoppedSelectsOnEveryWiredSpeaker() throws IOException {
        TestGame game = wiredPair();
        game.run("click beep", "tick 1");
        for (String speaker : List.of(game.speaker(0, 64, 0), game.speaker(3, 64, 0))) {
            // Selecting alone sets no playing song and leaves wants false on both speakers.
            assertTrue(speaker.contains("selected=\"Demo/beep.ogg\" playing=\"\" wants=false"), speaker);
        }
    }

    @Test
    void playStartsEveryWiredSpeakerAndTheSoundIsQuieterFarOff() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        for (String speaker : List.of(game.speaker(0, 64, 0), game.speaker(3, 64, 0))) {
            assertTrue(speaker.contains("playing=\"Demo/tone.ogg\" wants=true"), speaker);
        }
        // Each playing speaker has its own client sound.
        assertEquals(2, game.sounds().size());
        assertTrue(game.sounds().get(0).contains("volume=1.00"));
        game.run("tp 0 64 60", "tick 1");
        // From 60 blocks off, the first sound's volume falls from 1.00 to 0.56.
        assertTrue(game.sounds().get(0).contains("volume=0.56"), game.sounds().toString());
    }

    @Test
    void stopStopsTheNetworkAndItsSounds() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        game.run("click Stop", "tick 2");
        assertTrue(game.speaker(3, 64, 0).contains("wants=false"));
        // After two ticks both sounds are gone.
        assertEquals(List.of(), game.sounds());
    }

    @Test
    void volumeSliderSetsEveryWiredSpeakerAndTheSound() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        game.run("slide Volume 0.25", "tick 2");
        // The slider fraction 0.25 is stored as 25 on the speaker and reaches the sound as 0.25.
        assertTrue(game.speaker(3, 64, 0).contains("volume=25"));
        assertTrue(game.sounds().get(1).contains("volume=0.25"), game.sounds().toString());
    }

    @Test
    void seekMovesTheNetworkAndRestartsTheSoundThere() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        game.run("slide 0:0 0.5", "tick 1");
        // The tone is 60 ticks long, so sliding the progress bar to half puts the network at tick
        // 30; the trailing space keeps ticks=300 from matching.
        assertTrue(game.speaker(3, 64, 0).contains("ticks=30 "), game.speaker(3, 64, 0));
        assertTrue(game.sounds().get(0).contains("heard=0.05"), game.sounds().toString());
    }

    @Test
    void progressShowsTheLengthAndAdvances() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg");
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0");
        playing(game, "tone");
        // The 60-tick length shows as 0:03 through formatTicks, and twenty ticks later the elapsed
        // time reads 0:01.
        assertTrue(game.speaker(0, 64, 0).contains("duration=60"));
        assertTrue(game.run("screen").contains("widget \"0:00 / 0:03\""));
        game.run("tick 20");
        assertTrue(game.run("screen").contains("widget \"0:01 / 0:03\""));
    }

    @Test
    void endOfTrackMovesToTheNextSongOfThePlaylist() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/a.ogg", "beep.ogg").song("Demo/b.ogg", "beep.ogg");
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0");
        playing(game, "b");
        game.run("tick 16");
        // The wrap from the last song goes back to the first one.
        assertTrue(game.speaker(0, 64, 0).contains("playing=\"Demo/a.ogg\" wants=true"), game.speaker(0, 64, 0));
    }

    @Test
    void noPlayerNearPausesAndAReturningPlayerResumes() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        game.run("tp 0 64 200", "tick 1");
        // With the only player 200 blocks off, the speaker clears ACTIVE and pauses, and its
        // sounds stop.
        assertTrue(game.speaker(0, 64, 0).contains("active=false") && game.speaker(0, 64, 0).contains("paused=true"));
        assertEquals(List.of(), game.sounds());
        game.run("tp 0 64 0", "tick 1");
        // The player's return resumes playback and brings back both sounds.
        assertTrue(game.speaker(0, 64, 0).contains("active=true") && game.speaker(0, 64, 0).contains("paused=false"));
        assertEquals(2, game.sounds().size());
    }

    @Test
    void stateIsSavedAndWiredSpeakersResyncOnLoad() throws IOException {
        TestGame game = playing(wiredPair(), "tone");
        game.run("slide Volume 0.5", "tick 1");
        String before = game.speaker(3, 64, 0);
        // After the relog and five ticks, the wired speakers have resynced.
        game.run("relog", "tick 5");
        String after = game.speaker(3, 64, 0);
        assertTrue(after.contains("selected=\"Demo/tone.ogg\" playing=\"Demo/tone.ogg\" wants=true") && after.contains("volume=50"), after);
        // The revision is read by dropping everything up to revision=, so this needs it to be the
        // dump's last field.
        int revisionBefore = Integer.parseInt(before.replaceAll(".*revision=", ""));
        // The load resync raises the revision by exactly one.
        assertEquals(revisionBefore + 1, Integer.parseInt(after.replaceAll(".*revision=", "")));
        assertEquals(2, game.sounds().size());
    }

    @Test
    void aSongTheClientCannotPlayIsReportedAndStopsTheNetwork() throws IOException {
        TestGame game = new TestGame(gameDir).song("Broken/bad.ogg", "not an ogg file");
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0", "click bad", "tick 1", "click Play");
        // The song isn't valid Ogg, so the failure report during these ticks prints an action-bar
        // message and the network stops.
        String printed = game.run("tick 5");
        assertTrue(printed.contains("actionbar: StageBox: Khong phat duoc \"bad\". Da dung loa."), printed);
        assertTrue(game.speaker(0, 64, 0).contains("wants=false"));
    }
}
