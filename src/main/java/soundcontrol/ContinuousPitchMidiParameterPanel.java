/*
 * Extends the MIDI parameter form with two spinners, one for the channel count and one for the
 * pitch-bend range. The subclass's own constructors and rows run inside the base constructor,
 * which calls initComponents and then setParamInfo, so both overrides run before this class's
 * constructor body. getParamInfo and setParamInfo map between the spinners and the subclass's
 * ParamInfo. deviceProblem adds a free-channel count to the base checks used when a device change
 * is vetoed.
 */
package soundcontrol;

import javax.sound.midi.MidiDevice;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the parameters of a <code>ContinuousPitchMidiOutputInterface</code>: those of
 * <code>MidiParameterPanel</code> (the channel being the base channel), the number of channels
 * and the pitch-bend range. A device change is vetoed when the device has too few free channels.
 */
public class ContinuousPitchMidiParameterPanel extends MidiParameterPanel {

    public ContinuousPitchMidiParameterPanel(OutputInterface.Info info) {
        // checked runs before the base constructor, which accepts any MidiOutputInterface.Info, so
        // only the continuous-pitch Info gets through.
        super(checked(info));
    }

    public ContinuousPitchMidiParameterPanel(OutputInterface.DevInfo devInfo) {
        super(devInfo);
    }

    private static OutputInterface.Info checked(OutputInterface.Info info) {
        if (info instanceof ContinuousPitchMidiOutputInterface.Info) {
            return info;
        }
        throw new IllegalArgumentException(info + " is not an instance of ContinuousPitchMidiOutputInterface.Info");
    }

    /**
     * The DevInfo constructor of the base class calls this to fill the form when no Info is given.
     */
    @Override
    protected OutputInterface.ParamInfo defaultParamInfo() {
        return ContinuousPitchMidiOutputInterface.defaultParamInfo();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        nChannelsSpinner = new JSpinner(new SpinnerNumberModel(ContinuousPitchMidiOutputInterface.DEFAULT_NCHANNELS,
                1, MidiOutputDevices.NUM_MIDI_CHANNELS, 1));
        // The model holds Double values, from 0 to 127 semitones in steps of 0.5, starting at 2.
        pbRangeSpinner = new JSpinner(new SpinnerNumberModel(2.0, 0.0, 127.0, 0.5));
        addRow("Channels", nChannelsSpinner);
        addRow("Pitch-bend range", pbRangeSpinner);
    }

    @Override
    public OutputInterface.ParamInfo getParamInfo() {
        ContinuousPitchMidiOutputInterface.ParamInfo result = new ContinuousPitchMidiOutputInterface.ParamInfo(
                gmBox.isSelected(), channel(), instrument(), nChannels(),
                ((Number) pbRangeSpinner.getValue()).floatValue());
        // Pan is not a constructor argument, so it is set on the result afterwards.
        result.pan = pan();
        return result;
    }

    private int nChannels() {
        return ((Number) nChannelsSpinner.getValue()).intValue();
    }

    @Override
    public void setParamInfo(OutputInterface.ParamInfo info) {
        if (info instanceof ContinuousPitchMidiOutputInterface.ParamInfo) {
            super.setParamInfo(info);
            ContinuousPitchMidiOutputInterface.ParamInfo pi = (ContinuousPitchMidiOutputInterface.ParamInfo) info;
            nChannelsSpinner.setValue(pi.nChannels);
            // The stored float is widened to double to match the Double values of the spinner
            // model.
            pbRangeSpinner.setValue((double) pi.pbRange);
        } else {
            throw new IllegalArgumentException(info + " is not an instance of ContinuousPitchMidiOutputInterface.ParamInfo");
        }
    }

    /**
     * Besides the tests of <code>MidiParameterPanel</code>, the device needs as many free
     * channels as the interface uses (the drum channel not counted in GM mode).
     */
    @Override
    protected String deviceProblem(MidiDevice.Info mdi) {
        String problem = super.deviceProblem(mdi);
        if (problem != null) {
            return problem;
        }
        // Counts the free channels, skipping the drum channel in GM mode. For example, with GM
        // selected and all 16 channels available, free is 15, so asking for 16 channels is vetoed.
        int free = 0;
        for (int c = 0; c < MidiOutputDevices.NUM_MIDI_CHANNELS; c++) {
            if (!(gmBox.isSelected() && c == MidiOutputDevices.GM_DRUM_CHANNEL)
                    && MidiOutputDevices.channelAvailable(mdi, c)) {
                free++;
            }
        }
        // The message ends in "on " because vetoableChange appends the device name.
        return (free < nChannels()) ? "Fewer than " + nChannels() + " free channels on " : null;
    }

    /**
     * These fields have no initializers, so the values that initComponents gives them during the
     * base constructor are not reset to null afterwards.
     */
    private JSpinner nChannelsSpinner;
    private JSpinner pbRangeSpinner;
}
