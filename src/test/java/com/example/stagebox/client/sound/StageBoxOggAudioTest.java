/*
 * Checks StageBoxOggAudioCache, which reads a song's length in ticks from its Ogg headers and
 * formats ticks as minutes and seconds, and StageBoxOggAudioStream, which starts partway into a
 * song and reports a read failure to a listener. Every case uses tone.ogg from the test resources.
 * The length test first points FMLPaths.GAMEDIR at a temporary directory, because the cache looks
 * songs up under its stagebox_music folder.
 */
package com.example.stagebox.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The song length read from the Ogg headers, the time labels, and the stream that starts partway.
 */
class StageBoxOggAudioTest {
    @TempDir
    Path gameDir;

    private static InputStream tone() {
        return StageBoxOggAudioTest.class.getResourceAsStream("/tone.ogg");
    }

    @Test
    void durationComesFromTheOggHeadersAndIsZeroWhenUnknown() throws IOException {
        FMLPaths.GAMEDIR.set(gameDir);
        Path music = Files.createDirectories(gameDir.resolve("stagebox_music/Demo"));
        Files.copy(tone(), music.resolve("tone.ogg"));
        // Begins with the OggS marker but holds no valid headers, so its length is unknown and
        // reads as 0.
        Files.writeString(music.resolve("text.ogg"), "OggS is not enough to be a song");
        // 60 ticks is the three-second tone at 20 ticks a second.
        assertEquals(60, StageBoxOggAudioCache.getDurationTicks("Demo/tone.ogg"));
        assertEquals(0, StageBoxOggAudioCache.getDurationTicks("Demo/text.ogg"));
        assertEquals(0, StageBoxOggAudioCache.getDurationTicks("Demo/missing.ogg"));
        assertEquals(0, StageBoxOggAudioCache.getDurationTicks(""));
    }

    @Test
    void ticksFormatAsMinutesAndSeconds() {
        assertEquals("0:00", StageBoxOggAudioCache.formatTicks(0));
        // 1250 ticks at 20 a second is 62.5 seconds, shown as 1:02 with the half second dropped.
        assertEquals("1:02", StageBoxOggAudioCache.formatTicks(1250));
        // Negative tick counts show as zero.
        assertEquals("0:00", StageBoxOggAudioCache.formatTicks(-40));
    }

    @Test
    @Timeout(10)
    void aStartPastTheEndGivesAnEmptyStream() throws IOException {
        // A start of 10_000 is past the tone's end, so the first read returns nothing.
        try (StageBoxOggAudioStream stream = new StageBoxOggAudioStream(tone(), 10_000)) {
            assertEquals(0, stream.read(4096).remaining());
        }
    }

    @Test
    void aReadFailureIsReportedOnceAndEndsTheStream() throws IOException {
        // The headers lie in the first 4096 bytes; reading the audio after them fails.
        InputStream failing = new FilterInputStream(tone()) {
            private int read;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Every read from the 4096th byte on throws, as a failing disk would.
                if (read >= 4096) {
                    throw new IOException("disk gone");
                }
                // Reads are cut so that exactly 4096 bytes get through; the end marker -1 is not
                // added to the count.
                int count = super.read(buffer, offset, Math.min(length, 4096 - read));
                read += Math.max(0, count);
                return count;
            }
        };
        List<Throwable> failures = new ArrayList<>();
        // The third argument receives each failure, collected here to count them.
        StageBoxOggAudioStream stream = new StageBoxOggAudioStream(failing, 0, failures::add);
        // The first read yields only the audio decoded before the failure, less than was asked
        // for.
        assertTrue(stream.read(100_000).remaining() < 100_000);
        assertEquals(0, stream.read(4096).remaining());
        assertEquals(0, stream.read(4096).remaining());
        // Later reads stay empty, and the listener heard of the failure only once.
        assertEquals(1, failures.size());
    }
}
