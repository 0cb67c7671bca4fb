package soundcontrol;

/**
 * Checked failure for a failed program change; catching SoundControlException also catches it.
 */
public class ProgramChangeException extends SoundControlException
{
    public ProgramChangeException()
    {
        super();
    }

    /**
     * Constructs a <code>ProgramChangeException</code> with a detail message.
     * @param message the detail message
     */
    public ProgramChangeException(String message) {
        super(message);
        }

    /** Constructs an <code>ProgramChangeException</code> with a detail
     * message and a nested exception.
        * @param message the detail message
        * @param cause the nested exception
        */
        public ProgramChangeException(String message,Throwable cause) {
            super(message, cause);
            }

     /** Constructs an <code>ProgramChangeException</code> with a nested exception.
        * @param cause the nested exception
        */
        public ProgramChangeException(Throwable cause) {
            super(cause);
            }
}
