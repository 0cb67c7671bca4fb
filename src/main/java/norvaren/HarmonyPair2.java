/*
 * HarmonyPair2 counts its parents and holds an Ursatz possibility set, normally the join of its
 * two harmonies' sets. incParents raises each held possibility's count on every call, but raises
 * the harmonies' counts only on the first parent. This matches the inherited parentRemoved, which
 * releases the harmonies when decParents reaches zero. The same field marks invalidity with -1.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HarmonyPair2 extends HarmonyPair
{
    // Number of parents using this harmony pair; -1 marks it invalid.
  int nParents;

    // The joined Ursatz possibilities of the first and second harmonies.
  UrsatzPossibilitySet ups;

  HarmonyPair2( Harmony first, Harmony second, int np, UrsatzPossibilitySet ups )
  {
    super(first,second);
    nParents = np;
    this.ups = ups;
  }

  HarmonyPair2( Harmony first, Harmony second )
  {
    // The join is taken only when the first harmony has a set; the second harmony's set is passed
    // to it as is.
    this(first,second,0,first.ups == null ? null : first.ups.join(second.ups));
  }

  int nParents( ) { return nParents; }

  UrsatzPossibilitySet ups( ) { return ups; }

  void incSUParents( SegmentPair sp )
  {
    // SU and SUI counts can arrive before any set exists, so a UrsatzPossibilitySet1NotI is
    // created on demand.
    if (ups == null)
      ups = new UrsatzPossibilitySet1NotI((short)0);
    ups.incSUParents(sp,this);
  }

  void incSUIParents( SegmentPair sp )
  {
    if (ups == null)
      ups = new UrsatzPossibilitySet1NotI((short)0);
    ups.incSUIParents(sp,this);
  }

  void changeUPStatus( )
  {
    // ups is dereferenced without a check, so this may be called only once a set exists; the
    // possibilities, parent count and SU count carry over.
    ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(ups.possibilities(),ups.nParents(),ups.nSUParents,(short)-1);
  }

  void incParents( )
  {
    if (ups != null)
    {
      for (UrsatzPossibility up : ups)
        up.incParents(this);
    }
    nParents++;
    if (nParents == 1)
    {
      firstHarmony.incParents();
      secondHarmony.incParents();
    }
  }

  // Returns true when the last parent has been removed.
  boolean decParents( )
  {
    nParents--;
    if (nParents == 0)
      return true;
    else
      return false;
  }

  void removeUPs( )
  {
    if (ups != null)
      ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null,null,(short)0,ups.nSUIParents());
  }
  
  boolean isValid( )
  {
    return nParents >= 0;
  }
  
  void markInvalid( )
  {
    nParents = -1;
  }
  
  public void write( DataOutputStream output )
    throws IOException
  {
    // After the tag, the order must match read: two pitch-class shorts, the count, a presence
    // flag, then the set.
    output.writeInt(2);
    output.writeShort(firstHarmony.value);
    output.writeShort(secondHarmony.value);
    output.writeInt(nParents);
    if (ups == null)
      output.writeBoolean(false);
    else
    {
      output.writeBoolean(true);
      ups.write(output);
    }
  }

  public static HarmonyPair2 read( DataInputStream input, SegmentPair sp )
    throws IOException
  {
    PitchClassSet firstPcs = new PitchClassSet(input.readShort());
    PitchClassSet secondPcs = new PitchClassSet(input.readShort());
    Harmony firstH = sp.firstSegment.getHarmony(firstPcs);
    Harmony secondH = sp.secondSegment.getHarmony(secondPcs);
    if (firstH == null)
      throw new IOException("Harmony "+firstPcs+" not found");
    if (secondH == null)
      throw new IOException("Harmony "+secondPcs+" not found");
    int np = input.readInt();
    UrsatzPossibilitySet ups;
    if (input.readBoolean())
      ups = UrsatzPossibilitySet.read(input);
    else
      ups = null;
    return new HarmonyPair2(firstH,secondH,np,ups);
  }
}
