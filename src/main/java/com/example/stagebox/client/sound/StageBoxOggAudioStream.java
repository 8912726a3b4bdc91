/*
 * Wraps Minecraft's Ogg decoder so a song can start partway through and so decoding errors end the
 * stream quietly instead of propagating. The constructor turns a start position in game ticks into
 * a byte count from the decoded format, then reads and discards that much audio before any caller
 * sees it. After the first read that throws, the failure goes once to the supplied handler, the
 * decoder is closed, and every later read returns an empty buffer. A separate empty stream stands
 * in when no file could be opened.
 */
package com.example.stagebox.client.sound;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;

public final class StageBoxOggAudioStream implements AudioStream {
    /**
     * Leading audio is discarded at most 64 KiB per read, so a large start offset is never
     * requested as one buffer.
     */
    private static final int SKIP_CHUNK_BYTES = 64 * 1024;
    /**
     * Format reported by the empty stream: 44.1 kHz, 16-bit signed, two channels, little-endian.
     */
    private static final AudioFormat EMPTY_FORMAT = new AudioFormat(44_100.0F, 16, 2, true, false);

    private final JOrbisAudioStream delegate;
    private final Consumer<Throwable> failureHandler;
    /**
     * Set by the first read failure; afterwards read returns empty buffers without touching the
     * decoder.
     */
    private boolean failed;

    public StageBoxOggAudioStream(InputStream inputStream, int startTicks) throws IOException {
        this(inputStream, startTicks, throwable -> {
        });
    }

    public StageBoxOggAudioStream(InputStream inputStream, int startTicks, Consumer<Throwable> failureHandler) throws IOException {
        this.delegate = new JOrbisAudioStream(inputStream);
        this.failureHandler = failureHandler;
        // The skip runs inside the constructor, so errors here are thrown to the caller rather
        // than reaching the failure handler.
        this.skipToTick(startTicks);
    }

    public static AudioStream empty() {
        return new EmptyAudioStream();
    }

    @Override
    public AudioFormat getFormat() {
        return this.delegate.getFormat();
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        if (this.failed) {
            return ByteBuffer.allocate(0);
        }

        try {
            return this.delegate.read(size);
        } catch (IOException | RuntimeException exception) {
            this.handleFailure(exception);
            return ByteBuffer.allocate(0);
        }
    }

    @Override
    public void close() throws IOException {
        this.delegate.close();
    }

    /**
     * Ends early if a read yields no bytes, so the loop cannot spin when no more data comes. For
     * example, 44.1 kHz 16-bit stereo at 40 ticks needs 352,800 bytes: five 65,536-byte requests
     * and then one of 25,120 if each request is filled.
     */
    private void skipToTick(int startTicks) throws IOException {
        long remainingBytes = ticksToBytes(this.delegate.getFormat(), Math.max(0, startTicks));
        while (remainingBytes > 0) {
            int requested = (int) Math.min(SKIP_CHUNK_BYTES, remainingBytes);
            ByteBuffer skipped = this.delegate.read(requested);
            int skippedBytes = skipped.remaining();
            if (skippedBytes <= 0) {
                return;
            }

            remainingBytes -= skippedBytes;
        }
    }

    /**
     * Twenty ticks make one second, and the byte count is rounded and never negative. At 176,400
     * bytes per second, 10 ticks give 88,200 bytes.
     */
    static long ticksToBytes(AudioFormat format, int ticks) {
        long bytesPerSecond = bytesPerSecond(format);
        return Math.max(0L, Math.round(bytesPerSecond * (ticks / 20.0D)));
    }

    /**
     * Falls back to channels times two bytes when the frame size is not positive, and to the
     * sample rate when the frame rate is not positive. The result is at least 1. For 16-bit stereo
     * at 44,100 frames per second it is 4 * 44,100 = 176,400.
     */
    static long bytesPerSecond(AudioFormat format) {
        int frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : Math.max(1, format.getChannels()) * 2;
        float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
        return Math.max(1L, Math.round(frameRate * frameSize));
    }

    /**
     * Only the first failure is reported, but the decoder is closed on every call. Close errors
     * are ignored because the stream is being abandoned anyway.
     */
    private void handleFailure(Throwable throwable) {
        if (!this.failed) {
            this.failed = true;
            this.failureHandler.accept(throwable);
        }

        try {
            this.delegate.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Stands in for a song that could not be opened: it never yields audio and holds nothing to
     * release.
     */
    private static final class EmptyAudioStream implements AudioStream {
        @Override
        public AudioFormat getFormat() {
            return EMPTY_FORMAT;
        }

        @Override
        public ByteBuffer read(int size) {
            return ByteBuffer.allocate(0);
        }

        @Override
        public void close() {
        }
    }
}
