/*
 * Exception for a channel that is already in use. Its constructors pass any message and cause on
 * to SoundControlException.
 */
package soundcontrol;

public class ChannelInUseException extends SoundControlException {

    public ChannelInUseException() {
    }

    public ChannelInUseException(String message) {
        super(message);
    }

    public ChannelInUseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChannelInUseException(Throwable cause) {
        super(cause);
    }


}
