/*
 * Exercises the sound-output layer: a SoundSetup opening and closing an interface, notes played
 * through MIDI, continuous-pitch MIDI and wave outputs, a MIDI channel already in use, the setup
 * dialog, and keyboard painting. The MIDI and wave tests open real devices through javax.sound.
 * The wave test sets its internal fields directly and swaps its output line for a proxy, so the
 * bytes it writes can be checked.
 */
package soundcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;

import music.HzPitch;
import music.LinearVolume;
import music.MidiPitch;
import norvaren.Gui;

import org.junit.Test;

public class SoundTest {

    @Test
    public void playsNoteThroughMidiInterface() throws Exception {
        SoundSetup setup = new SoundSetup(MidiOutputInterface.class);
        OutputInterface iface = setup.getCurrentInterface();
        assertTrue(iface.isOpen());
        // The returned handle is what the interface uses to query and stop the note.
        NoteHandle note = iface.startNote(new MidiPitch(60), new LinearVolume(0.5f));
        assertEquals(60, iface.currentPitch(note).toMidi());
        iface.stopNote(note);
        setup.close();
        // Closing a second time is allowed, and the setup then reports itself closed.
        setup.close();
        assertFalse(setup.isOpen());
    }

    @Test
    public void continuousPitchKeepsBendRangeWhenReopenedAndFreesItsSynthesizer() throws Exception {
        ContinuousPitchMidiOutputInterface cp = new ContinuousPitchMidiOutputInterface(new ContinuousPitchMidiOutputInterface.Info(
                null, new ContinuousPitchMidiOutputInterface.ParamInfo(false, -1, -1, 2, 12f)));
        // Reads the private outputs array, then reaches the synthesizer device through the first
        // output's receiver.
        MidiOutputInterface[] outputs = Gui.field(cp, "outputs");
        javax.sound.midi.MidiDevice synth = ((javax.sound.midi.MidiDeviceReceiver)
                Gui.field(outputs[0], "output")).getMidiDevice();
        for (MidiOutputInterface out : outputs)
            assertEquals(12f, out.getPitchBendRange(), 0f);
        cp.close();
        // Closing the interface also closes its synthesizer device.
        assertFalse(synth.isOpen());
        cp.open();
        assertTrue(cp.isOpen());
        // Each output keeps its 12-semitone bend range after reopening.
        for (MidiOutputInterface out : outputs)
            assertEquals(12f, out.getPitchBendRange(), 0f);
        NoteHandle note = cp.startNote(new HzPitch(450f), new LinearVolume(0.5f));
        // 450 Hz falls between MIDI notes, yet the note's reported pitch matches it to within
        // 0.001 semitone.
        assertEquals(new HzPitch(450f).toSemis(), cp.currentPitch(note).toSemis(), 1e-3);
        cp.close();
    }

