package norvaren;

/* Measures whether all of the Harmonies identified for a Segment are in
second inversion over its bass (1.0) or not (0.0).  Surface Segments and
Segments without notes give no value. */
public class SecondInversionMeasure extends HarmonicSpanMeasure {

    @Override
    void measure1(Segment seg) {
        // With zero values a surface segment contributes nothing to the measure.
        if (seg.isSurface() || seg.sNotes.isEmpty()) numValues = 0;
        else {
            numValues = 1;
            Pitch bass = seg.sNotes.lowest().getPitch();
            // A single harmony not in second inversion sets all values to 0.0. With no harmonies,
            // the values stay 1.0.
            for (Harmony h: seg.childPairMap.harmonies())
                if (!Tonality.isSecondInversion(h, bass)) {
                    maxValue = 0.0;
                    minValue = 0.0;
                    aveValue = 0.0;
                    return;
                }
            maxValue = 1.0;
            minValue = 1.0;
            aveValue = 1.0;
        }
    }
}
