package soundcontrol;

/**
 * Checked failure for the case where no channel is free. Callers that catch SoundControlException
 * also catch this, so a specific handler must precede the general one.
 */
public class NoFreeChannelException extends SoundControlException
{
    public NoFreeChannelException()
    {
        super();
    }

    /**
     * Constructs a <code>NoFreeChannelException</code> with a detail message.
     * @param message the detail message
     */
    public NoFreeChannelException(String message) {
        super(message);
        }

    /** Constructs an <code>NoFreeChannelException</code> with a detail
     * message and a nested exception.
        * @param message the detail message
        * @param cause the nested exception
        */
        public NoFreeChannelException(String message,Throwable cause) {
            super(message, cause);
            }

     /** Constructs an <code>NoFreeChannelException</code> with a nested exception.
        * @param cause the nested exception
        */
        public NoFreeChannelException(Throwable cause) {
            super(cause);
            }
}
