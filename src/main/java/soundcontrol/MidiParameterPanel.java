package soundcontrol;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.sound.midi.MidiDevice;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Edits the parameters of a <code>MidiOutputInterface</code>: GM mode, channel (any, or 1-16),
 * instrument (default, or 1-128, GM only) and pan. A device change is vetoed when the device is
 * already in the other GM mode or has no free channel.
 */
public class MidiParameterPanel extends OutputInterfaceParameterPanel {

    /**
     * Only the Info subclass of MidiOutputInterface is accepted; any other Info, including null,
     * throws IllegalArgumentException.
     */
    public MidiParameterPanel(OutputInterface.Info info) {
        // instanceof is false for null, so null also throws.
        if (info instanceof MidiOutputInterface.Info) {
            associatedDeviceInfo = info.devInfo();
            // The components must exist before setParamInfo fills them in. A subclass's
            // initComponents also runs here, before the subclass's field initialisers.
            initComponents();
            setParamInfo(info.paramInfo());
        } else {
            throw new IllegalArgumentException(info + " is not an instance of MidiOutputInterface.Info");
        }
    }

    /**
     * A null devInfo is allowed and means the interface chooses its device itself.
     */
    public MidiParameterPanel(OutputInterface.DevInfo devInfo) {
        if ((devInfo == null) || (devInfo instanceof MidiOutputInterface.DevInfo)) {
            associatedDeviceInfo = devInfo;
            initComponents();
            // Overridable, so a subclass starts from its own defaults.
            setParamInfo(defaultParamInfo());
        } else {
            throw new IllegalArgumentException(devInfo + " is not an instance of MidiOutputInterface.DevInfo");
        }
    }

    protected OutputInterface.ParamInfo defaultParamInfo() {
        return MidiOutputInterface.defaultParamInfo();
    }

    /**
     * Subclasses add their own rows after calling this.
     */
    protected void initComponents() {
        gmBox = new JCheckBox("General MIDI");
        channelBox = new JComboBox<>();
        // "any" takes index 0, so channel() is the index minus 1. "any" gives -1, and item "1"
        // gives channel 0.
        channelBox.addItem("any");
        for (int i = 1; i <= MidiOutputDevices.NUM_MIDI_CHANNELS; i++) {
            channelBox.addItem(Integer.toString(i));
        }
        instrumentBox = new JComboBox<>();
        // As with channels: "default" gives -1, and item "1" gives instrument 0.
        instrumentBox.addItem("default");
        for (int i = 1; i <= 128; i++) {
            instrumentBox.addItem(Integer.toString(i));
        }
        // Pan runs from 0 to 100 with 50 at the centre; pan() divides by 100, giving 0.0 to 1.0.
        panSlider = new JSlider(0, 100, 50);

        gmBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The instrument can be chosen only in GM mode.
                instrumentBox.setEnabled(gmBox.isSelected());
            }
        });

        // The rows keep their preferred heights at the top of the panel.
        form = new JPanel(new GridLayout(0, 2, 6, 6));
        setLayout(new BorderLayout());
        add(form, BorderLayout.NORTH);
        addRow("Mode", gmBox);
        addRow("Channel", channelBox);
        addRow("Instrument", instrumentBox);
        addRow("Pan", panSlider);
    }

    /**
     * Subclasses call this after super.initComponents(), once form exists.
     */
    protected void addRow(String label, JComponent field) {
        form.add(new JLabel(label));
        form.add(field);
    }

    /**
     * The instrument is -1 (default) for a non-GM interface.
     */
    @Override
    public OutputInterface.ParamInfo getParamInfo() {
        MidiOutputInterface.ParamInfo result = new MidiOutputInterface.ParamInfo(gmBox.isSelected(), channel(), instrument());
        result.pan = pan();
        return result;
    }

    protected int channel() {
        return channelBox.getSelectedIndex() - 1;
    }

    protected int instrument() {
        return gmBox.isSelected() ? instrumentBox.getSelectedIndex() - 1 : -1;
    }

    protected double pan() {
        return panSlider.getValue() / 100.0;
    }

    @Override
    public void setParamInfo(OutputInterface.ParamInfo info) {
        if (info instanceof MidiOutputInterface.ParamInfo) {
            MidiOutputInterface.ParamInfo pi = (MidiOutputInterface.ParamInfo) info;
            gmBox.setSelected(pi.isGM);
            // The inverse of channel(): -1 selects "any" and channel c selects index c + 1.
            channelBox.setSelectedIndex(pi.channel < 0 ? 0 : pi.channel + 1);
            instrumentBox.setSelectedIndex(pi.instrument < 0 ? 0 : pi.instrument + 1);
            instrumentBox.setEnabled(pi.isGM);
            // Pan 0.5 gives slider position 50; values are rounded to whole steps.
            panSlider.setValue((int) Math.round(pi.pan * 100));
        } else {
            throw new IllegalArgumentException(info + " is not an instance of MidiOutputInterface.ParamInfo");
        }
    }

    /**
     * Listen for changes in the device associated with this panel.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ((evt.getNewValue() == null) || (evt.getNewValue() instanceof MidiOutputInterface.DevInfo)) {
            // Values of any other type are ignored, and the previous device is kept.
            associatedDeviceInfo = (MidiOutputInterface.DevInfo) evt.getNewValue();
        }
    }

    /**
     * Veto a device change if the new device cannot take an interface with these parameters.
     */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // A null or non-MIDI device is never vetoed.
        if (evt.getNewValue() instanceof MidiOutputInterface.DevInfo) {
            MidiOutputInterface.DevInfo newDeviceInfo = (MidiOutputInterface.DevInfo) evt.getNewValue();
            String problem = deviceProblem(newDeviceInfo.midiDeviceInfo);
            if (problem != null) {
                // Each problem text ends in "on " or ": " so that the device name completes it.
                throw new PropertyVetoException(problem + newDeviceInfo.getName(), evt);
            }
        }
    }

    /**
     * Returns why the device cannot be used, or null if it can.
     */
    protected String deviceProblem(MidiDevice.Info mdi) {
        boolean gm = gmBox.isSelected();
        // A device already opened in the other mode is refused: non-GM when this panel is GM, and
        // GM when it is not.
        if (gm ? MidiOutputDevices.isNonGM(mdi) : MidiOutputDevices.isGM(mdi)) {
            return "Already used in " + (gm ? "non-GM" : "GM") + " mode: ";
        }
        if (!MidiOutputDevices.receiverAvailable(mdi)) {
            return "No receiver available on ";
        }
        int channel = channel();
        // A fixed channel must itself be free. "any" needs some free channel, tested the GM way in
        // GM mode.
        boolean free = (channel >= 0) ? MidiOutputDevices.channelAvailable(mdi, channel)
                : gm ? MidiOutputDevices.gMchannelAvailable(mdi) : MidiOutputDevices.channelAvailable(mdi);
        return free ? null : "No free channel on ";
    }

    private JPanel form;
    protected JCheckBox gmBox;
    protected JComboBox<String> channelBox;
    protected JComboBox<String> instrumentBox;
    protected JSlider panSlider;
}
