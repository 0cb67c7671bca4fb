package music;

/**
 * A MusicDataConversionException is thrown when a contructor call can't be resolved because of an error in the arguments given.
 */

public class MusicDataConversionException extends MusicDataRuntimeException
{

    /**
     * Creates a new instance of <code>MusicDataConversionException</code> without detail message.
     */
    public MusicDataConversionException()
    {
    }


    /**
     * Constructs an instance of <code>MusicDataConversionException</code> with the specified detail message.
     * @param detailline the detail message.
     */
    public MusicDataConversionException(String detailline)
    {
        // The unchecked form of MusicDataException, for conversion failures that callers need not
        // declare.
        super(detailline);
    }
    
    public MusicDataConversionException(String detailline, Throwable cause)
    {
        // Keeps the underlying cause attached to the conversion error.
        super(detailline, cause);
    }

    public MusicDataConversionException(Throwable cause)
    {
        super(cause);
    }
}
