/*
 * Bundles a segment, a harmony and an Ursatz possibility, and tells whether that result ends on I.
 */
package norvaren;

/**
   Struct holding A-R test result
  */
public class ARInfo
{
   Segment segment;
   Harmony harmony;
   UrsatzPossibility ursatzPossibility;

   ARInfo(Segment s, Harmony h, UrsatzPossibility up)
   {
      segment = s;
      harmony = h;
      ursatzPossibility = up;
   }

   boolean isLastI()
   {
      if (ursatzPossibility.isAllI())
      {
         return true;
      }
      else if (ursatzPossibility.isSingle())
      {
         // One entry counts only if it is a tonic pitch and the segment is final.
         return Tonality.isTonic(new Pitch(ursatzPossibility.first())) &&
                segment.isFinal();
      }
      else
      {
         return false;
      }
   }
}
