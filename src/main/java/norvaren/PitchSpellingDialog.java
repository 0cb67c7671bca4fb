/*
 * A Swing dialog that lets the user pick a sharp or flat spelling for each of the five black-key
 * pitch classes. Each pitch class has two radio buttons in their own ButtonGroup, so only one
 * spelling of a pair can be selected. Every click on a spelling button calls setPCNames, which
 * passes the sharp buttons' states to ReductionInspector straight away, so a choice takes effect
 * before OK or Cancel is pressed, and Cancel does not undo it. OK, Cancel and closing the window
 * all go through doClose, which records the return status, hides the dialog and disposes it. A
 * caller reads getReturnStatus after the dialog closes.
 */
package norvaren;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/** For choosing spelling of pitches where that is underspecified. */
public class PitchSpellingDialog extends javax.swing.JDialog {

    /**
     * Creates new form PitchSpellingDialog
     */
    public PitchSpellingDialog(java.awt.Frame parent, boolean modal) {
        // When modal is true, a later setVisible(true) blocks the caller until doClose hides the
        // dialog, and only then can getReturnStatus be read.
        super(parent, modal);
        // This must run after super, because it fills the content pane that the superclass
        // constructor creates and then calls pack.
        initComponents();
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * RET_CANCEL is also the initial value of returnStatus, so a dialog that was never closed
     * through OK reports cancel.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * There is one group per pitch class. A group keeps its two buttons mutually exclusive, but it
     * starts with neither of them selected.
     */
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private ButtonGroup buttonGroup4;
    private ButtonGroup buttonGroup5;
    private JButton cancelButton;
    /**
     * Each name is a letter plus s for the sharp spelling or f for the flat spelling. setPCNames
     * reads only the s buttons.
     */
    private JRadioButton Cs;
    private JRadioButton Df;
    private JRadioButton Ef;
    private JRadioButton Ds;
    private JRadioButton Gf;
    private JRadioButton Fs;
    private JRadioButton Af;
    private JRadioButton Gs;
    private JRadioButton Bf;
    private JRadioButton As;
    private JButton okButton;

    /**
     * Builds every component, attaches the listeners and lays out the content pane. It is called
     * only from the constructor, and it must finish before the dialog is shown.
     */
    private void initComponents() {
//<editor-fold defaultstate="collapsed" desc="initComponents()">
        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        buttonGroup3 = new ButtonGroup();
        buttonGroup4 = new ButtonGroup();
        buttonGroup5 = new ButtonGroup();
        okButton = new JButton();
        cancelButton = new JButton();
        Cs = new JRadioButton();
        Df = new JRadioButton();
        Ef = new JRadioButton();
        Ds = new JRadioButton();
        Gf = new JRadioButton();
        Fs = new JRadioButton();
        Af = new JRadioButton();
        Gs = new JRadioButton();
        Bf = new JRadioButton();
        As = new JRadioButton();

        setName("pitchSpellingDialog"); // NOI18N
        // Routes the window's close control to closeDialog, so closing the frame records
        // RET_CANCEL, just as the Cancel button does.
        addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent evt) {
                        closeDialog(evt);
                }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        okButtonActionPerformed(evt);
                }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        cancelButtonActionPerformed(evt);
                }
        });

        // The pairs are Cs/Df, Ef/Ds, Gf/Fs, Af/Gs and Bf/As. Both members of a pair go into the
        // same group, which is what limits each pitch class to one spelling.
        buttonGroup1.add(Cs);
        Cs.setText("C#");
        Cs.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        CsActionPerformed(evt);
                }
        });

        buttonGroup1.add(Df);
        Df.setText("Db");
        Df.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        DfActionPerformed(evt);
                }
        });

        buttonGroup2.add(Ef);
        Ef.setText("Eb");
        Ef.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        EfActionPerformed(evt);
                }
        });

        buttonGroup2.add(Ds);
        Ds.setText("D#");
        Ds.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        DsActionPerformed(evt);
                }
        });

        buttonGroup3.add(Gf);
        Gf.setText("Gb");
        Gf.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        GfActionPerformed(evt);
                }
        });

        buttonGroup3.add(Fs);
        Fs.setText("F#");
        Fs.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        FsActionPerformed(evt);
                }
        });

        buttonGroup4.add(Af);
        Af.setText("Ab");
        Af.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        AfActionPerformed(evt);
                }
        });

        buttonGroup4.add(Gs);
        Gs.setText("G#");
        Gs.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        GsActionPerformed(evt);
                }
        });

        buttonGroup5.add(Bf);
        Bf.setText("Bb");
        Bf.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        BfActionPerformed(evt);
                }
        });

        buttonGroup5.add(As);
        As.setText("A#");
        As.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                        AsActionPerformed(evt);
                }
        });

        // Horizontally there are two alternatives: OK and Cancel pushed to the right by a
        // stretchable gap, and a row of five columns that each hold one pair.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(112, Short.MAX_VALUE)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(Cs).addComponent(Df))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(Ef).addComponent(Ds))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(Gf).addComponent(Fs))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(Af).addComponent(Gs))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(Bf).addComponent(As))
                        .addContainerGap(45, Short.MAX_VALUE)));
        // Gives OK and Cancel the same width, so the two buttons line up even though only OK has
        // an explicit preferred size.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        // Vertically, in every column the sharp spelling sits above the flat one. The buttons
        // share a baseline below the columns, after a gap of at least 15 that can stretch.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(Cs)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(Df))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(Ds)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(Ef))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(Fs)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(Gf))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(Gs)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(Af))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(As)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(Bf)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(okButton))
                        .addContainerGap()));

        // Sizes the dialog to the preferred sizes computed from the layout above.
        pack();
    }// </editor-fold>

    /**
     * OK and Cancel differ only in the status they record; both close the dialog.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Each selection is applied to the pitch-class names at once.
     */
    private void CsActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void DfActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void EfActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void DsActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void GfActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void FsActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void AfActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void GsActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void BfActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    private void AsActionPerformed(ActionEvent evt) {
        setPCNames();
    }

    /**
     * Only the sharp buttons are read, in column order C#, D#, F#, G#, A#. Because each one shares
     * a group with its flat, a false argument means either that the flat was chosen or that the
     * pair has not been touched. For example, clicking Gb after F# turns Fs off, so the third
     * argument becomes false.
     */
    private void setPCNames() {
        ReductionInspector.setPCNames(Cs.isSelected(), Ds.isSelected(), Fs.isSelected(), Gs.isSelected(), As.isSelected());
    }

    /**
     * Records the status first, then hides the dialog and releases its window resources.
     * returnStatus is a plain field, so getReturnStatus still works after dispose.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the dialog on the event dispatch thread, as Swing requires, with a new
        // JFrame that is never shown as its parent.
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                PitchSpellingDialog dialog = new PitchSpellingDialog(new javax.swing.JFrame(), true);
                // This second close listener runs alongside the one added in initComponents.
                // closeDialog records cancel, and then this listener ends the program through
                // System.exit.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    /**
     * Stays RET_CANCEL until doClose runs, and is overwritten each time the dialog is closed.
     */
    private int returnStatus = RET_CANCEL;
}
