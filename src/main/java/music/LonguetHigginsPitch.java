/*
 * Represents a pitch as counts of octaves, fifths and thirds, and converts it through one tuning
 * scheme shared by every instance. That scheme sits in a public static field, so assigning it
 * changes how all such pitches convert until restoreDefaultTuningScheme puts back the just scheme.
 * Arithmetic acts on the three counts separately and returns new objects; toLinear folds them into
 * one step count for linear tuning.
 */
package music;

/**
 * Longuet-Higgins pitch using an octave unit as this register size.  A concrete implementation fixes the values of the three intervals appearing in this notation: 1 octave and 1 fifth and 1 third in (3/2)log base 2; (5/4)log base 2.
 */
public class LonguetHigginsPitch extends OctaveBasedPitch<LonguetHigginsPitch>
{
    /**
     * Sizes of a major third and a fifth in octaves with whole octaves removed: log2(5) - 2 is
     * about 0.322 and log2(3) - 1 about 0.585.
     */
    protected static final double LOGTHIRD = Math.log(5) / Math.log(2) - 2;
    protected static final double LOGFIFTH = Math.log(3) / Math.log(2) - 1;
    
    public static void restoreDefaultTuningScheme()
    {
        tuningScheme = new JustLonguetHigginsTuningScheme();
    }
    
    public static TuningScheme<LonguetHigginsPitch> tuningScheme;
    
    /**
     * Fills the shared scheme when the class loads, before any instance can ask for it.
     */
    static
    {
        restoreDefaultTuningScheme();
    }
    
    public int fifths;
    public int thirds;

    @Override
    public TuningScheme getTuningScheme()
    {
        return tuningScheme;
    }
    
    public LonguetHigginsPitch(int oct, int fifth, int third)
    {
        octaves = oct;
        fifths = fifth;
        thirds = third;
    }
    
    public LonguetHigginsPitch(float[] args)
    {
        this(Math.round(args[0]), Math.round(args[1]), Math.round(args[2]));
    }

    @Override
    public float[] getValues() {
        float[] result = new float[3];
        result[0] = octaves;
        result[1] = fifths;
        result[2] = thirds;
        return result;
    }

    @Override
    public LonguetHigginsPitch add(LonguetHigginsPitch interval) {
        return new LonguetHigginsPitch(octaves + interval.octaves, fifths + interval.fifths, thirds + interval.thirds);
    }

    @Override
    public LonguetHigginsPitch subtract(LonguetHigginsPitch pitch) {
        return new LonguetHigginsPitch(octaves - pitch.octaves, fifths - pitch.fifths, thirds - pitch.thirds);
    }


    @Override
    public LonguetHigginsPitch multiply(float factor) {
        // Each count is scaled and rounded on its own, so halving (1, 1, 0) gives (1, 1, 0)
        // because 0.5 rounds up.
        return new LonguetHigginsPitch(Math.round(octaves * factor), Math.round(fifths * factor), Math.round(thirds * factor));
    }


    @Override
    public LonguetHigginsPitch divide(float divisor) {
        return new LonguetHigginsPitch(Math.round(octaves / divisor), Math.round(fifths / divisor), Math.round(thirds / divisor));
    }

    /**
     * Each fifth and third becomes its nearest whole number of steps at registerSize steps per
     * octave. Example with 12: LOGFIFTH·12 ≈ 7.02 gives 7 and LOGTHIRD·12 ≈ 3.86 gives 4, so (0,
     * 1, 1) becomes value 11 with size 12.
     */
    public GeneralLinearPitch toLinear(int registerSize)
    {
        return new GeneralLinearPitch
                (
                    octaves * registerSize +
                    fifths * (int) Math.round(LOGFIFTH * registerSize) +
                    thirds * (int) Math.round(LOGTHIRD * registerSize),
                    registerSize
                );
    }


    /**
     * Lexicographic order on octaves, then fifths, then thirds.
     */
    @Override
    public int compareTo(LonguetHigginsPitch p) {
        if(octaves > p.octaves) return 1;
        if(octaves < p.octaves) return -1;
        if(fifths > p.fifths) return 1;
        if(fifths < p.fifths) return -1;
        return (thirds > p.thirds) ? 1 : (thirds == p.thirds) ? 0 : -1;
    }

    public boolean equals(LonguetHigginsPitch p) {
        return p != null && octaves == p.octaves && fifths == p.fifths && thirds == p.thirds;
    }
    
    @Override
    public int hashCode()
    {
        return thirds + fifths << 5 + octaves << 10;
    }
    
    @Override
    public String toString()
    {
        return "(" + Integer.toString(octaves) + ", " + Integer.toString(fifths) + ", " + Integer.toString(thirds) + ")";
    }
    
    /**
     * Leaves out the octave count, so pitches a whole number of octaves apart print the same.
     */
    @Override
    public String toStringNoOctave()
    {
        return "(" + Integer.toString(fifths) + ", " + Integer.toString(thirds) + ")";
    }

    @Override
    public boolean equalsPitch(LonguetHigginsPitch p) {
        return p.octaves == octaves && p.fifths == fifths && p.thirds == thirds;
    }
    
    private static int[] octavesFromSemis = {0, 1, -1, 0, 0, 1, -1, 0, 1, 1, 0, 0};
    private static int[] fifthsFromSemis = {0, -1, 2, 1, 0, -1, 2, 1, 0, -1, 2, 1};
    private static int[] thirdsFromSemis = {0, -1, 0, -1, 1, 0, 1, 0, -1, 1, -1, 1};
}
