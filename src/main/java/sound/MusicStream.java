/*
 * Streams decoded 16-bit PCM from an ordered list of sources through BUFFER_COUNT OpenAL buffers
 * on one source. restart opens a decoder and fills and queues the buffers. Each update then
 * unqueues processed buffers, adds their duration to position, refills them and queues them again.
 * At the end of a source the stream moves on to the next, wrapping to the first when looping, and
 * it is done once no buffer can be refilled. position counts seconds from buffers already recycled
 * in the current source, and getPosition adds the source's offset into the playing buffer.
 */
package sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.OpenALException;

public class MusicStream {
    
    private static Logger log = Logger.getLogger(MusicStream.class);
    
    public static final int BUFFER_COUNT = 3;
    /**
     * Bytes decoded per read: 81920 bytes of 16-bit stereo at 44100 Hz is 20480 frames, about 0.46
     * s.
     */
    private static final int BUFFER_SIZE = 4096 * 20;
    /**
     * Reused for every decoder read; the data is then copied into the direct pcmByteBuffer for
     * alBufferData.
     */
    private byte[] pcmBuffer = new byte[BUFFER_SIZE];
    private IntBuffer bufferIds;
    private ByteBuffer pcmByteBuffer = BufferUtils.createByteBuffer(BUFFER_SIZE);
    /**
     * Reused one-element buffer for unqueuing a buffer id and queuing it again.
     */
    private IntBuffer unqueuedBuffer = BufferUtils.createIntBuffer(1);
    private int sourceId;
    /**
     * Buffers still in circulation, set by queueAndPlay and decremented each time a refill fails.
     */
    private int buffersPending;
    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    private boolean looping;
    /**
     * True until reopen creates a decoder.
     */
    private boolean done = true;
    private AudioDecoder decoder;
    private InputStream inputStream;
    private URL url;
    private float pitch;
    private float gain;
    private float position;
    
    private final List<Source> sources;
    private int sourceIndex = 0;
    
    public interface Source {
        
        InputStream open() throws IOException;
        
    }
    
    /**
     * The source list must not be empty, since the first source is opened here. The decoder is
     * created later, by reopen during restart.
     */
    public MusicStream(int sourceId, List<Source> sources) throws IOException {
        this.sourceId = sourceId;
        this.sources = sources;
        
        inputStream = new BufferedInputStream(sources.get(sourceIndex).open());
        
        bufferIds = BufferUtils.createIntBuffer(BUFFER_COUNT);
        AL10.alGenBuffers(bufferIds);
    }
    
    /**
     * The first call, with no decoder yet, decodes the stream the constructor opened. Later calls
     * close the old decoder and advance to the next source, wrapping from the last to index 0.
     */
    private void reopen() throws IOException {

        if (decoder != null) {
            decoder.close();
            
            ++sourceIndex;
            if (sourceIndex >= sources.size()) {
                sourceIndex = 0;
            }
            
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = new BufferedInputStream(sources.get(sourceIndex).open());
        }
        
        inputStream.mark(20971520);

        decoder = url != null ? new StreamDecoder(url.openStream(), true)
                : new StreamDecoder(inputStream, true);
        // Position restarts at zero for each new source.
        position = 0;
        done = false;
    }

    private void unqueueAll() {
        IntBuffer buffer = BufferUtils.createIntBuffer(1);
        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        while (queued > 0) {
            AL10.alSourceUnqueueBuffers(sourceId, buffer);
            queued--;
        }
    }

    /**
     * reopen runs first, so calling restart again moves on to the following source.
     */
    public void restart(boolean looping) throws IOException {
        this.looping = looping;
        reopen();
        done = false;
        AL10.alSourceStop(sourceId);
        // Runs after done was cleared, because stopBuffers does nothing for a finished stream
        // unless forced.
        stopBuffers(false);
        queueAndPlay();
    }

    /**
     * Stored only; update and queueAndPlay apply them to the source.
     */
    public void setPitchAndGain(float pitch, float gain) {
        this.pitch = pitch;
        this.gain = gain;
    }

    public boolean isDone() {
        // A looping stream never reports done.
        if (!done || looping) {
            return false;
        }
        return true;
    }

    public void update() {
        if (isDone()) {
            return;
        }
        float sampleRate = decoder.getSampleRate();
        // Frame sizes for 16-bit samples, matching the 16-bit formats fillBuffer uploads.
        float bytesPerFrame = decoder.getChannels() > 1 ? 4f : 2f;

        AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);

