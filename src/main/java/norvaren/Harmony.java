/*
 * A Harmony is a pitch-class set attached to a segment of the reduction matrix, together with the
 * scores and Ursatz bookkeeping the search needs for it. computeHarmonyScore sets its local score
 * from the surface cells. The bestOverallScore family adds that score to reduction-record and
 * segment-pair scores, and caches the best total and the child harmony pair that produced it.
 * Parent harmony pairs raise nParents through incParents and lower it through the parentRemoved
 * methods. Those methods can remove the harmony from its segment's child pair map, and can delete
 * the segment once it is pruned and no longer used. write and read store the count, scores, pitch
 * classes and Ursatz set in one fixed order.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class Harmony extends PitchClassSet
{
    private static final long serialVersionUID = 7L;

  // Number of parent harmony pairs that currently use this harmony.
  int nParents = 0;

  /**
   * Best total of record score, harmony score and segment-pair score over all reduction records;
   * it stays negative infinity until computeBestOverallScore or updateBestOverallScore finds a
   * child harmony pair.
   */
  double bestOverallScore = Double.NEGATIVE_INFINITY;

  /**
   * Local score set by computeHarmonyScore from surface prominence and simplicity; it is negative
   * infinity until then.
   */
  double harmonyScore = Double.NEGATIVE_INFINITY;

  // This holds the set of possible Ursatz contexts in which this harmony may occur.
  UrsatzPossibilitySet ups = null;

  /**
   * Child harmony pair that produced bestOverallScore; it is not serialized, so harmonies built by
   * read start with it null.
   */
  HarmonyPair bestScoringHP = null;

  /**
   * anyHarmony gives the empty pitch-class set and noHarmony the universal one; looserOrEqual
   * counts a harmony as looser when the other contains all its pitch classes.
   */
  public static Harmony anyHarmony( ) { return new Harmony(); }

  public static Harmony noHarmony( ) { return new Harmony(PitchClassSet.universalSet()); }

  public Harmony( ) { super((short)0); }

  public Harmony( PitchClassSet harmPCs ) { super(harmPCs.value); }

  public Harmony( Pitch p ) { super(p); }

  /**
   * A null pitch set adds nothing; otherwise each pitch is reduced to its pitch class before being
   * added, so pitches sharing a class give one member.
   */
  public Harmony( PitchSet ps )
  {
    if (ps != null)
    {
      for (Pitch p : ps)
        add(p.toPitchClass());
    }
  }

  /**
   * Used by the read methods to rebuild a harmony with its stored count, scores, pitch-class bits
   * and Ursatz set.
   */
  protected Harmony( int np, double ss, double bs, short pcs, UrsatzPossibilitySet ups )
  {
    nParents = np;
    harmonyScore = ss;
    bestOverallScore = bs;
    value = pcs;
    this.ups = ups;
  }

  /**
   * Pairs a total score with the child harmony pair that reached it; a null pair goes with
   * negative infinity when nothing qualified.
   */
  class BestScoreResult
  {
    double score;
    HarmonyPair hp;
    BestScoreResult( double sc, HarmonyPair hp )
    {
      score = sc;
      this.hp = hp;
    }
  }

  public PitchClassSet getRequiredHarmonyPCs( ){ return new PitchClassSet(value); }

  /**
   * True when h contains every pitch class of this harmony, so this harmony demands no more than h
   * does.
   */
  public boolean looserOrEqual( Harmony h ) { return h.containsAll(this); }

  /******************************************************************************/
  /********************** Default Object Methods ********************************/
  /******************************************************************************/

  public Harmony clone( )
  {
    Harmony result = (Harmony)super.clone();
    // The Ursatz set is cloned so that count changes made on the copy do not reach this harmony's
    // set.
    if (ups != null)
      result.ups = ups.clone();
    return result;
  }

  /******************************************************************************/
  /************************** Updating Methods **********************************/
  /******************************************************************************/

  void incParents( )
  {
    // HarmonyPair2.incParents calls this only when that pair gets its first parent, so this counts
    // parent pairs, not their individual uses.
    nParents++;
  }

  // This can delete a segment.
  void parentRemoved( Segment s )
  {
    // The decrement runs on every call because it is evaluated before the status test. Cleanup
    // happens only when the count reaches zero in a PRUNED cell: the harmony leaves the child pair
    // map, and the segment is deleted if the map is then empty; otherwise its cell rechecks its
    // required context.
    if (--nParents == 0 && s.cell.status.contains(MatrixCell.Status.PRUNED))
    {
      ChildPairMap cpm = s.childPairMap;
      cpm.removeHarmony(s,this);
      if (cpm.isEmpty())
        s.deleteNoUpdate();
      else
        s.cell.checkRequiredContext();
    }
  }

  // This can delete a second segment. It can also prune a URSATZPRUNED second-segment harmony
  // and its childPairMap entries.
  void parentRemoved1( SegmentPair sp, SegmentPairIterator spi, Harmony h, HarmonyPair hp )
  {
    // This is the same count-to-zero cleanup as parentRemoved, but for the second segment. Removal
    // goes through spi so the running segment-pair iteration stays valid, and an already empty map
    // is left alone.
    if (--nParents == 0 && sp.secondSegment.cell.status.contains(MatrixCell.Status.PRUNED))
    {
      ChildPairMap cpm = sp.secondSegment.childPairMap;
      if (! cpm.isEmpty())
      {
        cpm.removeHarmony(sp.secondSegment,this);
        if (cpm.isEmpty())
          spi.removesecondSegment();
      }
    }
    else if (ups != null)
    {
      UrsatzPossibilitySet ups0 = hp.ups();
      UrsatzPossibilitySet ups1 = h.ups;
      Segment s2 = sp.secondSegment;
      if (ups0 != null && ups1 != null)
      {
        for (UrsatzPossibility up0 : ups0)
        {
          if (up0.nParents() > 0)
          {
            Iterator<UrsatzPossibility> up2I = ups.iterator();
            while (up2I.hasNext())
            {
              UrsatzPossibility up2 = up2I.next();
              // A possibility up2 matches a live pair possibility up0 when it has the same last
              // value and a smaller first value. Only the first up1 of h that satisfies
              // areChildren is used, so each up2 loses at most one parent per up0. A true result
              // from decParents propagates into s2, and up2 is then dropped through the iterator
              // so the loop can continue.
              if (up2.last() == up0.last() && up2.first() < up0.first())
              {
                boolean upFound = false;
                Iterator<UrsatzPossibility> up1I = ups1.iterator();
                while (! upFound && up1I.hasNext())
                {
                  UrsatzPossibility up1 = up1I.next();
                  if (up0.areChildren(up1,up2))
                  {
                    upFound = true;
                    if (up2.decParents())
                    {
                      up2.propagateDecParent(s2,hp.secondHarmony);
                      up2I.remove();
                    }
                  }
                }
              }
            }
          }
        }
      }
      // In an URSATZPRUNED cell, the SU and SUI counts fall only when the pair's own set has such
      // parents. If the set is then completely empty, the harmony leaves s2's child pair map; s2
      // is removed if the map empties, and otherwise its cell rechecks its required context.
      if (s2.cell.status.contains(MatrixCell.Status.URSATZPRUNED))
      {
        if (ups0 != null)
        {
          if (ups0.nSUParents > 0)
            ups.decSUParents(s2,this);
          if (ups0.nSUIParents() > 0)
            ups.decSUIParents(s2,this);
        }
        if (ups.isCompletelyEmpty())
        {
          ChildPairMap cpm = s2.childPairMap;
          cpm.removeHarmony(s2,this);
          if (cpm.isEmpty())
            spi.removesecondSegment();
          else
            s2.cell.checkRequiredContext();
        }
      }
    }
  }

