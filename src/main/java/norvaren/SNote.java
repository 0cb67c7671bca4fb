/*
 * Base of notes and rests: holds a pitch and derives the MIDI number from it.
 */
package norvaren;

import java.io.Serializable;

public abstract class SNote implements Comparable<SNote>, Serializable {
  
  private static final long serialVersionUID = 7L;

  Pitch pitch;

  public Pitch getPitch() {return pitch;}

  public int getMidi() {return pitch.toMidi();}

}
