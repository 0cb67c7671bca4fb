/*
 * Signals that no suitable output device could be found, as the MIDI interface throws when none
 * has enough free channels; constructors forward to SoundControlException.
 */
package soundcontrol;

public class InterfaceUnavailableException
    extends
SoundControlException
{
    public InterfaceUnavailableException() {
        super();
    }

    public InterfaceUnavailableException(String message) {
        super(message);
    }
    
    public InterfaceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public InterfaceUnavailableException(Throwable cause) {
        super(cause);
    }
}
