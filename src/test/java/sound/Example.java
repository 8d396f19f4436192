package sound;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.openal.AL;

/**
 * The game's part: plays the given entries of a zip in order, fading in, then stops the music
 * manager. Usage: Example music.zip first.wav second.wav ...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        SoundManager.getInstance().init();
        MusicManager manager = MusicManager.getInstance();
        try {
            Music music = manager.loadFromZip("example", new File(args[0]),
                    Arrays.asList(args).subList(1, args.length));
            manager.play(2, music);
            while (manager.isPlaying()) {
                Thread.sleep(100);
            }
        } finally {
            manager.stopAll(1);
            manager.getThread().join();
            AL.destroy();
        }
    }
}
