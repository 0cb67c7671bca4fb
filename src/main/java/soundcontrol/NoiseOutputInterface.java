package soundcontrol;

import java.util.Random;

import javax.sound.sampled.LineUnavailableException;

/**
 * <p>An OutputInterface that plays Noise</p>
 * @see OutputInterface
 * @see OutputInterface.DevInfo
 * @see OutputInterface.ParamInfo
 */
public class NoiseOutputInterface extends AudioOutputInterface
{

    // the rng
    private Random random;

    /**
     * Opening the audio line happens in the superclass and may throw. In that case the generator
     * is never created.
     */
    public NoiseOutputInterface() throws LineUnavailableException, SoundControlException {
        super();
        random = new Random();
        }

    /**
     * Reached reflectively through OutputInterface.Info.getInstance, which looks for a public
     * constructor declared with exactly OutputInterface.Info as its single parameter.
     */
    public NoiseOutputInterface(OutputInterface.Info info) throws LineUnavailableException, SoundControlException {
        super(info);
        random = new Random();
        }


    /**
     * An Information class for NoiseOutputInterface.
     */
    public static class Info extends AudioOutputInterface.Info
    {
        /**
         * Constructs a NoiseOutputInterface.Info
         * @param devInfo NoiseOutputInterface.DevInfo
         * @param paramInfo NoiseOutputInterface.ParamInfo
         */
        public Info(AudioOutputInterface.DevInfo devInfo, AudioOutputInterface.ParamInfo paramInfo)
        {
            super(devInfo, paramInfo);
            // getName, equals and getInstance in the base Info all read interfaceClass, so every
            // Info subclass has to set it.
            this.interfaceClass = NoiseOutputInterface.class;
        }

        @Override
        public NoiseOutputInterface.Info clone()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Create new NoiseOutputInterface.Info
     * @param devInfo OutputInterface.DevInfo
     * @param paramInfo OutputInterface.ParamInfo
     * @return the new NoiseOutputInterface.Info
     */
    public static OutputInterface.Info makeInfo(OutputInterface.DevInfo devInfo, OutputInterface.ParamInfo paramInfo)
    {
        // Both casts throw ClassCastException unless the arguments are the audio variants, such as
        // those the audio device and parameter panels supply.
        return new NoiseOutputInterface.Info((AudioOutputInterface.DevInfo) devInfo, (AudioOutputInterface.ParamInfo) paramInfo);
    }

    /**
     * Get the info struct for this instance
     * @return NoiseOutputInterface.Info
     */
    public NoiseOutputInterface.Info getInfo()
    {
        // The result is always a new Info built from the current format, so later format changes
        // are not reflected in it.
        return new NoiseOutputInterface.Info(getDevInfo(), new AudioOutputInterface.ParamInfo(format));
    }

    @Override
    protected double val()
    {
        // Maps nextDouble's range [0, 1) onto [-1, 1); for example 0.25 becomes -0.5 and 0.0
        // becomes -1.0.
        return (random.nextDouble() * 2.0 - 1.0);
    }
}
