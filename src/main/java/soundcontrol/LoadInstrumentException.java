/*
 * An exception for a failed instrument load; its four constructors pass a message, a cause, both
 * or neither straight to SoundControlException unchanged.
 */
package soundcontrol;

/**
 * Thrown when an instrument cannot be loaded
 */
public class LoadInstrumentException extends SoundControlException {

    public LoadInstrumentException() {
        super();
    }

    public LoadInstrumentException(String s) {
        super(s);
    }

    public LoadInstrumentException(String s, Throwable cause) {
        super(s, cause);
    }

    public LoadInstrumentException(Throwable cause) {
        super(cause);
    }
    
}
