/*
 * Drives a whole game through TestGame's console commands, so each test places speakers and wires,
 * opens a speaker's screen with use, clicks its widgets, and sends packets straight through
 * StageBoxNetwork.sendToServer as the client would. Results are read back from the status lines
 * that TestGame.speaker and TestGame.sounds return, by checking for fields such as playing=,
 * wants= and revision= in that text. Each test builds its own TestGame on a fresh temporary game
 * directory, and playingTone gives the common start: a speaker that is playing, with its screen
 * open. Every packet is followed by at least one tick before a status is read.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundManager;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: who may act on a speaker, which failure reports count, how
 * seeks, loads and saves treat the state, when a failed song is retried, and the screen's buttons.
 */
class StageBoxRulesTest {
    /**
     * Main block of the speaker that playingTone and most tests place; packets addressed here act
     * on the speaker whose screen is open.
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);

    /**
     * JUnit gives each test a new directory here, so songs written by one test are never seen by
     * another.
     */
    @TempDir
    Path gameDir;

    /**
     * A speaker at 0 64 0 playing Demo/tone.ogg, with its screen open.
     */
    private TestGame playingTone() throws IOException {
        // Both songs land in the Demo folder, so they form one playlist; tone.ogg and beep.ogg are
        // test resources that TestGame.song copies.
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg").song("Demo/beep.ogg", "beep.ogg");
        // The screen opened by use stays open after Play, and the tests that send actions for
        // SPEAKER rely on that.
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0", "click tone", "tick 1", "click Play", "tick 1");
        return game;
    }

    /**
     * The greedy pattern drops everything up to the last revision=, so that field must end the
     * line: for "... volume=100 revision=3" it leaves "3" and returns 3, while any text after the
     * number would make parseInt throw.
     */
    private static int revision(String speaker) {
        return Integer.parseInt(speaker.replaceAll(".*revision=", ""));
    }

