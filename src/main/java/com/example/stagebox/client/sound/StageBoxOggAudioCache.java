package com.example.stagebox.client.sound;

import com.example.stagebox.speaker.StageBoxMusicLibrary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Song lengths in ticks, read from the Ogg Vorbis headers without decoding any audio: the sample
 * rate of the identification header and the granule position, the sample count, of the last page.
 * Lengths are remembered per file and modification time. 0 means unknown.
 */
public final class StageBoxOggAudioCache {
    private static final int TICKS_PER_SECOND = 20;
    private static final int PAGE_HEADER_BYTES = 27;
    /**
     * A page is at most 27 + 255 + 255 * 255 = 65307 bytes, so the last one starts within the
     * final 64 KiB.
     */
    private static final int TAIL_BYTES = 64 * 1024;
    private static final Map<Path, CachedDuration> DURATIONS = new ConcurrentHashMap<>();

    private StageBoxOggAudioCache() {
    }

    /**
     * Rounded up: 132300 samples at 44100 Hz is exactly 60 ticks, one more sample makes 61. A blank
     * path, a missing file or a file that isn't Ogg Vorbis gives 0.
     */
    public static int getDurationTicks(String songPath) {
        Path songFile = StageBoxMusicLibrary.resolveSongFile(songPath);
        if (songFile == null) {
            return 0;
        }
        try {
            long modified = Files.getLastModifiedTime(songFile).toMillis();
            CachedDuration cached = DURATIONS.get(songFile);
            if (cached != null && cached.modified() == modified) {
                return cached.durationTicks();
            }
            int durationTicks = readDurationTicks(songFile);
            DURATIONS.put(songFile, new CachedDuration(modified, durationTicks));
            return durationTicks;
        } catch (IOException exception) {
            return 0;
        }
    }

    /**
     * Whole seconds as m:ss: 1250 ticks is 62.5 seconds and gives "1:02". Negative counts show as
     * "0:00".
     */
    public static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks) / TICKS_PER_SECOND;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int readDurationTicks(Path songFile) throws IOException {
        try (FileChannel channel = FileChannel.open(songFile)) {
            // The identification packet follows the first page's segment table: the byte 1,
            // "vorbis", a 4-byte version, a channel byte and then the sample rate.
            ByteBuffer head = readAt(channel, 0L, PAGE_HEADER_BYTES + 255 + 16);
            if (!isPageAt(head, 0)) {
                return 0;
            }
            int packet = PAGE_HEADER_BYTES + (head.get(26) & 0xFF);
            if (head.limit() < packet + 16 || head.get(packet) != 1
                    || !StandardCharsets.US_ASCII.decode(head.slice(packet + 1, 6)).toString().equals("vorbis")) {
                return 0;
            }
            long sampleRate = head.getInt(packet + 12);
            long tailStart = Math.max(0L, channel.size() - TAIL_BYTES);
            ByteBuffer tail = readAt(channel, tailStart, (int) (channel.size() - tailStart));
            for (int offset = tail.limit() - PAGE_HEADER_BYTES; offset >= 0; offset--) {
                if (isPageAt(tail, offset)) {
                    long granule = tail.getLong(offset + 6);
                    return sampleRate <= 0L || granule < 0L ? 0 : (int) Math.ceil(granule * (double) TICKS_PER_SECOND / sampleRate);
                }
            }
            return 0;
        }
    }

    /**
     * A page starts with "OggS" and the stream structure version 0.
     */
    private static boolean isPageAt(ByteBuffer buffer, int offset) {
        return offset + PAGE_HEADER_BYTES <= buffer.limit()
                && StandardCharsets.US_ASCII.decode(buffer.slice(offset, 4)).toString().equals("OggS")
                && buffer.get(offset + 4) == 0;
    }

    /**
     * Up to length bytes from position, little-endian as Ogg numbers are.
     */
    private static ByteBuffer readAt(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
            // Reads until the buffer is full or the file ends.
        }
        return buffer.flip();
    }

    private record CachedDuration(long modified, int durationTicks) {
    }
}
