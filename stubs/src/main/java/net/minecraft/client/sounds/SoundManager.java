// Stand-in for Minecraft's sound engine. Nothing is played aloud: each client tick it ticks the
// tickable sounds, drops stopped ones, and reads one tick's worth of PCM from each sound's stream,
// counting it as heard. An exhausted stream ends its sound.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, Channel> channels = new LinkedHashMap<>();

    public void play(SoundInstance instance) {
        if (instance.resolve(this) == null || instance.getSound() == null) {
            return;
        }
        channels.put(instance, new Channel(instance.getStream(soundBuffers, instance.getSound(), instance.isLooping())));
    }

    public void stop(SoundInstance instance) {
        Channel channel = channels.remove(instance);
        if (channel != null) {
            channel.close();
        }
    }

    public void tick() {
        Iterator<Map.Entry<SoundInstance, Channel>> iterator = channels.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SoundInstance, Channel> entry = iterator.next();
            if (entry.getKey() instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
                tickable.tick();
            }
            if (!isStopped(entry.getKey()) && entry.getValue().readTick() && !isStopped(entry.getKey())) {
                continue;
            }
            iterator.remove();
            entry.getValue().close();
        }
    }

    /**
     * The sounds playing now, each with the seconds of its audio heard so far.
     */
    public Map<SoundInstance, Double> getHeardSeconds() {
        Map<SoundInstance, Double> heard = new LinkedHashMap<>();
        channels.forEach((instance, channel) -> heard.put(instance, channel.heardSeconds()));
        return heard;
    }

    private static boolean isStopped(SoundInstance instance) {
        return instance instanceof AbstractTickableSoundInstance tickable && tickable.isStopped();
    }

    private static final class Channel {
        private final CompletableFuture<AudioStream> stream;
        private long bytesHeard;
        private long bytesPerSecond = 1;

        Channel(CompletableFuture<AudioStream> stream) {
            this.stream = stream;
        }

        /**
         * Waits for the stream the first time, then reads a twentieth of a second from it. False
         * when the stream is exhausted or fails.
         */
        boolean readTick() {
            try {
                AudioStream audio = stream.join();
                AudioFormat format = audio.getFormat();
                bytesPerSecond = Math.max(1L, Math.round(format.getFrameRate() * format.getFrameSize()));
                ByteBuffer buffer = audio.read((int) Math.max(1L, bytesPerSecond / 20L));
                bytesHeard += buffer.remaining();
                return buffer.hasRemaining();
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Failed to read audio stream", exception);
                return false;
            }
        }

        double heardSeconds() {
            return bytesHeard / (double) bytesPerSecond;
        }

        void close() {
            stream.thenAccept(audio -> {
                try {
                    audio.close();
                } catch (IOException ignored) {
                }
            });
        }
    }
}
