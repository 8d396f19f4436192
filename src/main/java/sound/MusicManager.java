/*
 * Owns the single background thread that drives music playback. Created at class load, the
 * singleton starts a loop that updates the current Music with volume times multiplier every 16 ms,
 * or every 1 ms while it fades. When the current music reports done, the loop disposes of it
 * unless it is paused and promotes next. All of this runs under the manager's lock, the same lock
 * the synchronized control methods take. The control methods only set fade states and the current
 * and next slots. The loop ends when interrupted or, after stopAll, once no current music is left.
 */
package sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class MusicManager {
    
    private Thread thread;

    /**
     * Volatile because callers set it without the lock while the loop thread reads it.
     */
    private volatile float volume = 1;

    private Music current;

    /**
     * Waits until current is done or absent, then becomes current.
     */
    protected Music next;

    /**
     * Set only by stopAll; once the loop exits, nothing updates music any more.
     */
    private boolean stopped;
    private static Logger log = Logger.getLogger(MusicManager.class);
    /**
     * Built when the class loads, which also starts the playback thread.
     */
    private static MusicManager INSTANCE = new MusicManager();
    private float multiplier = 1;


    public Music getCurrent() {
        return current;
    }

    public static MusicManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Each requested entry name gets its own ZipFile. Every matching non-directory entry adds a
     * Source that opens a new input stream from that ZipFile on each call, so the file stays open
     * for the Music's use. Source order follows entriesToLoad, and a name listed twice adds two
     * sources.
     */
    public Music loadFromZip(final String name, File zip, List<String> entriesToLoad) throws IOException {
        List<MusicStream.Source> sources = new ArrayList<MusicStream.Source>();
        try {
            for (String entryName : entriesToLoad) {
            
                ZipFile zipFile = new ZipFile(zip);
                boolean found = false;
                for (Enumeration enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
                    final ZipEntry entry = (ZipEntry) enumeration.nextElement();
                    if (!entry.isDirectory() && entry.getName().equals(entryName)) {
                        sources.add(new MusicStream.Source() {
                            public InputStream open() throws IOException {
                                return zipFile.getInputStream(entry);
                            }
                        });
                        found = true;
                    }
                }
                // A missing entry throws RuntimeException, which the IOException handler does not
                // catch. An IOException is logged and passed on to the caller.
                if (!found) {
                    zipFile.close();
                    // The ZipFile is closed here only for the missing entry; ZipFiles from earlier
                    // names stay referenced by their sources.
                    throw new RuntimeException("Music file " + entryName + " not found in " + zip.getName());
                }
            }
            
        } catch(IOException e) {
            log.error(e.getMessage());
            throw e;
        }

        return create(name, sources);
    }

    public Music create(final String name, List<MusicStream.Source> sources) throws IOException {
         return new Music(sources, name);
    }

    /**
     * The loop exits on its first pass with no current music, so with nothing playing it stops at
     * once.
     */
    public synchronized void stopAll(int fadeSeconds) {
        if (current != null) {
            current.fadeOutAndStop(fadeSeconds);
        }
        next = null;
        stopped = true;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * The paused music leaves the current slot once the loop sees it as done, without being
     * disposed; resuming it needs a reference held elsewhere.
     */
    public synchronized void pauseCurrent(int fadeSeconds) {
        if (current != null) {
            current.fadeOutAndPause(fadeSeconds);
        }
        next = null;
    }

    public synchronized void stopCurrent(int fadeSeconds) {
        if (current != null) {
            current.fadeOutAndStop(fadeSeconds);
        }
        next = null;
        
    }

    /**
     * Despite the name, the new music begins only after the current one reports done, that is,
     * after its fade-out has reached silence and paused it. Without current music, the loop
     * promotes it on its next pass. The music must not be null.
     */
    public synchronized void crossFadePause(int fadeOutSeconds, int fadeInSeconds, Music music) {
        if (current != null) {
            current.fadeOutAndPause(fadeOutSeconds);
        }
        next = music;
        next.fadeIn(fadeInSeconds);
    }
    
    public synchronized void crossFadeStop(int fadeOutSeconds, int fadeInSeconds, Music music) {
        if (current != null) {
            current.fadeOutAndStop(fadeOutSeconds);
        }
        next = music;
        next.fadeIn(fadeInSeconds);
    }

    /**
     * A different current music is disposed at once, with no fade. Passing the current music again
     * restarts its fade-in. next is left untouched.
     */
    public synchronized void play(int fadeInSeconds, Music music) {
        if (current != null && current != music) {
            current.dispose();
            current = null;
        }
        log.info("Playing music with id [" + music.getName() + "]");
        music.fadeIn(fadeInSeconds);
        // Passes the stream's own looping flag, so play keeps the looping setting already on the
        // stream.
        music.play(music.isLooping());
        current = music;
    }

    public Thread getThread() {
        return thread;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    private MusicManager() {
        thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    boolean fading;
                    synchronized (MusicManager.this) {
                        // If there is no current and we have a next, set next to be current.
                        if (current == null && next != null) {
                            current = next;
                            current.play(current.isLooping());
                            // Volume 0 runs the restart with the stream silent; the next pass
                            // applies the real volume.
                            current.update(0);
                            next = null;
                        } else if (current != null) {
                            current.update(volume * multiplier);
                            if (current.isDone()) {
                                // Paused music is kept intact so it can be resumed later; stopped
                                // or finished music releases its OpenAL resources.
                                if (!current.isPaused()) {
                                    current.dispose();
                                }
                                current = next;
                                next = null;
                                if (current != null) {
                                    current.play(current.isLooping());
                                    current.update(0);
                                }
                            }
                        }
                        // Once stopAll sets stopped, the loop ends for good when the current
                        // music has faded out and been disposed.
                        if (stopped && current == null) {
                            break;
                        }
                        // Read while still holding the lock, so the sleep choice matches the state
                        // just updated.
                        fading = current != null && current.isFading();
                    }
                    try {
                        if (fading) {
                            Thread.sleep(1);
                        } else {
                            // A 1 ms sleep while fading gives finer gain steps; otherwise updates
                            // run roughly every 16 ms.
                            Thread.sleep(16);
                        }
                    } catch (InterruptedException e) {
                        // Interruption ends the loop, and music is no longer updated.
                        break;
                    }
                }
            }
        });
        thread.start();
    }
    
    public synchronized boolean isPlaying() {
        if (current != null && current.getStream() != null) {
            return true;
        }
        return false;
    }

    /**
     * Always a single-element array; -1 means no current music.
     */
    public synchronized int[] getCurrentIds() {
        if (current == null) {
            return new int[] {-1};
        }
        return new int[] {current.getSourceId()};
    }
}
