package norvaren;

/**
 * Static class to do various harmonic analysis
 */
public class Tonality {
	
	/**
	 * Enumeration of harmony names
	 */
	public static String[] harmonyNames = {
		"Major triad",//0
		"Minor triad",//1
		"Diminished triad",//2
		"Augmented triad",//3
		"Dominant seventh",//4
		"Minor seventh",//5
		"Diminished seventh",//6
		"Half-diminished seventh"};//7
	
	/**
	 * possible harmonies table that shows which PitchClassSets are allowable triadic and seventh harmonies
	 */
	static PitchClassSet[][] possibleHarmonies = new PitchClassSet[12][8];
	
	/**
	 * possible scales table that shows which PitchClassSets are possible major, harmonic minor, descending melodic and ascending melodic minor scales
	 */
	static PitchClassSet[][] possibleScales;
	
	static PitchClassSet dominant7th;
	static PitchClassSet tonic;
	
	static PitchClass tonicPC;
	
	static PitchClassSet fDom7;
				
	static 
	{			
		//generate transpositions of basic harmony sets
		for (int i = 0; i < 12; i ++)
		{
			// Each row holds the eight chord shapes rooted on pitch class i (0 to 11), built fresh
			// and transposed. simpleHarmony and completeSimpleHarmony read only columns 0 to 2,
			// and complexHarmony and completeComplexHarmony read columns 3 to 7. Reordering the
			// columns changes what those methods accept.
			possibleHarmonies[i] = new PitchClassSet[] 
			{
				cMajTriad().transposed(i), //major triad
				cMinTriad().transposed(i), //minor triad
				cDimTriad().transposed(i), //diminished triad
				cDom7().transposed(i), //dominant seventh
				cAugTriad().transposed(i), //augmented triad
				cMin7().transposed(i), //minor seventh
				cDim7().transposed(i), //diminished seventh
				cHalfDim7().transposed(i) //half diminished seventh
			};
		}
		
		//create scales table
		possibleScales = new PitchClassSet[12][4];
		
		// One row per transposition i, always four columns. consistentScale scans all four, and
		// consistentHarmonicMinorScale reads only column 1.
		for (int i = 0; i < 12; i ++)
			possibleScales[i] = new PitchClassSet[] 
			{
				cMajScale().transposed(i),
				cMinHarmScale().transposed(i),
				cMinDescScale().transposed(i),
				cMinAscScale().transposed(i)								
			};
		
		fDom7 = new PitchClassSet((short) 0x229);		
	}
	
	/**
	 * Sets the harmonic key of the song
	 * @param pc The tonic the key is based on
	 */
	public static void setKey(PitchClass pc)
	{
		// setKey must run before isTonic, isSupertonic, isDominant, simpleHarmony or
		// complexHarmony. Until then tonicPC, tonic and dominant7th are null.
		tonicPC = pc;
		
		// A fresh set is built and then transposed in place, so the cDom7 and cMajTriad constants
		// stay unchanged.
		dominant7th = cDom7(); /** dominant seventh chord */
		// The dominant seventh is rooted a perfect fifth above the tonic. For example, a tonic of
		// pitch class 2 gives root 2 + 7 = 9.
		dominant7th.transpose(pc.toInt() + 7);
		tonic = cMajTriad(); /** major triad */
		tonic.transpose(pc.toInt());									
	}
	
	/**
	 * Returns possible harmonies having a given PitchClass as root
	 * @param pc Root in question
	 * @return Array of PitchClassSets representing the possible harmonies that have the given PitchClass as root
	 */
	public static PitchClassSet[] possibleHarmoniesWithRoot(PitchClass pc)
	{
		return possibleHarmoniesWithRoot(pc.toInt());
	}
	
