/*
 * Offers two-way radio choices for sample rate, bits per sample, channels, sign and endianness,
 * and converts between the selection and an AudioFormat held in AudioOutputInterface.ParamInfo.
 * setAvailableFormats does the refresh: it snapshots the selection, clears and disables every
 * button, enables the values found in source-line formats, auto-selects a lone enabled choice, and
 * passes the snapshot to setParamInfo. setParamInfo calls setAvailableFormats again after each
 * selection it changes. A device change arrives through propertyChange, and vetoableChange rejects
 * a device with no format that fits the selection.
 */
package soundcontrol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

public class AudioParameterPanel extends OutputInterfaceParameterPanel {

    /**
     * With no associated device, the refresh reads source-line formats from the whole audio system
     * rather than from one mixer.
     */
    public AudioParameterPanel() {
        associatedDeviceInfo = null;
        initComponents();
        setAvailableFormats();
    }

    /**
     * Only AudioOutputInterface.Info is accepted; any other type throws IllegalArgumentException.
     * The device comes from the info, and the buttons are built and enabled before the stored
     * parameters are selected, because setParamInfo only selects enabled buttons.
     */
    public AudioParameterPanel(OutputInterface.Info info) {
        if (info instanceof AudioOutputInterface.Info) {
            associatedDeviceInfo = info.devInfo();
            initComponents();
            setAvailableFormats();
            setParamInfo(info.paramInfo());
        } else {
            throw new IllegalArgumentException(info + " is not an instance of WaveOutputInterface.Info");
        }
    }

    public AudioParameterPanel(OutputInterface.DevInfo devInfo) {
        // A null devInfo is accepted and means no specific device; any type other than
        // AudioOutputInterface.DevInfo throws IllegalArgumentException.
        if ((devInfo == null) || (devInfo instanceof AudioOutputInterface.DevInfo)) {
            associatedDeviceInfo = devInfo;
            initComponents();
            setAvailableFormats();
        } else {
            throw new IllegalArgumentException(devInfo + " is not an instance of WaveOutputInterface.DevInfo");
        }
    }

    /**
     * Only AudioOutputInterface.ParamInfo is accepted. No device is set, so the stored parameters
     * are matched against formats from the whole system.
     */
    public AudioParameterPanel(OutputInterface.ParamInfo paramInfo) {
        if (paramInfo instanceof AudioOutputInterface.ParamInfo) {
            associatedDeviceInfo = null;
            initComponents();
            setAvailableFormats();
            setParamInfo(paramInfo);
        } else {
            throw new IllegalArgumentException(paramInfo + " is not an instance of WaveOutputInterface.ParamInfo");
        }
    }



