package music;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Concrete implementation of {@link ListTuningScheme} in which values are absolute pitches in units of semitones,
 * transposed according to a fixed number of semitones per register.
 *
 */
public class SemitoneListTuningScheme<T extends LinearPitch<T>> extends ListTuningScheme<T,Float>
{
	/** The number of semitones per register. */
	float registerInterval;

	/** Create a scheme with the given <code>pattern</code>, and the default interval of 12 semitones. */
	public SemitoneListTuningScheme(List<Float> pattern)
		{
		this(pattern, 12f);
		}
											
	/** Create a scheme with the given <code>pattern</code> and register <code>interval</code>. */
	public SemitoneListTuningScheme(List<Float> pattern, float interval)
		{
		super(pattern);
		this.registerInterval = interval;
		}

	/** Create a scheme with the given <code>pattern</code> and register <code>interval</code>.
         * The transposed copy of the pattern built here is not used by the scheme. */
	public SemitoneListTuningScheme(List<Float> pattern, float interval, float transpose)
		{
		super(pattern);
		List<Float>pattern2 = new ArrayList(pattern.size());
                for (float semitone : pattern) {
                        pattern2.add(semitone+transpose);
                        }
		this.registerInterval = interval;
		}

	/** Returns a semitone value for the given <tt>pitch</tt> object. */
	public float toSemis(T pitch)
		{
		// Negative codes wrap backwards through the pattern. With size 7, v = -1 reads index 6 and
		// v = -7 reads index 0.
		int v = pitch.value;
		if(v >= 0)
			return (float) (pattern.get(v % size) + registerInterval*pitch.getRegister());
		else
			return (float) (pattern.get(size-1 + ((v+1) % size))  + registerInterval*pitch.getRegister());
		}

	/** Returns a semitone value for the given <tt>pitchCode</tt>. */
	public float toSemis(int pitchCode)
		{
		// With size 7, code 9 gives pattern[2] + registerInterval, and code -1 gives
		// pattern[6] - registerInterval.
		if(pitchCode >= 0)
			return (float) (pattern.get(pitchCode % size) + registerInterval*(pitchCode / size));
		else
			return (float) (pattern.get(size-1 +  ((pitchCode+1) % size)) - registerInterval*((size-1-pitchCode) / size));
		}

	/** Returns a pitch code closest to the given semitone <tt>value</tt>. */
	public int fromSemis(float value)
		{
		int octaves = 0;
		float top = pattern.get(0) + registerInterval;
		// The pattern is assumed ascending and within one register. These loops fold value into
		// [pattern[0], pattern[0] + registerInterval] and count the registers moved.
		while (value < pattern.get(0))
			{
	                value += registerInterval;
			octaves--;
                        }
		while (value > top)
			{
	                value -= registerInterval;
			octaves++;
                        }
			
		for (int i = 1; i < size; i++)
			{
			if (value < pattern.get(i))
				{
				// An exact tie between two neighbouring entries picks the lower one.
				if (value-pattern.get(i-1) <= pattern.get(i)-value)
					return i-1+size*octaves;
				else
					return i+size*octaves;
				}
			}
		// value lies above the last pattern element
		if (value-pattern.get(size-1) <= top-value)
			return size*(octaves+1)-1;
		else
			return size*(octaves+1);
		}
	
	public float getRegisterSemitoneSpan()      { return registerInterval; }
	}
