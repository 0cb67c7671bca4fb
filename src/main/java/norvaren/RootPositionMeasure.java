package norvaren;

public class RootPositionMeasure extends HarmonicSpanMeasure {
  
  /**
   * Surface segments and segments without notes get no value; others score 1.0 if some child
   * harmony fits a harmony rooted on the lowest note, else 0.0.
   */
  @Override
  void measure1(Segment seg) {
    if (seg.isSurface() || seg.sNotes.isEmpty()) {
      numValues = 0;
    }
    else {
    numValues = 1;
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
