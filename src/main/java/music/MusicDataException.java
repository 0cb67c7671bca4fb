package music;

/**
 * A MusicDataException is thrown when a contructor call can't be resolved because of an error in the arguments given.
 */

public class MusicDataException extends Exception
{

    /**
     * Creates a new instance of <code>MusicDataException</code> without detail message.
     */
    public MusicDataException()
    {
    }


    /**
     * Constructs an instance of <code>MusicDataException</code> with the specified detail message.
     * @param detailline the detail message.
     */
    public MusicDataException(String detailline)
    {
        // Checked, so callers must catch or declare it, unlike MusicDataRuntimeException.
        super(detailline);
    }
    
    public MusicDataException(String detailline, Throwable cause)
    {
        // Keeps the underlying cause for diagnosis.
        super(detailline, cause);
    }

    public MusicDataException(Throwable cause)
    {
        super(cause);
    }
}
