/*
 * Integer pitch codes with seven values per register, whose sound comes from one static tuning
 * scheme shared by every instance. Unless replaced, that scheme maps the seven codes to the
 * twelve-note values 0, 2, 4, 5, 7, 9 and 11.
 */
package music;

import java.util.Arrays;

public class SevenNotePitch extends LinearPitch<SevenNotePitch>
	{
	protected static LinearTuningScheme<SevenNotePitch> tuningScheme = getDefaultTuningScheme();
	protected static LinearTuningScheme<SevenNotePitch> getDefaultTuningScheme()	
		{
		return new PitchListTuningScheme<>(Arrays.asList(
			new TwelveNotePitch(0), new TwelveNotePitch(2), new TwelveNotePitch(4), new TwelveNotePitch(5),
			new TwelveNotePitch(7), new TwelveNotePitch(9), new TwelveNotePitch(11)));
		}
		
	public LinearTuningScheme<SevenNotePitch> getTuningScheme()	{ return tuningScheme; }

	public SevenNotePitch(int v)        { super(v); }
	public SevenNotePitch(float[] args)        { super(args); }

	public SevenNotePitch add(SevenNotePitch interval) 
		{
		// Copy first and then shift only the copy's value, so both operands stay unchanged.
		SevenNotePitch result = clone();
		result.value += interval.value; 
		return result;
		}
                                                                                             
	public SevenNotePitch subtract(SevenNotePitch pitch) 
		{
		SevenNotePitch result = clone();
		result.value -= pitch.value; 
		return result;
		}
                                                             
	public int getRegisterValueSize()	{ return 7; }
	/**
	 * Orders by code value alone.
	 */
	public int compareTo(SevenNotePitch p)	{ return (value > p.value) ? 1 : ((value == p.value) ? 0 : -1); }
	}