    @Test
    public void playsNoteThroughWaveInterface() throws Exception {
        SoundSetup setup = new SoundSetup(WaveOutputInterface.class);
        WaveOutputInterface wave = (WaveOutputInterface) setup.getCurrentInterface();
        assertNotNull(wave);
        assertTrue(wave.getInfo().toString().startsWith("WaveOutputInterface; device: null"));
        NoteHandle note = wave.startNote(new HzPitch(440f), new LinearVolume(0.5f));
        assertNotNull(note);
        wave.stopNote(note);
        setup.close();
        // Pan runs from left (0) to right (1), as with MIDI.
        wave.amplitude = 1;
        wave.volume = 1;
        wave.phase = 0.25;
        wave.pan = 1.0;
        wave.getNextValues();
        // With a pan of 1, the left channel is silent.
        assertEquals(0.0, wave.leftVal, 1e-9);
        assertTrue(wave.rightVal > 0.5);
        // In mono the pan has no effect: a centred full-scale sine peak is written at full scale.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Every call on this proxy line is treated as write(bytes, offset, length), and the bytes
        // are copied into the buffer.
        wave.outLine = (javax.sound.sampled.SourceDataLine) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {javax.sound.sampled.SourceDataLine.class}, (line, method, args) -> {
                    bytes.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
                    return 0;
                });
        // 48 kHz, 16-bit, mono, signed, big-endian.
        wave.format = new javax.sound.sampled.AudioFormat(48000f, 16, 1, true, true);
        wave.phase = 0.25;
        // Zero increments hold the phase and amplitude fixed while writing.
        wave.phaseIncrement = 0;
        wave.amplitude = 1;
        wave.amplitudeChange = 0;
        wave.pan = 0.5;
        wave.getAudioWriter().write(1);
        byte[] sample = bytes.toByteArray();
        // Big-endian: the high byte is shifted up and the low byte is masked to stop sign
        // extension, so 0x7F and 0xFF give 32767.
        assertEquals(32767, (sample[0] << 8) | (sample[1] & 0xff));
    }

    @Test
    public void busyChannelMakesInterfaceUnavailable() throws Exception {
        MidiOutputInterface first = new MidiOutputInterface(
                new MidiOutputInterface.Info(null, new MidiOutputInterface.ParamInfo(true, 3, -1)));
        try {
            // A second interface on the same device and channel must throw
            // InterfaceUnavailableException.
            new MidiOutputInterface.Info(first.getDevInfo(), new MidiOutputInterface.ParamInfo(true, 3, -1)).getInstance();
            fail("channel 4 is taken");
        } catch (InterfaceUnavailableException expected) {
        } finally {
            // Closing in finally frees the channel for the tests that follow.
            first.close();
        }
    }

    @Test
    public void setupDialogInstallsChosenInterface() throws Exception {
        SoundSetup setup = new SoundSetup(MidiOutputInterface.class, ContinuousPitchMidiOutputInterface.class);
        SetupDialog dialog = new SetupDialog(null, setup);
        choose(dialog, ContinuousPitchMidiOutputInterface.class);
        // Clearing the panel's first check box is what makes isGM return false below.
        Gui.all(dialog.pp, JCheckBox.class).get(0).setSelected(false);
        assertTrue(dialog.pp instanceof ContinuousPitchMidiParameterPanel);
        ok(dialog);
        ContinuousPitchMidiOutputInterface cp = (ContinuousPitchMidiOutputInterface) setup.getCurrentInterface();
        assertFalse(cp.isGM());
        NoteHandle note = cp.startNote(new HzPitch(450f), new LinearVolume(0.5f));
        assertEquals(new HzPitch(450f).toSemis(), cp.currentPitch(note).toSemis(), 1e-3);
        cp.stopNote(note);

        dialog = new SetupDialog(null, setup);
        // The list starts on its first entry while the panels show the current interface's class.
        choose(dialog, ContinuousPitchMidiOutputInterface.class);
        choose(dialog, MidiOutputInterface.class);
        // Choosing plain MIDI swaps in exactly MidiParameterPanel, not a subclass of it.
        assertTrue(dialog.pp.getClass() == MidiParameterPanel.class);
        ok(dialog);
        assertTrue(setup.getCurrentInterface().getClass() == MidiOutputInterface.class);
        assertTrue(setup.isOpen());

        // Channel 4 is taken, so the new interface can't be made; the old one stays open.
        MidiOutputInterface busy = new MidiOutputInterface(
                new MidiOutputInterface.Info(null, new MidiOutputInterface.ParamInfo(true, 3, -1)));
        dialog = new SetupDialog(null, setup);
        choose(dialog, MidiOutputInterface.class);
        // "4" picks the channel that busy already holds.
        Gui.all(dialog.pp, JComboBox.class).get(0).setSelectedItem("4");
        ok(dialog);
        assertTrue(setup.isOpen());
        busy.close();
        setup.close();
    }

    static void choose(SetupDialog dialog, Class<?> interfaceClass) {
        // Selects the class in every list of the dialog, without scrolling.
        for (JList<?> list : Gui.all(dialog, JList.class))
            list.setSelectedValue(interfaceClass, false);
    }

    static void ok(SetupDialog dialog) {
        // Clicks every button labelled OK.
        for (AbstractButton b : Gui.all(dialog, AbstractButton.class))
            if ("OK".equals(b.getText())) b.doClick();
    }


    @Test
    public void keyboardPaintsWhiteAndBlackKeys() {
        Keyboard kb = new Keyboard();
        // The keyboard is not laid out in a container, so it is given its size by hand.
        kb.setSize(360, 60);
        BufferedImage img = new BufferedImage(360, 60, BufferedImage.TYPE_INT_RGB);
        kb.paint(img.getGraphics());
        boolean white = false, black = false;
        for (int x = 0; x < 360; x++) {
            // Row 50 is near the bottom, where white keys show; row 10 is near the top, where
            // black keys lie.
            white |= img.getRGB(x, 50) == Color.WHITE.getRGB();
            black |= img.getRGB(x, 10) == Color.BLACK.getRGB();
        }
        assertTrue(white && black);
    }
}
