/*
 * Provides a Swing window in which a piece is typed or loaded as text, six reduction limits are
 * set, and a background task parses the text into a ReductionMatrix, reduces it with those limits
 * and opens an AnalysisDisplay of the pruned result. The Make Analysis button either starts a
 * Reducer or, while one exists, sets matrix.reducing to false instead of starting another. The
 * frame and its worker share the matrix and reducer fields: the worker stores the parsed matrix,
 * and done() clears reducer so the next click starts a fresh task. The load, save and save-output
 * handlers share currentDirectory, so each file chooser opens where the last approved one was
 * left.
 */
package norvaren;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

public class MakeAnalysisFrame extends JFrame {
    /**
     * Matrix stored by the running or last Reducer; it is written from the worker thread and read
     * by a Cancel click, and stays null until some piece has parsed.
     */
    ReductionMatrix matrix = null;
    /**
     * Non-null exactly while a task exists; reduceButtonActionPerformed tests it to choose between
     * starting and cancelling, and Reducer.done sets it back to null.
     */
    Reducer reducer;
    int count = 1;
    /**
     * Directory the next file chooser opens in; null leaves JFileChooser on its default, and each
     * approved load or save replaces it with the chooser's current directory.
     */
    File currentDirectory = null;

    public MakeAnalysisFrame () {
        super("MakeAnalysisFrame");
        initComponents();
        // Called after initComponents, so this size replaces the one pack chose there.
        setSize(800, 600);
    }

    public MakeAnalysisFrame (String dir) {
        this();
        // Any non-empty string is taken as a path as it stands; new File does not check that it
        // exists.
        if (!dir.equals("")) {
            currentDirectory = new File(dir);
        }
    }

