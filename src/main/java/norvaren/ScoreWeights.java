/*
 * Holds fixed weights for segment-scoring features. It also bounds the total score by summing each
 * measure's best or worst possible score under a reduction matrix's limits.
 */
package norvaren;

/**
 * Weights to be applied to scores for various features of Segments.
 */
public class ScoreWeights {

  /**
   * These are compile-time constants, so Java copies their values into the classes that use them;
   * a change needs those classes recompiled.
   */
  public static final double durationRatioWeight = -7.049809714;

  public static final double shortLongWeight = -24.941658687;

  public static final double syncopationWeight = -54.218649135;

  public static final double harmonicSimplicityWeight = 10.093663869;

  public static final double harmonicSupportWeight = 20.505346827;

  public static final double pitchSupportWeight = 84.755654547;

  public static final double voiceSplitJoinWeight = -30.072125052;

  public static final double intervalWeight = -6.087725041;

  public static final double delayWeight = -1.9483345;

  public static final double shorteningWeight = -5.477063518;

  public static double bestPossibleScore(ReductionMatrix rm) {
    // The duration-ratio bound gets the larger of ratioUpperLimit and the reciprocal of
    // ratioLowerLimit, e.g. upper 3 and lower 0.25 give max(3, 4) = 4; a lower limit of 0 gives
    // infinity.
    return DurationRatioMeasure.bestPossibleScore(Math.max(rm.ratioUpperLimit, 1.0f/rm.ratioLowerLimit)) +
            ShortLongCountMeasure.bestPossibleScore() +
            SyncopationMeasure.bestPossibleScore(rm.syncopationLimit) +
            HarmonicSimplicityMeasure.bestPossibleScore() +
            HarmonicSupportMeasure.bestPossibleScore() +
            PitchSupportMeasure.bestPossibleScore() +
            VoiceSplitJoinMeasure.bestPossibleScore(rm.voiceJunctionLimit) +
            IntervalMeasure.bestPossibleScore() +
            DelayMeasure.bestPossibleScore(rm.notesLimit) +
            ShorteningMeasure.bestPossibleScore(rm.notesLimit);
  }

  public static double worstPossibleScore(ReductionMatrix rm) {
    // Passes the same limits as bestPossibleScore, measure by measure, so the two bounds refer to
    // the same matrix settings.
    return DurationRatioMeasure.worstPossibleScore(Math.max(rm.ratioUpperLimit, 1.0f/rm.ratioLowerLimit)) +
            ShortLongCountMeasure.worstPossibleScore() +
            SyncopationMeasure.worstPossibleScore(rm.syncopationLimit) +
            HarmonicSimplicityMeasure.worstPossibleScore() +
            HarmonicSupportMeasure.worstPossibleScore() +
            PitchSupportMeasure.worstPossibleScore() +
            VoiceSplitJoinMeasure.worstPossibleScore(rm.voiceJunctionLimit) +
            IntervalMeasure.worstPossibleScore() +
            DelayMeasure.worstPossibleScore(rm.notesLimit) +
            ShorteningMeasure.worstPossibleScore(rm.notesLimit);
  }

}
