package music;

/** 
 * A superclass of classes used for the volume of musical notes.
 */
public abstract class Volume
	{
	/** Returns the linear volume. */
	public abstract float toLinear();
	/** Returns the dB volume. */
	public abstract float toDB();
	/** Returns the midi volume. */
	public int toMidi()	
		{
		// Linear 1.0 maps to 127 and 0.5 rounds to 64.
		return Math.round(toLinear()*127f);
		}
	
	/** Converts a linear value to decibels.*/
	public static float linearToDB(float value)		
		{
		// Linear 0 gives negative infinity. For example, 0.5 gives about -6.02 dB.
		return (float)(20.0 * Math.log10(value)); 
		}
	/** Converts a dB value to a float linear value.*/
	public static float dBToLinear(float value)		
		{ 
		// For example, -6 dB gives about 0.501, and 0 dB gives 1.
		return (float)Math.pow(10f, value/20f);	
		}
	/** Converts a midi value to linear. */
	public static float midiToLinear(int value)		
		{ 
		return value/127f; 
		}
	/** Converts a linear value to a midi value. */
	public static int linearToMidi(float value)		
		{ 
		return (int)Math.round(value*127f); 
		}
	/** Converts a midi value to dB. */
	public static float midiToDB(int midi)		
		{ 
		return linearToDB(midiToLinear(midi)); 
		}
	/** Converts a dB value to midi. */
	public static int dBToMidi(float db)		
		{ 
		return linearToMidi(dBToLinear(db)); 
		}
	}
