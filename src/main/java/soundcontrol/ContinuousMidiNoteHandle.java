/*
 * Note handle backed by a ContinuousPitchMidiOutputInterface output record, reading MIDI note,
 * bend and volume from it on each call. The pitch is the note plus the bend: for example, note 60
 * with bend 0.25 gives 60.25.
 */
package soundcontrol;

public class ContinuousMidiNoteHandle extends NoteHandle {

    ContinuousPitchMidiOutputInterface.OutputRecord outputRecord;

    ContinuousMidiNoteHandle(OutputInterface iface, ContinuousPitchMidiOutputInterface.OutputRecord or) {
        super(iface);
        outputRecord = or;
    }

    int getMidiPitch() {
        return outputRecord.midi;
    }

    float getBend() {
        return outputRecord.bend;
    }

    float getPitch() {
        return outputRecord.midi + outputRecord.bend;
    }

    int getVolume() {
        return outputRecord.midiVolume;
    }

}