	/**
	 * Returns possible harmonies having a given PitchClass as third
	 * @param pc Third in question
	 * @return Array of PitchClassSets representing the possible harmonies that have the given PitchClass as third
	 */
	public static PitchClassSet[] possibleHarmoniesWithThird(PitchClass pc)
	{
		// Minor-third candidates fill the start of the result and major-third candidates follow.
		// Each half has the row length of possibleHarmonies, so the result holds sixteen entries.
		PitchClassSet[] pcminors = possibleHarmoniesWithMinorThird(pc);
		PitchClassSet[] pcmajors = possibleHarmoniesWithMajorThird(pc);
		
		PitchClassSet[] pcthirds = new PitchClassSet[pcminors.length + pcmajors.length];
		
		System.arraycopy(pcminors, 0, pcthirds, 0, pcminors.length);
		System.arraycopy(pcmajors, 0, pcthirds, pcminors.length, pcmajors.length);
		
		return pcthirds; 		
	}
	
	/**
	 * Returns possible harmonies having a given PitchClass as major third
	 * @param pc Third in question
	 * @return Array of PitchClassSets representing the possible harmonies that have the given PitchClass as major third
	 */
	public static PitchClassSet[] possibleHarmoniesWithMajorThird(PitchClass pc)
	{
		// The root lies a major third (4 semitones) below the given pitch class. For example,
		// pitch class 4 maps to root 0.
		return possibleHarmoniesWithRoot(new PitchClass(pc.toInt() - 4));
	}
	
	/**
	 * Returns possible harmonies having a given PitchClass as minor third
	 * @param pc Third in question
	 * @return Array of PitchClassSets representing the possible harmonies that have the given PitchClass as minor third
	 */
	public static PitchClassSet[] possibleHarmoniesWithMinorThird(PitchClass pc)
	{
		// The root lies a minor third (3 semitones) below the given pitch class. For example,
		// pitch class 3 maps to root 0.
		return possibleHarmoniesWithRoot(new PitchClass(pc.toInt() - 3));
	}
	
	/**
	 * Returns possible harmonies given an int value corresponding to a PitchClass representing the root
	 * @param i Int value corresponding to a PitchClass ranging from 0 to 11
	 * @return Array of PitchClassSets representing possible harmonies with the given root
	 */
	private static PitchClassSet[] possibleHarmoniesWithRoot(int i)
	{
		// i must be 0 to 11, or the array access throws. The shared table row itself is returned,
		// so a caller that transposes its entries in place alters the table for every later
		// lookup.
		return possibleHarmonies[i];
	}
	
	/**
	 * Returns possible harmonies for a tonic chord in a major key
	 * @param in Root PitchClass
	 * @return Array of PitchClassSets representing the possible harmonies with the given root
	 */
	public static PitchClassSet[] possibleHarmoniesForMajTonic(PitchClass in)
	{
		// The returned array lists roots per chord type, not chord shapes. Its order is major,
		// minor, diminished, augmented, dominant seventh, minor seventh, diminished seventh,
		// half-diminished.
		int i = in.toInt();
		
		PitchClassSet[] pcss =
		{
				cMajMajTriadRoots(),
				cMajMinTriadRoots(),
				cMajDimTriadRoots(),
				cMajAugTriadRoots(),
				cMajDom7Roots(),
				cMajMin7Roots(),
				cMajDim7Roots(),
				cMajHalfDim7Roots()				
		};
		
		// Transposing in place is harmless here, because each root set was freshly constructed
		// above.
		for (PitchClassSet pcs : pcss)
		{
			pcs.transpose(i);
		}
		
		return pcss;		
	}
	
	/**
	 * Returns possible harmonies for a tonic chord in a minor key
	 * @param in Root PitchClass
	 * @return Array of PitchClassSets representing the possible harmonies with the given root
	 */
	public static PitchClassSet[] possibleHarmoniesForMinTonic(PitchClass in)
	{
		// Same layout as the major-tonic version, using the minor-key root tables.
		int i = in.toInt();
		
		PitchClassSet[] pcss =
		{
				cMinMajTriadRoots(),
				cMinMinTriadRoots(),
				cMinDimTriadRoots(),
				cMinAugTriadRoots(),
				cMinDom7Roots(),
				cMinMin7Roots(),
				cMinDim7Roots(),
				cMinHalfDim7Roots()				
		};
		
		for (PitchClassSet pcs : pcss)
		{
			pcs.transpose(i);
		}
		
		return pcss;		
	}	
	
