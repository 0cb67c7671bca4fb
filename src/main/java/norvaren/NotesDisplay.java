package norvaren;

/**
 * A Notes Display shows the set of notes of a given Segment. The display may
 * be of one of three 'flavours': a piano roll, in which notes are represented
 * by shaded rectangles, a stave roll, or just text giving pitch names.
 */
interface NotesDisplay {
    /**
     * These are the three display flavours described above.
     */
    public enum Type {
        TEXT,
        PIANO_ROLL,
        STAVE_ROLL;
    }
    
    public boolean updateDisplay();
    
    public int getDisplayHeight();
}
