// Stand-in for Minecraft's JOrbisAudioStream: decodes Ogg Vorbis to 16-bit signed little-endian PCM through jorbis.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private static final int CHUNK_SIZE = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private byte[] pending = new byte[CHUNK_SIZE];
    private int pendingLength;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        try {
            if (!readPage()) {
                throw new IOException("Not an Ogg stream: no page found");
            }
            stream.init(page.serialno());
            stream.pagein(page);
            info.init();
            Comment comment = new Comment();
            comment.init();
            for (int header = 0; header < 3; header++) {
                if (!nextPacket()) {
                    throw new IOException("Truncated Vorbis header");
                }
                if (info.synthesis_headerin(comment, packet) < 0) {
                    throw new IOException("Not a Vorbis stream: bad header packet " + header);
                }
            }
            dsp.synthesis_init(info);
            block = new Block(dsp);
        } catch (RuntimeException e) {
            throw new IOException("Invalid Ogg Vorbis header", e);
        }
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        try {
            while (pendingLength < size && decodePacket()) {
                // keep decoding until enough PCM is buffered or the stream ends
            }
        } catch (RuntimeException e) {
            throw new IOException("Corrupt Vorbis data", e);
        }
        int count = Math.max(0, Math.min(size, pendingLength));
        // The PCM comes back in a plain heap buffer, whereas Minecraft's stream hands OpenAL a
        // direct buffer.
        ByteBuffer result = ByteBuffer.wrap(Arrays.copyOf(pending, count));
        System.arraycopy(pending, count, pending, 0, pendingLength - count);
        pendingLength -= count;
        return result;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /** Reads the next Ogg page into {@code page}; false at the end of the input. */
    private boolean readPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result > 0) {
                return true;
            }
            if (result < 0) {
                throw new IOException("Corrupt or missing Ogg page data");
            }
            int offset = sync.buffer(CHUNK_SIZE);
            int count = input.read(sync.data, offset, CHUNK_SIZE);
            if (count <= 0) {
                return false;
            }
            sync.wrote(count);
        }
    }

    /** Reads the next packet of the logical stream into {@code packet}; false at the end of the input. */
    private boolean nextPacket() throws IOException {
        while (true) {
            int result = stream.packetout(packet);
            if (result > 0) {
                return true;
            }
            if (result < 0) {
                throw new IOException("Missing data in Ogg stream");
            }
            if (!readPage()) {
                return false;
            }
            stream.pagein(page); // pages of other logical streams are rejected and ignored
        }
    }

    /** Decodes one audio packet and appends its PCM to the pending bytes; false at the end of the stream. */
    private boolean decodePacket() throws IOException {
        if (!nextPacket()) {
            return false;
        }
        if (block.synthesis(packet) != 0 || dsp.synthesis_blockin(block) != 0) {
            throw new IOException("Corrupt Vorbis audio packet");
        }
        float[][][] pcmHolder = new float[1][][];
        int[] offsets = new int[info.channels];
        int samples;
        while ((samples = dsp.synthesis_pcmout(pcmHolder, offsets)) > 0) {
            float[][] pcm = pcmHolder[0];
            int needed = pendingLength + samples * info.channels * 2;
            if (needed > pending.length) {
                pending = Arrays.copyOf(pending, Math.max(needed, pending.length * 2));
            }
            for (int i = 0; i < samples; i++) {
                for (int channel = 0; channel < info.channels; channel++) {
                    float sample = Math.max(-1.0F, Math.min(1.0F, pcm[channel][offsets[channel] + i]));
                    int value = (int) (sample * 32767.0F);
                    pending[pendingLength++] = (byte) value;
                    pending[pendingLength++] = (byte) (value >> 8);
                }
            }
            dsp.synthesis_read(samples);
        }
        return true;
    }
}
