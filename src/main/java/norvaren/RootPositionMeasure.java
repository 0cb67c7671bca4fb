package norvaren;

public class RootPositionMeasure extends HarmonicSpanMeasure {
  
  /**
   * Surface segments get no value; others score 1.0 if some child harmony fits a harmony rooted on
   * the lowest note, else 0.0.
   */
  @Override
  void measure1(Segment seg) {
    if (seg.isSurface()) {
      numValues = 0;
    }
    else {
    numValues = 1;
    // Assumes a non-surface segment has at least one note; an empty set gives null from lowest().
    PitchClass bass = seg.sNotes.lowest().getPitch().toPitchClass();
    PitchClassSet[] rootpcss = Tonality.possibleHarmoniesWithRoot(bass);
    for (Harmony h : seg.childPairMap.harmonies()) {
      for (PitchClassSet pcs : rootpcss) {
        if (pcs.containsAll(h)) {
          maxValue = 1.0; minValue = 1.0; aveValue = 1.0;
          return;
        }
      }
    }
    maxValue = 0.0; minValue = 0.0; aveValue = 0.0;
    }
  }
  
}
