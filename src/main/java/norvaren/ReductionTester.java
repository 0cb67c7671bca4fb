package norvaren;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Scores how far an analysis agrees with an expert reduction written in the
 * reduction-file format that <code>ReductionSelector</code> reads: a
 * "total duration:" specification, then levels of pulses separated by lines
 * of three dashes (---). The matrix tested is not changed.
 */
public class ReductionTester {

  /**
   * Read from the file's header in the constructor.
   */
  private float totalDuration;

  /** The pulses of each level, each level starting at the beginning of the piece. */
  private final List<List<ReductionSelector.Pulse>> levels = new ArrayList<>();

  /**
   * Reads the reduction file.
   * @throws MusicDataFormatException if the file cannot be read or parsed.
   */
  public ReductionTester(File reductionFile) throws MusicDataFormatException {
    try (Scanner scanner = new Scanner(reductionFile)) {
      totalDuration = ReductionSelector.readTotalDuration(scanner);
      // The first level exists before any "---", so pulses before the first separator belong to
      // it; a trailing "---" adds an empty level.
      List<ReductionSelector.Pulse> level = new ArrayList<>();
      levels.add(level);
      while (scanner.hasNextLine()) {
        Scanner lineScanner = new Scanner(scanner.nextLine());
        // Lines that are neither a separator nor start with a number, such as blank lines, are
        // skipped.
        if (lineScanner.hasNext("---")) {
          level = new ArrayList<>();
          levels.add(level);
        } else if (lineScanner.hasNextFloat()) {
          level.add(new ReductionSelector.Pulse(lineScanner));
        }
      }
    } catch (FileNotFoundException ex) {
      throw new MusicDataFormatException("Reduction file not found: " + reductionFile, ex);
    }
  }

  /**
   * The share of the pulses above the surface whose time span is a cell
   * that the analysis uses.
   * @param rm an analysis: one segment in each cell it uses
   */
  public double conformity1(ReductionMatrix rm) throws ConformityException {
    return conformity(rm, false);
  }

  /**
   * The share of the pulses above the surface whose cell's segment holds the
   * pulse's notes and fits its harmony, as <code>ReductionSelector</code>
   * tests them.
   * @param rm an analysis: one segment in each cell it uses
   */
  public double conformity2(ReductionMatrix rm) throws ConformityException {
    return conformity(rm, true);
  }

  /**
   * Each pulse is matched, as in <code>ReductionSelector</code>, with the
   * cell at its starting column whose duration is the pulse's; a pulse whose
   * cell is on the surface (row 0) is not counted. With no pulse above the
   * surface the result is 0.
   */
  private double conformity(ReductionMatrix rm, boolean matchNotes) throws ConformityException {
    MatrixCell[][] matrix = rm.matrix;
    int size = matrix.length;
    // The top cell, column 0 and row size - 1, spans the whole piece.
    int top = matrix[0][size - 1].duration;
    // Matrix units per file unit. With a top of 8 and a total of 4 the ratio is 2; with a top of 6
    // it is 1.5 and is rejected.
    float ratio = top / totalDuration;
    int dRatio = Math.round(ratio);
    if (dRatio == 0 || Math.abs(ratio - dRatio) > 1e-3) {
      throw new ConformityException("Total duration " + totalDuration
              + " does not divide the piece's duration " + top);
    }
    int pulses = 0;
    int agreed = 0;
    for (List<ReductionSelector.Pulse> level : levels) {
      // Every level starts again at the first column.
      int column = 0;
      for (ReductionSelector.Pulse pulse : level) {
        if (column >= size) {
          throw new ConformityException("A pulse of " + pulse.notes + " starts past the end of the piece");
        }
        int d = Math.round(pulse.duration * dRatio);
        int row = 0;
        while (row < size - column && d > matrix[column][row].duration) row++;
        if (row == size - column || matrix[column][row].duration != d) {
          throw new ConformityException("No cell at " + column + " lasts " + pulse.duration);
        }
        if (row > 0) {
          pulses++;
          SegmentSet segments = matrix[column][row].segments;
          // An unused cell, with no segment, counts as disagreement; only the first segment is
          // tested.
          if (! segments.isEmpty() && (! matchNotes || fits(pulse, segments.first()))) agreed++;
        }
        // A cell at row r covers r + 1 columns, so a row-1 pulse at column 0 is followed by one at
        // column 2.
        column += row + 1;
      }
    }
    return pulses == 0 ? 0 : (double) agreed / pulses;
  }

  private static boolean fits(ReductionSelector.Pulse pulse, Segment segment) {
    if (! pulse.notesFit(segment.sNotes)) return false;
    // An empty harmony accepts any segment whose notes fit.
    if (pulse.harmony.isEmpty()) return true;
    for (Harmony h : segment.childPairMap.harmonies()) {
      if (pulse.harmonyFits(h)) return true;
    }
    return false;
  }

  /**
   * The reduction does not fit the matrix.
   */
  public static class ConformityException extends Exception {
    public ConformityException(String message) {
      super(message);
    }
  }
}
