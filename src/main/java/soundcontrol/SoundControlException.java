package soundcontrol;

/**
 * Base checked exception for this package. The MIDI, channel and program-change exceptions extend
 * it, so one handler catches them all.
 */
public class SoundControlException extends Exception
{
    public SoundControlException()
    {
        super();
    }

    /**
     * Constructs a <code>SoundControlException</code> with a detail message.
     * @param message the detail message
     */
    public SoundControlException(String message) {
        // The message is passed unchanged to the Throwable detail message.
        super(message);
        }

    /** Constructs an <code>SoundControlException</code> with a detail
     * message and a nested exception.
        * @param message the detail message
        * @param cause the nested exception
        */
        public SoundControlException(String message,Throwable cause) {
            super(message, cause);
            }

     /** Constructs an <code>SoundControlException</code> with a nested exception.
        * @param cause the nested exception
        */
        public SoundControlException(Throwable cause) {
            super(cause);
            }
}
