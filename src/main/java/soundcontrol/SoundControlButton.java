package soundcontrol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A JButton that provides access to a local SetupDialog. Straightforward GUI
 * accessibility for Soundcontrol . .
 */
public class SoundControlButton extends JButton
{
    SoundSetup setup;
    SetupDialog dialog;
    
    /** Constructs a SoundControlButton with no associated sound setup */
    public SoundControlButton()
    {
       // If the icon resource is missing, getResource returns null and creating the ImageIcon
       // fails, so construction fails.
       super("Setup", new ImageIcon(SoundControlButton.class.
               getResource("/soundcontrol/22px-Sound-icon.png")));
       addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog stays null until setSoundSetup is called, so an unconfigured button
                // only reports an error.
                if (dialog == null) {
                    JOptionPane.showMessageDialog(
                            JOptionPane.getFrameForComponent(SoundControlButton.this),
                            "No associated sound setup",
                            "Sound Setup Error",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    // Blocks until the modal dialog closes.
                    dialog.setVisible(true);
                }
            }
        });
    }

    /**
     * Set the SoundSetup for the setupDialog
     * @param setup the sound setup the dialog edits
     */
    public void setSoundSetup(SoundSetup setup) {
        this.setup = setup;
        // Each call builds a new dialog for the frame that holds the button at that moment, so
        // call it after the button has been added to a window.
        dialog = new SetupDialog(JOptionPane.getFrameForComponent(this), setup);
    }
}
