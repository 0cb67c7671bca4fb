package norvaren;

import java.util.NavigableSet;
import java.util.TreeSet;

/**
   Find best analysis in a prescribed reduction matrix, using best-first search, 
   returning results smart-queue style.
  */
public class AnalysisBFS
{
   AnalysisBFS(ReductionMatrix reductionMatrix)
   {
      new SegmentAnalysisAnnotation().annotate(reductionMatrix);
      agenda = new TreeSet<AnalysisRecord>();
      // The search starts from the cell spanning the whole piece, the top-right corner of the
      // square matrix. With no segments there, the agenda stays empty and nextBest gives null.
      MatrixCell top = reductionMatrix.matrix[0][reductionMatrix.matrix.length-1];
      if (!top.segments.isEmpty())
         agenda.add(new AnalysisRecord1(top));
      selections = new Selections();
   }

   /**
      Return next best analysis.
      If ursatzOnly == true, don't go beyond an Ursatz. If it's false,
      no restrictions on the harmonic progression.
     */
   AnalysisRecord nextBest(boolean ursatzOnly)
   {
      AnalysisRecord ar = null;
      boolean more = !agenda.isEmpty();
      while(more)
      {
         ar = agenda.pollFirst();

         // A complete record is returned only if Selections accepts it; a rejected complete record
         // is extended like an incomplete one.
         if (ar.isComplete() && selections.addSelection(ar))
            more = false; // done
         else
         {
            AnalysisRecordPair arp = ar.extend(ursatzOnly);
            if (arp != null)
            {
               if (arp.best != null)
                  agenda.add(arp.best);
               if (arp.rest != null)
                  agenda.add(arp.rest);
            }
            more = !agenda.isEmpty();
            // When the agenda runs dry there are no more analyses.
            if (!more)
               ar = null;
         }
      }

      return ar;
   }

   AnalysisRecord nextBestVerbose()
   {
      AnalysisRecord ar = null;
      boolean more = !agenda.isEmpty();
      while(more)
      {
         ar = agenda.pollFirst();
         System.out.println();
         System.out.println("Polled analysis");
         ar.printDetailedScores();

         if (ar.isComplete() && selections.addSelection(ar))
         {
            System.out.println("Analysis complete.");
            more = false; // done
         }
         else
         {
            System.out.println("Extending");
            // Unlike nextBest, this always extends with ursatzOnly set to true.
            AnalysisRecordPair arp = ar.extend(true);
            if (arp != null)
            {
               if (arp.best != null)
               {
                  System.out.println("Adding best result");
                  arp.best.printDetailedScores();
                  agenda.add(arp.best);
               }
               if (arp.rest != null)
               {
                  System.out.println("Adding rest result");
                  arp.rest.printDetailedScores();
                  agenda.add(arp.rest);
               }
            }
            more = !agenda.isEmpty();
            if (!more)
               ar = null;
         }
      }

      return ar;
   }

   /// smart queue -- treeset implementation
   NavigableSet<AnalysisRecord> agenda;

   Selections selections;
}
