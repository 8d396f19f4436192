/*
 * Plays one piece of streamed music through its own OpenAL source, with timed linear fades. The
 * constructor builds the source and a MusicStream; play() then arms playback, and update(float),
 * called repeatedly, restarts the stream, advances any fade and pushes pitch and gain to it. Fades
 * are measured against fadeStartMillis, a millisecond clock from System.nanoTime, and
 * gainAtFadeStart lets a fade begin from the level a half-finished one reached. pause() and stop()
 * only change state; update stops feeding the stream until play() is called again.
 */
package sound;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

/**
 * Represents streamed audio from an input source. The playback position can be updated by calling
 * {@link #update(float)} periodically.
 */
public class Music {
    
	/**
	 * At the end of a fade-out, FADING_OUT_PAUSE and FADING_OUT_STOP move the play state to PAUSED
	 * or STOPPED, while FADING_OUT leaves the music playing silently.
	 */
	public enum FadeState {FADING_OUT, FADING_IN, NORMAL_PLAYBACK, FADING_OUT_PAUSE, FADING_OUT_STOP}
	/**
	 * START_PLAYBACK makes the next update call restart the stream and switch to PLAYBACK.
	 */
	public enum PlayState {START_PLAYBACK, PAUSED, STOPPED, PLAYBACK}
	
    /**
     * Null until reset or a fade method sets it; isFading treats null as fading.
     */
    private FadeState fadeState;

    private PlayState state;
    private MusicStream stream;
    private int fadeInSeconds;
    private int fadeOutSeconds;
    private float pitch = 1.0F;
    private float userGain = 1.0F;
    /**
     * play() moves this back by pausedMillis, so a fade resumed after a pause continues from where
     * it stopped.
     */
    private long fadeStartMillis;
    private int sourceId = -1;
    private boolean looping;
    /**
     * Milliseconds into the current fade, refreshed by each update while fading.
     */
    private long elapsedMillis;
    /**
     * Fade multiplier that update combines with the caller's volume and userGain.
     */
    private float currentGain;
    /**
     * Reset to 1 when a fade completes, so a later fade-in that was not mixed runs from silence.
     */
    private float gainAtFadeStart = 1;
    /**
     * Fade progress saved by pause or stop, consumed and zeroed by play.
     */
    private long pausedMillis;

    private static Logger log = Logger.getLogger(Music.class);

    /**
     * identifies the music in log messages
     */
    private final String name;

    /**
     * Arms a fresh fade-in starting now; the next update restarts the stream. fadeInSeconds keeps
     * its previous value.
     */
    public void reset() {
        fadeState = FadeState.FADING_IN;
        state = PlayState.START_PLAYBACK;
        elapsedMillis = 0;
        pausedMillis = 0;
        fadeStartMillis = System.nanoTime() / 1000000;
    }

    /**
     * @return the pitch
     */
    public float getVolume() {
        return pitch;
    }

    public void setVolume(float pitch) {
        this.pitch = pitch;
    }

    /**
     * @return the gain
     */
    public float getUserGain() {
        return userGain;
    }

