/*
 * A HarmonyPair joins a harmony from a segment pair's first segment with one from its second
 * segment; equality, hashing and ordering depend only on those two harmonies. Subclasses decide
 * whether parents are counted and Ursatz possibilities kept. parentRemoved lets the last removal
 * cascade to both harmonies' parent counts, then withdraws the removed parent's Ursatz
 * possibilities. read picks the subclass from a leading int tag that each subclass's write puts
 * first.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class HarmonyPair implements Comparable<HarmonyPair>, Writeable
{
  Harmony firstHarmony;
  Harmony secondHarmony;

  public HarmonyPair( Harmony first, Harmony second )
  {
    firstHarmony = first;
    secondHarmony = second;
  }
  
  abstract int nParents( );

  abstract UrsatzPossibilitySet ups( );

  abstract void incSUParents( SegmentPair sp );
  
  abstract void incSUIParents( SegmentPair sp );
  
  abstract void changeUPStatus( );

  public boolean equals( Object o )
  {
    if (o instanceof HarmonyPair)
    {
      HarmonyPair hp = (HarmonyPair)o;
      return firstHarmony.equals(hp.firstHarmony) && secondHarmony.equals(hp.secondHarmony);
    }
    else
      return false;
  }

  public int hashCode( )
  {
    // Summing both hash codes keeps equal pairs hashing equally; swapped pairs share a hash but
    // are not equal.
    return firstHarmony.hashCode() + secondHarmony.hashCode();
  }

  public int compareTo( HarmonyPair hp )
  {
    int i = firstHarmony.compareTo(hp.firstHarmony);
    if (i != 0)
      return i;
    else
      return secondHarmony.compareTo(hp.secondHarmony);
  }

  void parentRemoved( Harmony h, SegmentPair sp )
  {
    // Only when decParents reports the last parent gone do the two harmonies lose this pair as a
    // parent; the Ursatz withdrawal runs in every case.
    if (decParents())
    {
      firstHarmony.parentRemoved(sp.firstSegment);
      secondHarmony.parentRemoved(sp.secondSegment);
    }
    propagateDecUPs(h,sp);
  }
  
  void propagateDecUPs( Harmony h, SegmentPair sp )
  {
    UrsatzPossibilitySet ups = ups();
    if (ups != null && h.ups != null)
    {
      if (h.ups.nSUParents > 0)
        ups.decSUParents(sp,this);
      if (h.ups.nSUIParents() > 0)
        ups.decSUIParents(sp,this);
      MatrixCell cell = sp.firstSegment.cell;
      // The parent cell starts at the first segment's column and covers both segments: its row is
      // the sum of both rows plus one, so two surface cells (rows 0 and 0) give row 1.
      cell = cell.reductionMatrix.matrix[cell.column][cell.row+sp.secondSegment.cell.row+1];
      if (h.ups.containsSingle()
            &&
          cell.status.contains(MatrixCell.Status.URSATZPRUNED))
      {
        // A parent cell that reaches the last column lowers the SUI count; any other lowers the SU
        // count.
        if (cell.column + cell.row == cell.reductionMatrix.matrix.length-1)
          ups.decSUIParents(sp,this);
        else
          ups.decSUParents(sp,this);
      }
      // Each of this pair's possibilities that h also holds loses the parent sp, and a set left
      // completely empty is discarded through removeUPs.
      for (UrsatzPossibility up : ups)
      {
        if (h.ups.contains(up))
          up.decParents(sp,this);
      }
      if (ups.isCompletelyEmpty())
        removeUPs();
    }
  }

  abstract void incParents( );

  abstract boolean decParents( );

  abstract void removeUPs( );

  void pruneUPs()
  {
    UrsatzPossibilitySet ups = ups();
    if (ups != null)
      ups.prune();
  }
  
  abstract boolean isValid( );
  
  abstract void markInvalid( );

  public abstract void write( DataOutputStream output )
    throws IOException;

  public static HarmonyPair read( DataInputStream input, SegmentPair sp )
    throws IOException
  {
    // The tag is consumed here, so the subclass read methods start at the pitch-class shorts.
    int n = input.readInt();
    if (n == 1)
      return HarmonyPair1.read(input,sp);
    else if (n == 2)
      return HarmonyPair2.read(input,sp);
    else
      throw new IOException("Harmony pair class "+n+" not found");
  }
}
