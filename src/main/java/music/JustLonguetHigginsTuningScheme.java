/*
 * Tunes octave-fifth-third pitches in just intonation: each becomes an exact ratio of powers of 2,
 * 3 and 5, and Hz, semitones and MIDI numbers are all derived from that ratio.
 */
package music;

public class JustLonguetHigginsTuningScheme extends TuningScheme<LonguetHigginsPitch>{
    
    @Override
        public float toHz(LonguetHigginsPitch pitch)
        {
            return Pitch.rationalToHz(toRational(pitch));
        }
        
        @Override
        public float toSemis(LonguetHigginsPitch pitch)
        {
            return Pitch.rationalToSemis(toRational(pitch));
        }
        
        @Override
        public Rational toRational(LonguetHigginsPitch pitch)
        {
            int num = 1;
            int denom = 1;
            // A fifth is 3/2 and a major third 5/4, so each fifth removes one factor of 2 and each
            // third two from the octave exponent. Example: (0, 1, 1) gives o = -3, so 3·5 over 8 =
            // 15/8.
            int o = pitch.octaves - pitch.fifths - 2 * pitch.thirds;
            int f = pitch.fifths;
            int t = pitch.thirds;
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
            for(; t > 0; t--)
            {
                num *= 5;
            }
            for(; t < 0; t++)
            {
                denom *= 5;
            }
            return new Rational(num, denom);
        }
        
        @Override
        public int toMidi(LonguetHigginsPitch pitch)
        {
            return Pitch.rationalToMidi(toRational(pitch));
        }
}
