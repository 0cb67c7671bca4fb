package norvaren;

public class SingleReduction implements Comparable<SingleReduction>
{
  /**
   * Shared empty harmony used by every reduction that leaves no harmony; it must never be changed
   * in place.
   */
  private static PitchClassSet emptyPCSet = new PitchClassSet();
  
  SNote note; // SNote removed by this reduction.
  Pitch subPitch; // If note is reduced to a single Pitch, that Pitch; else null.
  PitchClassSet harmony;
  PitchSet precontext;  // For this reduction to be legal, the precontext must be a subset of the 
                        // derivation set for this reduction's harmony.
  PitchSet postcontext; // The postcontext must be a superset for the derivation set.
  Inheritance inheritance;

  SingleReduction(SNote n, Pitch sub, PitchClassSet harmPCs, PitchSet preC, PitchSet postC, Inheritance i)
  { note = n;
    subPitch = sub;
    harmony = harmPCs;
    precontext = preC;
    postcontext = postC;
    inheritance = i;
  }

  /**
   * Wraps single pitches in PitchSets; a null pitch still yields a PitchSet object, so precontext
   * and postcontext are never null from this constructor.
   */
  SingleReduction(SNote n, Pitch sub, PitchClassSet harmPCs, Pitch preC, Pitch postC, Inheritance i)
  { this(n, sub, harmPCs, new PitchSet(preC), new PitchSet(postC), i);
  }

  /**
   * Return a SingleReductionSet containing all the legal reductions for a pair of notes.  If no such reduction
   * exists, return null.
   * Parameters:
   *    1. n1 and n2 are the notes to be reduced.
   *    2. precontext is a set of Pitches from whose harmony n1 can be derived.
   *    3. postcontext is a set of Pitches from whose harmony n2 can be derived.
   */
  static SingleReductionSet reduce(SNote n1, SNote n2, PitchSet precontext, PitchSet postcontext, 
                                   PitchClassSet firstHarmony, PitchClassSet secondHarmony)
  {
    Pitch p1 = n1.getPitch();
    // p1 or p2 is null when its note is a rest; the rest branches below return before any interval
    // arithmetic so neither null pitch reaches subtract.
    Pitch p2 = n2.getPitch(); // null if one of them is a rest
    boolean firstTieBefore = (n1 instanceof Note) && ((Note)n1).tieBefore();
    boolean secondTieBefore = (n2 instanceof Note) && ((Note)n2).tieBefore();

    // A single-pitch class set per note; for a rest this is built from a null pitch, and such sets
    // are used only as harmonies for unions.
    PitchClassSet harmony1 = new PitchClassSet(p1);
    PitchClassSet harmony2 = new PitchClassSet(p2);

    // These reductions all require both harmonies to be OK.
    boolean firstWith1OK = Tonality.harmony(firstHarmony.union(harmony1));
    boolean firstWith2OK = Tonality.harmony(firstHarmony.union(harmony2));
    boolean secondWith1OK = Tonality.harmony(secondHarmony.union(harmony1));
    boolean secondWith2OK = Tonality.harmony(secondHarmony.union(harmony2));
    boolean firstWithBothOK = Tonality.harmony(firstHarmony.union(harmony2.union(harmony1)));
    boolean secondWithBothOK = Tonality.harmony(secondHarmony.union(harmony2.union(harmony1)));
    boolean bothOK = Tonality.harmony(firstHarmony.union(secondHarmony));
    boolean bothWith1OK = Tonality.harmony(firstHarmony.union(secondHarmony).union(harmony1));
    // A legal progression means each note fits the harmony on its own side; many reductions below
    // that keep one harmony require it.
    boolean harmonyProgressionOK = firstWith1OK && secondWith2OK;

    SingleReductionSet rs = new SingleReductionSet();
    if (n1 instanceof Rest)
    { // n2, if tied to a previous note, can be reduced to a rest only if the previous note is reduced.
      if (n2 instanceof Rest)
      {
        // Two rests: an empty (not null) set is returned, meaning the pair was examined and yields
        // no reduction, unlike null which signals failure.
        return rs; // n2 can't be reduced to anything.
      }
      
      // A note tied from before cannot be reduced alone, so with a rest before it nothing in this
      // branch applies.
      if (secondTieBefore) 
        return null; // n2 cannot be reduced without reducing both notes 
      
      if (harmonyProgressionOK)
      { 
        // n2 is replaced by a rest, leaving harmony 1
        rs.addKeepingLoosest(new SingleReduction(n2, null, harmony2, (Pitch)null, null, Inheritance.EITHER));
      }

      if (bothOK)
      { 
        // n2 is replaced by a rest, leaving no harmony; both are inherited from.
        rs.addKeepingLoosest(new SingleReduction(n2, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH));
      }
      
      // The rest n1 can be dropped only if p2, or a pitch one or two steps from it, is in the post
      // context; the four checks below try p2±2 and p2±1.
      if (postcontext.contains(p2))
      { 
        // reduce n1 to a rest (keeping p2 in the context of n1)
        rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, null, p2, harmonyProgressionOK ? Inheritance.FIRST : Inheritance.BOTH));
      }

