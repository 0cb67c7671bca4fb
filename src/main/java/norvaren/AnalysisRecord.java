/*
 * An abstract scored analysis record with several concrete kinds, where an AnalysisRecord5 holds a
 * first and second child record, so nested records form a tree. Callers extend a record into an
 * AnalysisRecordPair of follow-on records, and results for ursatz-only extension are cached on the
 * record. compareTo orders records by descending bestScore and then by kind and structure, while
 * compareToNS and equals ignore the score. Once a record is complete it can be rendered as a
 * selection string or rebuilt as a new ReductionMatrix that subclasses mark through fillMatrix
 * before scores are computed.
 */
package norvaren;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JTextArea;

/**
 * Subclasses supply the parts through the abstract getters, and the comparisons call only the
 * getters that match the kind they have already tested for. Two records that are equal under
 * equals can still differ under compareTo, because only compareTo looks at bestScore.
 */
public abstract class AnalysisRecord implements Comparable<AnalysisRecord>
    {
    /**
     * The first key in compareTo, with higher scores sorting first, and the bound that extend
     * checks each extension's score against.
     */
    double bestScore;
    /**
     * Filled on the first ursatzOnly extend and reused afterwards; a pair whose best is null
     * records that extend1 found nothing, so that answer is also remembered.
     */
    AnalysisRecordPair extensionU =                          // cached result of extend1 when extending with ursatzOnly
        null;
    
    abstract Segment getSegment ();
    
    abstract Harmony getHarmony ();
    
    abstract UrsatzPossibility getUrsatzPossibility ();
    
    abstract SortedSet<ReductionRecord> getReductionRecords ();
    
    abstract SegmentPair getSegmentPair ();
    
    abstract HarmonyPair getHarmonyPair ();
    
    abstract UrsatzPossibility getFirstChildUP ();
    
    abstract UrsatzPossibility getSecondChildUP ();
    
    abstract AnalysisRecord getFirstChild ();
    
    abstract AnalysisRecord getSecondChild ();
    
    abstract boolean isComplete ();

    /**
     * Returns follow-on records for this record, or null when there are none; ursatzOnly requests
     * are computed once per record and then served from extensionU.
     */
    AnalysisRecordPair extend (boolean ursatzOnly)
        {
        AnalysisRecordPair result;
        
        // Only ursatzOnly results are cached, so a call with false always runs extend1 again.
        if (ursatzOnly)
            {
            // First ursatzOnly call: compute and store, turning a null result into an empty pair
            // so that later calls can tell "none" apart from "not yet computed".
            if (extensionU == null)
                {
                // Later ursatzOnly calls return the same cached pair object, or null when the
                // cached pair has no best.
                result = extend1 (ursatzOnly);
                
                // The empty pair is stored, but null is still returned for this call.
                if (result == null)
                    extensionU = new AnalysisRecordPair (null, null);
                else
                    extensionU = result;
                }
            else
                if (extensionU.best == null)
                    result = null;
                else
                    result = extensionU;
            }
        else
            result = extend1 (ursatzOnly);
        
        // Diagnostic check: an extended record is expected never to score above the record it came
        // from, so both the best and the rest records of the pair are tested and, if either
        // exceeds the bound, both sets of detailed scores are printed.
        if (result != null)   // debug
            {
            // The 1e-7 tolerance absorbs rounding: with bestScore 0.5, a best of 0.50000005
            // exceeds it by 5e-8 and prints nothing, while 0.5000002 exceeds it by 2e-7 and
            // triggers the printout.
            if (result.best != null  &&  result.best.bestScore - bestScore > .0000001)
                {
                System.out.println ("Extension fault on best !!!!!!!!!!!");
                System.out.println ("Original:");
                printDetailedScores ();
                System.out.println ("==============================");
                System.out.println ("Best:");
                result.best.printDetailedScores ();
                System.out.println ();
                System.out.println ();
                }
            
            if (result.rest != null  &&  result.rest.bestScore - bestScore > .0000001)
                {
                System.out.println ("Extension fault on rest !!!!!!!!!!!");
                System.out.println ("Original:");
                printDetailedScores ();
                System.out.println ("==============================");
                System.out.println ("Rest:");
                result.rest.printDetailedScores ();
                System.out.println ();
                System.out.println ();
                }
            }
        
        return result;
        }
    
    /**
     * Does the actual extension work that extend wraps; a null return means there is nothing to
     * extend to.
     */
    abstract AnalysisRecordPair extend1 (boolean ursatzOnly);
    
    /**
     * Appends this record's text to the shared line builders, so records printed in the same round
     * are laid out together in one block of lines.
     */
    abstract void addPrint (List<StringBuilder> sbs);
    
    /**
     * Replaces the text area's contents with the record tree printed one level per round, starting
     * from this record alone. Example: a root AnalysisRecord5 with leaf A and AnalysisRecord5 B
     * (children C and D) prints [root], then [A, B], then [A, C, D], and stops there.
     */
    void printTo (JTextArea t)
        {
        List<AnalysisRecord> ars = new ArrayList ();
        List<AnalysisRecord> newArs = new ArrayList ();
        
        // Cleared first because every later write appends.
        t.setText ("");
        newArs.add (this);
        // The next level is larger only when the current level contained an AnalysisRecord5, so
        // the loop ends after printing the first level that has no AnalysisRecord5 in it. The list
        // starts empty so that the first round, holding only this record, always runs.
        while (newArs.size() > ars.size())
            {
            ars = newArs;
            newArs = new ArrayList ();
            
            // New builders for each round, so each level is printed as its own block of lines.
            List<StringBuilder> sbs = new ArrayList ();
            
            for (AnalysisRecord ar : ars)
                {
                ar.addPrint (sbs);
                // An AnalysisRecord5 is replaced in the next level by its two children in
                // first-then-second order. Any other record is carried forward unchanged and
                // printed again in every later round, which keeps the records lined up level by
                // level.
                if (ar instanceof AnalysisRecord5)
                    {
                    AnalysisRecord5 ar5 = (AnalysisRecord5) ar;
                    newArs.add (ar5.firstChild);
                    newArs.add (ar5.secondChild);
                    }
                else
                    newArs.add (ar);
                }
            
            for (StringBuilder sb : sbs)
                t.append (sb.toString() + "\n");
            }
        }
    
    /**
     * Does the same level-by-level printing as printTo, but writes to standard output and starts
     * with a line holding bestScore.
     */
    void print ()
        {
        System.out.println ("Score " + bestScore);
        List<AnalysisRecord> ars = new ArrayList ();
        List<AnalysisRecord> newArs = new ArrayList ();
        
        newArs.add (this);
        while (newArs.size() > ars.size())
            {
            ars = newArs;
            newArs = new ArrayList ();
            
            List<StringBuilder> sbs = new ArrayList ();
            
            for (AnalysisRecord ar : ars)
                {
                ar.addPrint (sbs);
                if (ar instanceof AnalysisRecord5)
                    {
                    AnalysisRecord5 ar5 = (AnalysisRecord5) ar;
                    newArs.add (ar5.firstChild);
                    newArs.add (ar5.secondChild);
                    }
                else
                    newArs.add (ar);
                }
            
            for (StringBuilder sb : sbs)
                System.out.println (sb.toString());
            }
        }
    
    /**
     * Records are ordered by descending bestScore, then by kind, then by the kind's own parts.
     * This is the order a SortedSet of records uses, so two records that compare as 0 count as
     * duplicates there.
     */
    @Override
    public int compareTo (AnalysisRecord ar)
        {
        int i;
        UrsatzPossibility upThis;
        UrsatzPossibility upAR;
        
        // Scores are equal only under exact double equality. Otherwise the result is
        // Double.compare with the arguments swapped, so a higher score sorts first: with this at
        // 0.9 and ar at 0.5 the result is negative and this comes first.
        if (ar.bestScore == bestScore)
            if (this instanceof AnalysisRecord1)
                if (ar instanceof AnalysisRecord1)
                    return getSegment().compareTo (ar.getSegment());
                else
                    return -1;
            else if (ar instanceof AnalysisRecord1)
                return 1;
            else if (this instanceof AnalysisRecord2)
                if (ar instanceof AnalysisRecord2)
                    {
                    i = getSegment().compareTo (ar.getSegment());
                    if (i != 0)
                        return i;
                    else
                        return getHarmony().compareTo (ar.getHarmony());
                    }
                else
                    return -1;
            else if (ar instanceof AnalysisRecord2)
                return 1;
            else if (this instanceof AnalysisRecord2a)
                if (ar instanceof AnalysisRecord2a)
                    {
                    i = getSegment().compareTo (ar.getSegment());
                    if (i != 0)
                        return i;
                    
                    i = getHarmony().compareTo (ar.getHarmony());
                    if (i != 0)
                        return i;
                    
                    // A null ursatz possibility sorts before a non-null one.
                    upThis = getUrsatzPossibility();
                    upAR = ar.getUrsatzPossibility();
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        return upThis.compareTo (upAR);
                    }
                else
                    return -1;
            else if (ar instanceof AnalysisRecord2a)
                return 1;
            else if (this instanceof AnalysisRecord3)
                if (ar instanceof AnalysisRecord3)
                    {
                    i = getSegment().compareTo (ar.getSegment());
                    if (i != 0)
                        return i;
                    
                    i = getHarmony().compareTo (ar.getHarmony());
                    if (i != 0)
                        return i;
                    
                    upThis = getUrsatzPossibility();
                    upAR = ar.getUrsatzPossibility();
                    // When both ursatz possibilities are null the method returns 0 at once, so the
                    // segment pair is not compared. The same early 0 occurs at each later null
                    // check, which skips the keys that follow it.
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        {
                        i = upThis.compareTo (upAR);
                        if (i != 0)
                            return i;
                        }

                    SegmentPair spThis = getSegmentPair();
                    SegmentPair spAR = ar.getSegmentPair();
                    if (spThis == null)
                        if (spAR == null)
                            return 0;
                        else
                            return -1;
                    else if (spAR == null)
                        return 1;
                    else
                        return spThis.compareTo (spAR);
                    }
                else
                    return -1;
            else if (ar instanceof AnalysisRecord3)
                return 1;
            else if (this instanceof AnalysisRecord4)
                if (ar instanceof AnalysisRecord4)
                    {
                    i = getSegment().compareTo (ar.getSegment());
                    if (i != 0)
                        return i;
                    
                    i = getHarmony().compareTo (ar.getHarmony());
                    if (i != 0)
                        return i;
                    
                    upThis = getUrsatzPossibility();
                    upAR = ar.getUrsatzPossibility();
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        {
                        i = upThis.compareTo (upAR);
                        if (i != 0)
                            return i;
                        }
                    
                    SegmentPair spThis = getSegmentPair();
                    SegmentPair spAR = ar.getSegmentPair();
                    if (spThis == null)
                        if (spAR == null)
                            return 0;
                        else
                            return -1;
                    else if (spAR == null)
                        return 1;
                    else
                        {
                        i = spThis.compareTo (spAR);
                        if (i != 0)
                            return i;
                        }

                    // AnalysisRecord4 adds the harmony pair as its final key, after segment,
                    // harmony, ursatz possibility and segment pair.
                    HarmonyPair hpThis = getHarmonyPair();
                    HarmonyPair hpAR = ar.getHarmonyPair();
                    if (hpThis == null)
                        if (hpAR == null)
                            return 0;
                        else
                            return -1;
                    else if (hpAR == null)
                        return 1;
                    else
                        return hpThis.compareTo (hpAR);
                    }
                else
                    return -1;
            else if (ar instanceof AnalysisRecord4)
                return 1;
            else if (this instanceof AnalysisRecord4a)
                if (ar instanceof AnalysisRecord4a)
                    {
                    i = getSegment().compareTo (ar.getSegment());
                    if (i != 0)
                        return i;
                    
                    i = getHarmony().compareTo (ar.getHarmony());
                    if (i != 0)
                        return i;
                    
                    upThis = getUrsatzPossibility();
                    upAR = ar.getUrsatzPossibility();
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        {
                        i = upThis.compareTo (upAR);
                        if (i != 0)
                            return i;
                        }
                    
                    SegmentPair spThis = getSegmentPair();
                    SegmentPair spAR = ar.getSegmentPair();
                    if (spThis == null)
                        if (spAR == null)
                            return 0;
                        else
                            return -1;
                    else if (spAR == null)
                        return 1;
                    else
                        {
                        i = spThis.compareTo (spAR);
                        if (i != 0)
                            return i;
                        }

                    HarmonyPair hpThis = getHarmonyPair();
                    HarmonyPair hpAR = ar.getHarmonyPair();
                    if (hpThis == null)
                        if (hpAR == null)
                            return 0;
                        else
                            return -1;
                    else if (hpAR == null)
                        return 1;
                    else
                        {
                        i = hpThis.compareTo (hpAR);
                        if (i != 0)
                            return i;
                        }
                    
                    // AnalysisRecord4a goes on to compare the second child's ursatz possibility
                    // before the first child's.
                    upThis = getSecondChildUP();
                    upAR = ar.getSecondChildUP();
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        {
                        i = upThis.compareTo (upAR);
                        if (i != 0)
                            return i;
                        }
                    
                    upThis = getFirstChildUP();
                    upAR = ar.getFirstChildUP();
                    if (upThis == null)
                        if (upAR == null)
                            return 0;
                        else
                            return -1;
                    else if (upAR == null)
                        return 1;
                    else
                        return upThis.compareTo (upAR);
                    }
                else
                    return -1;
            else if (ar instanceof AnalysisRecord4a)
                return 1;
            else
                {
                // Any record that falls through every kind test is cast to AnalysisRecord5, so
                // this comparison assumes every other kind is an AnalysisRecord5. A different
                // subclass would raise ClassCastException here.
                int s1 = ((AnalysisRecord5) this).size();
                int s2 = ((AnalysisRecord5) ar).size();
                // The larger size sorts first: sizes of 5 and 3 give -1, which places this record
                // ahead of ar.
                if (s1 > s2)
                    return -1;
                else if (s2 > s1)
                    return 1;
                else
                    {
                    // Children are compared with compareTo, so their own scores count: second
                    // children first, then first children.
                    i = ((AnalysisRecord5) this).secondChild.compareTo(((AnalysisRecord5) ar).secondChild);
                    if (i != 0)
                        return i;
                    else
                        return ((AnalysisRecord5) this).firstChild.compareTo(((AnalysisRecord5) ar).firstChild);
                    }
                }
        else
            return Double.compare (ar.bestScore, bestScore);
        }
    
    /**
     * Structural order with no reference to bestScore, used by equals. Segments are compared by
     * their sNotes field, not by Segment.compareTo, and the kind order and null handling follow
     * compareTo.
     */
    public int compareToNS (AnalysisRecord ar)
        {
        int i;
        UrsatzPossibility upThis;
        UrsatzPossibility upAR;
        
        if (this instanceof AnalysisRecord1)
            if (ar instanceof AnalysisRecord1)
                return getSegment().sNotes.compareTo (ar.getSegment().sNotes);
            else
                return -1;
        else if (ar instanceof AnalysisRecord1)
            return 1;
        else if (this instanceof AnalysisRecord2)
            if (ar instanceof AnalysisRecord2)
                {
                // From AnalysisRecord2 on, ties on sNotes fall back to harmony and then to the
                // kind's further parts, as in compareTo.
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                else
                    return getHarmony().compareTo (ar.getHarmony());
                }
            else
                return -1;
        else if (ar instanceof AnalysisRecord2)
            return 1;
        else if (this instanceof AnalysisRecord2a)
            if (ar instanceof AnalysisRecord2a)
                {
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                
                i = getHarmony().compareTo (ar.getHarmony());
                if (i != 0)
                    return i;
                
                upThis = getUrsatzPossibility();
                upAR = ar.getUrsatzPossibility();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    return upThis.compareTo (upAR);
                }
            else
                return -1;
        else if (ar instanceof AnalysisRecord2a)
            return 1;
        else if (this instanceof AnalysisRecord3)
            if (ar instanceof AnalysisRecord3)
                {
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                
                i = getHarmony().compareTo (ar.getHarmony());
                if (i != 0)
                    return i;
                
                upThis = getUrsatzPossibility();
                upAR = ar.getUrsatzPossibility();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    {
                    i = upThis.compareTo (upAR);
                    if (i != 0)
                        return i;
                    }

                SegmentPair spThis = getSegmentPair();
                SegmentPair spAR = ar.getSegmentPair();
                if (spThis == null)
                    if (spAR == null)
                        return 0;
                    else
                        return -1;
                else if (spAR == null)
                    return 1;
                else
                    {
                    // Segment pairs are compared as the sNotes of the first segment and then of
                    // the second segment, not with SegmentPair.compareTo.
                    i = spThis.firstSegment.sNotes.compareTo (spAR.firstSegment.sNotes);
                    if (i != 0)
                        return i;
                    else
                        return spThis.secondSegment.sNotes.compareTo (spAR.secondSegment.sNotes);
                    }
                }
            else
                return -1;
        else if (ar instanceof AnalysisRecord3)
            return 1;
        else if (this instanceof AnalysisRecord4)
            if (ar instanceof AnalysisRecord4)
                {
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                
                i = getHarmony().compareTo (ar.getHarmony());
                if (i != 0)
                    return i;
                
                upThis = getUrsatzPossibility();
                upAR = ar.getUrsatzPossibility();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    {
                    i = upThis.compareTo (upAR);
                    if (i != 0)
                        return i;
                    }
                
                SegmentPair spThis = getSegmentPair();
                SegmentPair spAR = ar.getSegmentPair();
                if (spThis == null)
                    if (spAR == null)
                        return 0;
                    else
                        return -1;
                else if (spAR == null)
                    return 1;
                else
                    {
                    i = spThis.firstSegment.sNotes.compareTo (spAR.firstSegment.sNotes);
                    if (i != 0)
                        return i;
                    else
                        {
                        i = spThis.secondSegment.sNotes.compareTo (spAR.secondSegment.sNotes);
                        if (i != 0)
                            return i;
                        }
                    }

                // As in compareTo, the harmony pair is compared with its own compareTo.
                HarmonyPair hpThis = getHarmonyPair();
                HarmonyPair hpAR = ar.getHarmonyPair();
                if (hpThis == null)
                    if (hpAR == null)
                        return 0;
                    else
                        return -1;
                else if (hpAR == null)
                    return 1;
                else
                    return hpThis.compareTo (hpAR);
                }
            else
                return -1;
        else if (ar instanceof AnalysisRecord4)
            return 1;
        else if (this instanceof AnalysisRecord4a)
            if (ar instanceof AnalysisRecord4a)
                {
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                
                i = getHarmony().compareTo (ar.getHarmony());
                if (i != 0)
                    return i;
                
                upThis = getUrsatzPossibility();
                upAR = ar.getUrsatzPossibility();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    {
                    i = upThis.compareTo (upAR);
                    if (i != 0)
                        return i;
                    }
                
                SegmentPair spThis = getSegmentPair();
                SegmentPair spAR = ar.getSegmentPair();
                if (spThis == null)
                    if (spAR == null)
                        return 0;
                    else
                        return -1;
                else if (spAR == null)
                    return 1;
                else
                    {
                    i = spThis.firstSegment.sNotes.compareTo (spAR.firstSegment.sNotes);
                    if (i != 0)
                        return i;
                    else
                        {
                        i = spThis.secondSegment.sNotes.compareTo (spAR.secondSegment.sNotes);
                        if (i != 0)
                            return i;
                        }
                    }

                HarmonyPair hpThis = getHarmonyPair();
                HarmonyPair hpAR = ar.getHarmonyPair();
                if (hpThis == null)
                    if (hpAR == null)
                        return 0;
                    else
                        return -1;
                else if (hpAR == null)
                    return 1;
                else
                    {
                    i = hpThis.compareTo (hpAR);
                    if (i != 0)
                        return i;
                    }
                
                upThis = getSecondChildUP();
                upAR = ar.getSecondChildUP();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    {
                    i = upThis.compareTo (upAR);
                    if (i != 0)
                        return i;
                    }
                
                upThis = getFirstChildUP();
                upAR = ar.getFirstChildUP();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    return upThis.compareTo (upAR);
                }
            else
                return -1;
        else if (ar instanceof AnalysisRecord4a)
            return 1;
        else
            {
            // AnalysisRecord5 still sorts the larger size first, but then compares its own segment
            // sNotes, harmony and ursatz possibility before the children.
            int s1 = ((AnalysisRecord5) this).size();
            int s2 = ((AnalysisRecord5) ar).size();
            if (s1 > s2)
                return -1;
            else if (s2 > s1)
                return 1;
            else
                {
                i = getSegment().sNotes.compareTo (ar.getSegment().sNotes);
                if (i != 0)
                    return i;
                
                i = getHarmony().compareTo (ar.getHarmony());
                if (i != 0)
                    return i;
                
                upThis = getUrsatzPossibility();
                upAR = ar.getUrsatzPossibility();
                if (upThis == null)
                    if (upAR == null)
                        return 0;
                    else
                        return -1;
                else if (upAR == null)
                    return 1;
                else
                    {
                    i = upThis.compareTo (upAR);
                    if (i != 0)
                        return i;
                    }

                // The children are compared with compareTo rather than compareToNS, so for this
                // kind the children's bestScore takes part in equality.
                i = ((AnalysisRecord5) this).secondChild.compareTo(((AnalysisRecord5) ar).secondChild);
                if (i != 0)
                    return i;
                else
                    return ((AnalysisRecord5) this).firstChild.compareTo(((AnalysisRecord5) ar).firstChild);
                }
            }
        }
    
    @Override
    public boolean equals (Object o)
        {
        // The argument's compareToNS is called with this, so equality ignores bestScore and rests
        // on compareToNS.
        if (o instanceof AnalysisRecord)
            return ((AnalysisRecord) o).compareToNS (this) == 0;
        else
            return false;
        }

    @Override
    public int hashCode ()
        {
        // The hash is the same for every record, since equals ignores bestScore and the fields it
        // compares may not have hashes that agree with their compareTo.
        // Changing the fields that equals looks at does not change the hash.
        return 5;
        }

    /**
     * Requires a complete record and throws IllegalStateException otherwise; the text is built by
     * the subclass through makeSelectionString.
     */
    String selectionString ()
        {
        if (! isComplete())
            throw new IllegalStateException ("Attempting to create matrix from");
        
        StringBuilder sb = new StringBuilder();
        makeSelectionString (sb);
        return sb.toString();
        }
    
    /**
     * Appends this record's part of the selection text to the shared builder.
     */
    abstract void makeSelectionString (StringBuilder sb);
    
    abstract void printScores1 ();

    abstract void printDetailedScores ();
    
    /**
     * Prints the subclass's score line and ends it with a newline.
     */
    void printScores ()
        {
        printScores1 ();
        System.out.println();
        }

    /**
     * Builds a new ReductionMatrix that has the same shape and settings as the one behind this
     * record's segment, with this analysis written into it, and returns null when the record is
     * not complete.
     */
    ReductionMatrix asReductionMatrix ()
        {
        ReductionMatrix result = null;
        
        if (isComplete())
            {
            Segment s = getSegment();
            // The source matrix is reached through the segment's cell, so the record's segment
            // must belong to a matrix.
            ReductionMatrix rm = s.cell.reductionMatrix;
            MatrixCell[][] matrix = rm.matrix;
            // Same column count, metre, tonic and name as the source. The six limits below are
            // copied one by one, and the rest of the new matrix starts empty.
            result = new ReductionMatrix (matrix.length, rm.metre, rm.tonic, rm.name);
            result.notesLimit = rm.notesLimit;
            result.voiceJunctionLimit = rm.voiceJunctionLimit;
            result.divisionLimit = rm.divisionLimit;
            result.syncopationLimit = rm.syncopationLimit;
            result.ratioLowerLimit = rm.ratioLowerLimit;
            result.ratioUpperLimit = rm.ratioUpperLimit;

            // Only row 0 is seeded, one new cell per column carrying the source column's duration.
            // The other rows are left for fill to build.
            for (int c=0;  c<matrix.length;  c++)
                {
                result.matrix[c][0] = new MatrixCell (result, (short) c, (short) 0);
                result.matrix[c][0].duration = rm.matrix[c][0].duration;
                }
            
            result.fill();
            
            // Runs after fill so the subclass marks the analysis on the filled matrix. The Segment
            // it returns is not used here.
            fillMatrix (result.matrix);
            
            // Postcontexts are found after fillMatrix has written to the matrix, working from the
            // last column down to column 2. Columns 0 and 1 get no AvailablePostcontexts here.
            for (int c=matrix.length-1;  c>1;  c--)
                {
                result.availablePostcontexts[c] = new AvailablePostcontexts();
                result.availablePostcontexts[c].findAvailableContexts (result.matrix, c);
                }
            
            // Scores are computed last, once the cells and postcontexts are in place.
            result.computeScores ();
            }
        
        return result;
        }
    
    /**
     * Writes this record's structure into the given matrix and returns a Segment.
     */
    abstract Segment fillMatrix (MatrixCell[][] matrix);
    } // end class AnalysisRecord
