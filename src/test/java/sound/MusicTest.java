/*
 * Checks Music's own controls on a live source while the manager's thread plays it: seeking
 * forward and back across sources, fading out and in, and reset.
 */
package sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {

    private static final MusicManager manager = MusicManager.getInstance();

    @BeforeClass
    public static void init() throws Exception {
        SoundManager.getInstance().init();
    }

    @Test
    public void seekPlaysOnFromTheTarget() throws Exception {
        // A 4 s tone, so after seeking to 3 s about one second is left.
        Music music = Sounds.music("seek", 4);
        manager.play(0, music);
        Thread.sleep(300);
        long start = System.nanoTime();
        // The manager's lock keeps its thread from updating the stream meanwhile.
        synchronized (manager) {
            music.seek(3f);
        }
        Thread.sleep(300);
        synchronized (manager) {
            assertTrue("still playing", manager.isPlaying());
            float position = music.getPosition();
            // Expected is 3 s plus the 0.3 s slept, with slack for buffering: between 3.2 and 3.9
            // s.
            assertTrue("position " + position, position > 3.2f && position < 3.9f);
        }
        // Only the last second, less what the seek skipped to reach whole buffers, is left to play.
        while (manager.isPlaying()) {
            Thread.sleep(20);
        }
        float seconds = (System.nanoTime() - start) / 1e9f;
        assertTrue("played " + seconds + " s after the seek", seconds > 0.4f && seconds < 1.6f);
    }

    @Test
    public void seekingBackKeepsToTheSameSource() throws Exception {
        // A 5 s source followed by a 0.5 s one; both seek targets lie inside the first.
        Music music = manager.create("back", Arrays.asList(Sounds.source(Sounds.wav(44100, 16, 2, 5)),
                Sounds.source(Sounds.wav(44100, 16, 2, 0.5))));
        manager.play(0, music);
        Thread.sleep(300);
        synchronized (manager) {
            music.seek(2f);
            music.seek(1f);
            // The second source is too short to seek to 1 s in.
            assertFalse("the seek went past the end", music.isDone());
            float position = music.getPosition();
            // The target is 1 s; reading right after the seek allows up to half a second beyond
            // it.
            assertTrue("position " + position, position >= 1f && position < 1.5f);
        }
        manager.stopCurrent(0);
    }

    @Test
    public void fadesRampTheGainAndResetFadesInAgain() throws Exception {
        Music music = Sounds.music("fades", 10);
        // Fades in over a second: about half gain at 0.5 s, full gain by 1.2 s.
        manager.play(1, music);
        Thread.sleep(500);
        float halfway = Sounds.gain(music);
        assertTrue("gain " + halfway, halfway > 0.2f && halfway < 0.8f);
        Thread.sleep(700);
        assertTrue(Sounds.gain(music) == 1f);

        music.fadeOut(1);
        Thread.sleep(1200);
        // Fading out only silences the source; playback keeps running.
        assertTrue(Sounds.gain(music) == 0f);
        assertTrue("silent playback goes on", manager.isPlaying());

        music.fadeIn(1);
        Thread.sleep(1200);
        assertTrue(Sounds.gain(music) == 1f);

        // reset starts over with a fresh fade-in: the gain is low 0.1 s later and rises after
        // that, and the music is not left paused.
        music.reset();
        Thread.sleep(100);
        float restarted = Sounds.gain(music);
        assertTrue("gain " + restarted + " after reset", restarted < 0.4f);
        Thread.sleep(300);
        assertTrue(Sounds.gain(music) > restarted);
        assertFalse(music.isPaused());
        manager.stopCurrent(0);
    }
}
