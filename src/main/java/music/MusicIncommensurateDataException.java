/*
 * Subtype of MusicDataException whose four constructors forward any message and cause unchanged to
 * the matching superclass constructor.
 */
package music;

public class MusicIncommensurateDataException extends MusicDataException
{
	public MusicIncommensurateDataException() {	}

	public MusicIncommensurateDataException(String message)
	{
		super(message);
	}

	public MusicIncommensurateDataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MusicIncommensurateDataException(Throwable cause)
	{
		super(cause);
	}
}
