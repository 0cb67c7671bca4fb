/*
 * A note without a pitch: all rests are equal, share one hash and report MIDI -1, and their
 * compareTo puts them before any non-rest.
 */
package norvaren;

public class Rest extends SNote {

  public Rest() {
    pitch = null;
  }

  @Override
  public int getMidi() {return -1;}

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Rest) return true; else return false;
  }

  @Override
  public int compareTo(SNote sn) {
    if (sn instanceof Rest) return 0; else return -1; 
  }

  @Override
  public String toString() {return "rest";}
  
  @Override
  public int hashCode() {
    int hash = 7;
    return hash;
  }



}
