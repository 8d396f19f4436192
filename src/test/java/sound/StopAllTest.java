/*
 * Runs stopAll on a live manager with a cross-fade pending and checks that it fades out and
 * disposes the current music, clears current, ends the manager's thread and never plays the
 * pending music.
 */
package sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.lwjgl.openal.AL10;

/**
 * In a JVM of its own: after stopAll the manager plays no more music.
 */
public class StopAllTest {

    @Test
    public void stopAllFadesOutDisposesAndEndsTheThread() throws Exception {
        SoundManager.getInstance().init();
        MusicManager manager = MusicManager.getInstance();
        Music music = Sounds.music("all", 10);
        Music next = Sounds.music("next", 10);
        manager.play(0, music);
        Thread.sleep(300);

        // The cross-fade to next is still pending when stopAll arrives, and next stays in
        // AL_INITIAL throughout.
        manager.crossFadeStop(1, 0, next);
        manager.stopAll(1);
        Thread.sleep(500);
        float gain = Sounds.gain(music);
        // One-second fade: about halfway at 0.5 s, with the thread still running.
        assertTrue("gain " + gain, gain > 0.2f && gain < 0.8f);
        assertTrue(manager.getThread().isAlive());

        // Waits up to 2 s for the thread to finish before checking the cleanup.
        manager.getThread().join(2000);
        assertFalse(manager.getThread().isAlive());
        assertFalse(AL10.alIsSource(music.getSourceId()));
        assertNull(manager.getCurrent());
        assertTrue("next was never played",
                AL10.alGetSourcei(next.getSourceId(), AL10.AL_SOURCE_STATE) == AL10.AL_INITIAL);
    }
}