    @Test
    void actionsNeedThatSpeakersMenuOpenAtItsPosition() throws IOException {
        TestGame game = playingTone();
        game.run("place stagebox:stagebox_speaker 0 64 5", "tick 1");
        // Status of the second speaker before the stray actions, kept for the comparison at the
        // end.
        String other = game.speaker(0, 64, 5);
        // The menu is open on the speaker at 0 64 0, not on this one.
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(new BlockPos(0, 64, 5), SpeakerActionPacket.Action.PLAY, "Demo", "Demo/beep.ogg", 100, 0, 20));
        // With the menu closed, the STOP below must be refused even though it names the speaker
        // that was open.
        game.run("close");
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, SpeakerActionPacket.Action.STOP, "", "", 100, 0, 0));
        game.run("tick 1");
        // The PLAY aimed at the speaker without an open menu must leave its status as it was; the
        // text ticks=0 is removed from both sides before they are compared.
        assertEquals(other.replace("ticks=0", ""), game.speaker(0, 64, 5).replace("ticks=0", ""));
        // The STOP sent after closing was refused, so the first speaker still wants to play.
        assertTrue(game.speaker(0, 64, 0).contains("wants=true"));
    }

    @Test
    void onlyACurrentNearbyFailureReportStopsPlayback() throws IOException {
        TestGame game = playingTone();
        // The current revision, so that each report below differs from a valid one in just one
        // way.
        int revision = revision(game.speaker(0, 64, 0));
        // Wrong song: beep.ogg is not the song this speaker plays.
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(SPEAKER, "Demo/beep.ogg", revision));
        // Stale: one revision behind.
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(SPEAKER, "Demo/tone.ogg", revision - 1));
        // The teleport comes after both reports, so only the third is sent from 150 blocks away,
        // where it is ignored, as the next assertion shows.
        game.run("tick 1", "tp 0 64 150");
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(SPEAKER, "Demo/tone.ogg", revision));
        game.run("tick 1");
        assertTrue(game.speaker(0, 64, 0).contains("wants=true"));
        // At 140 blocks the report is accepted, so the allowed range lies between 140 and 150.
        game.run("tp 0 64 140");
        // A backslash separator still matches Demo/tone.ogg, so the paths are compared after
        // normalizing.
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(SPEAKER, "Demo\\tone.ogg", revision));
        game.run("tick 1");
        assertTrue(game.speaker(0, 64, 0).contains("wants=false"));
    }

    @Test
    void aStoppedSeekKeepsPositionZeroAndTakesTheLength() throws IOException {
        TestGame game = playingTone();
        game.run("click Stop", "tick 1");
        // Read after Stop, so the assertion shows that a stopped seek leaves the revision as it
        // was.
        int revision = revision(game.speaker(0, 64, 0));
        // Of the numbers, volume 100 and length 77 appear in the asserted status; the 30 does not
        // reach ticks, which stays 0.
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, SpeakerActionPacket.Action.SEEK, "Demo", "Demo/tone.ogg", 100, 30, 77));
        game.run("tick 1");
        assertTrue(game.speaker(0, 64, 0).contains("wants=false paused=false ticks=0 duration=77 volume=100 revision=" + revision));
    }

    @Test
    void theNewestRevisionWinsWhenWiredSpeakersDisagreeOnLoad() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg").song("Demo/beep.ogg", "beep.ogg");
        // Two speakers joined by wire at x 0 to 3 along z = -1; the song is started from the
        // speaker at 3 64 0.
        game.run("place stagebox:stagebox_speaker 0 64 0", "place stagebox:stagebox_speaker 3 64 0",
                "place stagebox:speaker_wire 0 64 -1", "place stagebox:speaker_wire 1 64 -1",
                "place stagebox:speaker_wire 2 64 -1", "place stagebox:speaker_wire 3 64 -1",
                "use 3 64 0", "click tone", "tick 1", "click Play", "tick 5");
        // Unwired, the speaker at 0 64 0 moves on to a newer revision alone.
        game.run("break 1 64 -1", "use 0 64 0", "click beep", "tick 1", "place stagebox:speaker_wire 1 64 -1");
        // Rewiring alone does not bring the newer song over: the far speaker still plays tone.ogg
        // until the world is loaded again.
        assertTrue(game.speaker(3, 64, 0).contains("playing=\"Demo/tone.ogg\""));
        // On reload the wired speakers disagree, and the one with the newer revision, playing
        // beep.ogg, decides for both.
        game.run("relog", "tick 5");
        assertTrue(game.speaker(3, 64, 0).contains("playing=\"Demo/beep.ogg\" wants=true"), game.speaker(3, 64, 0));
    }

    @Test
    void aSaveWithoutVolumeLoadsAtFullVolume() {
        new TestGame(gameDir);
        StageBoxSpeakerBlockEntity speaker = new StageBoxSpeakerBlockEntity(SPEAKER, StageBox.STAGEBOX_SPEAKER.get().defaultBlockState());
        CompoundTag tag = new CompoundTag();
        // Only the song path is stored, with a backslash separator and no VolumePercent key.
        tag.putString("PlayingSongPath", "Demo\\tone.ogg");
        speaker.loadWithComponents(tag, null);
        // A missing VolumePercent reads as 100, and the playlist name comes from the path's
        // folder, Demo, despite the backslash.
        assertEquals(100, speaker.getVolumePercent());
        assertEquals("Demo", speaker.getPlayingPlaylistName());
        // Loading again into the same speaker, now with the key present, takes the stored 40.
        tag.putInt("VolumePercent", 40);
        speaker.loadWithComponents(tag, null);
        assertEquals(40, speaker.getVolumePercent());
    }

    @Test
    void aFailedSongIsNotRetriedUntilItsRevisionChanges() throws IOException {
        // No resource has this name, so TestGame.song writes the text itself as the file, which
        // cannot be played.
        TestGame game = new TestGame(gameDir).song("Broken/bad.ogg", "not an ogg file");
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0", "click bad", "tick 1", "click Play", "tick 1");
        // Without a connection the failure isn't reported, so the server keeps the revision.
        Minecraft minecraft = Minecraft.getInstance();
        // Kept so that the same connection can be restored after the client ticks.
        ClientPacketListener connection = minecraft.getConnection();
        minecraft.setWorld(minecraft.level, minecraft.player, null);
        // Running no commands only clears what was printed so far, so the counts below start here.
        game.run();
        // Ticks only the client sound side, four times, giving it repeated chances to start the
        // broken song again.
        for (int i = 0; i < 4; i++) {
            StageBoxSpeakerSoundManager.tick();
            minecraft.getSoundManager().tick();
        }
        minecraft.setWorld(minecraft.level, minecraft.player, connection);
        // The output holds what the four client ticks printed as well as what this tick printed.
        String printed = game.run("tick 1");
        // Exactly one failure message over all five ticks: the song was not tried again while its
        // revision stayed the same.
        assertEquals(1, TestGame.lines(printed, "actionbar:").size());
        // The server never heard of the failure, so it still wants to play.
        assertTrue(game.speaker(0, 64, 0).contains("wants=true"));
        // Pressing Play again gives a new revision, and the failure is shown exactly once more.
        printed = game.run("click Play", "tick 5");
        assertEquals(1, TestGame.lines(printed, "actionbar:").size());
    }

    @Test
    void screenNextWrapsRandomFallsBackAndPlayNeedsASelection() throws IOException {
        TestGame game = new TestGame(gameDir).song("Demo/tone.ogg", "tone.ogg").song("Demo/beep.ogg", "beep.ogg");
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0");
        // Before a song row is clicked, Play is drawn inactive.
        assertTrue(game.run("screen").contains("widget \"Play\" active=false"));
        // With two songs, Next from tone giving beep is the wrap from the last row back to the
        // first.
        game.run("click tone", "tick 1", "click Next", "tick 1");
        assertTrue(game.speaker(0, 64, 0).contains("playing=\"Demo/beep.ogg\" wants=true"));
        // The search zzz matches neither song, yet Random still starts one, which the next
        // assertion checks.
        game.run("click Stop", "click Search", "type zzz", "click Random", "tick 1");
        assertTrue(game.speaker(0, 64, 0).contains("wants=true"));
    }

    @Test
    void playingFromAShuffledListKeepsItsOrderAndNextFollowsIt() throws IOException {
        TestGame game = new TestGame(gameDir);
        for (int i = 1; i <= 7; i++) {
            game.song("Demo/song" + i + ".ogg", "beep.ogg");
        }
        // Shuffle reorders the rows on screen, and that order is read before anything plays.
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0", "click Shuffle");
        List<String> shown = songRows(game);
        game.run("click " + shown.get(0), "tick 1", "click Play", "tick 1", "click Next", "tick 1");
        // Playing neither reshuffled nor re-sorted the rows.
        assertEquals(shown, songRows(game));
        // Next followed the shown order to the second row, not the library's order.
        assertTrue(game.speaker(0, 64, 0).contains("playing=\"Demo/" + shown.get(1) + ".ogg\""), game.speaker(0, 64, 0));
    }

    /**
     * Takes every widget label, drops its first two characters and keeps those starting with song,
     * which are the song rows, in screen order.
     */
    private static List<String> songRows(TestGame game) {
        return TestGame.lines(game.run("screen"), "widget \"").stream()
                .map(line -> line.replaceAll("widget \"..(.*)\" active=.*", "$1")).filter(name -> name.startsWith("song")).toList();
    }

    @Test
    void aPlaylistOfOneSongStopsAtTheEnd() throws IOException {
        TestGame game = new TestGame(gameDir).song("Solo/one.ogg", "beep.ogg");
        // After 22 ticks the only song has ended.
        game.run("place stagebox:stagebox_speaker 0 64 0", "use 0 64 0", "click one", "tick 1", "click Play", "tick 22");
        // With a playlist of one, the end does not restart the song: the speaker stops wanting to
        // play and no sound is left.
        assertTrue(game.speaker(0, 64, 0).contains("playing=\"Solo/one.ogg\" wants=false"), game.speaker(0, 64, 0));
        assertEquals(0, game.sounds().size());
    }
}
