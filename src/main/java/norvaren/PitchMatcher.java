/*
 * Abstract test of a pitch against a note list and cell number.
 */
package norvaren;

import java.util.List;

public abstract class PitchMatcher {
	abstract boolean matchPitch(Pitch p, List<SNote> record, int cellNum);
}