      // For example, with p2 a given pitch, p2.add(2) and p2.add(-2) probe two steps above and
      // below, p2.add(1) and p2.add(-1) one step; each hit adds one reduction whose postcontext is
      // that neighbour.
      Pitch contextP2i = p2.add(2);
      if (postcontext.contains(contextP2i))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2i, 
                                                 harmonyProgressionOK ? Inheritance.FIRST :Inheritance.BOTH));
      }

      contextP2i = p2.add(-2);
      if (postcontext.contains(contextP2i))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2i,
                                                 harmonyProgressionOK ? Inheritance.FIRST :Inheritance.BOTH));
      }
      
      contextP2i = p2.add(1);
      if (postcontext.contains(contextP2i))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2i,
                                                 harmonyProgressionOK ? Inheritance.FIRST :Inheritance.BOTH));
      }

      contextP2i = p2.add(-1);
      if (postcontext.contains(contextP2i))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2i, 
                                                 harmonyProgressionOK ? Inheritance.FIRST :Inheritance.BOTH));
      }

      // Null rather than an empty set tells the caller that no legal reduction exists for this
      // pair.
      return rs.isEmpty() ? null : rs;
    }
    else if (n2 instanceof Rest)
    { // n1 can always be reduced to a rest if n1 and n2 constitute a legal harmony progression.
      if (harmonyProgressionOK)
      { // Both are inherited from if successor is retained; else just from n1.
        rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.EITHER));
      }
      if (bothOK)
      { // harmony is pc set
        rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH));
      }
      
      return rs.isEmpty() ? null : rs;
    }

    // Signed distance from p1 to p2; the switch uses its magnitude, while case 9 below also needs
    // the sign (only upward motion qualifies).
    int interval = p2.subtract(p1);

    // 0 is a unison, 1 and 2 are step-like intervals, and 12 through 60 are exact octaves up to
    // five; any other distance, including octaves wider than 60, falls to default.
    switch (Math.abs(interval))
    { case 0:
      { if (secondTieBefore) 
        { // Only n1 can be reduced to a rest (the other direction of reduction gets done when processing the other note)
          rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.EITHER));
        }
        else
        {
          // With n1 tied from before and n2 not, n2 is folded into n1 at the same pitch, so p1 is
          // both the substitute and the required precontext.
          if (firstTieBefore)
          { // Reductions in each direction are of the form (note n unison-reduces to note m)
            if (harmonyProgressionOK)
            { // n2 unison-reduces to n1
              rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.EITHER));
            }
            if (bothOK)
            { // n2 is reduced to n1
              rs.addKeepingLoosest(new SingleReduction(n2, p1, emptyPCSet, p1, null, Inheritance.BOTH));
            }
          }
          else
          { // Only n1 can be reduced to a rest.
            rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.EITHER));
          }
        }
        
        return rs.isEmpty() ? null : rs;
      }
      
      case 1:
      { if (secondTieBefore) return null; // Couldn't reduce either note
        
        // case 1.
        if (postcontext.contains(p2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch contextP2 = p2.add(2);
        if (postcontext.contains(contextP2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(-2);
        if (postcontext.contains(contextP2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(1);
        if (postcontext.contains(contextP2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(-1);
        if (postcontext.contains(contextP2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        
        // case 4b
        // n1 is reduced to n2, as in case 1, and n2 to n1 by inheritance from n1 (tie)
        if (firstTieBefore)
        { if (precontext.contains(p1) && secondWith2OK)
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.SECOND));
          }
        }
        else
        { if (secondWith2OK)
          { // n2 is reduced to n1
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
          }
        }

        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }

        // case 9
        if (interval > 0 && bothWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.BOTH));
        }          

        return rs.isEmpty() ? null : rs;
      }
      
      case 2:
      { if (secondTieBefore) return null; // Can't do any of these without reducing both
        
        // case 1.
        if (postcontext.contains(p2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch contextP2j = p2.add(2);
        if (postcontext.contains(contextP2j) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2j, Inheritance.FIRST));
        }
        contextP2j = p2.add(-2);
        if (postcontext.contains(contextP2j) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2j, Inheritance.FIRST));
        }
        contextP2j = p2.add(1);
        if (postcontext.contains(contextP2j) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2j, Inheritance.FIRST));
        }
        contextP2j = p2.add(-1);
        if (postcontext.contains(contextP2j) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2j, Inheritance.FIRST));
        }

        // case 3 - no preconditions.
        if (firstWithBothOK)
        { if (secondWithBothOK)
          { // n1 can be derived from n2, and n2 from n1
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.EITHER));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.EITHER));
          }
          else 
          { // n1 can be derived from n2
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
          }
        }
        else if (secondWithBothOK)
        { // n2 can be derived from n1
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
        }

        // case 4b
        // n1 is reduced to n2, as in case 1, and n2 to n1 by inheritance from n1 (tie)
        // Note that the tie makes it impossible to move a step higher or lower, if that wouldn't be allowed.
        if (firstTieBefore)
        { if (precontext.contains(p1) && secondWith2OK)
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.SECOND));
          }
        }
        else
        { if (secondWith2OK)
          { // n2 is reduced to n1
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
          }
        }

        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }

        // case 9
        if (interval > 0 && bothWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.BOTH));
        }

        return rs.isEmpty() ? null : rs;
      }
      
      case 12:
      case 24:
      case 36:
      case 48:
      case 60:
      {                
        if (secondTieBefore) return null; // Can't do any of these without reducing both

        // case 8 and cases 4a and b cannot apply
        
        // Cases 1 and 3 are the same for octaves.
        if (firstWith1OK)
        { if (secondWith1OK)
          { // n1 can be derived from n2, and n2 from n1
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.EITHER));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.EITHER));
          }
          else 
          { // n1 can be derived from n2
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.FIRST));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.FIRST));
          }
        }
        else if (secondWith1OK)
        { // n2 can be derived from n1
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }
          
        return rs.isEmpty() ? null : rs;
      }
      
      default:
      { if (secondTieBefore) return null; // Couldn't do any of these without reducing both notes
      
        // case 1.
        if (postcontext.contains(p2) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch contextP2i = p2.add(2);
        if (postcontext.contains(contextP2i) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2i, Inheritance.FIRST));
        }
        contextP2i = p2.add(-2);
        if (postcontext.contains(contextP2i) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2i, Inheritance.FIRST));
        }
        contextP2i = p2.add(1);
        if (postcontext.contains(contextP2i) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2i, Inheritance.FIRST));
        }
        contextP2i = p2.add(-1);
        if (postcontext.contains(contextP2i) && firstWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2i, Inheritance.FIRST));
        }

        // case 3
        if (firstWithBothOK)
        { if (secondWithBothOK)
          { // n1 can be derived from n2, and n2 from n1
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.EITHER));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.EITHER));
          }
          else 
          { // n1 can be derived from n2
            rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
          }
        }
        else if (secondWithBothOK)
        { // n2 can be derived from n1
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
        }

        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }

        return rs.isEmpty() ? null : rs;        
      }
    }
  }
  
  /**
   * Return a SingleReductionSet containing all the legal reductions for a pair of notes that would leave
   * no harmony -- both notes derived from both harmonies. 
   * If no such reduction exists, return null.
   * Parameters:
   *    1. n1 and n2 are the notes to be reduced.
   *    2. precontext is a set of Pitches from whose harmony n1 can be derived.
   *    3. postcontext is a set of Pitches from whose harmony n2 can be derived.
   */
  static SingleReductionSet reduceBoth(SNote n1, SNote n2, PitchSet precontext, PitchSet postcontext, PitchClassSet firstHarmony, PitchClassSet secondHarmony)
  {
    Pitch p1 = n1.getPitch();
    Pitch p2 = n2.getPitch(); // null if one of them is a rest
    boolean tieBefore1 = (n1 instanceof Note) && ((Note)n1).tieBefore();
    boolean tieBefore2 = (n2 instanceof Note) && ((Note)n2).tieBefore();
    PitchClassSet harmony1 = new PitchClassSet(p1);
    PitchClassSet harmony2 = new PitchClassSet(p2);
    PitchClassSet bothNotes = harmony1.union(harmony2);
    PitchClassSet bothHarmonies = firstHarmony.union(secondHarmony);
    boolean bothOK = Tonality.harmony(bothHarmonies);
    // Every reduction built here leaves the combined harmony in force, so if the two harmonies
    // together are not a legal harmony there is nothing to offer.
    if (!bothOK) return null;
    // True only when neither supplied harmony holds any pitch class; only then may a note become a
    // rest leaving no harmony at all (BOTH0).
    boolean no1or2 = bothHarmonies.isEmpty();

    boolean bothWith1OK = Tonality.harmony(bothHarmonies.union(harmony1));
    boolean bothWith2OK = Tonality.harmony(bothHarmonies.union(harmony2));
    boolean bothWithCombOK = Tonality.harmony(bothHarmonies.union(bothNotes));
    SingleReductionSet rs = new SingleReductionSet();

    if (n1 instanceof Rest)
    { // n2, if tied to a previous note, can be reduced to a rest only if the previous note is reduced.
      if (n2 instanceof Rest)
      {
        // Same as in reduce: two rests give an empty set, not null.
        return rs; // n2 can't be reduced to anything.
      }
      
      if (tieBefore2) 
        return null; // n2 cannot be reduced without reducing both notes 
      
      if (no1or2)
      { 
        // n2 is replaced by a rest, leaving no harmony
        rs.addKeepingLoosest(new SingleReduction(n2, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH0));
      }
      // n2 is replaced by a rest, leaving original harmony 2.
      rs.addKeepingLoosest(new SingleReduction(n2, null, harmony2, (Pitch)null, null, Inheritance.BOTH));

      // n1 is replaced by a rest
      if (postcontext.contains(p2))
      { // reduce n1 to a rest (keeping p2)
        rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, null, p2, Inheritance.BOTH));
      }

      Pitch pi = p2.add(2);
      if (postcontext.contains(pi))
      { // reduce n1 to a rest (keeping pi)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, pi, Inheritance.BOTH));
      }

      pi = p2.add(-2);
      if (postcontext.contains(pi))
      { // reduce n1 to a rest (keeping pi)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, pi, Inheritance.BOTH));
      }

      pi = p2.add(1);
      if (postcontext.contains(pi))
      { // reduce n1 to a rest (keeping pi)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, pi, Inheritance.BOTH));
      }

      pi = p2.add(-1);
      if (postcontext.contains(pi))
      { // reduce n1 to a rest (keeping pi)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, pi, Inheritance.BOTH));
      }

      return rs.isEmpty() ? null : rs;
    }
    else if (n2 instanceof Rest)
    { // n1 can be reduced to a rest only if one of the harmonies is retained.
      if (no1or2)
      {
        rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH0));
      }
      {
        rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.BOTH));
      }
      return rs.isEmpty() ? null : rs;
    }

    // Neither is a rest.
    int dif2 = p2.subtract(p1);

    switch (Math.abs(dif2))
    { 
      case 0: // Unison
      { if (tieBefore2) 
        { // Only n1 can be reduced (the other direction of reduction gets done when processing the other note)
          rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH));
        }
        else if (tieBefore1) // !tieBefore2
        { // Reductions in each direction are X unison-reduces to Y.
          // Only n2 folds into the tied n1 here, with an empty harmony because both sides are
          // inherited.
          rs.addKeepingLoosest(new SingleReduction(n2, p1, emptyPCSet, p1, null, Inheritance.BOTH));
        }
        else // Neither is tied, so both can reduce to a rest. Reductions in each direction are X->rest.
        {
          if (no1or2)
          {
            rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, (Pitch)null, null, Inheritance.BOTH0));
          }
          rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.BOTH));
        }
        
        return rs.isEmpty() ? null : rs;
      }
      
      case 1: // Secund
      { if (tieBefore2) return null; // Couldn't reduce either note
        
        {
          if (postcontext.contains(p2) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.BOTH));  
          }
          Pitch pi = p2.add(2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
        }

        // case 4b
        if (tieBefore1)
        { if (precontext.contains(p1) && bothWith2OK)
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.BOTH));
          }
        }
        else
        { if (bothWith2OK)
          { // n2 is reduced to n1
            rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.BOTH));
          }
        }

        // case 9
        if (dif2 > 0 && bothWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.BOTH));
        }          

        return rs.isEmpty() ? null : rs;
      }
      
      case 2: // Tertian
      { if (tieBefore2) return null; // Can't do any of these without reducing both
        
        {
          if (postcontext.contains(p2) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.BOTH));
          }
          Pitch pi = p2.add(2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
        }

        // Requires both supplied harmonies plus both note classes to be one legal harmony, since
        // the substitute keeps the union of both notes.
        if (bothWithCombOK)
        { 
          // n1 can be derived from n2 and vice-versa, and they can both inherit from the other.
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.BOTH));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.BOTH));
        }

        // case 4b
        if (tieBefore1)
        { if (precontext.contains(p1) && bothWith2OK)
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.BOTH));
          }
        }
        else
        { if (bothWith2OK)
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.BOTH));
          }
        }

        // case 9
        if (dif2 > 0 && bothWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.BOTH));
        }

        return rs.isEmpty() ? null : rs;
      }
      
      case 12: // Octave
      case 24: // Two octaves
      case 36: // Three octaves
      case 48: // Four octaves
      case 60: // Five octaves
      {                
        if (tieBefore2) return null; // Can't do any of these without reducing both

        // case 8 and cases 4a and b cannot apply
        
        // Cases 1 and 3 are the same for octaves.
        if (bothWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.BOTH));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.BOTH));
        }
          
        return rs.isEmpty() ? null : rs;
      }
      
      default: // Larger interval but not an octave. n2 is not a rest
      { if (tieBefore2) return null; // Couldn't do any of these without reducing both notes
      
        {
          if (postcontext.contains(p2) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.BOTH));  
          }
          Pitch pi = p2.add(2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-2);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
          pi = p2.add(-1);
          if (postcontext.contains(pi) && bothWith1OK)
          { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.BOTH));
          }
        }

        if (bothWithCombOK)
        { // n1 can be derived from n2 and vice-versa, and they can both inherit from the other.
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.BOTH));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.BOTH));
        }
        
        return rs.isEmpty() ? null : rs;        
      }
    }
  }

  // Return a SingleReductionSet containing all the legal reductions of the first note of a pair of notes.
  static SingleReductionSet reduceFirst(SNote n1, SNote n2, PitchSet precontext, PitchSet postcontext, PitchClassSet firstHarmony, PitchClassSet secondHarmony)
  {
    Pitch p1 = n1.getPitch();
    Pitch p2 = n2.getPitch(); // null if one of them is a rest
    boolean firstTieBefore = (n1 instanceof Note) && ((Note)n1).tieBefore();
    boolean secondTieBefore = (n2 instanceof Note) && ((Note)n2).tieBefore();

    PitchClassSet harmony1 = new PitchClassSet(p1);
    PitchClassSet harmony2 = new PitchClassSet(p2);
    PitchClassSet bothHarmonies = harmony1.union(harmony2);

    // These reductions all require both harmonies to be OK.
    boolean firstWith1OK = Tonality.harmony(firstHarmony.union(harmony1));
    boolean firstWith2OK = Tonality.harmony(firstHarmony.union(harmony2));
    boolean secondWith2OK = Tonality.harmony(secondHarmony.union(harmony2));
    boolean firstWithBothOK = Tonality.harmony(firstHarmony.union(bothHarmonies));
    boolean harmonyProgressionOK = firstWith1OK && secondWith2OK;

    // Every reduction of n1 here keeps n1's harmony followed by n2's, so if that progression is
    // illegal there is no candidate and null is returned before any set is built.
    if (!harmonyProgressionOK) 
    { return null; // No way to reduce n1.
    }

    SingleReductionSet rs = new SingleReductionSet();

    if (n1 instanceof Rest)
    { // n2, if tied to a previous note, can be reduced to a rest only if the previous note is reduced.
      if (n2 instanceof Rest)
      {
        return rs; // n2 can't be reduced to anything.
      }
      
      if (secondTieBefore)
        return null; // n2 cannot be reduced without reducing both notes 
      
      { 
        // n2 is replaced by a rest, but must inherit from its preceding context.
        if (firstWith2OK)
          rs.addKeepingLoosest(new SingleReduction(n2, null, harmony2, (Pitch)null, null, Inheritance.FIRST));
      }
      
      if (postcontext.contains(p2))
      { 
        // reduce n1 to a rest (keeping p2 in the context of n1)
        rs.addKeepingLoosest(new SingleReduction(n1, null, emptyPCSet, null, p2, Inheritance.FIRST));
      }

      Pitch contextP2 = p2.add(2);
      if (postcontext.contains(contextP2))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2, Inheritance.FIRST));
      }

      contextP2 = p2.add(-2);
      if (postcontext.contains(contextP2))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2, Inheritance.FIRST));
      }

      contextP2 = p2.add(1);
      if (postcontext.contains(contextP2))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2, Inheritance.FIRST));
      }

      contextP2 = p2.add(-1);
      if (postcontext.contains(contextP2))
      { // reduce n1 to a rest (keeping p2 in the context)
        rs.addKeepingLoosest(new SingleReduction(n1, p2, emptyPCSet, null, contextP2, Inheritance.FIRST));
      }

      return rs.isEmpty() ? null : rs;
    }
    else if (n2 instanceof Rest)
    { // n1 can be reduced to a rest only if firstHarmony and n1's harmony form a legal combination.
      // No check here is needed beyond the progression guard at the top of the method.
      rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.FIRST));
      
      return rs.isEmpty() ? null : rs;
    }
    
    int interval = p2.subtract(p1);

    switch (Math.abs(interval))
    { 
      case 0: // Unison
      { if (secondTieBefore) 
        { // Only n1 can be reduced (the other direction of reduction gets done when processing the other note).
          // The remaining harmony is n1's class, inherited from the first side.
          rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.FIRST));
        }
        else if (firstTieBefore) // !secondTieBefore
        { // X unison-reduces to Y.
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1, p1, null, Inheritance.FIRST));
        }
        else // Neither is tied.
        {
          // X is reduced to a rest.
          rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.FIRST));
        }

        return rs.isEmpty() ? null : rs;
      }
      
      case 1: // Secund
      { if (secondTieBefore) return null; // Couldn't reduce either note

        // case 1.
        if (postcontext.contains(p2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch contextP2 = p2.add(2);
        if (postcontext.contains(contextP2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(-2);
        if (postcontext.contains(contextP2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(1);
        if (postcontext.contains(contextP2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        contextP2 = p2.add(-1);
        if (postcontext.contains(contextP2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, contextP2, Inheritance.FIRST));
        }
        
        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }
        return rs.isEmpty() ? null : rs;
      }
      
      case 2: // Tertian
      { if (secondTieBefore) return null; // Can't do any of these without reducing both

        if (postcontext.contains(p2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch pi = p2.add(2);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(-2);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(1);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(-1);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }

        // If n1 and n2 are both derivable from the first harmony, each can be reduced to the other.
        if (firstWithBothOK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
        }

        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }

        return rs.isEmpty() ? null : rs;
      }
      
      case 12: // Octave
      case 24: // Two octaves
      case 36: // Three octaves
      case 48: // Four octaves
      case 60: // Five octaves
      {                
        if (secondTieBefore) 
          return null; // Can't do any of these without reducing both

        // Cases 4a and b cannot apply (no secund neighborhood).
        
        // case 8. 
        rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.FIRST));
        rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.FIRST));
          
        return rs.isEmpty() ? null : rs;
      }
      
      default: // Larger interval but not an octave
      { if (secondTieBefore) return null; // Couldn't do any of these without reducing both notes
      
        // case 1.
        if (postcontext.contains(p2))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, p2, Inheritance.FIRST));
        }
        Pitch pi = p2.add(2);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(-2);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(1);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }
        pi = p2.add(-1);
        if (postcontext.contains(pi))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, null, pi, Inheritance.FIRST));
        }

        // case 3. If n1 and n2 are both derivable from the first harmony, each can be reduced to the other.
        if (firstWithBothOK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.FIRST));
        }

        // case 7
        // Harmonic rythm can be accelerated
        if (Tonality.isTonic(firstHarmony.union(harmony1)) && Tonality.isDominant(secondHarmony.union(harmony2)))
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, Tonality.tonic, (Pitch)null, null, Inheritance.IV));
        }

        return rs.isEmpty() ? null : rs;        
      }
    }
  }

  // Return a SingleReductionSet containing all the legal reductions of the second note of a pair of notes.
  static SingleReductionSet reduceSecond(SNote n1, SNote n2, PitchSet precontext, PitchSet postcontext, PitchClassSet firstHarmony, PitchClassSet secondHarmony)
  {
    Pitch p1 = n1.getPitch();
    Pitch p2 = n2.getPitch(); // null if one of them is a rest
    boolean firstTieBefore = (n1 instanceof Note) && ((Note)n1).tieBefore();
    boolean secondTieBefore = (n2 instanceof Note) && ((Note)n2).tieBefore();

    PitchClassSet harmony1 = new PitchClassSet(p1);
    PitchClassSet harmony2 = new PitchClassSet(p2);
    PitchClassSet bothHarmonies = harmony1.union(harmony2);

    // These reductions all require both harmonies to be OK.
    boolean firstWith1OK = Tonality.harmony(firstHarmony.union(harmony1));
    boolean secondWith1OK = Tonality.harmony(secondHarmony.union(harmony1));
    boolean secondWith2OK = Tonality.harmony(secondHarmony.union(harmony2));
    boolean secondWithBothOK = Tonality.harmony(secondHarmony.union(bothHarmonies));
    boolean harmonyProgressionOK = firstWith1OK && secondWith2OK;

    // Same guard as in reduceFirst: reductions of n2 here assume the n1-then-n2 progression is
    // legal.
    if (!harmonyProgressionOK) 
    { return null; // No way to reduce n2.
    }

    SingleReductionSet rs = new SingleReductionSet();

    if (n1 instanceof Rest)
    { // n2, if tied to a previous note, can be reduced to a rest only if the previous note is reduced to a Rest.
      // If not, then n2 cannot be reduced at all.
      if (n2 instanceof Rest)
      {
        return rs; // n2 can't be reduced to anything.
      }
      
      if (secondTieBefore)
        return null; // n2 cannot be reduced without reducing both notes 
      
      { 
        // n2 is replaced by a rest, now inheriting from nothing.
        rs.addKeepingLoosest(new SingleReduction(n2, null, harmony2, (Pitch)null, null, Inheritance.SECOND));
      }
      
      return rs.isEmpty() ? null : rs;
    }
    else if (n2 instanceof Rest)
    { // n1 can be reduced to a rest only if harmonies 1+2 are OK.
      rs.addKeepingLoosest(new SingleReduction(n1, null, harmony1, (Pitch)null, null, Inheritance.SECOND));
      
      return rs.isEmpty() ? null : rs;
    }
    
    // Neither is a rest. 
    int interval = p2.subtract(p1);

    switch (Math.abs(interval))
    { 
      case 0: // Unison
      { if (secondTieBefore) 
        { // Only n1 can be reduced (the other direction of reduction gets done when processing the other note).
          // Here the remaining harmony is n2's class, inherited from the second side.
          rs.addKeepingLoosest(new SingleReduction(n1, null, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }
        else if (firstTieBefore) // !secondTieBefore
        { // X unison-reduces to Y.
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.SECOND));
        }
        else // Neither is tied
        {
          // X is replaced by a rest, depending on preceding context.
          rs.addKeepingLoosest(new SingleReduction(n1, null, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }

        return rs.isEmpty() ? null : rs;
      }
      
      case 1: // Secund
      { if (secondTieBefore) return null; // Couldn't reduce either note
        
        // if reduced to note 1, create appoggiatura
        if (firstTieBefore)
        { if (precontext.contains(p1))
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.SECOND));
          }
        }
        else
        { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }
          
        return rs.isEmpty() ? null : rs;
      }
      
      case 2: // Tertian
      { if (secondTieBefore) return null; // Can't do any of these without reducing both
        
        // case 3
        if (secondWithBothOK)
        { // n2 can be derived from n1+n2
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
        }
        
        // case 4b
        // if reduced to note 1, create appoggiatura
        if (firstTieBefore)
        { if (precontext.contains(p1))
          { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, p1, null, Inheritance.SECOND));
          }
        }
        else
        { rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }
          
        return rs.isEmpty() ? null : rs;
      }
      
      case 12: // Octave
      case 24: // Two octaves
      case 36: // Three octaves
      case 48: // Four octaves
      case 60: // Five octaves
      {                
        if (secondTieBefore) 
          return null; // Can't do any of these without reducing both

        // Cases 3, 4a and b cannot apply.
        
        // case 8. 
        if (secondWith1OK)
        { rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1, (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony2, (Pitch)null, null, Inheritance.SECOND));
        }
        
        return rs.isEmpty() ? null : rs;        
      }
      
      default: // Larger interval but not an octave
      { if (secondTieBefore) return null; // Couldn't do any of these without reducing both notes

        // case 3
        if (secondWithBothOK)
        { // n2 can be derived from n1+n2
          rs.addKeepingLoosest(new SingleReduction(n1, p2, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
          rs.addKeepingLoosest(new SingleReduction(n2, p1, harmony1.union(harmony2), (Pitch)null, null, Inheritance.SECOND));
        }

        return rs.isEmpty() ? null : rs;        
      }
    }
  }
  
  public int compareTo(SingleReduction sr)
  {
    int i = harmony.compareTo(sr.harmony);
    if (i != 0) return i;
    // Contexts are compared only after harmony, so two reductions with equal harmony are ordered
    // by precontext, then postcontext, then inheritance, then note.
    i = precontext.compareTo(sr.precontext);
    if (i != 0) return i;
    i = postcontext.compareTo(sr.postcontext);
    if (i != 0) return i;
    i = inheritance.compareTo(sr.inheritance);
    if (i != 0) return i;
    i = note.compareTo(sr.note);
    if (i == 0)
    {
      // A null subPitch (reduction to a rest) sorts before any defined subPitch, so two reductions
      // differing only there still order consistently and compareTo returns 0 only when equals
      // would be true for the compared fields.
      if (subPitch == null) return sr.subPitch == null ? 0 : -1;
      else if (sr.subPitch == null) return 1;
      else return subPitch.compareTo(sr.subPitch);
    }
    return i;
  }
  
  /**
   * Compares every field without null checks, so all six fields must be non-null for equals to
   * work; the constructors given Pitch contexts always wrap them in PitchSets.
   */
  public boolean equals(Object o)
  {
    if (o instanceof SingleReduction)
    {
      SingleReduction sr = (SingleReduction)o;
      return  note.equals(sr.note)
          && (subPitch == null ?  sr.subPitch == null : subPitch.equals(sr.subPitch))
          && inheritance.equals(sr.inheritance)
          && harmony.equals(sr.harmony)
          && precontext.equals(sr.precontext)
          && postcontext.equals(sr.postcontext);
    }
    return false;
  }

  /**
   * Combines the same six fields that equals compares, so equal reductions hash alike; null fields
   * hash as 0 so this never throws even though equals would.
   */
  public int hashCode()
  {
    int hash = 5;
    hash = 43 * hash + (this.note != null ? this.note.hashCode() : 0);
    hash = 43 * hash + (this.subPitch != null ? this.subPitch.hashCode() : 0);
    hash = 43 * hash + (this.harmony != null ? this.harmony.hashCode() : 0);
    hash = 43 * hash + (this.precontext != null ? this.precontext.hashCode() : 0);
    hash = 43 * hash + (this.postcontext != null ? this.postcontext.hashCode() : 0);
    hash = 43 * hash + (this.inheritance != null ? this.inheritance.hashCode() : 0);
    return hash;
  }

  /**
   * True when this reduction demands no more than sr: same note, rest or same subPitch, and
   * contexts and harmony that are subsets of sr's. A set keeping only the loosest entries can drop
   * sr when this holds.
   */
  boolean looserOrEqual(SingleReduction sr)
  {
    return note.equals(sr.note)
        && (subPitch == null || subPitch.equals(sr.subPitch)) // reduction to rest is looser than defined subpitch
        && sr.precontext.containsAll(precontext)   // more is looser
        && sr.postcontext.containsAll(postcontext) // more is looser
        && sr.harmony.containsAll(harmony)         // more is looser
        && inheritance.looserOrEqual(sr.inheritance);
  }
  
  /**
   * Null contexts and harmony print as [] so a partly built reduction can still be shown.
   */
  public String toString()
  {
    return "{" + note.toString() 
          + (subPitch == null ? " null" : " " + subPitch)
          + (precontext == null ? " []" : " " + precontext)
          + (harmony == null ? " []" : " " + harmony)
          + (postcontext == null ? " []" : " " + postcontext)
          + " " + inheritance + "}";
  }
}
