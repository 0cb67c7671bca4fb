/*
 * Stands in for a sound output device: every startNote call appends the pitch's MIDI number to a
 * list that tests read, and every other operation does nothing or returns a fixed value, so no
 * sound is made.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.Pitch;
import music.Volume;
import soundcontrol.MidiNoteHandle;
import soundcontrol.NoteHandle;
import soundcontrol.OutputInterface;

/** Test double for a sound device: records the MIDI numbers of the notes started. */
class RecordingInterface implements OutputInterface {
    /**
     * Synchronized so notes added from one thread and reads from another do not race.
     */
    final List<Integer> started = Collections.synchronizedList(new ArrayList<>());

    public Info getInfo() { return null; }
    /**
     * The handle is built from this interface and the pitch's MIDI number, with a fixed 64 as its
     * third argument.
     */
    public NoteHandle startNote(Pitch pitch, Volume volume) {
        started.add(pitch.toMidi());
        return new MidiNoteHandle(this, pitch.toMidi(), 64);
    }
    public void stopNote(NoteHandle noteHandle) {}
    public void stopNotes() {}
    public double getPan() { return 0.5; }
    public void setPan(double pan) {}
    public void open() {}
    public boolean isOpen() { return true; }
    public void close() {}
    /**
     * Updates are never applied; each update method reports false.
     */
    public boolean updatePitch(NoteHandle note, Pitch pitch) { return false; }
    public boolean updateVolume(NoteHandle note, Volume volume) { return false; }
    public boolean updatePitch(NoteHandle note, Pitch pitch, int glissTime) { return false; }
    public boolean updateVolume(NoteHandle note, Volume volume, int crescTime) { return false; }
    public Pitch currentPitch(NoteHandle note) { return null; }
    public Volume currentVolume(NoteHandle note) { return null; }
}
