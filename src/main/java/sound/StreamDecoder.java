/*
 * Wraps an encoded WAV, AIFF or AU stream in a javax.sound.sampled conversion to 16-bit signed
 * PCM, keeping the source's rate and channel count, then serves it in whole-frame chunks while the
 * getters report the converted format.
 */
package sound;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes WAV, AIFF and AU streams with javax.sound.sampled, converted to 16-bit signed PCM. The
 * stream must support mark and reset.
 */
public class StreamDecoder implements AudioDecoder {

    private final AudioInputStream pcm;

    public StreamDecoder(InputStream inputStream, boolean littleEndian) throws IOException {
        try {
            AudioInputStream encoded = AudioSystem.getAudioInputStream(inputStream);
            AudioFormat format = encoded.getFormat();
            // The boolean passed to AudioFormat asks for big-endian samples, so it is the inverse
            // of littleEndian; only the sample size and signedness are changed.
            pcm = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16,
                    format.getChannels(), true, !littleEndian), encoded);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            // Unknown file formats and conversions the JDK cannot perform both reach the caller as
            // IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Fills the buffer with whole frames, unless the source ends first.
     */
    public int read(byte[] buffer) throws IOException {
        // Rounds down to a multiple of the frame size, so no frame is split across calls: a
        // 4099-byte buffer with 4-byte stereo frames reads at most 4096 bytes.
        int length = buffer.length - buffer.length % pcm.getFormat().getFrameSize();
        int total = 0;
        while (total < length) {
            int read = pcm.read(buffer, total, length - total);
            if (read == -1) {
                break;
            }
            total += read;
        }
        // Gives -1 only when nothing was read at all; a short final read still returns its count.
        return total == 0 ? -1 : total;
    }

    public int getSampleRate() {
        return (int) pcm.getFormat().getSampleRate();
    }

    public int getChannels() {
        return pcm.getFormat().getChannels();
    }

    public void close() throws IOException {
        pcm.close();
    }
}
