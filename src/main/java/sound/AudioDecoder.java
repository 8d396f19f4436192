package sound;

import java.io.IOException;

/**
 * Decodes one source into 16-bit signed little-endian PCM, as MusicStream hands it to OpenAL.
 */
public interface AudioDecoder {

    /**
     * @return the number of bytes read into buffer, or -1 at the end of the source
     */
    int read(byte[] buffer) throws IOException;

    int getSampleRate();

    int getChannels();

    void close() throws IOException;
}
