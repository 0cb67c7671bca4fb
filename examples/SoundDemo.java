/*
 * Builds a small Swing window whose buttons drive a shared SoundSetup made from four output
 * interface classes. The frame gets a setup button and a Play button in a row at the top and a
 * Keyboard filling the centre. Play looks up the setup's current interface each time it is pressed
 * and plays four notes through it.
 */
import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import music.LinearVolume;
import music.MidiPitch;
import soundcontrol.ContinuousPitchMidiOutputInterface;
import soundcontrol.Keyboard;
import soundcontrol.MidiOutputInterface;
import soundcontrol.NoiseOutputInterface;
import soundcontrol.NoteHandle;
import soundcontrol.OutputInterface;
import soundcontrol.SoundControlButton;
import soundcontrol.SoundSetup;
import soundcontrol.WaveOutputInterface;

/**
 * Example of the soundcontrol library: a keyboard, a setup button that chooses the interface, and
 * a button that plays a C major arpeggio through the current interface.
 */
public class SoundDemo {
    public static void main(String[] args) {
        SoundSetup setup = new SoundSetup(MidiOutputInterface.class, ContinuousPitchMidiOutputInterface.class,
                WaveOutputInterface.class, NoiseOutputInterface.class);
        // The Swing components are created on the event dispatch thread, while the SoundSetup is
        // built beforehand on the main thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Sound demo");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            SoundControlButton setupButton = new SoundControlButton();
            JButton play = new JButton("Play");
            // The arpeggio sleeps 400 ms per note, 1.6 s in all, so it runs on a new thread rather
            // than blocking the event thread.
            play.addActionListener(e -> new Thread(() -> playArpeggio(setup)).start());
            JPanel buttons = new JPanel();
            buttons.add(setupButton);
            buttons.add(play);
            frame.add(buttons, BorderLayout.NORTH);
            frame.add(new Keyboard(), BorderLayout.CENTER);
            frame.pack();
            // The setup is attached after pack and before the frame is shown.
            setupButton.setSoundSetup(setup);
            frame.setVisible(true);
        });
    }

    static void playArpeggio(SoundSetup setup) {
        OutputInterface iface = setup.getCurrentInterface();
        if (iface == null) {
            System.out.println("No sound interface available");
            return;
        }
        try {
            // MIDI numbers 60, 64, 67 and 72 are C4, E4, G4 and C5.
            for (int midi : new int[] {60, 64, 67, 72}) {
                NoteHandle note = iface.startNote(new MidiPitch(midi), new LinearVolume(0.5f));
                Thread.sleep(400);
                iface.stopNote(note);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, and the remaining notes are not played.
            Thread.currentThread().interrupt();
        }
    }
}
