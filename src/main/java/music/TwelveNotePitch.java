package music;

/**
 * Pitch class for 12 notes per register, tuned by default in 12-tone equal temperament.
 *
 */
public class TwelveNotePitch extends LinearPitch<TwelveNotePitch>
	{
	/**
	 * This scheme is shared by every instance. Replacing it retunes all TwelveNotePitch values,
	 * and restoreDefaultTuningScheme resets it to 12-tone equal temperament.
	 */
	public static LinearTuningScheme<TwelveNotePitch> tuningScheme;

	static {
		restoreDefaultTuningScheme();
		}
		
	public static void restoreDefaultTuningScheme() { tuningScheme = new EqualTemperament<TwelveNotePitch>(12); }

	public LinearTuningScheme<TwelveNotePitch> getTuningScheme()	{ return tuningScheme; }
		
	public TwelveNotePitch(float[] args) 	{ super(args);  }
	public TwelveNotePitch(int v)			{ super(v);}
	public int getRegisterValueSize()		{ return 12; }
	}