// This can delete a first segment. It can also prune a URSATZPRUNED first-segment harmony
  // and its childPairMap entries.
  void parentRemoved2( SegmentPair sp, SegmentPairIterator spi, Harmony h, HarmonyPair hp )
  {
    // Mirror of parentRemoved1 for the first segment, with removal again going through spi.
    if (--nParents == 0 && sp.firstSegment.cell.status.contains(MatrixCell.Status.PRUNED))
    {
      ChildPairMap cpm = sp.firstSegment.childPairMap;
      if (! cpm.isEmpty())
      {
        cpm.removeHarmony(sp.firstSegment,this);
        if (cpm.isEmpty())
          spi.removefirstSegment();
      }
    }
    else if (ups != null)
    {
      UrsatzPossibilitySet ups0 = hp.ups();
      UrsatzPossibilitySet ups2 = h.ups;
      Segment s1 = sp.firstSegment;
      if (ups0 != null && ups2 != null)
      {
        for (UrsatzPossibility up0 : ups0)
        {
          if (up0.nParents() > 0)
          {
            Iterator<UrsatzPossibility> up1I = ups.iterator();
            while (up1I.hasNext())
            {
              UrsatzPossibility up1 = up1I.next();
              // Here up1 matches when it has up0's first value and a larger last value. h's
              // possibilities take the up2 role, and a true result propagates into s1 and
              // hp.firstHarmony.
              if (up1.first() == up0.first() && up1.last() > up0.last())
              {
                boolean upFound = false;
                Iterator<UrsatzPossibility> up2I = ups2.iterator();
                while (! upFound && up2I.hasNext())
                {
                  UrsatzPossibility up2 = up2I.next();
                  if (up0.areChildren(up1,up2))
                  {
                    upFound = true;
                    if (up1.decParents())
                    {
                      up1.propagateDecParent(s1,hp.firstHarmony);
                      up1I.remove();
                    }
                  }
                }
              }
            }
          }
        }
      }
      if (s1.cell.status.contains(MatrixCell.Status.URSATZPRUNED))
      {
        if (ups0 != null)
        {
          if (ups0.nSUParents > 0)
            ups.decSUParents(s1,this);
          if (ups0.nSUIParents() > 0)
            ups.decSUIParents(s1,this);
        }
        if (ups.isCompletelyEmpty())
        {
          ChildPairMap cpm = s1.childPairMap;
          cpm.removeHarmony(s1,this);
          if (cpm.isEmpty())
            spi.removefirstSegment();
          else
            s1.cell.checkRequiredContext();
        }
      }
    }
  }

  /******************************************************************************/
  /************************** Serialization Methods *****************************/
  /******************************************************************************/

  public void write( DataOutputStream output )
    throws IOException
  {
    // The field order must match read: an int count, two doubles, the short pitch-class bits, then
    // a presence flag before the Ursatz set.
    output.writeInt(nParents);
    output.writeDouble(harmonyScore);
    output.writeDouble(bestOverallScore);
    output.writeShort(value);
    if (ups != null)
    {
      output.writeBoolean(true);
      ups.write(output);
    }
    else
      output.writeBoolean(false);
  }

  public static Harmony read( DataInputStream input )
    throws IOException
  {
    int np = input.readInt();
    double ss = input.readDouble();
    double bs = input.readDouble();
    short v = input.readShort();
    UrsatzPossibilitySet ups;
    // The flag written by write tells whether an Ursatz set follows in the stream.
    if (input.readBoolean())
      ups = UrsatzPossibilitySet.read(input);
    else
      ups = null;
    return new Harmony(np,ss,bs,v,ups);
  }

  boolean isChildRRHP( ReductionRecord rr, HarmonyPair hp )
  {
    // True when the harmony that rr would make from hp is this harmony.
    return rr.resultantHarmony(hp).equals(this);
  }

  /**
   * Within one record, a child pair is compared with the overall best only when it raises that
   * record's best pair score; rr.score and harmonyScore are constant within a record, so this
   * suffices. Example: pair scores 3 then 5, with rr.score 2 and harmonyScore 1, give candidates 6
   * then 8, so the total becomes 8 with the second pair. A null set changes nothing.
   */
  void computeBestOverallScore( ReductionRecordSet rrs )
  {
    if (rrs != null)
    {
      bestOverallScore = Double.NEGATIVE_INFINITY;
      for (ReductionRecord rr : rrs)
      {
        double bestScore = Double.NEGATIVE_INFINITY;
        SegmentPair sp = rr.segmentPair;
        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(this);
        while (hpI.hasNext())
        {
          HarmonyPair hp = hpI.next();
          double d = sp.overallScore(hp);
          if (d > bestScore)
          {
            bestScore = d;
            d = bestScore + rr.score + harmonyScore;
            if (d > bestOverallScore)
            {
              bestOverallScore = d;
              bestScoringHP = hp;
            }
          }
        }
      }
    }
  }

  /**
   * Recomputes the maximum but returns false at once when a candidate equals the cached score,
   * after pointing bestScoringHP at that pair. Otherwise it stores the lower maximum and returns
   * true, and a candidate above the cached value throws. Example: with 12 cached, candidates 9 and
   * 11 store 11 and return true. A null set returns false.
   */
  boolean updateBestOverallScore( ReductionRecordSet rrs )
  {
    if (rrs != null)
    {
      double sc = Double.NEGATIVE_INFINITY;
      HarmonyPair bsHP = null;
      for (ReductionRecord rr : rrs)
      {
        double bestScore = Double.NEGATIVE_INFINITY;
        SegmentPair sp = rr.segmentPair;
        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(this);
        while (hpI.hasNext())
        {
          HarmonyPair hp = hpI.next();
          double d = sp.overallScore(hp);
          if (d > bestScore)
          {
            bestScore = d;
            d = bestScore + rr.score + harmonyScore;
            if (d > sc)
            {
              if (d == bestOverallScore)
              {
                bestScoringHP = hp;
                return false;
              }
              sc = d;
              bsHP = hp;
            }
          }
        }
      }
      if (sc > bestOverallScore)
        throw new RuntimeException("Unexpected increase in Harmony score");
      else
      {
        bestOverallScore = sc;
        bestScoringHP = bsHP;
        return true;
      }
    }
    else
      return false;
  }

  void computeHarmonyScore( MatrixCell cell, Segment s )
  {
    // The cell spans surface columns column through column+row; each is read from row 0 of the
    // matrix, using its first segment only.
    int column = cell.column;
    int row = cell.row;
    MatrixCell[][] matrix = cell.reductionMatrix.matrix;

    SNoteSet sns = s.sNotes;

    // Compute harmony prominence
    int hCount = 0;
    // We sum the durations of the surface steps where the surface harmony is
    // strongly related to this harmony.
    for (int c = column; c <= column + row; c++)
    {
      MatrixCell cell2 = matrix[c][0];
      PitchClassSet surfacePCs = new PitchClassSet();
      for (SNote sn : cell2.segments.first().sNotes)
        surfacePCs.add(sn.getPitch().toPitchClass());
      // A surface step counts toward hCount when adding its pitch classes keeps this harmony
      // simple if it is simple, or complex if it is complex; the step's whole duration is then
      // added.
      if ((Tonality.simpleHarmony(this) && Tonality.simpleHarmony(surfacePCs.union(this)))
            || (Tonality.complexHarmony(this) && Tonality.complexHarmony(surfacePCs.union(this))))
        hCount = hCount + cell2.duration;
    }

    // Compute pitch prominence

    int pCount = 0;

    // With no notes in s, pitch prominence sums the durations of surface cells that are also
    // empty. Otherwise each note adds the duration of every spanned cell that holds the same
    // pitch, with each cell counted at most once per note.
    if (sns.isEmpty())
    {
      for (int c = cell.column; c <= cell.column + cell.row; c++)
      {
        MatrixCell cell2 = matrix[c][0];
        if (cell2.segments.first().sNotes.isEmpty())
          pCount = pCount + cell2.duration;
      }
    }
    else
    {
      for (SNote sn : sns)
      {
        Pitch p = sn.getPitch();
        for (int c = cell.column; c <= cell.column + cell.row; c++)
        {
          MatrixCell cell2 = matrix[c][0];
          int present = 0;
          Iterator<SNote> i = cell2.segments.first().sNotes.iterator();
          while (present == 0 && i.hasNext())
          {
            if (i.next().getPitch().equals(p))
              present = cell2.duration;
          }
          pCount = pCount + present;
        }
      }
    }

    // Compute simplicity score

    int simplicityCount = (Tonality.isTonic(this) || Tonality.isDominant(this)) ? 1 : 0;

    // Both counts are divided by the cell duration, and pitch prominence also by the note count,
    // taken as at least 1. Example: duration 4, a tonic harmony, hCount 4 and two notes each
    // present for 4 (pCount 8) give (10.0937+82.0214)/4 ≈ 23.03 plus 84.7557·8/8 ≈ 84.76, about
    // 107.78.
    harmonyScore = (10.093663869*simplicityCount + 20.505346827*hCount)/cell.duration + 84.755654547*pCount/(cell.duration*Math.max(1,sns.size()));
  }

  double overallScore( ReductionRecord rr, HarmonyPair hp )
  {
    // Total for one record and child pair. The two oldOverallScore variants below differ only in
    // passing oldScore to the matching segment-pair method.
    return rr.score + harmonyScore + rr.segmentPair.overallScore(hp);
  }

  double oldOverallScore1( ReductionRecord rr, HarmonyPair hp, double oldScore )
  {
    return rr.score + harmonyScore + rr.segmentPair.oldOverallScore1(hp,oldScore);
  }

  double oldOverallScore2( ReductionRecord rr, HarmonyPair hp, double oldScore )
  {
    return rr.score + harmonyScore + rr.segmentPair.oldOverallScore2(hp,oldScore);
  }

  BestScoreResult bestOverallScore( ReductionRecord rr )
  {
    // Best total within a single record. With no child pairs the score stays negative infinity,
    // because adding finite scores leaves it unchanged, and the pair is null.
    double bestScore = Double.NEGATIVE_INFINITY;
    HarmonyPair bestHP = null;
    SegmentPair sp = rr.segmentPair;
    Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(this);
    while (hpI.hasNext())
    {
      HarmonyPair hp = hpI.next();
      double d = sp.overallScore(hp);
      if (d > bestScore)
      {
        bestScore = d;
        bestHP = hp;
      }
    }
    return new BestScoreResult(bestScore + rr.score + harmonyScore,bestHP);
  }

  // Best overall score of this harmony in segment s under the Ursatz possibility up.
  BestScoreResult bestOverallScore( Segment s, UrsatzPossibility up )
  {
    // The cached result serves a null up, and a surface or single up that ups admits. An all-I
    // request, or a single tonic value in a final segment, needs both ups and each qualifying
    // child pair's set to be all-I. Any other up rescans the child pairs whose sets contain it.
    if (up == null)
      return new BestScoreResult(bestOverallScore,bestScoringHP);
    if (s.isSurface())
    {
      // For a surface segment, an all-I request needs ups.allI() and any other request needs ups
      // to contain up; a null ups never qualifies.
      if (ups != null && (up.isAllI() ? ups.allI() : ups.contains(up)))
        return new BestScoreResult(bestOverallScore,bestScoringHP);
      else
        return new BestScoreResult(Double.NEGATIVE_INFINITY,null);
    }
    else if (up.isAllI() || (up.isSingle() && s.isFinal() && Tonality.isTonic(new Pitch(up.first()))))
    {
      if (ups != null && ups.allI())
      {
        double bestScore = Double.NEGATIVE_INFINITY;
        HarmonyPair bestHP = null;
        ReductionRecordSet rrs = s.childPairMap.getReductionRecords(this);
        for (ReductionRecord rr : rrs)
        {
          SegmentPair sp = rr.segmentPair;
          Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(this);
          while (hpI.hasNext())
          {
            HarmonyPair hp = hpI.next();
            UrsatzPossibilitySet ups1 = hp.ups();
            if (ups1 != null && ups1.allI())
            {
              double d = sp.overallScore(hp) + rr.score + harmonyScore;
              if (d > bestScore)
              {
                bestScore = d;
                bestHP = hp;
              }
            }
          }
        }
        return new BestScoreResult(bestScore,bestHP);
      }
      else
        return new BestScoreResult(Double.NEGATIVE_INFINITY,null);
    }
    else if (up.isSingle())
    {
      if (ups != null && ups.contains(up))
        return new BestScoreResult(bestOverallScore,bestScoringHP);
      else
        return new BestScoreResult(Double.NEGATIVE_INFINITY,null);
    }
    else
    {
      double bestScore = Double.NEGATIVE_INFINITY;
      HarmonyPair bestHP = null;
      ReductionRecordSet rrs = s.childPairMap.getReductionRecords(this);
      for (ReductionRecord rr : rrs)
      {
        SegmentPair sp = rr.segmentPair;
        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(this);
        while (hpI.hasNext())
        {
          HarmonyPair hp = hpI.next();
          UrsatzPossibilitySet ups1 = hp.ups();
          if (ups1 != null && ups1.contains(up))
          {
            double d = sp.overallScore(hp) + rr.score + harmonyScore;
            if (d > bestScore)
            {
              bestScore = d;
              bestHP = hp;
            }
          }
        }
      }
      return new BestScoreResult(bestScore,bestHP);
    }
  }

  double bestOverallScore( Set<ReductionRecord> rrs, HarmonyPair hp, UrsatzPossibility up1, UrsatzPossibility up2 )
  {
    // Maximum over the given records of the segment pair's score for the fixed hp with up1 and
    // up2, plus the record and harmony scores; an empty set yields negative infinity.
    double bestScore = Double.NEGATIVE_INFINITY;
    for (ReductionRecord rr : rrs)
    {
      SegmentPair sp = rr.segmentPair;
      double d = sp.overallScore(hp,up1,up2) + rr.score + harmonyScore;
      if (d > bestScore)
        bestScore = d;
    }
    return bestScore;
  }

  /****************************************************************************/
  /************************** Serialization Methods ***************************/
  /****************************************************************************/

  public static Harmony readFromUnweighted( DataInputStream input )
    throws IOException
  {
    // Unweighted data holds only the count and pitch-class bits, so both scores start at negative
    // infinity and no Ursatz set is attached.
    int np = input.readInt();
    short v = input.readShort();
    return new Harmony(np,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY,v,null);
  }

}
