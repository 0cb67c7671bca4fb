/*
 * Tunes octave-fifth pitches in Pythagorean just intonation by building the ratio of powers of 2
 * and 3, then deriving Hz, semitones and MIDI numbers from it.
 */
package music;

public class JustOctaveFifthTuningScheme extends TuningScheme<OctaveFifthPitch>{

    @Override
        public float toHz(OctaveFifthPitch pitch)
        {
            return Pitch.rationalToHz(toRational(pitch));
        }
        
        @Override
        public float toSemis(OctaveFifthPitch pitch)
        {
            return Pitch.rationalToSemis(toRational(pitch));
        }

        @Override
        public Rational toRational(OctaveFifthPitch pitch)
        {
            int num = 1;
            int denom = 1;
            // Each fifth is 3/2, so the power of 2 is octaves minus fifths; example: (1, 2) gives
            // o = -1 and 9/2, two fifths (9/4) raised an octave.
            int o = pitch.octaves - pitch.fifths;
            int f = pitch.fifths;
            if(o > 0) num <<= o;
            else if(o < 0) denom <<= (-o);
            for(; f > 0; f--)
            {
               num *= 3;
            }
            for(; f < 0; f++)
            {
               denom *= 3;
            }
            return new Rational(num, denom);
        }


        @Override
        public int toMidi(OctaveFifthPitch pitch)
        {
            return Pitch.rationalToMidi(toRational(pitch));
        }

}
