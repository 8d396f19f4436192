package sound;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;

/**
 * Owns the OpenAL context. init() must be called before any Music is created.
 */
public class SoundManager {

    private static SoundManager INSTANCE = new SoundManager();

    /**
     * AL_REFERENCE_DISTANCE and AL_MAX_DISTANCE of each music source: OpenAL's own reference
     * distance, and no limit.
     */
    private int referenceDistance = 1;
    private int maxDistance = Integer.MAX_VALUE;

    public static SoundManager getInstance() {
        return INSTANCE;
    }

    public void init() throws LWJGLException {
        AL.create();
    }

    public boolean isInitialized() {
        return AL.isCreated();
    }

    public int getReferenceDistance() {
        return referenceDistance;
    }

    public int getMaxDistance() {
        return maxDistance;
    }
}
