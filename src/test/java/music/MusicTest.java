/*
 * Checks the music package's pitch, tuning and volume conversions against hand-worked numbers.
 * Pitches are built from MIDI numbers, frequencies, octave and fifth counts or note names, then
 * converted and compared. One test replaces the static tuning scheme that every OctaveFifthPitch
 * uses and restores it in a finally block, so later tests see the default scheme.
 */
package music;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MusicTest {

    @Test
    public void midiNumbersGiveHzInDefaultTuning() {
        // MIDI 60 is nine semitones below 69, so 440 × 2^(-9/12) ≈ 261.63 Hz.
        assertEquals(440f, new MidiPitch(69).toHz(), 0.01f);
        assertEquals(261.63f, new MidiPitch(60).toHz(), 0.01f);
        // The reverse conversion lands on the whole MIDI number 60.
        assertEquals(60, new HzPitch(261.63f).toMidi());
    }

    @Test
    public void octaveFifthPitchFollowsItsTuningScheme() {
        // In the default scheme a fifth is 7 semitones and an octave is 12.
        assertEquals(7f, new OctaveFifthPitch(0, 1).toSemis(), 1e-4f);
        assertEquals(12f, new OctaveFifthPitch(1, 0).toSemis(), 1e-4f);
        // The field is static, so this change reaches every OctaveFifthPitch until it is restored.
        OctaveFifthPitch.tuningScheme = new LinearOctaveFifthTuningScheme(new EqualTemperament<GeneralLinearPitch>(19));
        try {
            // In 19-tone equal temperament a fifth is 11 of 19 steps, so 11/19 × 12 ≈ 6.947
            // semitones.
            assertEquals(11f / 19 * 12, new OctaveFifthPitch(0, 1).toSemis(), 1e-4f);
        } finally {
            // Restoring in finally means a failed assertion cannot leave the 19-tone scheme in
            // place for later tests.
            OctaveFifthPitch.restoreDefaultTuningScheme();
        }
        assertEquals(7f, new OctaveFifthPitch(0, 1).toSemis(), 1e-4f);
    }

    @Test
    public void standardPitchMovesByOctavesAndFifths() throws Exception {
        // 4 octaves plus 3 fifths is 4 × 12 + 3 × 7 = 69, which is A4.
        StandardPitch a4 = StandardPitch.fromOctaveFifth(new OctaveFifthPitch(4, 3));
        assertEquals("A4 69", a4 + " " + a4.toMidi());
        OctaveFifthPitch fifth = new OctaveFifthPitch(0, 1);
        StandardPitch g4 = new StandardPitch("C4").add(fifth);
        assertEquals("G4 67", g4 + " " + g4.toMidi());
        StandardPitch c4 = g4.subtract(fifth);
        assertEquals("C4 60", c4 + " " + c4.toMidi());
        // Six octaves below MIDI 69 is 69 − 72 = −3, which is spelled A-2 and falls in register
        // −1.
        StandardPitch aBelow = a4.subtract(new OctaveFifthPitch(6, 0));
        assertEquals("A-2 -3 A -1", aBelow + " " + aBelow.toMidi() + " " + aBelow.toStringNoOctave()
                + " " + aBelow.getRegister());
    }

    /** Each register repeats the pattern one register interval higher; a third is 4 of 12 steps. */
    @Test
    public void tuningSchemesRepeatByTheirRegisterInterval() {
        RationalListTuningScheme<GeneralLinearPitch> just = new RationalListTuningScheme<>(
                Arrays.asList(new Rational(1, 1), new Rational(5, 4), new Rational(3, 2)));
        // Step 2 of a three-entry list is its last ratio, 3/2.
        assertEquals(0, new Rational(3, 2).compareTo(just.toRational(new GeneralLinearPitch(2, 3))));
        // Step 7 is 2 × 3 + 1, which is entry 5/4 two registers up: 5/4 × 2 × 2 = 5.
        assertEquals(0, new Rational(5, 1).compareTo(just.toRational(new GeneralLinearPitch(7, 3))));
        // The register here spans 13 semitones, not 12.
        SemitoneListTuningScheme<GeneralLinearPitch> wide =
                new SemitoneListTuningScheme<>(Arrays.asList(0f, 4f, 7f), 13f);
        // Step 4 is entry 1 (4 semitones) one register up: 13 + 4 = 17.
        assertEquals(17f, wide.toSemis(4), 1e-6f);
        assertEquals(13f, wide.getRegisterSemitoneSpan(), 1e-6f);
        assertEquals(12f, new HzListTuningScheme<GeneralLinearPitch>(Arrays.asList(1f, 1.5f))
                .getRegisterSemitoneSpan(), 1e-4f);
        assertEquals(4, new LonguetHigginsPitch(0, 0, 1).toLinear(12).getValue());
        assertEquals(4f, new LinearLonguetHigginsTuningScheme(new EqualTemperament<GeneralLinearPitch>(12))
                .toSemis(new LonguetHigginsPitch(0, 0, 1)), 1e-4f);
        // Seven notes to the register, on the white keys: 14 semitones is D, one register up.
        LinearTuningScheme<SevenNotePitch> white = new SevenNotePitch(0).getTuningScheme();
        // 14 semitones is one 7-note register plus index 1, so 7 + 1 = 8.
        assertEquals(8, white.fromSemis(14f));
        assertEquals(12f, white.getRegisterSemitoneSpan(), 1e-6f);
        // 6/4 reduces to 3/2, so the two pitches must be equal and give the same hash for use as
        // keys in hash-based collections.
        assertEquals(new RationalPitch(3, 2), new RationalPitch(6, 4));
        assertEquals(new RationalPitch(3, 2).hashCode(), new RationalPitch(6, 4).hashCode());
    }

    @Test
    public void decibelsConvertToLinearVolume() {
        assertEquals(1f, new DBVolume(0f).toLinear(), 1e-6f);
        // 10^(−20/20) = 0.1.
        assertEquals(0.1f, new DBVolume(-20f).toLinear(), 1e-6f);
        assertEquals(-20f, new LinearVolume(0.1f).toDB(), 1e-4f);
        // −6.0206 dB is 20·log10(0.5), which is half of linear full scale; the expected MIDI value
        // is 64.
        assertEquals(64, new DBVolume(-6.0206f).toMidi());
    }
}
