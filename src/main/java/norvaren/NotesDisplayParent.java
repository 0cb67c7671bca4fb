/*
 * Getters for a NotesInfo, three boolean status flags, a min and max pitch, integer sizes and a
 * font size, and whether to draw stave lines.
 */
package norvaren;

interface NotesDisplayParent {
    public NotesInfo getNotesInfo();
    
    public boolean getIsPending();

    public boolean getIsResidual();

    public boolean getIsSkipped();

    public int getMaxPitch();

    public int getMinPitch();
    
    public int getHeightFactor();

    public int getFontSize();

    public int getCellInfoHeight();

    public int getSegmentsInfoHeight ();
    
    public boolean getDrawStaveLines();
}
