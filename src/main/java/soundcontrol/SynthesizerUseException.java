package soundcontrol;

/**
 * Thrown for failures while using a synthesizer; carries a message and/or cause like any
 * Throwable.
 */
public class SynthesizerUseException extends SoundControlException
{

    /**
     * Create a new SynthesizerUseException.
     * @see Throwable
     */
    public SynthesizerUseException()
    {
    }

    /**
     * Create a new SynthesizerUseException.
     * @see Throwable
     * 
     * @param message message to submit
     */
    public SynthesizerUseException(String message)
    {
        super(message);
    }

    /**
     * Create a new SynthesizerUseException.
     * @see Throwable
     * 
     * @param message message to submit
     * @param cause   cause to submit
     */
    public SynthesizerUseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Create a new SynthesizerUseException.
     * @see Throwable
     * 
     * @param cause cause to submit
     */
    public SynthesizerUseException(Throwable cause)
    {
        super(cause);
    }
}
