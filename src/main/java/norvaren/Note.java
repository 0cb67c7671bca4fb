package norvaren;

import java.text.ParseException;

/**
 * Represents a musical note, which consists of a Pitch together with
 * information as to whether this note is or is not tied from an earlier note.
 */
public class Note extends SNote {

    /**
     * Specifies whether this note is tied from a previous note.
     */
    Note.Tie tie;

    /**
     * Enum order sets the order used in compareTo: NONE sorts below BEFORE.
     */
    public enum Tie {
        NONE,
        BEFORE;
    }

    /**
     * Creates a Note with pitch value <code>p</code>, with no ties.
     *
     * @param p the Pitch of this Note.
     */
    public Note(Pitch p) {
        this(p, Tie.NONE);
    }

    /**
     * Creates a Note with pitch value <code>p</code> and the given tie.
     *
     * @param p the Pitch of this Note.
     * @param tie the tie of this Note.
     */
    public Note(Pitch p, Note.Tie tie) {
        this.pitch = p;
        this.tie = tie;
    }

    /**
     * Creates a Note with pitch value <code>p</code>, that is or is-not tied
     * from an earlier note, according as <code>tieBefore</code> is or is-not
     * <code>true</code>.
     *
     * @param p the Pitch of this Note.
     * @param tieBefore <code>true</code> iff this Note is tied from an earlier
     *                  note.
     */
    public Note(Pitch p, boolean tieBefore) {
        this(p, tieBefore? Tie.BEFORE : Tie.NONE);
    }
    
    /**
     * Creates a Note with MIDI pitch value <code>midi</code>, that is not tied
     * from an earlier note.
     *
     * @param midi the pitch of this Note, specified as a MIDI integer.
     */
    public Note(int midi) {
        this(new Pitch(midi));
    }

    /**
     * Creates a Note with MIDI pitch value <code>midi</code>, that is or is-not
     * tied from an earlier note, according as <code>tieBefore</code> is or is-
     * not <code>true</code>.
     *
     * @param midi the pitch of this Note, as a MIDI integer.
     * @param tieBefore <code>true</code> iff this Note is tied from an earlier
     *                  note.
     */
    public Note(int midi, boolean tieBefore) {
        this(new Pitch(midi), tieBefore? Tie.BEFORE : Tie.NONE);
    }

    /**
     * Creates a Note with the given string value. If this begins with
     * <code>_</code>, this is interpreted as a tie from an earlier note. The
     * string value of the pitch after this initial underscore is then passed to
     * the Pitch constructor. If there is no initial <code>_</code>, the whole
     * string is passed to the Pitch constructor. A trailing <code>_</code> is
     * removed and otherwise ignored. If a string value does not represent a
     * Note as defined above, a <code>ParseException</code> is thrown
     * (propagated from the Pitch constructor).
     * 
     * @param s a string representation of this Note, as above.
     */
    public Note(String s) throws ParseException {
        s = s.trim();

        if (s.startsWith("_")) {
            if (s.endsWith("_")) {
                // "legato" tie
                this.tie = Tie.BEFORE;
                // A leading and a trailing underscore are both stripped. Example: "_C4_" becomes
                // "C4" tied from before.
                s = s.substring(1, s.length() - 1).trim();
            } else {
                // simple tie
                this.tie = Tie.BEFORE;
                s = s.substring(1).trim();
            }
        } else {

            if (s.endsWith("_")) {
                // legato end-marker
                this.tie = Tie.NONE;
                // A trailing underscore alone is discarded and does not mark a tie.
                s = s.substring(0, s.length() - 1).trim();
            } else {
                this.tie = Tie.NONE;
            }
        }

        this.pitch = new Pitch(s);
    }

    /**
     * @return the tie property of the current Note.
     */
    public Note.Tie getTie() {
        return tie;
    }

    /**
     * Returns true iff the current Note is tied from an earlier note.
     *
     * @return <tt>true</tt> iff the current Note is tied from an earlier note.
     */
    public boolean tieBefore() {
        return this.tie == Tie.BEFORE;
    }

    /**
     * @param obj
     * @return <tt>true</tt> iff <em>obj</em> is a Note with the same pitch and
     *         tie as this Note.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Note) {
            Note sn = (Note) obj;
            // Throws on a null pitch or tie, even though hashCode tolerates nulls.
            return pitch.equals(sn.pitch) && tie.equals(sn.tie);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + (this.pitch != null ? this.pitch.hashCode() : 0);
        hash = 17 * hash + (this.tie != null ? this.tie.hashCode() : 0);
        return hash;
    }

    /**
     * Rests are lower than any Note. Otherwise pitches are compared first,
     * then ties if <code>sn</code> is a Note; any other SNote with an equal
     * pitch is higher than this Note.
     *
     * @param sn
     */
    @Override
    public int compareTo(SNote sn) {
        // Not symmetric: a Note placed after every Rest relies on Rest.compareTo ordering the
        // reverse way.
        if (sn instanceof Rest) {
            return 1;
        }

        int pComp = this.pitch.compareTo(sn.pitch);
        if (pComp != 0) {
            return pComp;
        } else if (sn instanceof Note) {
            return tie.compareTo(((Note) sn).tie);
        } else {
            // Any non-Note SNote with an equal pitch is greater than this Note.
            return -1;
        }
    }

    /**
     * Returns the string value of the current Note: its pitch, preceded by
     * <code>_</code> if it is tied from an earlier note.
     *
     * @return the pitch name of the current Note.
     */
    @Override
    public String toString() {
        return (tieBefore()? "_" : "") + pitch.toString();
    }
}
