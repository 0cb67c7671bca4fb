package norvaren;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Scanner;

/**
 * A <code>ReductionSelector</code> links the <code>ReductionMatrix</code>
 * with an input form called a reduction file.  The reduction file starts
 * with a "total duration:" specification, followed by a number of pulses
 * separated by lines of three dashes (---).
 * Each pulse is a duration followed by a list of notes and bracketed
 * harmonies.  A prefix "^" or "v" is
 * used to force a note to be the highest or lowest note of the segment.
 */
public class ReductionSelector {
  
  /**
   * The input pulse descriptions.  They should be a series of lists of
   * notes and harmonies, in <code>Scanner</code> <code>String</code>
   * format, separated by lines starting with three dashes.
   */
  FileInputStream reduction;
  
  /**
   * Construct a <code>ReductionSelector</code> from the reduction file.
   * @param reductionFile the file whose format 
   * is described in the class description.
   * @throws FileNotFoundException if the file cannot be opened.
   */
  public ReductionSelector(File reductionFile) throws FileNotFoundException{
    reduction = new FileInputStream(reductionFile);
  }
  
  /**
   * Each pulse selects the cell at its starting column whose duration first reaches the pulse's
   * duration. It removes segments and harmonies that don't match the notes and harmony given for
   * the pulse, and then moves column past the span of that cell.
   */
  void selectReduction(ReductionMatrix rm)
          throws MusicDataFormatException, SelectionException {
    Scanner scanner = new Scanner(reduction);
    int column = 0;
    // The duration of the top cell spanning the whole piece, in matrix units.
    int dRatio = rm.matrix[0][rm.matrix.length-1].duration;
    float totalD = 0;
    // Tokens are skipped until "total"; input without it ends in NoSuchElementException.
    while (! scanner.next().equals("total")) {;}
    scanner.next("duration:");
    totalD = scanner.nextFloat();
    if (totalD==0) throw new MusicDataFormatException(
                    "Bad specification of total duration");
    // Converts file durations to matrix units. For example, a matrix total of 96 with a total
    // duration of 4 gives 24 per file unit.
    dRatio = Math.round(dRatio / totalD);
    while (scanner.hasNext()){
      Scanner lineScanner = new Scanner(scanner.nextLine());
      // "---" separates pulses and resets the column; the next pulse line continues from the
      // column left by the previous one.
      if (lineScanner.hasNext("---")) column = 0;
      else if (lineScanner.hasNextFloat()){
        boolean topRequired = false;
        boolean bottomRequired = false;
        float duration = lineScanner.nextFloat();
        int row = 0;
        int d = Math.round(duration*dRatio);
        String token;
        SNoteSet sns = new SNoteSet();
        PitchClassSet h = PitchClassSet.emptySet();
        while (lineScanner.hasNext()){
          token = lineScanner.next();
          try{
            switch (token.charAt(0)){
                case '^' :            // read topRequired note.
                  sns.add(new Note(token.substring(1)));
                  topRequired = true;
                  break;
                case 'v' :            // read bottomRequired note.
                  sns.add(new Note(token.substring(1)));
                  bottomRequired = true;
                  break;
                case '[':            // read harmony
                  token = token.substring(1);
                  // A bracketed harmony may spread over several tokens, and it ends at the first
                  // token whose last character is ']'. The loop relies on that closing bracket
                  // appearing.
                  while (token.charAt(token.length()-1) != ']'){
                    h.add(new PitchClass(token));
                    token = lineScanner.next();
                  }
                  h.add(new PitchClass(token.substring(0,token.length()-1)));
                  break;
                default :
	          sns.add(new Note(token));
            }
          }
          catch(ParseException ex){
            throw new MusicDataFormatException(ex);
          }
        }
        while (d > rm.matrix[column][row].duration) row++;
        MatrixCell cell = rm.matrix[column][row];
        cell.select();
        Iterator<Segment> i = cell.segments.iterator();
        while (i.hasNext()){
          Segment segment = i.next();
          SNoteSet sns2 = segment.sNotes;
          // If a specified note must be highest or lowest, check it and
          // remove the segment if it does not match.  Otherwise, remove
          // the segment if any specified note is not present.
          if (topRequired && 
                  ! sns2.highest().equals(sns.highest())
		  ) {
            i.remove();
            cell.segmentDeleted(segment);
          }
          else if (bottomRequired && 
                  ! sns2.lowest().equals(sns.lowest())
		  ) {
            i.remove();
            cell.segmentDeleted(segment);
          }
          else if (! sns2.containsAll(sns)) {
            i.remove();
            cell.segmentDeleted(segment);
          } 
          else{ // Segment survives so far....
            if (! h.isEmpty()){
              boolean simple = Tonality.simpleHarmony(h);
              // A harmony is kept only when adding the given harmony yields the same kind, simple
              // or complex, as the given harmony itself.
              for (Iterator<Harmony> iH = 
                      segment.childPairMap.harmonies().iterator();
	        iH.hasNext();){
                Harmony h2 = iH.next();
                if (! (simple && Tonality.simpleHarmony(h2.union(h))) &&
                    ! (!simple && Tonality.complexHarmony(h2.union(h)))
		  ) {
                  iH.remove();
                  cell.harmonyDeleted(segment, h2);
                }
              }
              // A segment left with no harmonies is useless, so it is removed too.
              if (segment.childPairMap.isEmpty()){
                i.remove();
	        cell.segmentDeleted(segment);
	      }
            }
          }
        }
        rm.doUpdates();
        // Row r spans r+1 columns, so the next pulse starts just after this cell.
        column = column + row + 1;
        if (cell.segments.isEmpty())
          throw new SelectionException("Selection failed. Segment "+
                  sns+ " " + h + " not found");
      }
    }
    // Final check for nonempty matrix
    if (rm.matrix[0][rm.matrix.length-1].segments.isEmpty())
      throw new SelectionException("Selection failed. Empty matrix.");
  }
  
  public class SelectionException extends Exception{
    public SelectionException(){super();}
    public SelectionException(String message){super(message);}
    public SelectionException(String message, Throwable cause){
      super(message,cause);}
    public SelectionException(Throwable cause){super(cause);}
  }
}
