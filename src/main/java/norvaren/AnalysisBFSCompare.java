/*
 * Runs two best-first searches side by side over two reduction matrices and prints how they
 * diverge. The constructor annotates each matrix and seeds each agenda, and nextBestVerbose then
 * extends whichever current record scores higher and polls that agenda for the next one. Records
 * of the first search whose segment holds four fixed notes wait in arsToMatch until the second
 * search reaches an equal record. Each search keeps its own Selections, and the first complete
 * record accepted by either is returned.
 */
package norvaren;

import java.text.ParseException;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   Like AnalysisBFS, but runs two analyses. Intended as a debugging aid.
  */
public class AnalysisBFSCompare
{
   AnalysisBFSCompare(ReductionMatrix reductionMatrix1, ReductionMatrix reductionMatrix2)
   {
      // Each matrix is annotated before its seed record is built from its top-right cell,
      // [0][length-1].
      new SegmentAnalysisAnnotation().annotate(reductionMatrix1);
      agenda1 = new TreeSet<AnalysisRecord>();
      agenda1.add(new AnalysisRecord1(reductionMatrix1.matrix[0][reductionMatrix1.matrix.length-1]));
      selections1 = new Selections();

      new SegmentAnalysisAnnotation().annotate(reductionMatrix2);
      agenda2 = new TreeSet<AnalysisRecord>();
      agenda2.add(new AnalysisRecord1(reductionMatrix2.matrix[0][reductionMatrix2.matrix.length-1]));
      selections2 = new Selections();
   }

   AnalysisRecord nextBestVerbose()
   {
      // notes of the segment whose analyses are tracked
      SNoteSet ss = new SNoteSet();
      // A ParseException is only logged, and ss then keeps the notes added before the failing one.
      try
      {
         ss.add(new Note(new Pitch("F4")));
         ss.add(new Note(new Pitch("C5")));
         ss.add(new Note(new Pitch("F5")));
         ss.add(new Note(new Pitch("A5")));
      }
      catch (ParseException ex)
      {
         Logger.getLogger(AnalysisBFSCompare.class.getName()).log(Level.SEVERE, null, ex);
      }

      // Each agenda must hold a record here, since ar1 and ar2 are used at once without a null
      // check.
      AnalysisRecord ar1 = agenda1.pollFirst();
      AnalysisRecord ar2 = agenda2.pollFirst();

      NavigableSet<AnalysisRecord> arsToMatch = new TreeSet<AnalysisRecord>();
      if (ar1.getSegment().sNotes.equals(ss))
         arsToMatch.add(ar1);

      int leading = 0;

      double ar1Score = ar1.bestScore;
      double ar2Score = ar2.bestScore;
      boolean more = true;
      while(more)
      {
         // The && means addSelection runs only for complete records; when the first search
         // completes, the second is checked just to report, and ar1 is returned.
         if (ar1.isComplete() && selections1.addSelection(ar1))
         {
            System.out.println("Analysis complete at 1.");
            if (ar2.isComplete() && selections2.addSelection(ar2))
               System.out.println("Analysis complete at 2.");
            return ar1;
         }

         if (ar2.isComplete() && selections2.addSelection(ar2))
         {
            System.out.println("Analysis complete at 2.");
            return ar2;
         }

         // This block only prints, listing pending tracked records and flagging any that equal the
         // current second-search record.
         if (!arsToMatch.isEmpty())
         {
            System.out.println("Trying to match " + arsToMatch.size() + " analyses.");
            for (AnalysisRecord ar : arsToMatch)
            {
               ar.printDetailedScores();
               if (ar2.equals(ar))
               {
                  System.out.println("FOUND -------------------");
               }
               System.out.println("----------------");
            }
            if (ar2.getSegment().sNotes.equals(ss))
            {
               System.out.println("********************************");
               System.out.println("Current ar2 candidate");
               ar2.printDetailedScores();
               System.out.println();
            }
         }
         // Ties within 0.001 go to the first search: with ar1Score 0.500 and ar2Score 0.5005 the
         // difference is -0.0005, above -0.001, so ar1 is extended.
         if (ar1Score - ar2Score > -0.001)
         {
            // Passing true keeps the extension within an Ursatz, as in the verbose AnalysisBFS
            // search.
            AnalysisRecordPair arp = ar1.extend(true);
            if (arp != null)
            {
               if (arp.best != null)
                  agenda1.add(arp.best);
               if (arp.rest != null)
                  agenda1.add(arp.rest);
            }
            // pollFirst may return null on an empty agenda; the search then ends without a result.
            ar1 = agenda1.pollFirst();
            if (ar1 == null)
               return null;
            if (ar1.getSegment().sNotes.equals(ss))
            {
               arsToMatch.add(ar1);
               // A newly tracked record is removed again at once when it equals the current
               // second-search record.
               if (ar2.getSegment().sNotes.equals(ss))
               {
                  for (Iterator<AnalysisRecord> ir = arsToMatch.iterator(); ir.hasNext();)
                  {
                     if (ar2.equals(ir.next()))
                        ir.remove();
                  }
               }
            }
            ar1Score = ar1.bestScore;
            // A pending record scoring over 0.01 above ar2 counts as missed: 0.80 against an
            // ar2Score of 0.78 gives 0.02, so it is printed with both current records and dropped.
            if (!arsToMatch.isEmpty() && arsToMatch.first().bestScore - ar2Score > 0.01)
            {
               System.out.println("Missed ar1. Current ar1 score " + ar1Score + ". Missed score " + arsToMatch.first().bestScore);
               System.out.println("Missed ar1:");
               arsToMatch.first().printDetailedScores();
               System.out.println("+++++++++++++++++++++++++++++");

               System.out.println("Current ar1:");
               ar1.printDetailedScores();
               System.out.println("-----------------------------");
               System.out.println("Current ar2:");
               ar2.printDetailedScores();
               System.out.println();
               System.out.println();
               arsToMatch.pollFirst();
            }
         }
         else
         {
            AnalysisRecordPair arp = ar2.extend(true);
            if (arp != null)
            {
               if (arp.best != null)
                  agenda2.add(arp.best);
               if (arp.rest != null)
                  agenda2.add(arp.rest);
            }
            ar2 = agenda2.pollFirst();
            if (ar2 == null)
               return null;
            // Each new second-search record on the tracked notes clears every pending record equal
            // to it.
            if (ar2.getSegment().sNotes.equals(ss))
            {
               for (Iterator<AnalysisRecord> ir = arsToMatch.iterator(); ir.hasNext();)
               {
                  if (ar2.equals(ir.next()))
                     ir.remove();
               }
            }
            ar2Score = ar2.bestScore;
         }
         // After the null returns above, ar1 and ar2 are non-null here, so this holds and the loop
         // ends only through a return.
         more = !agenda1.isEmpty() && !agenda2.isEmpty() || ar1 != null && ar2 != null;
      }

      return null;
   }

   /// smart queue -- treeset implementations
   NavigableSet<AnalysisRecord> agenda1;
   Selections selections1;
   NavigableSet<AnalysisRecord> agenda2;
   Selections selections2;
}
