/*
 * Holds a MIDI note number and does integer arithmetic on it, returning new objects; conversions
 * to Hz and semitones go through the inherited midiToHz and midiToSemis. A register is a block of
 * 12 numbers, and incRegister moves by whole blocks. isValid reports whether the number lies in
 * the MIDI range 0 to 127, but no operation here enforces that range.
 */
package music;

/**
 * MIDI pitch values.
 */
public class MidiPitch extends PhysicalPitch<MidiPitch> {
    
    public int value;

    public MidiPitch(int midiCode) {
        value = midiCode;
    }
    
    public MidiPitch(float[] args)
    {
        this(Math.round(args[0]));
    }

    @Override
    public float[] getValues() {
        float[] result = new float[1];
        result[0] = value;
        return result;
    }

    @Override
    public MidiPitch add(MidiPitch interval) {
        return new MidiPitch(value + interval.value);
    }

    @Override
    public MidiPitch subtract(MidiPitch pitch) {
        return new MidiPitch(value - pitch.value);
    }

    @Override
    public MidiPitch multiply(float factor) {
        return new MidiPitch(Math.round(value * factor));
    }

    @Override
    public MidiPitch divide(float divisor) {
        return new MidiPitch(Math.round(value / divisor));
    }

    @Override
    public float toHz() {
        return midiToHz(value);
    }

    @Override
    public float toSemis() {
        return midiToSemis(value);
    }

    @Override
    public int getRegister() {
        // (value - 11) / 12 floors negative numbers: -1 gives -12/12 = -1, -12 gives -23/12 = -1,
        // and -13 gives -2.
        return (value >= 0) ? value / 12 : (value - 11) / 12;
    }

    @Override
    public MidiPitch incRegister(int reg) {
        return new MidiPitch(value + (reg * 12));
    }

    public boolean isValid() {
        return value >= 0 && value <= 127;
    }

    @Override
    public int compareTo(MidiPitch p) {
        return (value > p.value) ? 1 : (value == p.value) ? 0 : -1;
    }

    public boolean equals(MidiPitch p) {
        return p != null && value == p.value;
    }
    
    @Override
    public int hashCode()
    {
        return value;
    }
    
    @Override
    public String toString()
    {
        return Integer.toString(value);
    }

    @Override
    public boolean equalsPitch(MidiPitch p) {
        return p.value == value;
    }
}