	/**
	 * Returns a PitchClassSet array of universal sets of length eight that enables any harmony to be consistent
	 * @return PitchClassSet array of universal sets of length eight used to denote all possible harmonies
	 */
	public static PitchClassSet[] allPossibleHarmonies()  
	{
		// Eight entries match the eight chord columns, so every chord type is left open for every
		// root.
		return new PitchClassSet[] {
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet(),
			PitchClassSet.universalSet()};
	}
	
	/**
	 * 
	 * @return Empty PitchClassSet array of length eight to denote no possible harmonies
	 */
	public static PitchClassSet[] noPossibleHarmonies()
	{
		// Eight empty entries match the eight chord columns and rule out every chord type.
		return new PitchClassSet[] {
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet(),
				PitchClassSet.emptySet()};
	}
	
	/**
	 * 
	 * @return PitchClassSet representing no possible tonics
	 */
	public static PitchClassSet noPossibleTonics()
	{
		return PitchClassSet.emptySet();
	}
	
	/**
	 * 
	 * @return PitchClassSet representing all major tonics
	 */
	public static PitchClassSet allPossibleMajorTonics()
	{
		return PitchClassSet.universalSet();
	}
	
	/**
	 * 
	 * @return PitchClassSet representing all minor tonics
	 */
	public static PitchClassSet allPossibleMinorTonics()
	{
		return PitchClassSet.universalSet();
	}	
			
	/** 
	 * @return PitchClassSet of a major triad 
	 */
	public static PitchClassSet cMajTriad()
	{
		// Bit n set means pitch class n semitones above C. 0x91 sets bits 0, 4 and 7.
		return new PitchClassSet((short)0x91);
	}
	
	/**
	 * @return PitchClassSet of a minor triad 
	 */
	public static PitchClassSet cMinTriad()
	{
		 return new PitchClassSet((short)0x89);
	}
	
	/**
	 * @return PitchClassSet of a diminished triad 
	 */
	public static PitchClassSet cDimTriad()
	{
		return new PitchClassSet((short)0x49);
	}
	
	/**
	 *  @return PitchClassSet of an augmented triad 
	 */
	public static PitchClassSet cAugTriad()
	{
		// 0x111 sets bits 0, 4 and 8. This shape maps onto itself under transposition by 4.
		return new PitchClassSet((short)0x111);
	}
	
	/** 
	 *  @return PitchClassSet of a dominant seventh
	 */
	public static PitchClassSet cDom7()
	{
		// 0x491 is the major triad's bits 0, 4, 7 plus bit 10.
		return new PitchClassSet((short)0x491);
	}
	
	/** 
	 *  @return PitchClassSet of a minor seventh
	 */
	public static PitchClassSet cMin7()
	{
		 return new PitchClassSet((short)0x489);
	}
	
	/** 
	 * @return PitchClassSet of a diminished seventh
	 */
	public static PitchClassSet cDim7()
	{
		// 0x249 sets bits 0, 3, 6 and 9, equal steps of 3 semitones.
		return new PitchClassSet((short)0x249);
	}
	
