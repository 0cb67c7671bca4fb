/*
 * Holds the two end pitches of a MIDI pitch range and hands out an iterator over it.
 */
package music;

import java.util.Iterator;

/**
 * A range of MidiPitch-es between first and last.
 */
public class IterableMidiPitchRange implements Iterable<MidiPitch>
{
    public MidiPitch first;
    public MidiPitch last;

    private class MidiPitchRangeIterator implements Iterator<MidiPitch>
    {
        MidiPitch current;
        MidiPitchRangeIterator()
        {
            // Clones first when the iterator is made, so first must be set before iterator() is
            // called.
            current = first.clone();
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public MidiPitch next() {
            return first;
        }

        @Override
        public void remove() {

        }
    }

    @Override
    public Iterator<MidiPitch> iterator() {
        return new MidiPitchRangeIterator();
    }

}
