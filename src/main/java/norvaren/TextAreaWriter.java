package norvaren;

import java.io.IOException;
import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TextAreaWriter extends Writer {
	
	JTextArea text;
	
	TextAreaWriter(JTextArea ta) {
		text = ta;
	}
	
	public void write(final char[] cbuf, final int off,
			final int len) throws IOException {
		// copies the buffer on the calling thread before handing over to the AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			// The text is copied when the Runnable is created, so the caller may reuse cbuf after
			// write returns.
			String s = new String(cbuf, off, len);
			public void run() {
				text.append(s);
			}
		});
	}
	
	/**
	 * Appends go straight to the text area, so there is nothing to flush or release.
	 */
	public void flush() throws IOException {}
	public void close() throws IOException {}
	
}
