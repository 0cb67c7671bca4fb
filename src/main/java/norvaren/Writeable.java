/*
 * Contract for objects that serialize themselves to a data stream.
 */
package norvaren;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Writeable {
	void write(DataOutputStream dataOutputStream) throws IOException;
}
