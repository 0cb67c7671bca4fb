/*
 * Subtype of MusicDataException whose four constructors pass any message and cause straight to the
 * matching superclass constructor.
 */
package music;

public class PitchFormatException extends MusicDataException
{
	public PitchFormatException() {}

	public PitchFormatException(String message)
	{
		super(message);
	}

	public PitchFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PitchFormatException(Throwable cause)
	{
		super(cause);
	}
}
