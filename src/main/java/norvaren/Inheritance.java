package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Inheritance of head (and bass note) of the right from the left:
// either from the first (top) voice only, the second (bottom) voice
// only, both voices, both to start,
// neither (because the right is a passing diminution or invertible substitute),
// or either (because tied left notes match right notes below the skeleton
// level)
// Head note to be used is resolved later, in Segment and keys adjusted
// accordingly
// IV means inherit neither because the tonality is lost
public enum Inheritance implements Writeable {
  /**
   * and/or/looserOrEqual form the combination rules, so changing one constant's case alone makes
   * them asymmetric; EITHER is the identity for and and absorbs under or.
   */
  EITHER {			// Left tie, can inherit from either voice
    @Override
    Inheritance and(Inheritance i) { return(i); }
    @Override
    Inheritance or(Inheritance i) { return(EITHER); }
    @Override
    boolean looserOrEqual(Inheritance i) { return(true); }
  },
  FIRST {			// Inherit from first (upper) voice
    @Override
    Inheritance and(Inheritance i) {
      switch (i) {
      case EITHER: case FIRST: return(FIRST);
      case SECOND: case BOTH: return(BOTH);
      case BOTH0: return(BOTH0);
      case IV: return(IV);
      // NONE and any later constants fall through to NONE here.
      default: return(NONE);
      }
    }
    @Override
    Inheritance or(Inheritance i) {
      switch (i) {
      case EITHER: case SECOND: return(EITHER);
      case NONE: return(NONE);
      default: return(FIRST);
      }
    }
    @Override
    boolean looserOrEqual(Inheritance i) {
      switch(i) {
      case FIRST: case BOTH: case BOTH0: case IV: return true;
      default: return false;
      }
    }
  },
  /**
   * IV combines only with EITHER, FIRST or IV; anything else collapses to NONE under both and and
   * or.
   */
  IV {				// Preserve tonality of left segment
      @Override
    Inheritance and(Inheritance i) {
      switch (i) {
      case EITHER: case FIRST: case IV: return(IV);
      default: return(NONE);
      }
    }
      @Override
    Inheritance or(Inheritance i) {
      switch (i) {
      case EITHER: return(EITHER);
      case FIRST: return(FIRST);
      case IV: return(IV);
      default: return(NONE);
      }
    }
    @Override
    boolean looserOrEqual(Inheritance i) {
      switch(i) {
      case IV: return true;
      default: return false;
      }
    }
  },
  SECOND {			// Inherit from second (lower) voice
    @Override
    Inheritance and(Inheritance i) {
      switch (i) {
      case EITHER: case SECOND: return(SECOND);
      case FIRST: case BOTH: return(BOTH);
      case BOTH0: return(BOTH0);
      default: return(NONE);
      }
    }
    @Override
    Inheritance or(Inheritance i) {
      switch (i) {
      case EITHER: case FIRST: return(EITHER);
      case SECOND: case BOTH: case BOTH0: return(SECOND);
      default: return(NONE);
      }
    }
    @Override
    boolean looserOrEqual(Inheritance i) {
      switch(i) {
      case SECOND: case BOTH: case BOTH0: return true;
      default: return false;
      }
    }
  },
  BOTH {			// Inherit from both voices
    @Override
    Inheritance and(Inheritance i) {
      switch(i) {
      case IV: case NONE: return NONE;
      case BOTH0: return BOTH0;
      default: return(BOTH);
      }
    }
    @Override
    Inheritance or(Inheritance i) {
      switch (i) {
      case EITHER: return(EITHER);
      case FIRST: return(FIRST);
      case SECOND: return(SECOND);
      case BOTH: case BOTH0: return(BOTH);
      default: return(NONE);
      }
    }
    @Override
    boolean looserOrEqual(Inheritance i) {
      switch(i) {
      case BOTH: case BOTH0: return true;
      default: return false;
      }
    }
  },
  BOTH0 {			// Inherit from both voices but only at starts
    @Override
    Inheritance and(Inheritance i) {
      switch(i) {
      case IV: case NONE: return NONE;
      default: return(BOTH0);
      }
    }
    @Override
    Inheritance or(Inheritance i) {
      switch (i) {
      case EITHER: return(EITHER);
      case FIRST: return(FIRST);
      case SECOND: return(SECOND);
      case BOTH: return(BOTH);
      case BOTH0: return(BOTH0);
      default: return(NONE);
      }
    }
    @Override
    boolean looserOrEqual(Inheritance i) {
      switch(i) {
      case BOTH0: return true;
      default: return false;
      }
    }
  },
  /**
   * NONE absorbs everything, and the default methods below are what NONE uses.
   */
  NONE;				// Do not inherit
  
  Inheritance and(Inheritance i) { return(NONE); }
  Inheritance or(Inheritance i) { return(NONE); }
  boolean looserOrEqual(Inheritance i) { return(false); }
  /**
   * Written by constant name, so renaming a constant makes previously saved data unreadable by
   * read().
   */
  public void write (DataOutputStream output) throws IOException {
      output.writeUTF(toString());
  }

  public static Inheritance read(DataInputStream input) throws IOException {
      // valueOf throws IllegalArgumentException for a name that is not a constant.
      return Inheritance.valueOf(Inheritance.class, input.readUTF());
  }

}
