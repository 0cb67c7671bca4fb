package music;

/**
 * An exception thrown by the {@link music} package if a problem occurs with pitches, including in the tuning scheme.
 */
public class TuningException extends MusicDataException
	{
	/** 
	 * Creates a TuningException with null as its error detail message. 
	 */
	public TuningException()    {  }
				
	/**
	 * Creates a TuningException with the specified detail message.
	 * @param s the detail message
	 */
	public TuningException(String s) { super(s); }

	/**
	 * Creates a TuningException with the specified detail message and cause.
 	 * @param message the detail message
	 * @param cause the cause
	 */
	public TuningException(String message, Throwable cause) { super(message, cause); }

	/**
	 * Creates a TuningException with the specified cause.
 	 * @param cause the cause
	 */
	public TuningException(Throwable cause) { super(cause); }
	}
