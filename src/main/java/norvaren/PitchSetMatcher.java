/*
 * Declares the abstract matching operations over two sets, for PitchSet pairs and SNoteSet pairs:
 * a numeric score for the pair, and whether a single pitch or note is matched.
 */
package norvaren;

/** A method/matcher and its applicability to pitch-sets. */
public abstract class PitchSetMatcher {
    abstract double match(PitchSet ps1, PitchSet ps2);
    abstract double match(SNoteSet sns1, SNoteSet sns2);
    abstract boolean matches(Pitch p, PitchSet ps1, PitchSet ps2);
    abstract boolean matches(SNote sn, SNoteSet ps1, SNoteSet sns2);
    abstract boolean isMatched(PitchSet ps1, PitchSet ps2, Pitch p);
    abstract boolean isMatched(SNoteSet sns1, SNoteSet ps2, SNote p);
}
