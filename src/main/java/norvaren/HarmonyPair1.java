/*
 * HarmonyPair1 keeps no parent count or Ursatz set, only a validity flag. Because decParents
 * returns false and ups() returns null, the inherited parentRemoved never changes the harmonies'
 * counts, and propagateDecUPs does nothing. It is stored as tag 1 plus two pitch-class shorts, and
 * read looks those sets up in sp's segments, throwing IOException when either is missing.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HarmonyPair1 extends HarmonyPair
{
  boolean valid = true;

  HarmonyPair1( Harmony first, Harmony second )
  {
    super(first,second);
  }

  int nParents( ) { return 0; }

  UrsatzPossibilitySet ups( ) { return null; }

  void incSUParents( SegmentPair sp ) {}

  void incSUIParents( SegmentPair sp ) {}
  
  void changeUPStatus( ) {}
  
  void incParents( ) {}
  
  boolean decParents( ) { return false; }
  
  void removeUPs( ) {}
  
  boolean isValid( ) { return valid; }
  
  void markInvalid( ) { valid = false; }
  
  public void write( DataOutputStream output )
    throws IOException
  {
    output.writeInt(1);
    output.writeShort(firstHarmony.value);
    output.writeShort(secondHarmony.value);
  }

  public static HarmonyPair1 read( DataInputStream input, SegmentPair sp )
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
    return new HarmonyPair1(firstH,secondH);
  }
}
