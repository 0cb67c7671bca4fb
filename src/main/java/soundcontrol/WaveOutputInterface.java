package soundcontrol;

import javax.sound.sampled.LineUnavailableException;

/**
 * Provides a generic wave tone generator.
 * We must be very wary here concerning the actual generator algorithm because this
 * frequently invoked method should be as efficient as possible.
 * 
 * @see AudioOutputInterface
 * @see OutputInterface
 * @see SoundControlException
 */
public class WaveOutputInterface extends AudioOutputInterface
{

    /**
     * Entries in the quarter-wave table; one full cycle then maps onto 4 * 2048 = 8192 steps.
     */
    protected static final int DEFAULT_TABLE_SIZE = 2048;

    /**
     * Static and shared by every instance, so one instance changing the size changes the table for
     * all.
     */
    protected static double[] table;
    
    /**
     * Four times the table length, the number of steps in one full cycle, kept to avoid
     * recomputing it per sample.
     */
    protected static int tableLength4;
    
    /**
     * This class implements more information than its superclass; this info class provides
     * what is needed here and is not inherent in its superclass.
     *
     * @see AudioOutputInterface.Info
     * @see OutputInterface.Info
     */
    public static class Info
        extends AudioOutputInterface.Info
    {
        
        /**
         * Creates a new WaveOutputInterface.Info.
         * @param devInfo   sound generator information
         * @param paramInfo audio format information
         */
        public Info(AudioOutputInterface.DevInfo devInfo, AudioOutputInterface.ParamInfo paramInfo)
        {
            super(devInfo, paramInfo);
            interfaceClass = WaveOutputInterface.class;
        }
        
        @Override
        public WaveOutputInterface.Info clone()
        {
            // Calling clone() on this info always throws.
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Creates an Info object for this interface type without needing an instance.
     * Called by reflection, e.g. from SoundSetup.
     *
     * @param devInfo info about sound generator to use
     * @param paramInfo some information about audio format details
     * @return an Info object
     */
    public static OutputInterface.Info makeInfo(OutputInterface.DevInfo devInfo, OutputInterface.ParamInfo paramInfo)
    {
        // The casts throw ClassCastException unless both arguments are the audio subtypes; null
        // passes through.
        return new Info((AudioOutputInterface.DevInfo) devInfo, (AudioOutputInterface.ParamInfo) paramInfo);
    }
    
    /**
     * Creates a new OutputInterface.Info with this information belonging to this interface.
     * 
     * @see Info
     */
    @Override
    public Info getInfo()
    {
        // Built fresh from the current format each time, so later format changes are not reflected
        // in earlier results.
        return new Info(getDevInfo(), new AudioOutputInterface.ParamInfo(format));
    }
    
    /**
     * Create a default wave output interface.
     * @throws LineUnavailableException from parent
     * @throws SoundControlException    from parent
     */
    public WaveOutputInterface()
        throws 
            LineUnavailableException,
            SoundControlException
    {
        super();
        setTableSize(DEFAULT_TABLE_SIZE);
    }
    
    /**
     * Create an interface with specific info.
     * @param info info specifying the interface to create
     * @throws LineUnavailableException from parent
     * @throws SoundControlException    from parent
     */
    public WaveOutputInterface(OutputInterface.Info info)
        throws 
            LineUnavailableException,
            SoundControlException
    {
        super(info);
        setTableSize(DEFAULT_TABLE_SIZE);
    }

    /**
     * Constructs the table representing the first quarter cycle of a sine wave.
     * @param size number of elements to put in the table
     */
    public static synchronized void setTableSize(int size)
    {
        // A new array is swapped in whole, but readers in val() are not synchronized and may see
        // table and tableLength4 from different sizes for a moment.
        table = new double[size + 1];

        for(int i=0; i<=size; i++)
        {
            // Covers 0 up to pi/2, which the mirrored quarters reach at phase 0.25 and 0.75; with
            // size 2048, entry 1024 is sin(pi/4), about 0.7071.
            table[i] = Math.sin(Math.PI * i / (2*size));
        }
        
        tableLength4 = size * 4;
    }
    
    /**
     * Gets value from table depending on phase.
     * The table holds only a quarter of a sine wave's cycle;
     * the other quarters are obtained by mirroring the index
     * and inverting the values in the second half of the cycle.
     * @return a double value
     */
    @Override
    protected double val()
    {
        // Phase is assumed to lie in [0, 1). Phase 0.8 with length 8192 gives floor(8192 * 0.2) =
        // 1638, negated. An index of size or more is only reached outside that range.
        return 
                (phase >= 0.5) ?
                    (phase >= 0.75) ?
                         -table[(int) Math.floor(tableLength4 * (1-phase))]
                        :-table[(int) Math.floor(tableLength4 * (phase-0.5))]
                    :
                    (phase >= 0.25) ?
                         table[(int) Math.floor(tableLength4 * (0.5-phase))]
                        : table[(int) Math.floor(tableLength4 * phase      )];
    }
}