    /**
     * Creates the limits panel with six labelled number fields and their defaults, the source and
     * output areas and four buttons, wires each button to its handler and lays everything out with
     * GroupLayout.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        maxSegSizeLabel = new javax.swing.JLabel();
        maxVoiceJunctText = new javax.swing.JFormattedTextField();
        maxVoiceJunctLabel = new javax.swing.JLabel();
        maxSegSizeText = new javax.swing.JFormattedTextField();
        maxDivisionText = new javax.swing.JFormattedTextField();
        maxDivisionLabel = new javax.swing.JLabel();
        minDurationRatioLabel = new javax.swing.JLabel();
        minDurationRatioText = new javax.swing.JFormattedTextField();
        maxDurationRatioLabel = new javax.swing.JLabel();
        maxDurationRatioText = new javax.swing.JFormattedTextField();
        maxSyncopationLabel = new javax.swing.JLabel();
        maxSyncopationText = new javax.swing.JFormattedTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        sourceText = new javax.swing.JTextArea();
        jScrollPane3 = new javax.swing.JScrollPane();
        outputArea = new javax.swing.JTextArea();
        reduceButton = new javax.swing.JButton();
        loadButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        saveOutputButton = new javax.swing.JButton();

        // Closing this window ends the whole program, including any reduction still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Limits"));

        maxSegSizeLabel.setText("Maximum Segment Size");

        maxVoiceJunctText.setColumns(5);
        maxVoiceJunctText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        maxVoiceJunctText.setValue(2);

        maxVoiceJunctLabel.setText("Maximum Voices Joining/Splitting");

        maxSegSizeText.setColumns(5);
        maxSegSizeText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        maxSegSizeText.setValue(4);

        maxDivisionText.setColumns(5);
        maxDivisionText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        maxDivisionText.setValue(9);

        maxDivisionLabel.setText("Maximum Duration Division");

        minDurationRatioLabel.setText("Minimum Duration Ratio");

        minDurationRatioText.setColumns(5);
        minDurationRatioText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // The only non-integer default; Reducer reads all six values as Number, so Integer and
        // Double both pass its casts.
        minDurationRatioText.setValue(0.33);

        maxDurationRatioLabel.setText("Maximum Duration Ratio");

        maxDurationRatioText.setColumns(5);
        maxDurationRatioText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        maxDurationRatioText.setValue(8);

        maxSyncopationLabel.setText("Maximum Syncopation Level");

        maxSyncopationText.setColumns(5);
        maxSyncopationText.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        maxSyncopationText.setValue(1);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each label sits left of its field with a stretchable gap, so the fields line up at the
        // panel's right edge; the first three labels share one column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(maxSyncopationLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 139, Short.MAX_VALUE)
                .addComponent(maxSyncopationText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(maxDurationRatioLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 164, Short.MAX_VALUE)
                .addComponent(maxDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(minDurationRatioLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 168, Short.MAX_VALUE)
                .addComponent(minDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(maxSegSizeLabel)
                    .addComponent(maxDivisionLabel)
                    .addComponent(maxVoiceJunctLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 112, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(maxVoiceJunctText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxSegSizeText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxDivisionText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        // Rows run top to bottom as segment size, voice junction, division, minimum ratio, maximum
        // ratio and syncopation, each label aligned on its field's baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxSegSizeText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxSegSizeLabel))
                .addGap(6, 6, 6)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxVoiceJunctText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxVoiceJunctLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxDivisionText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxDivisionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(minDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minDurationRatioLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxDurationRatioLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxSyncopationText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxSyncopationLabel))
                .addContainerGap(60, Short.MAX_VALUE))
        );

        sourceText.setColumns(20);
        sourceText.setRows(5);
        jScrollPane1.setViewportView(sourceText);

        outputArea.setColumns(20);
        outputArea.setRows(5);
        jScrollPane3.setViewportView(outputArea);

        reduceButton.setText("Make Analysis");
        reduceButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reduceButtonActionPerformed(evt);
            }
        });

        loadButton.setText("Load Piece ...");
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save Piece ...");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        saveOutputButton.setText("Save Output ...");
        saveOutputButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveOutputButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The button column and limits panel sit left of the source area, and the output area
        // spans the full width beneath both.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 964, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(loadButton, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(saveOutputButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(reduceButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Gives the four buttons one common width, so they line up in the left column.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {loadButton, reduceButton, saveButton, saveOutputButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(loadButton)
                            .addComponent(saveButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(15, 15, 15)
                        .addComponent(reduceButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveOutputButton)
                        .addGap(6, 6, 6))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 377, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Gives the four buttons one common height as well, which follows the 35 pixels asked for
        // the Make Analysis button.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {loadButton, reduceButton, saveButton, saveOutputButton});

        pack();
    }

    /**
     * Starts a Reducer when none exists; otherwise a task is already running and the click only
     * sets matrix.reducing to false, leaving that worker to end and call done.
     */
    private void reduceButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (reducer == null) {
            // The output area is wrapped in a writer so the reduction's log lines are printed
            // straight into it.
            reducer = new Reducer(new PrintWriter(new TextAreaWriter(outputArea)));
            try {
                // execute returns at once and runs doInBackground on a worker thread; errors from
                // the work itself come back through get() in done, not to this catch.
                reducer.execute();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex);
            }
        }
        else {
            matrix.reducing = false;
        }
    }

    /**
     * Writes the output area's text to a file picked in a save dialog; cancelling the dialog
     * writes nothing and leaves currentDirectory unchanged.
     */
    private void saveOutputButtonActionPerformed(ActionEvent evt) {
        FileWriter f = null;
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        }
        else {
            chooser = new JFileChooser(currentDirectory);
        }
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                // The directory is remembered before the write, so it is kept even if opening or
                // writing the file fails.
                currentDirectory = chooser.getCurrentDirectory();
                // FileWriter without the append flag replaces any existing file, using the default
                // charset.
                f = new FileWriter(chooser.getSelectedFile());
                f.write(outputArea.getText());
                f.close();
            }
            catch (java.io.IOException ex) {
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
            }
            finally {
                // This close covers the case where write throws after the file was opened; closing
                // again after a successful close has no further effect.
                try {
                    if (f != null) {
                        f.close();
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Replaces the source text with the contents of a chosen file, read in chunks of up to 32
     * characters and appended until read returns -1.
     */
    private void loadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FileReader f = null;
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        }
        else {
            chooser = new JFileChooser(currentDirectory);
        }
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            try {
                int i;
                char[] cb = new char[32];
                currentDirectory = chooser.getCurrentDirectory();
                f = new FileReader(chooser.getSelectedFile());
                // The area is cleared only once the file has opened, so a file that cannot be
                // opened leaves the old text in place, while a read error midway leaves the part
                // read so far.
                sourceText.setText("");
                do {
                    i = f.read(cb);
                    if (i != -1) {
                        // Only the first i characters are taken, since a read can fill part of the
                        // buffer: a 70-character file might come back as 32, 32 and 6, then -1.
                        sourceText.append(new String(cb, 0, i));
                    }
                } while (i != -1);
                f.close();
            }
            catch (java.io.IOException ex) {
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
            }
            finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Follows the same steps as saving the output but writes the source text, so an edited piece
     * can be kept and loaded again.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FileWriter f = null;
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        }
        else {
            chooser = new JFileChooser(currentDirectory);
        }
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                currentDirectory = chooser.getCurrentDirectory();
                f = new FileWriter(chooser.getSelectedFile());
                f.write(sourceText.getText());
                f.close();
            }
            catch (java.io.IOException ex) {
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
            }
            finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Takes the start directory as an optional first argument; with none, or with "", the default
     * is used.
     */
    public static void main(final String[] args) {
       // The frame is built on the event thread, as Swing components should be.
       EventQueue.invokeLater(new Runnable() {
           @Override
            public void run() {
		new MakeAnalysisFrame(args.length > 0 ? args[0] : "").setVisible(true);
            }
       });
    }

    /**
     * Components created in initComponents; the handlers and Reducer read sourceText and the six
     * number fields and write to outputArea and reduceButton.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JButton loadButton;
    private javax.swing.JLabel maxDivisionLabel;
    private javax.swing.JFormattedTextField maxDivisionText;
    private javax.swing.JLabel maxDurationRatioLabel;
    private javax.swing.JFormattedTextField maxDurationRatioText;
    private javax.swing.JLabel maxSegSizeLabel;
    private javax.swing.JFormattedTextField maxSegSizeText;
    private javax.swing.JLabel maxSyncopationLabel;
    private javax.swing.JFormattedTextField maxSyncopationText;
    private javax.swing.JLabel maxVoiceJunctLabel;
    private javax.swing.JFormattedTextField maxVoiceJunctText;
    private javax.swing.JLabel minDurationRatioLabel;
    private javax.swing.JFormattedTextField minDurationRatioText;
    private javax.swing.JTextArea outputArea;
    private javax.swing.JButton reduceButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton saveOutputButton;
    private javax.swing.JTextArea sourceText;

    /**
     * Background task that parses the source text, reduces it with the limits from the panel and,
     * on success, opens a display of the result. The text and limits are read when it is made; it
     * runs off the event thread and hands its dialogs and field updates to the event thread.
     */
    class Reducer extends SwingWorker<ReductionMatrix, Void> {
        /**
         * Stream the reduction writes its progress to; done also prints to it before pruning.
         */
        PrintWriter output;
        String text;
        /**
         * Limit values copied from the fields at construction; doInBackground may raise the first
         * three to their minimums.
         */
        Number segSize, voiceJunct, division, minRatio, maxRatio, syncopation;
        Reducer(PrintWriter pw) {
            output = pw;
            // The text and limits are read here, on the event thread, as the worker must not
            // touch the components.
            text = sourceText.getText();
            segSize = (Number) maxSegSizeText.getValue();
            voiceJunct = (Number) maxVoiceJunctText.getValue();
            division = (Number) maxDivisionText.getValue();
            minRatio = (Number) minDurationRatioText.getValue();
            maxRatio = (Number) maxDurationRatioText.getValue();
            syncopation = (Number) maxSyncopationText.getValue();
        }
        /**
         * Dialogs are posted to the event thread, since this is called from doInBackground on the
         * worker thread.
         */
        private void showFormatError(final Exception ex) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(MakeAnalysisFrame.this, ex, "Text Format Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        /**
         * Parses the text into the shared matrix field, reduces it unless it is already reduced,
         * and returns it; a format or parse error returns null. The reduce call runs on this
         * worker thread for as long as the reduction takes.
         */
        @Override
        protected ReductionMatrix doInBackground() {
            new Scanner(text);
            try {
                // Assigning the frame's field rather than a local lets a Cancel click reach this
                // matrix while reduce runs.
                matrix = ReductionMatrix.fromVText(new Scanner(text));
            }
            catch (MusicDataFormatException ex) {
                showFormatError(ex);
                // Returning null tells done() that there is nothing to analyse.
                return null;
            }
            catch (ParseException ex) {
                showFormatError(ex);
                return null;
            }
            // A matrix that comes back from fromVText already reduced skips this block and goes
            // straight to done, where it is pruned and shown.
            if (!matrix.reduced) {
                // The flag is raised before the button is relabelled Cancel; a click on it then
                // clears the flag through reduceButtonActionPerformed.
                matrix.reducing = true;
                EventQueue.invokeLater(() -> reduceButton.setText("Cancel"));
                // Limits below their floors are raised both in the value used now and in the
                // field, so the panel shows what was run: a segment size of 0 becomes 1, and a
                // division of 1 becomes 2.
                if (segSize.intValue() < 1) {
                    segSize = 1;
                    EventQueue.invokeLater(() -> maxSegSizeText.setValue(1));
                }
                if (voiceJunct.intValue() < 1) {
                    voiceJunct = 1;
                    EventQueue.invokeLater(() -> maxVoiceJunctText.setValue(1));
                }
                if (division.intValue() < 2) {
                    division = 2;
                    EventQueue.invokeLater(() -> maxDivisionText.setValue(2));
                }
                // intValue drops any fraction a field holds, so a value of 4.9 would run as 4.
                int maxSegSize = segSize.intValue();
                int maxVoiceJunct = voiceJunct.intValue();
                int maxDivision = division.intValue();
                float minDurationRatio = minRatio.floatValue();
                float maxDurationRatio = maxRatio.floatValue();
                int maxSyncopation = syncopation.intValue();
                matrix.reduce(maxSegSize, maxVoiceJunct, maxDivision,
                        minDurationRatio, maxDurationRatio, maxSyncopation, output);
            }
            // The same object stays in matrix, so done and any later Cancel click see one
            // instance.
            return matrix;
        }
        /**
         * Runs on the event thread after doInBackground. get() rethrows any exception from the
         * background work as ExecutionException, which is only logged. A piece that could not be
         * read, or a cancelled reduction, gives no analysis.
         */
        @Override
        protected void done() {
            // The button and reducer are reset before get(), so a failed or empty run still leaves
            // the frame ready to start again.
            reduceButton.setText("Make Analysis");
            reducer = null;
            try {
                ReductionMatrix result = get();
                if (result != null && result.reduced) {
                    // Pruning and opening the display run here on the event thread, so the window
                    // does not respond until pruning ends.
                    output.println("Reduction finished; pruning to Ursatz");
                    result.pruneToUrsatz();
                    (new AnalysisDisplay(result)).setVisible(true);
                }
            }
            catch (InterruptedException ex) {
                Logger.getLogger(MakeAnalysisFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (ExecutionException ex) {
                Logger.getLogger(MakeAnalysisFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
