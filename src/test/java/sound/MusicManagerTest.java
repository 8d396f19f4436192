/*
 * Drives the shared MusicManager singleton against a live OpenAL context, checking zip loading,
 * looping, pausing, cross-fades and gain by sleeping and then reading source state, so every bound
 * is a timing window. The tests share the one manager, so each ends by stopping or playing out its
 * music and restores any setting it changes.
 */
package sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.openal.AL10;

public class MusicManagerTest {

    private static final MusicManager manager = MusicManager.getInstance();

    @BeforeClass
    public static void init() throws Exception {
        SoundManager.getInstance().init();
    }

    /** Plays the music from the start and waits for its end; returns the seconds it played. */
    private static float playToTheEnd(Music music) throws InterruptedException {
        // Playing with no fade must make this music current at once, with its source as the only
        // current id.
        long start = System.nanoTime();
        manager.play(0, music);
        assertSame(music, manager.getCurrent());
        assertArrayEquals(new int[] {music.getSourceId()}, manager.getCurrentIds());
        float position = 0;
        while (manager.isPlaying()) {
            synchronized (manager) {
                // Rechecked under the manager's lock so the position is read only while the music
                // is still playing, not after its end.
                if (manager.isPlaying()) {
                    position = Math.max(position, music.getPosition());
                }
            }
            Thread.sleep(20);
            // Fails instead of hanging if playback runs past ten seconds (10000000000 ns).
            assertTrue("still playing", System.nanoTime() - start < 10000000000L);
        }
        assertTrue("the position advanced", position > 0.1f);
        // Once the music ends, the manager reports -1 as the current source id.
        assertArrayEquals(new int[] {-1}, manager.getCurrentIds());
        return (System.nanoTime() - start) / 1e9f;
    }

    @Test
    public void zipEntriesPlayInOrderToTheirEnd() throws Exception {
        // a.wav and b.wav are 1.2 s and 0.8 s of 44.1 kHz 16-bit stereo; short.wav is 8-bit mono
        // at 22.05 kHz, so it goes through a different conversion.
        File zip = Sounds.zip("a.wav", Sounds.wav(44100, 16, 2, 1.2), "b.wav", Sounds.wav(44100, 16, 2, 0.8),
                "short.wav", Sounds.wav(22050, 8, 1, 0.5));

        float seconds = playToTheEnd(manager.loadFromZip("two", zip, Arrays.asList("a.wav", "b.wav")));
        // The two entries play back to back: 1.2 + 0.8 = 2 s, allowed between 1.8 and 3 s.
        assertTrue("played " + seconds + " s of 2 s", seconds > 1.8f && seconds < 3f);
        seconds = playToTheEnd(manager.loadFromZip("short", zip, Arrays.asList("short.wav")));
        assertTrue("played " + seconds + " s of 0.5 s", seconds > 0.4f && seconds < 1.5f);

        try {
            // Loading fails on one absent entry even though the other listed entry exists, with a
            // message naming the entry and the zip file.
            manager.loadFromZip("missing", zip, Arrays.asList("a.wav", "none.wav"));
            fail("a missing entry was accepted");
        } catch (RuntimeException expected) {
            assertEquals("Music file none.wav not found in " + zip.getName(), expected.getMessage());
        }
    }

    @Test
    public void loopingMusicRepeatsUntilStoppedWithAFade() throws Exception {
        // A 0.3 s tone, so the 1.5 s wait covers five passes of it.
        Music music = Sounds.music("loop", 0.3);
        music.setLooping(true);
        manager.play(0, music);
        Thread.sleep(1500);
        assertTrue("still playing at five times its length", manager.isPlaying());

        // A one-second fade: at 0.5 s the gain is about halfway, and by 1.3 s the music has
        // stopped and its source is deleted.
        manager.stopCurrent(1);
        Thread.sleep(500);
        float gain = Sounds.gain(music);
        assertTrue("gain " + gain, gain > 0.2f && gain < 0.8f);
        Thread.sleep(800);
        assertFalse(manager.isPlaying());
        assertFalse(AL10.alIsSource(music.getSourceId()));
    }

    @Test
    public void pausedMusicResumes() throws Exception {
        Music music = Sounds.music("pause", 10);
        manager.play(0, music);
        Thread.sleep(300);
        // Pauses with no fade; playing the same music again then resumes it at full gain.
        manager.pauseCurrent(0);
        Thread.sleep(100);
        assertFalse(manager.isPlaying());
        assertTrue(music.isPaused());

        manager.play(0, music);
        Thread.sleep(300);
        assertTrue(manager.isPlaying());
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(music.getSourceId(), AL10.AL_SOURCE_STATE));
        assertTrue(Sounds.gain(music) == 1f);
        manager.stopCurrent(0);
    }

    @Test
    public void crossFadesHandOverToTheOtherMusic() throws Exception {
        Music first = Sounds.music("first", 10);
        Music second = Sounds.music("second", 10);
        manager.play(0, first);
        Thread.sleep(300);

        // With these arguments the first music fades over about a second and stays current
        // meanwhile; then the second takes over and the first is left paused.
        manager.crossFadePause(1, 1, second);
        Thread.sleep(500);
        assertSame(first, manager.getCurrent());
        float gain = Sounds.gain(first);
        assertTrue("gain " + gain, gain > 0.2f && gain < 0.8f);
        Thread.sleep(800);
        assertSame(second, manager.getCurrent());
        assertTrue(first.isPaused());

        // Here the second music is dropped at once and disposed while the first, resumed, rises
        // from silence, so 0.3 s in its gain is still below 0.6.
        manager.crossFadeStop(0, 1, first);
        Thread.sleep(300);
        assertSame(first, manager.getCurrent());
        assertFalse("stopped music is disposed", AL10.alIsSource(second.getSourceId()));
        gain = Sounds.gain(first);
        assertTrue("gain " + gain, gain > 0f && gain < 0.6f);
        manager.stopCurrent(0);
    }

    @Test
    public void gainIsVolumeTimesMultiplierTimesUserGain() throws Exception {
        Music music = Sounds.music("volume", 10);
        music.setUserGain(0.5f);
        music.setVolume(1.5f);
        // Expected gain is 0.5 × 0.4 × 0.5 = 0.1; the music's setVolume value of 1.5 shows up as
        // the source's pitch rather than in the gain.
        manager.setVolume(0.5f);
        manager.setMultiplier(0.4f);
        try {
            manager.play(0, music);
            Thread.sleep(300);
            assertEquals(0.1f, Sounds.gain(music), 0.001f);
            assertEquals(1.5f, AL10.alGetSourcef(music.getSourceId(), AL10.AL_PITCH), 0.001f);
        } finally {
            manager.setVolume(1);
            manager.setMultiplier(1);
            manager.stopCurrent(0);
        }
    }
}
