/*
 * A tone made of a chroma, held as a PitchClass, and a height, held as an absolute pitch of the
 * same type. Arithmetic acts on both parts at once, and ordering compares height before chroma. A
 * flat float array stores the height values first and the chroma values second. The float-array
 * constructor reads that layout back through reflection on the pitch type.
 */
package music;

/**
 * A pitch made of a chroma (a pitch class) and a height (an absolute pitch).
 */
public class ShepardTone<T extends Pitch<T>> extends AbstractPitch<ShepardTone<T>> implements Comparable<ShepardTone<T>>
	{
	public PitchClass<T>	chroma;
	public T		height;
					
	public ShepardTone(T chroma, T height)        
		{ 
		// A raw pitch is wrapped in a PitchClass here, while the next constructor keeps the given
		// PitchClass as it is.
		this.chroma = new PitchClass(chroma);
		this.height = height; 
		}

	public ShepardTone(PitchClass<T> chroma, T height)        
		{ 
		this.chroma = chroma;
		this.height = height; 
		}

	public ShepardTone(Class<T> classOfPitch, float[] args)
		{ 
		// Half the array length is one component's size. For a single-value pitch, args [60, 0]
		// gives len 1 and a chroma array of [0].
		int len = args.length/2;

		// the second half of the values holds the chroma
		float []args2 = new float[len];
                for (int i = 0; i < len; i++) {
                        args2[i] = args[len+i];
			}
		try {
			// Looks up the pitch type's float[] constructor by reflection. Any lookup or
			// construction failure is rethrown as IllegalArgumentException with the cause kept.
			height = (classOfPitch.getConstructor(float[].class)).newInstance(args);
			} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to create pitch class.", ex);
			}
		chroma = new PitchClass(classOfPitch, args2);
		}

	public static ShepardTone<HzPitch> fromHz(float chroma, float height)               { return new ShepardTone<HzPitch>(new HzPitch(chroma), new HzPitch(height)); }
	public static ShepardTone<SemitonePitch> fromSemis(float chroma, float height)     { return new ShepardTone<SemitonePitch>(new SemitonePitch(chroma), new SemitonePitch(height)); }
	public static ShepardTone<RationalPitch> fromRational(Rational chroma, Rational height)     { return new ShepardTone<RationalPitch>(new RationalPitch(chroma), new RationalPitch(height)); }
	public static ShepardTone<MidiPitch> fromMidi(int chroma, int height)             { return new ShepardTone<MidiPitch>(new MidiPitch(chroma), new MidiPitch(height)); }
                
	/**
	 * Writes the layout the float-array constructor reads. A height of [60] with a chroma of [0]
	 * becomes [60, 0]. The result's size comes from the height, so the chroma array must be at
	 * least that long.
	 */
	public float[] getValues() 
		{
		float []h = height.getValues();
		float []c = chroma.getValues();
		float []result = new float[h.length*2];
                int length = h.length;
                for (int i = 0; i < length; i++) {
                        result[i] = h[i];
                        result[length+i] = c[i];
                        }
                return result;
        	}
	/**
	 * Reports the height's runtime class as the tone's pitch type.
	 */
	public Class<? extends Pitch> getClassOfPitch() { return (Class<? extends Pitch>)height.getClass(); }

        public ShepardTone<T> subtract(ShepardTone<T> pitch)	{ return new ShepardTone<T>(this.chroma.subtract(pitch.chroma), this.height.subtract(pitch.height)); }
        public ShepardTone<T> add(ShepardTone<T> interval)	{ return new ShepardTone<T>(this.chroma.add(interval.chroma), this.height.add(interval.height)); }
        public ShepardTone<T> multiply(float factor) { return new ShepardTone<T>(this.chroma.multiply(factor), this.height.multiply(factor)); }
        public ShepardTone<T> divide(float divisor)	{ return new ShepardTone<T>(this.chroma.divide(divisor), this.height.divide(divisor)); }

        /**
         * Heights decide first, and chroma only breaks ties between equal heights.
         */
        public int compareTo(ShepardTone<T> p)	{ int i = this.height.compareTo(p.height); if (i != 0) return i; else return this.chroma.compareTo(p.chroma); }
        public boolean equals(ShepardTone<T> p)	{ return (p != null && this.height.equals(p.height) && this.chroma.equals(p.chroma)); }
        /**
         * Hashes the chroma alone. Equal tones share a chroma, so this agrees with equals, though
         * tones differing only in height share a hash.
         */
        public int hashCode()	{ return this.chroma.hashCode(); }
        public String toString()	{ return "(" + this.chroma.toString() + ", " + this.height.toString() + ")"; }
        public boolean equalsPitch(ShepardTone p)	{ return (p.chroma.equalsPitch(this.chroma) && p.height.equalsPitch(this.height)); }
			
	}
