/*
 * Represents one search step that picks which pair of child UrsatzPossibilities explains this
 * record's own UrsatzPossibility over a pair of segments and harmonies. The constructor tries
 * every pairing from the two child harmonies' possibility sets. It keeps pairs whose join equals
 * the record's possibility and whose score from bestOverallScore is finite, and sorts them best
 * first. extend1 turns the pair at index into an AnalysisRecord5 and also returns a successor
 * AnalysisRecord4a that shares the same sorted array at index + 1, so alternatives are offered in
 * falling score order. The other overrides supply accessors, diagnostic printing, or an exception.
 */
package norvaren;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AnalysisRecord4a extends AnalysisRecord {

    /**
     * One candidate child pairing with its score. The natural order puts higher scores first and
     * breaks ties by comparing up1, then up2, which is the order the TreeSet in the constructor
     * relies on.
     */
    class UrsatzPossibilityPairRecord implements Comparable<UrsatzPossibilityPairRecord>
    {
        UrsatzPossibility up1;
        UrsatzPossibility up2;
        double score;

        UrsatzPossibilityPairRecord(
                UrsatzPossibility up1_, UrsatzPossibility up2_, double score_)
        {
            up1 = up1_;
            up2 = up2_;
            score = score_;
        }
        
        @Override
        public int compareTo(UrsatzPossibilityPairRecord other)
        {
            // Arguments are swapped to sort in descending order: with this.score 3.0 and
            // other.score 5.0, Double.compare(5.0, 3.0) is positive, so this record sorts after
            // the better one.
            int i = Double.compare(other.score, score);
            if (i != 0) return i;
            i = up1.compareTo(other.up1);
            if (i != 0) return i;
            return up2.compareTo(other.up2);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof UrsatzPossibilityPairRecord)
            {
                UrsatzPossibilityPairRecord upr = (UrsatzPossibilityPairRecord) o;
                return score == upr.score
                       && up1.equals(upr.up1)
                       && up2.equals(upr.up2);
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 43 * hash + (this.up1 != null ? this.up1.hashCode() : 0);
            hash = 43 * hash + (this.up2 != null ? this.up2.hashCode() : 0);
            // Folds the 64 bits of the double into an int by XOR-ing the high and low halves, the
            // same mixing Double.hashCode uses.
            hash = 43 * hash + (int) (Double.doubleToLongBits(this.score) ^ (Double.doubleToLongBits(this.score) >>> 32));
            return hash;
        }
    }
    
    ARInfo arInfo;
    ReductionRecordSet reductionRecords;
    SegmentPair segmentPair;
    HarmonyPair harmonyPair;
    /**
     * Sorted candidates, best first; successors made by extend1 hold this same array and differ
     * only in index.
     */
    UrsatzPossibilityPairRecord[] ups;
    /**
     * Position of the current candidate in ups; -1 marks a record built when a child harmony had
     * no possibility set, and the child-UP getters then return null.
     */
    int index;

    AnalysisRecord4a(ARInfo ari,
                     ReductionRecordSet rrs,
                     SegmentPair sp,
                     HarmonyPair hp)
    {
        arInfo = ari;
        reductionRecords = rrs;
        segmentPair = sp;
        harmonyPair = hp;

        Segment s1 = sp.firstSegment;
        Segment s2 = sp.secondSegment;
        Harmony h1 = hp.firstHarmony;
        Harmony h2 = hp.secondHarmony;

        UrsatzPossibilitySet ups1 = h1.ups;
        UrsatzPossibilitySet ups2 = h2.ups;

        UrsatzPossibility up = ari.ursatzPossibility;

        // With no possibilities on either child, nothing can be paired, so the record gets an
        // empty array and the lowest possible score.
        if ((ups1 == null) || (ups2 == null))
        {
            ups = new UrsatzPossibilityPairRecord[0];
            index = -1;
            bestScore = Double.NEGATIVE_INFINITY;
            return;
        }

        SortedSet<UrsatzPossibilityPairRecord> ups0
            = new TreeSet<UrsatzPossibilityPairRecord>();
        // Scoring goes through this record's own harmony, not through either child harmony.
        Harmony h = arInfo.harmony;

        for (UrsatzPossibility up1 : ups1)
        {
            for (UrsatzPossibility up2 : ups2)
            {
                // Keep only child pairs whose joined UrsatzPossibility
                // matches this record's UrsatzPossibility.

                if (up.equals(up1.join(up2)))
                {
                    // A score of negative infinity means the pairing is impossible, so it is never
                    // stored.
                    double sc = h.bestOverallScore(rrs, hp, up1, up2);
                    if (sc != Double.NEGATIVE_INFINITY)
                    {
                        ups0.add(new UrsatzPossibilityPairRecord(up1, up2, sc));
                    }
                }
            }
        }

        // After this copy, ups[0] holds the highest score; index starts at 0 even when the array
        // is empty.
        ups = ups0.toArray(new UrsatzPossibilityPairRecord[ups0.size()]);
        index = 0;

        if (ups.length > 0)
        {
            bestScore = ups[0].score;
        }
        else
        {
            bestScore = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Successor constructor used only by extend1; i must be a valid position in ups. Because the
     * array is sorted, each successor's bestScore is no greater than that of the record before it.
     */
    private AnalysisRecord4a(ARInfo ari,
                             ReductionRecordSet rrs,
                             SegmentPair sp,
                             HarmonyPair hp,
                             UrsatzPossibilityPairRecord[] ups,
                             int i)
    {
        arInfo = ari;
        reductionRecords = rrs;
        segmentPair = sp;
        harmonyPair = hp;

        this.ups = ups;
        index = i;

        bestScore = ups[i].score;
    }

    @Override
    Segment getSegment()
    {
        return arInfo.segment;
    }

    @Override
    Harmony getHarmony()
    {
        return arInfo.harmony;
    }

    @Override
    UrsatzPossibility getUrsatzPossibility()
    {
        return arInfo.ursatzPossibility;
    }

    @Override
    ReductionRecordSet getReductionRecords()
    {
        return reductionRecords;
    }

    @Override
    SegmentPair getSegmentPair()
    {
        return segmentPair;
    }

    @Override
    HarmonyPair getHarmonyPair()
    {
        return harmonyPair;
    }

    @Override
    UrsatzPossibility getFirstChildUP()
    {
        if (index >= 0)
        {
            return ups[index].up1;
        }

        return null;
    }

    @Override
    UrsatzPossibility getSecondChildUP()
    {
        if (index >= 0)
        {
            return ups[index].up2;
        }

        return null;
    }

    /**
     * This record names its children only by UrsatzPossibility through getFirstChildUP and
     * getSecondChildUP; no child records exist at this stage.
     */
    @Override
    AnalysisRecord getFirstChild()
    {
        return null;
    }

    @Override
    AnalysisRecord getSecondChild()
    {
        return null;
    }
    
    /**
     * Never complete: the search must call extend1 to turn the current candidate into an
     * AnalysisRecord5.
     */
    @Override
    boolean isComplete()
    {
        return false;
    }

    /**
     * Example: with three candidates at index 1, this returns an AnalysisRecord5 for candidate 1
     * and a new AnalysisRecord4a at index 2; at index 2 the second element of the pair is null,
     * because no alternatives remain. The AnalysisRecord5 is given bestScore, which is the current
     * candidate's score.
     */
    @Override
    AnalysisRecordPair extend1(boolean ursatzOnly)
    {
        UrsatzPossibility up1 = ups[index].up1;
        UrsatzPossibility up2 = ups[index].up2;

        if (index < ups.length - 1)
        {
            return new AnalysisRecordPair(
                         new AnalysisRecord5(
                                 arInfo,
                                 reductionRecords,
                                 harmonyPair,
                                 bestScore,
                                 up1,
                                 up2),
                         new AnalysisRecord4a(
                                 arInfo,
                                 reductionRecords,
                                 segmentPair,
                                 harmonyPair,
                                 ups,
                                 index + 1));
        }

        return new AnalysisRecordPair(
                     new AnalysisRecord5(
                             arInfo,
                             reductionRecords,
                             harmonyPair,
                             bestScore,
                             up1,
                             up2),
                     null);
    }

    @Override
    void addPrint(List<StringBuilder> sbs)
    {
        if (sbs.size() < 1)
        {
            sbs.add(new StringBuilder());
        }

        MatrixCell cell = arInfo.segment.cell;
        short col = cell.column;
        short row = cell.row;

        // The label is the column alone when row is 0; otherwise it is the range
        // column-(column+row). For column 3 and row 2 it begins "3-5 ", followed by the duration.
        String s = Integer.toString(col)
                   + ((row > 0) ? "-"
                      + Integer.toString(col + row) : "")
                   + " " + cell.duration;
        int sL = s.length();

        StringBuilder sb = sbs.get(0);
        sb.append(s);

        // Pads short strings to 12 characters; longer strings are appended whole and push later
        // text to the right.
        while (sL++ < 12)
        {
            sb.append(" ");
        }

        for (int i = 0; i < row; i++)
        {
            sb.append("            ");
        }

        if (sbs.size() < 2)
        {
            sbs.add(new StringBuilder());
        }

        sb = sbs.get(1);    // Harmony

        s = arInfo.harmony.toString();
        sL = s.length();
        sb.append(s);

        while (sL++ < 12)
        {
            sb.append(" ");
        }

        for (int i = 0; i < row; i++)
        {
            sb.append("            ");
        }

        // One line per note, in reverse order

        SNote[] sns = arInfo.segment.sNotes.toArray();

        for (int i = 0; i < sns.length; i++)
        {
            // A note line that does not exist yet is created with col blank slots first, so the
            // text lines up under the earlier columns.
            if (i + 2 >= sbs.size())
            {
                // Should happen only for i == sbs.size() - 2;

                sb = new StringBuilder();

                for (int j = 0; j < col; j++)
                {
                    sb.append("            ");
                }

                sbs.add(sb);
            }
            else
            {
                sb = sbs.get(i + 2);
            }

            s = sns[(sns.length - 1) - i].toString();
            sL = s.length();
            sb.append(s);

            while (sL++ < 12)
            {
                sb.append(" ");
            }

            for (int j = 0; j < row; j++)
            {
                sb.append("            ");
            }
        }

        // Lines below this segment's notes still need blanks. Starting j at -1 gives row + 1
        // slots: one for this cell's own slot and row more for its width.
        for (int i = (sns.length + 2); i < sbs.size(); i++)
        {
            sb = sbs.get(i);

            for (int j = -1; j < row; j++)
            {
                sb.append("            ");
            }
        }
    }

    @Override
    void makeSelectionString(StringBuilder sb)
    {
        // Selection strings are only made from other record kinds; reaching this is treated as an
        // error.
        throw new IllegalStateException(
                "Cannot make selection string from AnalysisRecord4");
    }

    @Override
    void printScores1()
    {
        // Prints, without a newline, the score followed by a bracketed summary: this cell's range,
        // segment id, harmony, the two child cell ranges, the child harmonies, and the current
        // index.
        MatrixCell cell = arInfo.segment.cell;
        MatrixCell cell1 = segmentPair.firstSegment.cell;
        MatrixCell cell2 = segmentPair.secondSegment.cell;

        System.out.print(
                new StringBuilder().append(bestScore).append(" ").append("[")
                                   .append(cell.column).append("-").append(cell.column
                                                                + cell.row).append(" ")
                                   .append(arInfo.segment.id).append(" ").append(
                                                      arInfo.harmony).append(
                                                      " ").append(
                                                      cell1.column).append("-").append(
                                                      cell1.column
                                                      + cell1.row).append(" ").append(
                                                      cell2.column).append("-").append(
                                                      cell2.column
                                                      + cell2.row).append(" ").append(
                                                      harmonyPair.firstHarmony)
                                   .append("-").append(
                                                      harmonyPair.secondHarmony)
                                   .append(" up").append(index).append("] ")
                                   .toString());
    }

    @Override
    void printDetailedScores()
    {
        MatrixCell cell = arInfo.segment.cell;
        Segment seg1 = segmentPair.firstSegment;
        Segment seg2 = segmentPair.secondSegment;
        MatrixCell cell1 = seg1.cell;
        MatrixCell cell2 = seg2.cell;

        // Picks the child possibilities of the current candidate so the line can show which
        // pairing this record stands for.
        UrsatzPossibility up1 = (ups == null) ? null : ups[index].up1;
        UrsatzPossibility up2 = (ups == null) ? null : ups[index].up2;

        // Unlike printScores1, this also prints the segments themselves, the record's
        // UrsatzPossibility (or "null"), and the current child pair, and it ends the line.
        System.out.println("AR4a "
                + "[" + cell.column + "-" + (cell.column + cell.row) + " "
                + arInfo.segment.id + " " + arInfo.segment + " " + arInfo.harmony + " "
                + cell1.column + "-" + ((arInfo.ursatzPossibility == null) ? "null"
                                        : arInfo.ursatzPossibility) + cell1.column + "-" + (cell1.column + cell1.row) + " "
                + cell2.column + "-" + (cell2.column + cell2.row) + " "
                + seg1 + "-" + seg2 + " "
                + harmonyPair.firstHarmony + "-" + harmonyPair.secondHarmony
                + " ups" + index + " " + up1 + "-" + up2 + "] "
                + bestScore);
    }

    @Override
    Segment fillMatrix(MatrixCell[][] matrix)
    {
        // Filling the matrix is not supported at this stage of the search, so any call fails
        // immediately.
        throw new RuntimeException("fillMatrix called on AnalysisRecord4a");
    }
}
