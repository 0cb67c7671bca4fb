package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Metre represents the metre under which a Work is analyzed.
 * It consists of a list of lengths of metrical beats, and an offset
 * that is added to times before they are compared with the beats.
 */
public class Metre implements Writeable {
    
  /**
   * The list of beat lengths, starting with the bar length.
   * A very simple metre of undifferentiated beats has a single
   * beat length.
   * Levels below the last beat length are found by dividing it
   * by its small prime factors.
   */
  short[] beatLengths;
  
  /**
   * The offset that is added to times to align them with the beats.
   */
  short offset;
  
  /**
   * Constructs a Metre with a given list of beat lengths and offset
   * @param beatLengths the beat lengths @see beatLengths
   * @param offset the offset
   */
  public Metre (short[] beatLengths, short offset) {
    this.beatLengths = beatLengths;
    this.offset = offset;
  }
  
  /**
   * Constructs a Metre with a given list of beat lengths and zero offset
   * @param beatLengths the beat lengths @see beatLengths
   */
  public Metre (short[] beatLengths) {
    this(beatLengths, (short) 0);
  }
  
  /**
   * Returns the beat level of a note at a given time.
   * @param time the time
   * @return the beat level, 0 at the start of a bar, and increasing for
   *         metrically weaker positions
   */
  public int beatLevel (int time) {
    // The offset shifts time onto the beat grid before testing divisibility.
    time += offset;
    // Check the regular beat lengths.
    short i = 0;
    while (i < beatLengths.length) {
      if (time % beatLengths[i++] == 0) {
        // i was already incremented, so i - 1 is the index of the beat length that divides time.
        return i - 1;
      }
    }
    // If there were no beats, it's at level 0.
    if (beatLengths.length == 0) {
      return 0;
    }
    // Reduce the time and last beat modulo their small prime factors.
    // If they reach a size when they finally don't have a common factor,
    // this works.
    int b = beatLengths[i - 1];
    // Example: last beat 6 and time 3 gives n 3; no shared factor 2, then 3 divides both, giving n
    // 1 and b 2.
    int n = time % b;
    Primes primes = new Primes(2);
    int p = primes.next();
    while (n >= p) {
      if (n % p == 0 && b % p == 0) {
        n /= p;
        b /= p;
      }
      else {
        p = primes.next();
      }
    }
    // Run up b through the same small prime factors, 
    // noting how many steps we did.
    primes = new Primes(2);
    p = primes.next();
    // Each remaining prime factor of b is one level deeper; continuing b 2 adds no step since b is
    // not above p.
    while (b > p) {
      if (b % p == 0) {
        i++;
        b /= p;
      }
      else {
        p = primes.next();
      }
    }
    
    return i;  
  }
  
  /**
   * Returns the syncopation of a note with a given time and duration.
   * The syncopation is the difference between the beat level of the note
   * and the level of the first stronger beat length that the note crosses.
   * @param time the time
   * @param duration the duration
   * @return the syncopation, zero for no syncopation
   */
  public int syncopation (int time, int duration) {
    int thisLevel = beatLevel(time);
    int otherLevel = 0;
    Primes primes = null;
    int otherBeatLength = 0;
    int p = 0;
    time += offset;
    while (otherLevel < thisLevel) {
      // Below the listed beat lengths, each further level divides the previous length by its
      // smallest prime factor.
      if (otherLevel < beatLengths.length) {
        otherBeatLength = beatLengths[otherLevel];
      }
      else {
        if (primes == null) {
          primes = new Primes (2);
          p = primes.next();
        } 
        while (p < otherBeatLength &&
               otherBeatLength % p != 0) {
          p = primes.next();
        }
        otherBeatLength /= p;
      }
      time %= otherBeatLength;
      // Crossing the boundary of a stronger level means syncopation, measured as the level
      // difference.
      if (time + duration > otherBeatLength) {
        return thisLevel - otherLevel;
      }
      otherLevel++;
    }
    return 0;      
  }
  
  /**
   * Returns the length of a measure, or a generalized "measure" in metres 
   * without measures.
   * @return @see #beatLengths
   */
  public int barLength () {
    return beatLengths[0];
  }
  
  /**
   * Returns the time of the bar line preceding a given time.
   * @param time the time
   * @return the preceding bar line
   */
  public int barStart(int time) {
    time += offset;
    // Example: offset 1, bar 4, time 6 gives 7 - 3 - 1 = 4.
    return time - time % barLength() - offset;
  }
  
  @Override
  public void write (DataOutputStream output) throws IOException {
    // The length is written as an int and each beat as a short; read must follow the same order.
    output.writeInt(beatLengths.length);
    for (short s : beatLengths) {
      output.writeShort(s);
    }
    output.writeShort(offset);
  }
  
  /**
   * Reads a Metre from a DataInputStream.
   * @param input the DataInputStream
   * @return the corresponding Metre
   * @throws IOException 
   */
  public static Metre read (DataInputStream input) throws IOException {
    int size = input.readInt();
    short[] bls = new short [size];
    for (int i = 0; i < size; i++) {
      bls[i] = input.readShort();
    }
    short offset = input.readShort();
    return new Metre(bls, offset);
  }
}
