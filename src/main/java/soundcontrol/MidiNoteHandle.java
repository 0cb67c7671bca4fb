/*
 * Stores a note's MIDI pitch and volume exactly as given at construction and passes the
 * OutputInterface up to NoteHandle; with no setters, both values stay fixed.
 */
package soundcontrol;

/**
 * NoteHandle used by MidiInstrument.
 */

public class MidiNoteHandle extends NoteHandle {

    private int midiPitch;

    private int midiVolume;

    public MidiNoteHandle(OutputInterface iface, int pitch, int volume) {
        super(iface);
        midiPitch = pitch;
        midiVolume = volume;
    }
    
    public int getPitch() {
        return midiPitch;
    }      

    public int getVolume() {
        return midiVolume;
    }   
    
}
