package sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicManagerTest {

    private static final MusicManager manager = MusicManager.getInstance();

    @BeforeClass
    public static void init() throws Exception {
        SoundManager.getInstance().init();
    }

    /** Plays the music from the start and waits for its end; returns the seconds it played. */
    private static float playToTheEnd(Music music) throws InterruptedException {
        long start = System.nanoTime();
        manager.play(0, music);
        assertSame(music, manager.getCurrent());
        assertArrayEquals(new int[] {music.getSourceId()}, manager.getCurrentIds());
        float position = 0;
        while (manager.isPlaying()) {
            synchronized (manager) {
                if (manager.isPlaying()) {
                    position = Math.max(position, music.getPosition());
                }
            }
            Thread.sleep(20);
            assertTrue("still playing", System.nanoTime() - start < 10000000000L);
        }
        assertTrue("the position advanced", position > 0.1f);
        assertArrayEquals(new int[] {-1}, manager.getCurrentIds());
        return (System.nanoTime() - start) / 1e9f;
    }

    @Test
    public void zipEntriesPlayInOrderToTheirEnd() throws Exception {
        File zip = Sounds.zip("a.wav", Sounds.wav(44100, 16, 2, 1.2), "b.wav", Sounds.wav(44100, 16, 2, 0.8),
                "short.wav", Sounds.wav(22050, 8, 1, 0.5));

        float seconds = playToTheEnd(manager.loadFromZip("two", zip, Arrays.asList("a.wav", "b.wav")));
        assertTrue("played " + seconds + " s of 2 s", seconds > 1.8f && seconds < 3f);
        seconds = playToTheEnd(manager.loadFromZip("short", zip, Arrays.asList("short.wav")));
        assertTrue("played " + seconds + " s of 0.5 s", seconds > 0.4f && seconds < 1.5f);

        try {
            manager.loadFromZip("missing", zip, Arrays.asList("a.wav", "none.wav"));
            fail("a missing entry was accepted");
        } catch (RuntimeException expected) {
            assertEquals("Music file none.wav not found in " + zip.getName(), expected.getMessage());
        }
    }
}
