package music;

/**
 * A MusicDataRuntimeException is thrown when a contructor call can't be resolved because of an error in the
 * arguments given.
 */

public class MusicDataRuntimeException extends RuntimeException
{

    /**
     * Creates a new instance of <code>MusicDataRuntimeException</code> without detail message.
     */
    public MusicDataRuntimeException()
    {
    }


    /**
     * Constructs an instance of <code>MusicDataRuntimeException</code> with the specified detail message.
     * @param detailline the detail message.
     */
    public MusicDataRuntimeException(String detailline)
    {
        // Unchecked, so methods may throw it without declaring it.
        super(detailline);
    }
    
    public MusicDataRuntimeException(String detailline, Throwable cause)
    {
        // Keeps the underlying cause so the original failure is still visible.
        super(detailline, cause);
    }

    public MusicDataRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