    /**
     * Creates the buttons and lays them out, and must run before any method that reads them. Each
     * setting gets a ButtonGroup of two buttons, so at most one choice per setting can be
     * selected.
     */
    private void initComponents() {

        srButtons = new ButtonGroup();
        bitsButtons = new ButtonGroup();
        channelsButtons = new ButtonGroup();
        signButtons = new ButtonGroup();
        endianButtons = new ButtonGroup();
        jLabel1 = new JLabel();
        sr48Button = new JRadioButton();
        sr44Button = new JRadioButton();
        jLabel2 = new JLabel();
        bits24Button = new JRadioButton();
        bits16Button = new JRadioButton();
        jLabel3 = new JLabel();
        channels2Button = new JRadioButton();
        channels1Button = new JRadioButton();
        jLabel4 = new JLabel();
        signedButton = new JRadioButton();
        unsignedButton = new JRadioButton();
        jLabel5 = new JLabel();
        bigEButton = new JRadioButton();
        littleEButton = new JRadioButton();

        jLabel1.setText("Sample Rate");

        srButtons.add(sr48Button);
        sr48Button.setText("48K");

        srButtons.add(sr44Button);
        sr44Button.setText("44.1K");

        jLabel2.setText("Bits per sample");

        bitsButtons.add(bits24Button);
        bits24Button.setText("24");

        bitsButtons.add(bits16Button);
        bits16Button.setText("16");

        jLabel3.setText("Channels");

        channelsButtons.add(channels2Button);
        channels2Button.setText("stereo");

        channelsButtons.add(channels1Button);
        channels1Button.setText("mono");

        jLabel4.setText("Sign");

        signButtons.add(signedButton);
        signedButton.setText("signed");

        signButtons.add(unsignedButton);
        unsignedButton.setText("unsigned");

        jLabel5.setText("Endianness");

        endianButtons.add(bigEButton);
        bigEButton.setText("big-endian");

        endianButtons.add(littleEButton);
        littleEButton.setText("little-endian");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Columns run left to right: the labels, then the first choice of each setting, then the
        // second choice, with gaps of 21 and 18 pixels between them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addComponent(jLabel1)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5))
                .addGap(21, 21, 21)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sr48Button)
                    .addComponent(bits24Button)
                    .addComponent(channels2Button)
                    .addComponent(signedButton)
                    .addComponent(bigEButton))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bits16Button)
                    .addComponent(unsignedButton)
                    .addComponent(littleEButton)
                    .addComponent(channels1Button)
                    .addComponent(sr44Button))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Gives one row per setting, in the order rate, bits, channels, sign, endianness. Each row
        // is aligned on the text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(sr48Button)
                    .addComponent(sr44Button))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(bits24Button)
                    .addComponent(bits16Button))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(channels2Button)
                    .addComponent(channels1Button))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(signedButton)
                    .addComponent(unsignedButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(bigEButton)
                    .addComponent(littleEButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }





    /**
     * Reads the current selection into a new AudioFormat. An empty rate, bits or channels group
     * yields -1, an empty sign group yields signed, and an empty endianness group yields
     * little-endian. For example, 44.1K, 16, stereo, signed and little-endian give
     * AudioFormat(44100, 16, 2, true, false).
     */
    @Override
    public OutputInterface.ParamInfo getParamInfo() {
        float sr;
        if (sr48Button.isSelected()) {
            sr = 48000;
        } else if (sr44Button.isSelected()) {
            sr = 44100;
        } else {
            // -1 equals AudioSystem.NOT_SPECIFIED, so an empty group reads as an unspecified
            // value.
            sr = -1;
        }
        int bits;
        if (bits24Button.isSelected()) {
            bits = 24;
        } else if (bits16Button.isSelected()) {
            bits = 16;
        } else {
            bits = -1;
        }
        int channels;
        if (channels2Button.isSelected()) {
            channels = 2;
        } else if(channels1Button.isSelected()) {
            channels = 1;
        } else {
            channels = -1;
        }
        boolean signed;
        if (signedButton.isSelected()) {
            signed = true;
        } else if (unsignedButton.isSelected()) {
            signed = false;
        } else {
            // Neither sign button is selected here, for example right after disableAllButtons, so
            // the value falls back to signed.
            signed = true;
        }
        boolean bigEndian;
        if (bigEButton.isSelected()) {
            bigEndian = true;
        } else if (littleEButton.isSelected()) {
            bigEndian = false;
        } else {
            bigEndian = false;
        }

        // This AudioFormat constructor picks PCM_SIGNED or PCM_UNSIGNED from the signed flag, and
        // setParamInfo reads that encoding back.
        return new AudioOutputInterface.ParamInfo(new AudioFormat(sr, bits, channels, signed, bigEndian));
    }



    /**
     * Selects the button that matches each field of the given format, but only when that button is
     * enabled and not already selected, so values the device lacks are skipped. A value outside
     * the two choices, such as 22050 Hz or 8 bits, leaves that group as it is. Any type other than
     * AudioOutputInterface.ParamInfo throws IllegalArgumentException.
     */
    @Override
    public void setParamInfo(OutputInterface.ParamInfo info) {
        if (info instanceof AudioOutputInterface.ParamInfo) {
            AudioFormat fmt = ((AudioOutputInterface.ParamInfo)info).format;
            if (fmt.getSampleRate() == 48000) {
                if ((sr48Button.isEnabled()) && (! sr48Button.isSelected())) {
                    sr48Button.setSelected(true);
                    // Each selection this method changes is followed by a refresh, which snapshots
                    // the new selection and passes it back into this method.
                    setAvailableFormats();
                }
            } else if (fmt.getSampleRate() == 44100) {
                if ((sr44Button.isEnabled()) && (! sr44Button.isSelected())) {
                    sr44Button.setSelected(true);
                    setAvailableFormats();
                }
            }
            if (fmt.getSampleSizeInBits() == 24) {
                if ((bits24Button.isEnabled()) && (! bits24Button.isSelected())) {
                    bits24Button.setSelected(true);
                    setAvailableFormats();

                }
            } else if (fmt.getSampleSizeInBits() == 16) {
                if ((bits16Button.isEnabled()) && (! bits16Button.isSelected())) {
                    bits16Button.setSelected(true);
                    setAvailableFormats();
                }
            }
            if (fmt.getChannels() == 2) {
                if ((channels2Button.isEnabled()) && (! channels2Button.isSelected())) {
                    channels2Button.setSelected(true);
                    setAvailableFormats();
                }
            } else if (fmt.getChannels() == 1) {
                if ((channels1Button.isEnabled()) && (! channels1Button.isSelected())) {
                    channels1Button.setSelected(true);
                    setAvailableFormats();
                }
            }
            // The sign is taken from the format's encoding. Any encoding other than PCM_SIGNED or
            // PCM_UNSIGNED leaves the sign group unchanged.
            if (fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
                if ((signedButton.isEnabled()) && (! signedButton.isSelected())) {
                    signedButton.setSelected(true);
                    setAvailableFormats();
                }
            } else if (fmt.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                if ((unsignedButton.isEnabled()) && (! unsignedButton.isSelected())) {
                    unsignedButton.setSelected(true);
                    setAvailableFormats();
                }
            }
            if (fmt.isBigEndian()) {
                if ((bigEButton.isEnabled()) && (! bigEButton.isSelected())) {
                    bigEButton.setSelected(true);
                    setAvailableFormats();
                }
            } else if (! fmt.isBigEndian()) {
                if ((littleEButton.isEnabled()) && (! littleEButton.isSelected())) {
                    littleEButton.setSelected(true);
                    setAvailableFormats();
                }
            }
        } else {
            throw new IllegalArgumentException(info + " is not an instance of WaveOutputInterface.ParamInfo");
        }
    }




    /**
     * Listen for changes in the device associated with this panel.
     *
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A new value that is not an AudioOutputInterface.DevInfo, null included, fails instanceof
        // and is ignored, so the previous device stays associated.
        if (evt.getNewValue() instanceof AudioOutputInterface.DevInfo) {
            associatedDeviceInfo = (AudioOutputInterface.DevInfo) evt.getNewValue();
            setAvailableFormats();
        }
    }

    /**
     * Veto a device change if the new device supports no format matching the selected buttons.
     *
     */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // A null or non-DevInfo new value is never vetoed. Otherwise every DataLine.Info source
        // line of the new mixer is searched for a single format that fits all five settings.
        if (evt.getNewValue() instanceof AudioOutputInterface.DevInfo) {
            AudioOutputInterface.DevInfo newDeviceInfo = (AudioOutputInterface.DevInfo) evt.getNewValue();
            Mixer mixer = AudioSystem.getMixer(newDeviceInfo.mixerInfo);
            for (Line.Info li : mixer.getSourceLineInfo()) {
                if (li instanceof DataLine.Info) {
                    for (AudioFormat fmt : ((DataLine.Info)li).getFormats()) {
                        // A group fits when the format's value does not contradict the selected
                        // button, and an empty group accepts either of its two values.
                        // NOT_SPECIFIED rate, bits or channels matches anything, but any other
                        // value, such as 96000 Hz, never matches even with nothing selected. The
                        // encoding must be PCM signed or unsigned. For example, with only 48K and
                        // 16 selected, 44100/16/2/signed fails on rate, while
                        // NOT_SPECIFIED/16/2/signed passes.
                        if (((fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && ! unsignedButton.isSelected())
                                || (fmt.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) && ! signedButton.isSelected()))
                                && ((fmt.isBigEndian() && ! littleEButton.isSelected())
                                        || (! fmt.isBigEndian() && ! bigEButton.isSelected()))
                                && ((fmt.getSampleRate() == AudioSystem.NOT_SPECIFIED)
                                        || (fmt.getSampleRate() == 48000 && ! sr44Button.isSelected())
                                        || (fmt.getSampleRate() == 44100 && ! sr48Button.isSelected()))
                                && ((fmt.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED)
                                        || (fmt.getSampleSizeInBits() == 24 && ! bits16Button.isSelected())
                                        || (fmt.getSampleSizeInBits() == 16 && ! bits24Button.isSelected()))
                                && ((fmt.getChannels() == AudioSystem.NOT_SPECIFIED)
                                        || (fmt.getChannels() == 2 && ! channels1Button.isSelected())
                                        || (fmt.getChannels() == 1 && ! channels2Button.isSelected()))) {
                            return;
                        }
                    }
                }
            }
            // Reached only when no format on the new mixer fits, which blocks the change.
            throw new PropertyVetoException("The specified format is not supported on " + newDeviceInfo.getName(), evt);
        }
    }






    /**
     * Rebuilds the enabled and selected state from the device's formats. The snapshot must be
     * taken first, because disableAllButtons clears every selection.
     */
    private void setAvailableFormats() {
        OutputInterface.ParamInfo oldParams = getParamInfo();
        disableAllButtons();
        Line.Info[] lineInfos;
        if (associatedDeviceInfo == null) {
            // With no associated device, all mixers in the system are queried for SourceDataLine
            // infos.
            lineInfos = AudioSystem.getSourceLineInfo(new Line.Info(SourceDataLine.class));
        } else {
            lineInfos = AudioSystem.getMixer(((AudioOutputInterface.DevInfo)associatedDeviceInfo).mixerInfo).getSourceLineInfo(new Line.Info(SourceDataLine.class));
        }
        // The buttons end up enabled for the union of all listed formats, not for the formats that
        // fit the current selection.
        enableButtonsForLines(lineInfos);
        selectSoloButtons();
        // Puts back the choices from the snapshot where they are still enabled. A choice the new
        // device lacks stays unselected unless selectSoloButtons chose its partner.
        setParamInfo(oldParams);
    }




    /**
     * Leaves every group empty and every button disabled, so a getParamInfo call at this point
     * would yield -1 rate, bits and channels.
     */
    private void disableAllButtons() {
        srButtons.clearSelection();
        bitsButtons.clearSelection();
        channelsButtons.clearSelection();
        signButtons.clearSelection();
        endianButtons.clearSelection();
        sr48Button.setEnabled(false);
        sr44Button.setEnabled(false);
        bits24Button.setEnabled(false);
        bits16Button.setEnabled(false);
        channels2Button.setEnabled(false);
        channels1Button.setEnabled(false);
        signedButton.setEnabled(false);
        unsignedButton.setEnabled(false);
        bigEButton.setEnabled(false);
        littleEButton.setEnabled(false);
    }




    /**
     * Enables each button whose value appears in at least one format of a DataLine.Info.
     * NOT_SPECIFIED enables both buttons of its pair, and other values such as 96000 Hz or 8 bits
     * enable neither. For example, formats 44100/16/2/signed/little and
     * NOT_SPECIFIED/24/1/signed/little enable both rates, both sizes, both channel counts, signed
     * and little-endian.
     */
    private void enableButtonsForLines(Line.Info[] lineInfos) {
        for (Line.Info li : lineInfos) {
            if (li instanceof DataLine.Info) {
                for (AudioFormat fmt : ((DataLine.Info)li).getFormats()) {
                    if (fmt.getSampleRate() == AudioSystem.NOT_SPECIFIED) {
                        sr48Button.setEnabled(true);
                        sr44Button.setEnabled(true);
                    } else if (fmt.getSampleRate() == 48000) {
                        sr48Button.setEnabled(true);
                    } else if (fmt.getSampleRate() == 44100) {
                        sr44Button.setEnabled(true);
                    }
                    if (fmt.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED) {
                        bits24Button.setEnabled(true);
                        bits16Button.setEnabled(true);
                    } else if (fmt.getSampleSizeInBits() == 24) {
                        bits24Button.setEnabled(true);
                    } else if (fmt.getSampleSizeInBits() == 16) {
                        bits16Button.setEnabled(true);
                    }
                    if (fmt.getChannels() == AudioSystem.NOT_SPECIFIED) {
                        channels2Button.setEnabled(true);
                        channels1Button.setEnabled(true);
                    } else if (fmt.getChannels() == 2) {
                        channels2Button.setEnabled(true);
                    } else if (fmt.getChannels() == 1) {
                        channels1Button.setEnabled(true);
                    }
                    // Encodings other than PCM signed or unsigned enable no sign button, although
                    // they still enable an endianness button below.
                    if (fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
                        signedButton.setEnabled(true);
                    } else if (fmt.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                        unsignedButton.setEnabled(true);
                    }
                    if (fmt.isBigEndian()) {
                        bigEButton.setEnabled(true);
                    } else {
                        littleEButton.setEnabled(true);
                    }
                }
            }
        }
    }




    /**
     * Where exactly one button of a pair is enabled, it is selected, since it is the only possible
     * choice. If both or neither are enabled, the group is left as it is, which right after a
     * refresh means empty. In the example above, signed and little-endian would be selected.
     */
    private void selectSoloButtons() {
        if (sr48Button.isEnabled() && ! sr44Button.isEnabled()) {
            sr48Button.setSelected(true);
        } else if (! sr48Button.isEnabled() && sr44Button.isEnabled()) {
            sr44Button.setSelected(true);
        }
        if (bits24Button.isEnabled() && ! bits16Button.isEnabled()) {
            bits24Button.setSelected(true);
        } else if (! bits24Button.isEnabled() && bits16Button.isEnabled()) {
            bits16Button.setSelected(true);
        }
        if (channels2Button.isEnabled() && ! channels1Button.isEnabled()) {
            channels2Button.setSelected(true);
        } else if (! channels2Button.isEnabled() && channels1Button.isEnabled()) {
            channels1Button.setSelected(true);
        }
        if (signedButton.isEnabled() && ! unsignedButton.isEnabled()) {
            signedButton.setSelected(true);
        } else if (! signedButton.isEnabled() && unsignedButton.isEnabled()) {
            unsignedButton.setSelected(true);
        }
        if (bigEButton.isEnabled() && ! littleEButton.isEnabled()) {
            bigEButton.setSelected(true);
        } else if (! bigEButton.isEnabled() && littleEButton.isEnabled()) {
            littleEButton.setSelected(true);
        }
    }



    /**
     * Each group holds the two buttons of one setting, so selecting one deselects its partner, and
     * clearSelection empties the group.
     */
    private ButtonGroup bitsButtons;
    private JRadioButton bits16Button;
    private JRadioButton bits24Button;
    private JRadioButton bigEButton;
    private ButtonGroup channelsButtons;
    private JRadioButton channels1Button;
    private JRadioButton channels2Button;
    private ButtonGroup endianButtons;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JRadioButton littleEButton;
    private ButtonGroup signButtons;
    private JRadioButton signedButton;
    private JRadioButton sr44Button;
    private JRadioButton sr48Button;
    private ButtonGroup srButtons;
    private JRadioButton unsignedButton;
}
