package norvaren;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.NoSuchElementException;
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
    float totalD = readTotalDuration(scanner);
    // Converts file durations to matrix units. For example, a matrix total of 96 with a total
    // duration of 4 gives 24 per file unit.
    dRatio = Math.round(dRatio / totalD);
    while (scanner.hasNext()){
      Scanner lineScanner = new Scanner(scanner.nextLine());
      // "---" separates pulses and resets the column; the next pulse line continues from the
      // column left by the previous one.
      if (lineScanner.hasNext("---")) column = 0;
      else if (lineScanner.hasNextFloat()){
        Pulse pulse = new Pulse(lineScanner);
        SNoteSet sns = pulse.notes;
        PitchClassSet h = pulse.harmony;
        int row = 0;
        int d = Math.round(pulse.duration*dRatio);
        while (d > rm.matrix[column][row].duration) row++;
        MatrixCell cell = rm.matrix[column][row];
        cell.select();
        Iterator<Segment> i = cell.segments.iterator();
        while (i.hasNext()){
          Segment segment = i.next();
          if (! pulse.notesFit(segment.sNotes)) {
            i.remove();
            cell.segmentDeleted(segment);
          } 
          else{ // Segment survives so far....
            if (! h.isEmpty()){
              for (Iterator<Harmony> iH = 
                      segment.childPairMap.harmonies().iterator();
	        iH.hasNext();){
                Harmony h2 = iH.next();
                if (! pulse.harmonyFits(h2)) {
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
  
  /**
   * Reads the "total duration:" specification.
   */
  static float readTotalDuration(Scanner scanner) throws MusicDataFormatException {
    try {
      // Tokens are skipped until "total".
      while (! scanner.next().equals("total")) {;}
      scanner.next("duration:");
      float totalD = scanner.nextFloat();
      if (totalD==0) throw new MusicDataFormatException(
                      "Bad specification of total duration");
      return totalD;
    }
    catch (NoSuchElementException ex) {
      throw new MusicDataFormatException("Bad specification of total duration", ex);
    }
  }

  /**
   * One pulse of a reduction file: a duration, then notes (a prefix "^"
   * or "v" forcing the highest or lowest note) and bracketed harmonies.
   */
  static class Pulse {
    float duration;
    SNoteSet notes = new SNoteSet();
    PitchClassSet harmony = PitchClassSet.emptySet();
    boolean topRequired = false;
    boolean bottomRequired = false;

    /**
     * Reads the rest of a pulse line whose next token is the duration.
     */
    Pulse(Scanner lineScanner) throws MusicDataFormatException {
      duration = lineScanner.nextFloat();
      String token;
      while (lineScanner.hasNext()){
        token = lineScanner.next();
        try{
          switch (token.charAt(0)){
              case '^' :            // read topRequired note.
                notes.add(new Note(token.substring(1)));
                topRequired = true;
                break;
              case 'v' :            // read bottomRequired note.
                notes.add(new Note(token.substring(1)));
                bottomRequired = true;
                break;
              case '[':            // read harmony
                token = token.substring(1);
                // A bracketed harmony may spread over several tokens, and it ends at the first
                // token whose last character is ']'.
                while (token.charAt(token.length()-1) != ']'){
                  harmony.add(new PitchClass(token));
                  token = lineScanner.next();
                }
                harmony.add(new PitchClass(token.substring(0,token.length()-1)));
                break;
              default :
                notes.add(new Note(token));
          }
        }
        catch(ParseException ex){
          throw new MusicDataFormatException(ex);
        }
        catch(NoSuchElementException ex){
          throw new MusicDataFormatException("Unclosed harmony", ex);
        }
      }
    }

    /**
     * If a specified note must be highest or lowest, the segment's must
     * match it; otherwise every specified note must be present.
     */
    boolean notesFit(SNoteSet sns2) {
      return (! topRequired || notes.highest().equals(sns2.highest()))
          && (! bottomRequired || notes.lowest().equals(sns2.lowest()))
          && sns2.containsAll(notes);
    }

    /**
     * A harmony fits when adding the given harmony yields the same kind,
     * simple or complex, as the given harmony itself.
     */
    boolean harmonyFits(PitchClassSet h2) {
      boolean simple = Tonality.simpleHarmony(harmony);
      return (simple && Tonality.simpleHarmony(h2.union(harmony))) ||
             (!simple && Tonality.complexHarmony(h2.union(harmony)));
    }
  }

  public class SelectionException extends Exception{
    public SelectionException(){super();}
    public SelectionException(String message){super(message);}
    public SelectionException(String message, Throwable cause){
      super(message,cause);}
    public SelectionException(Throwable cause){super(cause);}
  }
}
