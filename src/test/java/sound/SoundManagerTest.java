/*
 * Checks that creating a Music needs SoundManager.init() first, that each Music holds an OpenAL
 * source until disposed, and what makes create throw once sources run out.
 */
package sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lwjgl.openal.AL10;

public class SoundManagerTest {

    @Test
    public void musicIsRefusedBeforeInitAndHoldsASourceAfterIt() throws Exception {
        // One 0.5 s mono source, reused for every Music in the test.
        List<MusicStream.Source> sources = Arrays.asList(Sounds.source(Sounds.wav(22050, 16, 1, 0.5)));
        try {
            // Before init, create refuses with a message mentioning init().
            MusicManager.getInstance().create("early", sources);
            fail("a Music was created before init()");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("init()"));
        }

        SoundManager.getInstance().init();
        Music music = MusicManager.getInstance().create("music", sources);
        assertTrue(AL10.alIsSource(music.getSourceId()));

        music.dispose();
        assertFalse(AL10.alIsSource(music.getSourceId()));

        // An error left by an earlier call does not refuse the music; a failed generation does.
        AL10.alSourcei(-1, AL10.AL_GAIN, 1);
        List<Music> made = new ArrayList<Music>();
        made.add(MusicManager.getInstance().create("stale", sources));
        try {
            // Keeps creating until OpenAL refuses a source; the cap of 10000 ends the loop if it
            // never does.
            while (made.size() < 10000) {
                made.add(MusicManager.getInstance().create("many", sources));
            }
            fail("no source was refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("AL error"));
        }
        // The refused create leaves every earlier music, the stale one included, with a valid
        // source.
        for (Music each : made) {
            assertTrue(AL10.alIsSource(each.getSourceId()));
        }
    }
}