        int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
        while (processed > 0) {
            unqueuedBuffer.clear();
            AL10.alSourceUnqueueBuffers(sourceId, unqueuedBuffer);
            int bufferId = unqueuedBuffer.get(0);

            // Keep track of the amount of time queued in the buffer.
            float seconds = AL10.alGetBufferi(bufferId, AL10.AL_SIZE) / bytesPerFrame / sampleRate;
            // A full 81920-byte stereo buffer at 44100 Hz adds about 0.464 s.
            position += seconds;

            // When the refill succeeds, the same id, still in unqueuedBuffer, is queued again.
            if (fillBuffer(bufferId)) {
                AL10.alSourceQueueBuffers(sourceId, unqueuedBuffer);
            } else {
                // A buffer that could not be refilled is not requeued. Once none of the
                // queued buffers is left in circulation, the stream is finished.
                buffersPending--;
                if (buffersPending == 0) {
                    stopBuffers(false);
                    done = true;
                }
            }
            processed--;
        }
        // Restart the source if it stopped playing.
        if (AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(sourceId);
        }
    }

    /**
     * Returns true when bufferId now holds data. It returns false at the end of the last source
     * without looping, on an AL upload error and on an IOException.
     */
    private boolean fillBuffer(int bufferId) {
        try {
            int length = decoder.read(pcmBuffer);
            
            if (length == -1) {
                
                // At the end of one source, move on if looping or if sources remain. After the
                // last source, without looping, the buffer is not refilled; update() ends the
                // stream once the buffers still queued have played.
                if (looping || sourceIndex < (sources.size() - 1)) {
                    
                    // Moves to the next source and fills the buffer from its start.
                    reopen();
                    fillBuffer(bufferId);
                    return true;
                }
                return false;
            }

            pcmByteBuffer.clear();
            pcmByteBuffer.put(pcmBuffer, 0, length);
            // flip sets the limit to length, so only the bytes just decoded are uploaded.
            pcmByteBuffer.flip();
            int format = decoder.getChannels() > 1 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
            try {
                AL10.alBufferData(bufferId, format, pcmByteBuffer, decoder.getSampleRate());
            } catch (OpenALException e) {
                log.error("Failed to loop buffer: " + bufferId + " "
                        + format + " "
                        + length + " "
                        + decoder.getSampleRate(), e);
                return false;
            }

            return true;
        } catch (IOException e) {
            log.error(e);
        }
        return false;
    }

    public boolean seek(float seconds) {
        try {
            // rewind passes 0, which counts as backward whenever any time has played.
            boolean backward = getPosition() > seconds;
            // A backward seek reopens the same source, so its format stays as read here.
            float sampleRate = decoder.getSampleRate();
            float bytesPerFrame = decoder.getChannels() > 1 ? 4f : 2f;
            // The old buffers must leave the source before they can be refilled. They are decoded
            // already, so the decoder is ahead of position by their length.
            AL10.alSourceStop(sourceId);
            for (int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED); queued > 0; queued--) {
                unqueuedBuffer.clear();
                AL10.alSourceUnqueueBuffers(sourceId, unqueuedBuffer);
                position += AL10.alGetBufferi(unqueuedBuffer.get(0), AL10.AL_SIZE) / bytesPerFrame / sampleRate;
            }
            // Seeking backward reopens the current source from its beginning: reopen moves on
            // from the source before it.
            if (backward) {
                // Stepping back one lets reopen's increment land on the same index; from index 0
                // it goes to -1 and back to 0.
                sourceIndex--;
                reopen();
            }

            // Decodes and discards whole chunks, so it stops at or up to one chunk past the
            // target: aiming at 1.0 s in 0.464 s steps from zero stops at about 1.39 s.
            while (position < seconds) {
                int length = decoder.read(pcmBuffer);
                if (length == -1) {
                    // Looping wraps to the next source and returns without queueing any buffers.
                    if (looping) {
                        reopen();
                        return false;
                    }
                    stopBuffers(false);
                    done = true;
                    return false;
                }
                position += length / bytesPerFrame / sampleRate;
            }
            // Buffers are filled from wherever the decoder stopped.
            queueAndPlay();
            return true;
        } catch (IOException e) {
            log.error(e);
        }
        return false;
    }

    public void closeStreams() throws IOException {
        if (decoder != null) {
            decoder.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * A finished stream is left alone unless forced. Otherwise the source is muted and its queue
     * emptied, and errors pending from before and after are cleared.
     */
    public void stopBuffers(boolean force) {
        if (!force && done) {
            return;
        }
        AL10.alGetError();
        AL10.alSourcef(sourceId, AL10.AL_GAIN, 0f);
        unqueueAll();
        AL10.alGetError();
    }

    private void queueAndPlay() {
        // OpenAL looping stays off; looping is handled by reopening sources.
        AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
        AL10.alSourcef(sourceId, AL10.AL_PITCH, pitch);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);

        // Only filled buffers are queued and counted: OpenAL refuses to queue an empty one.
        buffersPending = 0;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            if (fillBuffer(bufferIds.get(i))) {
                AL10.alSourceQueueBuffers(sourceId, bufferIds.get(i));
                buffersPending++;
            }
        }
        AL10.alSourcePlay(sourceId);
    }

    /**
     * get the time position in the stream in seconds (as a float)
     */
    public float getPosition() {
        // Adds the offset into the buffer now playing to the seconds already recycled.
        return position + AL10.alGetSourcef(sourceId, AL11.AL_SEC_OFFSET);
    }

    public int getSourceId() {
        return sourceId;
    }

    public IntBuffer getBufferIds() {
        return bufferIds;
    }
    
}
