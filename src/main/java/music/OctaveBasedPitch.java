/*
 * Pitch base that uses its octave count as the register; incRegister shifts the octaves of the
 * object clone() returns.
 */
package music;

public abstract class OctaveBasedPitch<T extends OctaveBasedPitch<T>> extends ConceptualPitch<T>	{

	/** The number of octaves
	 */
	public int octaves;

	public int getRegister()	{
		return octaves;
	}

	public T incRegister(int reg)	{
			T result = (T) clone();
			result.octaves += reg;
			return result;
	}	
}