	/**
	 *  @return PitchClassSet of a half-diminished seventh 
	 */
	public static PitchClassSet cHalfDim7()
	{
		return new PitchClassSet((short)0x449);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all major triad roots
	 */
	public static PitchClassSet cMajTriadRoots()
	{
		return new PitchClassSet((short)0x121);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all minor triad roots
	 */
	public static PitchClassSet cMinTriadRoots()
	{
		return new PitchClassSet((short) 0x221);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all diminished triad roots
	 */
	public static PitchClassSet cDimTriadRoots()
	{
		return new PitchClassSet((short)0x241);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all augmented triad roots
	 */
	public static PitchClassSet cAugTriadRoots()
	{
		return new PitchClassSet((short)0x111);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all dominant seventh roots
	 */
	public static PitchClassSet cDom7Roots()
	{
		return new PitchClassSet((short)0x125);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all minor seventh roots
	 */
	public static PitchClassSet cMin7Roots()
	{
		return new PitchClassSet((short)0x225);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all diminished seventh roots
	 */
	public static PitchClassSet cDim7Roots()
	{
		return new PitchClassSet((short)0x249);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all half-diminished seventh roots
	 */
	public static PitchClassSet cHalfDim7Roots()
	{
		return new PitchClassSet((short)0x245);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a Major triad
	 */
	public static PitchClassSet cMajTriadMajTonics()
	{
		return new PitchClassSet((short)0xA1);
	}	
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a Major triad
	 */
	public static PitchClassSet cMajTriadMinTonics()
	{
		return new PitchClassSet((short)0xAB4);
	}			
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a minor triad
	 */
	public static PitchClassSet cMinTriadMajTonics()
	{
		return new PitchClassSet((short)0x508);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a minor triad
	 */
	public static PitchClassSet cMinTriadMinTonics()
	{
		return new PitchClassSet((short)0x4A1);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a diminished triad
	 */
	public static PitchClassSet cDimTriadMajTonics()
	{
		return new PitchClassSet((short)0x002);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a diminished triad
	 */
	public static PitchClassSet cDimTriadMinTonics()
	{
		return new PitchClassSet((short)0x402);
	}		
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for an augmented triad
	 */
	public static PitchClassSet cAugTriadMajTonics()
	{
		return new PitchClassSet((short)0x000);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for an augmented triad
	 */
	public static PitchClassSet cAugTriadMinTonics()
	{
		return new PitchClassSet((short)0x200);
	}	
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a dominant seventh
	 */
	public static PitchClassSet cDom7MajTonics()
	{
		return new PitchClassSet((short)0x020);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a dominant seventh
	 */
	public static PitchClassSet cDom7MinTonics()
	{
		return new PitchClassSet((short)0x020);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a minor seventh
	 */
	public static PitchClassSet cMin7MajTonics()
	{
		return new PitchClassSet((short)0x508);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a minor seventh
	 */
	public static PitchClassSet cMin7MinTonics()
	{
		return new PitchClassSet((short)0x4A1);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a diminished seventh
	 */
	public static PitchClassSet cDim7MajTonics()
	{
		return new PitchClassSet((short)0x0);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a diminished seventh
	 */
	public static PitchClassSet cDim7MinTonics()
	{
		return new PitchClassSet((short)0x002);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major tonics for a half-diminished seventh
	 */
	public static PitchClassSet cHalfDim7MajTonics()
	{
		return new PitchClassSet((short)0x002);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor tonics for a half-diminished seventh
	 */
	public static PitchClassSet cHalfDim7MinTonics()
	{
		return new PitchClassSet((short)0x400);
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major triad roots for a major tonic
	 */
	public static PitchClassSet cMajMajTriadRoots()
	{
		return new PitchClassSet((short)0x00A1);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible major triad roots for a minor tonic
	 */
	public static PitchClassSet cMinMajTriadRoots()
	{
		return new PitchClassSet((short)0x05AA);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor triad roots for a major tonic
	 */
	public static PitchClassSet cMajMinTriadRoots()
	{
		return new PitchClassSet((short)0x0214);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor triad roots for a minor tonic
	 */
	public static PitchClassSet cMinMinTriadRoots()
	{
		return new PitchClassSet((short)0x00A5);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible diminished triad roots for a major tonic
	 */
	public static PitchClassSet cMajDimTriadRoots()
	{
		return new PitchClassSet((short)0x0800);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible diminished triad roots for a minor tonic
	 */
	public static PitchClassSet cMinDimTriadRoots()
	{
		return new PitchClassSet((short)0x0804);		
	}	
	
	/**
	 * 
	 * @return PitchClassSet of all possible augmented triad roots for a major tonic
	 */
	public static PitchClassSet cMajAugTriadRoots()
	{
		return new PitchClassSet((short)0x000);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible augmented triad roots for a minor tonic
	 */
	public static PitchClassSet cMinAugTriadRoots()
	{
		return new PitchClassSet((short)0x008);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible dominant seventh roots for a major tonic
	 */
	public static PitchClassSet cMajDom7Roots()
	{
		return new PitchClassSet((short)0x080);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible dominant seventh roots for a minor tonic
	 */
	public static PitchClassSet cMinDom7Roots()
	{
		return new PitchClassSet((short)0x080);		
	}	
	
	/**
	 * 
	 * @return PitchClassSet of all possible diminished seventh roots for a major tonic
	 */
	public static PitchClassSet cMajDim7Roots()
	{
		return new PitchClassSet((short)0x000);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor seventh roots for a major tonic
	 */
	public static PitchClassSet cMajMin7Roots()
	{
		return new PitchClassSet((short)0x214);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible minor seventh roots for a minor tonic
	 */
	public static PitchClassSet cMinMin7Roots()
	{
		return new PitchClassSet((short)0x00A5);		
	}

	/**
	 * 
	 * @return PitchClassSet of all possible diminished seventh roots for a minor tonic
	 */
	public static PitchClassSet cMinDim7Roots()
	{
		return new PitchClassSet((short)0x800);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible half-diminished seventh roots for a major tonic
	 */
	public static PitchClassSet cMajHalfDim7Roots()
	{
		return new PitchClassSet((short)0x800);		
	}
	
	/**
	 * 
	 * @return PitchClassSet of all possible half-diminished seventh roots for a minor tonic
	 */
	public static PitchClassSet cMinHalfDim7Roots()
	{
		return new PitchClassSet((short)0x004);		
	}
	
	/**
	 * 
	 * @return Major scale
	 */
	public static PitchClassSet cMajScale()
	{
		return new PitchClassSet((short) 0xAB5);
	}
	
	/**
	 * 
	 * @return harmonic minor scale
	 */
	public static PitchClassSet cMinHarmScale()
	{
		return new PitchClassSet((short) 0x9AD);
	}
	
	/**
	 * 
	 * @return descending melodic minor scale
	 */
	public static PitchClassSet cMinDescScale()
	{
		return new PitchClassSet((short) 0x5AD);
	}
	
	/**
	 * 
	 * @return ascending melodic minor scale
	 */
	public static PitchClassSet cMinAscScale()
	{
		return new PitchClassSet((short) 0xAAD);
	}
	
	/**
	 * Returns the logical convolution of two pitch class sets with the logical OR operation
	 * @param pcs1 First PitchClassSet
	 * @param pcs2 Second PitchClassSet
	 * @return Resulting PitchClassSet with values of one if any intersection of non-zero values is present
	 */
	public static PitchClassSet convolveOr(PitchClassSet pcs1, PitchClassSet pcs2)
	{		
		// The result is the union of pcs1 transposed by each member of pcs2. An empty pcs2 gives
		// an empty result.
		PitchClassSet result = PitchClassSet.emptySet();
		
		for (PitchClass pc : pcs2)
		{
			// pcs1 is cloned for each member so that the in-place transpose never alters the
			// caller's set.
			PitchClassSet c = pcs1.clone();
			c.transpose(pc.toInt());
			result.addAll(c);
		}
		
		return result;		
	}
	
	/**
	 * Returns the logical convolution of two pitch class sets with the logical AND operation
	 * @param pcs1 First PitchClassSet
	 * @param pcs2 Second PitchClassSet
	 * @return Resulting PitchClassSet with values of one if all intersection of non-zero values is present
	 */
	public static PitchClassSet convolveAnd(PitchClassSet pcs1, PitchClassSet pcs2)
	{		
		// The result is the intersection of pcs1 transposed by each member of pcs2. An empty pcs2
		// leaves the universal set.
		PitchClassSet result = PitchClassSet.universalSet(); //all 1s
		
		for (PitchClass pc : pcs2)
		{
			PitchClassSet c = pcs1.clone();
			c.transpose(pc.toInt());
			result.retainAll(c); //effectively does an AND operation on the two
		}
		
		return result;	
	}	
	
	/**
	 * Returns root of seventh present in a PitchClassSet
	 * @param pcs
	 * @return PitchClass of root if seventh is present, otherwise null pointer
	 */
	public static PitchClass containsSeventh(PitchClassSet pcs)
	{

		// 0x5 sets bits 0 and 2, two pitch classes a whole tone apart.
		PitchClassSet seventh = new PitchClassSet((short) 0x5); //whole tone, the inversion of a minor seventh
		
		// The transpositions are tried in ascending order, and the first i whose transposed set
		// holds both bits is returned. A set with no whole tone gives null.
		for (int i = 0; i < 12; i ++)
		{
			if (pcs.transposed(i).containsAll(seventh))
				return new PitchClass(i);
		}
		
		return null;	
	}
	
	/**
	 * Returns if the set is a diminished seventh
	 * @param pcs
	 * @return true if the set is a diminished seventh chord
	 */
	public static boolean isDiminishedSeventh(PitchClassSet pcs)
	{
		PitchClassSet dimSeventh = cDim7();
		
		// Only three transpositions are tried. Because the diminished seventh repeats every 3
		// semitones, any other offset matches one of these three.
		for (int i = 0; i < 3; i ++)
		{
			if (pcs.transposed(i).equals(dimSeventh))
				return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is consistent with any scale possibility
	 */
	public static boolean consistentScale(PitchClassSet pcs)
	{
		// This is a subset test: pcs fits a scale when every bit of v is also set in that scale.
		// An empty set always fits.
		final int v = pcs.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 0; j < 4; j ++)				
				if ((possibleScales[i][j].value & v) == v)
					return true;				
						
		return false;
	}
	
	/**
	 * 
	 * @param infill new Gap
	 * @param existingGap existing gap
	 * @return if PCS is consistent with any harmonic minor scale possibility
	 */
	public static boolean consistentHarmonicMinorScale(PitchClassSet infill, PitchClassSet existingGap)
	{
		// infill must lie inside the column 1 scale, and existingGap must share no bit with that
		// same scale at the same transposition.
		final int v = infill.value;
		final int u = existingGap.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
		{								
			if ((possibleScales[i][1].value & v) == v &&
				(possibleScales[i][1].value & u) == 0x0)
						return true;
		}
						
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is consistent with any triadic or seventh chord possibility
	 */
	public static boolean harmony(PitchClassSet pcs)
	{
		// Subset test against all 96 chord shapes. Partial chords and the empty set pass.
		final int v = pcs.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 0; j < 8; j ++)				
				if ((possibleHarmonies[i][j].value & v) == v)
					return true;				
						
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is consistent with any major, minor or diminished triad or the dominant seventh
	 */
	public static boolean simpleHarmony(PitchClassSet pcs)
	{
		// Only columns 0 to 2 of each row are checked here. The key's own dominant seventh is the
		// single seventh chord added after them.
		final int v = pcs.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 0; j < 3; j ++)				
				if ((possibleHarmonies[i][j].value & v) == v)
					return true;	
		
		//check against dominant seventh
		if ((v & dominant7th.value) == v)
			return true;				
		
		//no matches
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is consistent with any seventh chord or augmented triad possibility, excluding the dominant seventh of the key
	 */
	public static boolean complexHarmony(PitchClassSet pcs)
	{
		final int v = pcs.value;
		
		//check against dominant seventh
		if ((v & dominant7th.value) == v)
			return false;
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 3; j < 8; j ++)				
				if ((possibleHarmonies[i][j].value & v) == v)
					return true;		
				
		//no matches
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is a complete major, minor or diminished triad
	 */
	public static boolean completeSimpleHarmony(PitchClassSet pcs)
	{
		// Exact equality is used, so a chord with a missing or extra pitch class does not match.
		final int v = pcs.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 0; j < 3; j ++)				
				if (possibleHarmonies[i][j].value == v)
					return true;			
		
		//no matches
		return false;
	}
	
	/**
	 * 
	 * @param pcs PitchClassSet
	 * @return if PCS is a complete seventh chord or augmented triad
	 */
	public static boolean completeComplexHarmony(PitchClassSet pcs)
	{
		
		final int v = pcs.value;
		
		//go through each table entry
		for (int i = 0; i < 12; i ++)
			for (int j = 3; j < 8; j ++)				
				if (possibleHarmonies[i][j].value == v)
					return true;			
						
		return false;	
	}
	
	/**
	 * 
	 * @param p Pitch
	 * @return if pitch is tonic
	 */
	public static boolean isTonic(Pitch p)
	{
		// A null pitch is never a tonic.
		if (p == null) return false;
		return p.toPitchClass().equals(tonicPC);
	}
	
	/**
	 * 
	 * @param p Pitch
	 * @return if pitch is a major second above tonic
	 */
	public static boolean isSupertonic(Pitch p)
	{
		if (p == null) return false;
		// Subtracting 2 semitones from the pitch and comparing with the tonic tests whether the
		// pitch sits a major second above it.
		return new PitchClass(p.toMidi() - 2).equals(tonicPC);
	}
	
	/**
	 * 
	 * @param p Pitch
	 * @return if pitch is a perfect fifth above tonic
	 */
	public static boolean isDominant(Pitch p)
	{
		if (p == null) return false;
		// Subtracting 7 semitones from the pitch tests whether it sits a perfect fifth above the
		// tonic.
		return new PitchClass(p.toMidi() - 7).equals(tonicPC);
	}
	
	/**
	 * True when every member of pcs lies in the tonic triad, so partial and empty sets pass.
	 */
	public static boolean isTonic(PitchClassSet pcs)
	{
		return tonic.containsAll(pcs);
	}
	
	/**
	 * True when every member of pcs lies in the key's dominant seventh, so partial and empty sets
	 * pass.
	 */
	public static boolean isDominant(PitchClassSet pcs)
	{
		return dominant7th.containsAll(pcs);
	}
	
	/**
	 * Requires the complete dominant seventh, with no pitch class missing or added.
	 */
	public static boolean isDominantSeventh(PitchClassSet pcs)
	{
		return dominant7th.equals(pcs);
	}
	
	/**
	 * Returns if the vertical set is in 2nd inversion
	 * @param pcs PitchClassSet of a vertical set
	 * @param bass Bass Pitch
	 * @return true/false whether or not the PCS is that of a 64 chord
	 */
	public static boolean isSecondInversion(PitchClassSet pcs, Pitch bass)
	{
		// An empty set, a missing bass, or the exact dominant seventh is never treated as a second
		// inversion.
		if (bass == null || pcs.isEmpty() || isDominantSeventh(pcs))
			return false;
		
		PitchClass bassPC = bass.toPitchClass();
		
		PitchClassSet[] rootpcss = possibleHarmoniesWithRoot(bassPC);
		PitchClassSet[] min3pcss = possibleHarmoniesWithMinorThird(bassPC);
		PitchClassSet[] maj3pcss = possibleHarmoniesWithMajorThird(bassPC);
		
		// If any chord with the bass as root, minor third or major third covers the set, it is not
		// a second inversion. Only sets unexplained by all of these return true.
		for (PitchClassSet pcs2 : rootpcss)
			if (pcs2.containsAll(pcs)) return false;
		
		for (PitchClassSet pcs2 : min3pcss)
			if (pcs2.containsAll(pcs)) return false;
		
		for (PitchClassSet pcs2 : maj3pcss)
			if (pcs2.containsAll(pcs)) return false;
		
		return true;
	}
}
