package soundcontrol;

/**
 * Checked exception for a MIDI device that is not known; all four constructors just pass their
 * arguments on to SoundControlException.
 */
public class UnknownDeviceException extends SoundControlException {

    /**
     * Passes nothing on; SoundControlException's no-argument constructor runs implicitly.
     */
    public UnknownDeviceException() {
    }

    public UnknownDeviceException(String message) {
        super(message);
    }

    public UnknownDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownDeviceException(Throwable cause) {
        super(cause);
    }


}