    public void setUserGain(float gain) {
        this.userGain = gain;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws RuntimeException if SoundManager is not initialized or if generating the source
     * reports an AL error; an IOException from opening the first source is passed on.
     */
    public Music(List<MusicStream.Source> sources, String name) throws IOException {
        this.name = name;
        if (!SoundManager.getInstance().isInitialized()) {
            throw new RuntimeException("Must call SoundManager.getInstance().init() first");
        }

        final IntBuffer buffer = BufferUtils.createIntBuffer(1);
        AL10.alGetError(); // Clears a stale error, so that only this generation's error is read.
        int error = AL10.AL_NO_ERROR;
        try {
            AL10.alGenSources(buffer);
            error = AL10.alGetError();
            if (error == AL10.AL_NO_ERROR) {
                sourceId = buffer.get(0);

                AL10.alSourcei(sourceId, AL10.AL_REFERENCE_DISTANCE, SoundManager.getInstance().getReferenceDistance());
                AL10.alSourcei(sourceId, AL10.AL_MAX_DISTANCE, SoundManager.getInstance().getMaxDistance());
            }
        } catch (OpenALException e) {
            log.error(e,e);
        }

        if (error != AL10.AL_NO_ERROR) {
            throw new RuntimeException("Error initializing music source - AL error " + error);
        }

        log.info("Creating streaming player for music with id [" + name + "]");
        // The stream shares this source id and receives the sources in list order.
        stream = new MusicStream(sourceId, sources);

        // Stays stopped until play() is called and update then runs.
        state = PlayState.STOPPED;

    }

    public void rewind() {
        stream.seek(0);
    }

    /**
     * Forcing stopBuffers empties the queue even if the stream already reports done. Afterwards
     * stream is null, so methods that call it directly, such as seek or rewind, throw
     * NullPointerException.
     */
    public void dispose() {
        if (stream != null) {
        	log.info("Cleaning up music with id [" + getName() + "]");
            stream.stopBuffers(true);
            try {
                stream.closeStreams();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
            AL10.alDeleteSources(stream.getSourceId());
            AL10.alDeleteBuffers(stream.getBufferIds());
            AL10.alGetError(); // Clear all the errors
        }
        stream = null;
    }

    /**
     * Sets the stream's flag; at restart, update overwrites it with the value that was given to
     * play().
     */
    public void setLooping(boolean looping) {
        stream.setLooping(looping);
    }

    public boolean isLooping() {
        if (stream != null && stream.isLooping()) {
            return true;
        }
        return false;
    }

    /**
     * Only changes state; update skips all stream work until play() resumes.
     */
    public void pause() {
    	state = PlayState.PAUSED;
        if (fadeState != FadeState.NORMAL_PLAYBACK) {
            pausedMillis = elapsedMillis;
        }
    }

    /**
     * Unlike pause, play() then goes through START_PLAYBACK, so the stream is restarted instead of
     * continued.
     */
    public void stop() {
    	state = PlayState.STOPPED;
        if (fadeState != FadeState.NORMAL_PLAYBACK) {
            pausedMillis = elapsedMillis;
        }
    }

    public boolean isPaused() {
        if (state == PlayState.PAUSED) {
            return true;
        }
        return false;
    }

    /**
     * @param time
     *            the time in seconds
     */
    public void seek(float time) {
        stream.seek(time);
    }

    public float getPosition() {
        return stream.getPosition();
    }

    public int getLength() {
        throw new RuntimeException("streams have an unspecified length");
    }

    /**
     * @param seconds
     *            the fade-in duration in seconds
     */
    public void fadeIn(int seconds) {

        // Is a fade out in progress?
        if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP) {
            // This will get used for mixing fade ins with outs
            gainAtFadeStart = currentGain;
        }
        // When not yet playing, the fade start is stamped by play() rather than here.
        fadeInSeconds = seconds;
        fadeState = FadeState.FADING_IN;
        if (state == PlayState.PLAYBACK) {
            fadeStartMillis = System.nanoTime() / 1000000;
        }
    }

    /**
     * The fade state is set after startFadeOut, because startFadeOut checks the previous state.
     */
    public void fadeOutAndStop(int seconds) {
        startFadeOut(seconds);
        fadeState = FadeState.FADING_OUT_STOP;
    }
    
    public void fadeOutAndPause(int seconds) {
        startFadeOut(seconds);
        fadeState = FadeState.FADING_OUT_PAUSE;
    }

    public void fadeOut(int seconds) {
        startFadeOut(seconds);
        fadeState = FadeState.FADING_OUT;
    }
    /**
     * Fading out midway through a fade-in starts from the current gain: at 0.5 with a 2 s
     * fade-out, one second later the gain is (1 - 0.5) * 0.5 = 0.25.
     */
    private void startFadeOut(int fadeOutSeconds) {
        if (fadeState == FadeState.FADING_IN) {
            // This was half way in fading in, lets mix the seconds here
            // Maybe use a curve rather than a linear gain change?
            gainAtFadeStart = currentGain;
        }
        this.fadeOutSeconds = fadeOutSeconds;
        if (state == PlayState.PLAYBACK) {
            fadeStartMillis = System.nanoTime() / 1000000;
        }
    }

    public void play(boolean looping) {
        // Reaches the stream through restart, replacing its own looping flag.
        this.looping = looping;
        // The state test covers all four play states, so only the fade state decides this branch.
        if ((state == PlayState.STOPPED || state == PlayState.PAUSED ||  state == PlayState.START_PLAYBACK || state == PlayState.PLAYBACK)
                && (fadeState == FadeState.FADING_IN || fadeState == FadeState.FADING_OUT 
                || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP)) {
            // Paused 1200 ms into a fade, the start becomes now minus 1200, and the next update
            // computes an elapsed time of 1200 ms again.
            fadeStartMillis = System.nanoTime() / 1000000 - pausedMillis;
            pausedMillis = 0;
        }
        // START_PLAYBACK and PLAYBACK are left as they are.
        if (state == PlayState.STOPPED) {
            state = PlayState.START_PLAYBACK;
        } else if (state == PlayState.PAUSED) {
            state = PlayState.PLAYBACK;
        }
    }

    /**
     * @param userVolume
     *            the overall volume of the player
     */
    public void update(float userVolume) {
        if (state == PlayState.START_PLAYBACK) {
            // Set before restart, since restart queues and starts playback with the stored pitch
            // and gain.
            stream.setPitchAndGain(pitch, (userVolume * userGain * currentGain));
            try {
                stream.restart(looping);
                state = PlayState.PLAYBACK;
            } catch (IOException e) {
                log.error(e,e);
                // On failure playback is abandoned, and the PLAYBACK block below is skipped.
                state = PlayState.STOPPED;
            }
        }
        if (state == PlayState.PLAYBACK) {
            // It would be more efficient to incorporate the userGain into currentGain but that adds complexity
            // when processing fade ins and outs.
            if (fadeState == FadeState.FADING_IN) {
                elapsedMillis = System.nanoTime() / 1000000 - fadeStartMillis;
                // With fadeInSeconds 2 and 500 ms elapsed, percentElapsed is 0.25. From
                // gainAtFadeStart 0.4 that gives 0.4 + 0.6 * 0.25 = 0.55; from 1 it gives 0.25.
                if (elapsedMillis <= fadeInSeconds * 1000f) {
                    float percentElapsed = elapsedMillis / (fadeInSeconds * 1000f);
                    if (gainAtFadeStart < 1) {
                        currentGain = gainAtFadeStart + (1f - gainAtFadeStart) * percentElapsed;
                    } else {
                        currentGain = percentElapsed;
                    }
                    
                } else {
                    // Past the fade duration the gain snaps to full and fading ends.
                    currentGain = 1; // set as full volume
                    gainAtFadeStart = 1;
                    fadeState = FadeState.NORMAL_PLAYBACK;
                }
            }
            if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE
                    || fadeState == FadeState.FADING_OUT_STOP) {
                elapsedMillis = System.nanoTime() / 1000000 - fadeStartMillis;
                if (elapsedMillis <= fadeOutSeconds * 1000f) {
                    float percentElapsed = elapsedMillis / (fadeOutSeconds * 1000f);
                    // Scales down from the starting gain: from 0.8 with a 4 s fade, 1 s in gives
                    // 0.75 * 0.8 = 0.6.
                    currentGain = (1f - percentElapsed) * gainAtFadeStart;
                } else {
                    currentGain = 0f; // set as silent
                    gainAtFadeStart = 1;
                    if (fadeState == FadeState.FADING_OUT_PAUSE) {
                        state = PlayState.PAUSED;
                    }
                    if (fadeState == FadeState.FADING_OUT_STOP) {
                        state = PlayState.STOPPED;
                    }
                    // For plain FADING_OUT the state stays PLAYBACK at gain 0.
                    fadeState = FadeState.NORMAL_PLAYBACK;
                }
            }
            // We have to do this every update so that userVolume changes still get handled.
            if (stream != null) {
                stream.setPitchAndGain(pitch, (userVolume * userGain * currentGain));
                stream.update();
            }
        }
    }

    public boolean isFading() {
        if (fadeState != FadeState.NORMAL_PLAYBACK) {
            return true;
        }
        return false;
    }

    /**
     * Paused or stopped counts as done; otherwise it is done only when the stream has run out and
     * is not looping.
     */
    public boolean isDone() {
        if (state == PlayState.STOPPED || state == PlayState.PAUSED ) {
            return true;
        }
        return stream.isDone();
    }

    /**
     * @return the sourceId
     */
    public int getSourceId() {
        return sourceId;
    }

    /**
     * @return the stream
     */
    public MusicStream getStream() {
        return stream;
    }
    
}
