package soundcontrol;

/**
 * Checked failure for the MIDI side of this package. Being a SoundControlException, it is caught
 * by any handler for the broader type, so a narrower catch must come first.
 */
public class MidiSystemException extends SoundControlException
{
    public MidiSystemException()
    {
        super();
    }

    /**
     * Constructs a <code>MidiSystemException</code> with a detail message.
     * @param message the detail message
     */
    public MidiSystemException(String message) {
        // The message is passed unchanged to the Throwable detail message.
        super(message);
        }

    /** Constructs an <code>MidiSystemException</code> with a detail
     * message and a nested exception.
        * @param message the detail message
        * @param cause the nested exception
        */
        public MidiSystemException(String message,Throwable cause) {
            super(message, cause);
            }

     /** Constructs an <code>MidiSystemException</code> with a nested exception.
        * @param cause the nested exception
        */
        public MidiSystemException(Throwable cause) {
            super(cause);
            }
}
