package sound;

import java.nio.ByteBuffer;

/**
 * Plain holder: format is one of the AL format constants listed below.
 */
public class SoundData {
	
	// Formats
	// AL_FORMAT_MONO8 (0x1100)
	// AL_FORMAT_MONO16 (0x1101)
	// AL_FORMAT_STEREO8 (0x1102)
	// AL_FORMAT_STEREO16 (0x1103)

	public int format;
	public ByteBuffer data;
	public int frequency;

}
