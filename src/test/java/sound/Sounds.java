/*
 * Builds test audio: WAV bytes of a square tone written by the JDK, sources that replay those
 * bytes, Music made from them through the manager, temporary zips of named entries, and a reader
 * for a source's gain.
 */
package sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.lwjgl.openal.AL10;

/**
 * Test sounds: WAV bytes of a steady tone, written by the JDK, and the gain of a music's source.
 */
class Sounds {

    static byte[] wav(int rate, int bits, int channels, double seconds) throws IOException {
        // 8-bit WAV samples are unsigned and wider ones signed; all are little-endian.
        AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
        // Whole frames only: 44100 Hz × 1.2 s = 52920 frames, × 4 bytes for 16-bit stereo = 211680
        // bytes.
        byte[] data = new byte[(int) (rate * seconds) * format.getFrameSize()];
        for (int i = 0; i < data.length; i++) {
            // Every byte of a frame gets +40 or -40, switching every 32 frames: a square wave with
            // a 64-frame period, about 689 Hz at 44100 Hz.
            data[i] = (byte) ((i / format.getFrameSize()) % 64 < 32 ? 40 : -40);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format,
                data.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static MusicStream.Source source(final byte[] bytes) {
        return new MusicStream.Source() {
            // A fresh stream over the same bytes on each open, so a source can be read again from
            // the start; ByteArrayInputStream also supports the mark and reset StreamDecoder
            // needs.
            public InputStream open() {
                return new ByteArrayInputStream(bytes);
            }
        };
    }

    static Music music(String name, double seconds) throws IOException {
        return MusicManager.getInstance().create(name, Arrays.asList(source(wav(44100, 16, 2, seconds))));
    }

    static float gain(Music music) {
        return AL10.alGetSourcef(music.getSourceId(), AL10.AL_GAIN);
    }

    /** Writes a zip whose entries are given as name, bytes, name, bytes, ... */
    static File zip(Object... entries) throws IOException {
        File file = File.createTempFile("music", ".zip");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        // Closing the zip writes its central directory, so the file is complete only after this
        // block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }
}
