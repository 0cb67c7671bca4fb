/*
 * Checked exception whose four constructors pass an optional message and cause unchanged to
 * Exception.
 */
package norvaren;

public class MusicDataFormatException extends Exception {

    public MusicDataFormatException() {
    }

    public MusicDataFormatException(String message) {
        super(message);
    }

    public MusicDataFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MusicDataFormatException(Throwable cause) {
        super(cause);
    }

}
