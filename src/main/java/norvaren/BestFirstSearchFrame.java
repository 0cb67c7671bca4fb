/*
 * Runs a Swing window in which a piece is loaded, edited or saved as text, search limits are set,
 * and a best-first reduction of the piece is run off the event thread. Pressing Make Analysis with
 * no search running builds a Reducer worker that parses the text into a ReductionMatrix, clamps
 * and reads the limits, and calls reduceBFS, writing progress into the output area through a
 * TextAreaWriter. The matrix, reducer and currentDirectory fields are shared between the button
 * handlers and the worker: a second press clears the matrix's reducing flag, and done() clears
 * reducer so a later press can start again. The file buttons share currentDirectory so each
 * chooser opens where the last one left off.
 */
package norvaren;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * The main frame of the best-first search analyzer.
 */
public class BestFirstSearchFrame extends JFrame{
    /**
     * The matrix of the piece presently being analyzed.
     */
    ReductionMatrix matrix=null;
    /**
     * The swingworker that is doing best-first search.
     */
    Reducer reducer;
    int count=1;
    /**
     * The directory last used in the file choosers.
     */
    File currentDirectory=null;

    /**
     * Create the frame.
     */
    public BestFirstSearchFrame() {
        // The title given here is replaced by the setTitle call inside initComponents.
        super("MakeAnalysisFrame");
        initComponents();
        // Comes after initComponents, whose pack() sized the frame to its components' preferred
        // sizes, so this fixed 800 by 600 size is the one shown.
        setSize(800,600);
    }
    
    /**
     * Create the frame with the file choosers starting in {@code dir}.
     * @param dir starting directory, or an empty string for the default
     */
    public BestFirstSearchFrame(String dir){
        // Delegating to this() builds all components first; dir must not be null, since equals is
        // called on it, and an empty string leaves currentDirectory null so the choosers use their
        // default directory.
        this();
        if(!dir.equals(""))
            currentDirectory=new File(dir);
    }

    /**
     * Creates every widget, gives the six limit fields their starting values, lays out the limits
     * panel and the content pane with GroupLayout, and wires each button to its handler; all
     * fields it assigns must exist before any handler runs.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        maxSegSizeLabel = new JLabel();
        maxVoiceJunctText = new JFormattedTextField();
        maxVoiceJunctLabel = new JLabel();
        maxSegSizeText = new JFormattedTextField();
        maxDivisionText = new JFormattedTextField();
        maxDivisionLabel = new JLabel();
        minDurationRatioLabel = new JLabel();
        minDurationRatioText = new JFormattedTextField();
        maxDurationRatioLabel = new JLabel();
        maxDurationRatioText = new JFormattedTextField();
        maxSyncopationLabel = new JLabel();
        maxSyncopationText = new JFormattedTextField();
        jScrollPane1 = new JScrollPane();
        sourceText = new JTextArea();
        jScrollPane3 = new JScrollPane();
        outputArea = new JTextArea();
        reduceButton = new JButton();
        loadButton = new JButton();
        saveButton = new JButton();
        saveOutputButton = new JButton();

        // Closing the window ends the whole JVM, including a search still running in a Reducer.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Best First Search");

        jPanel1.setBorder(BorderFactory.createTitledBorder("Limits"));

        maxSegSizeLabel.setText("Maximum Segment Size");

        maxVoiceJunctText.setColumns(5);
        maxVoiceJunctText.setHorizontalAlignment(SwingConstants.TRAILING);
        // With no formatter set, setValue makes the field format and parse numbers of this value's
        // class; doInBackground later reads every limit back only as a Number.
        maxVoiceJunctText.setValue(1);

        maxVoiceJunctLabel.setText("Maximum Voices Joining/Splitting");

        maxSegSizeText.setColumns(5);
        maxSegSizeText.setHorizontalAlignment(SwingConstants.TRAILING);
        maxSegSizeText.setValue(4);

        maxDivisionText.setColumns(5);
        maxDivisionText.setHorizontalAlignment(SwingConstants.TRAILING);
        // Starts at 9; doInBackground raises anything below 2 to 2 before the search.
        maxDivisionText.setValue(9);

        maxDivisionLabel.setText("Maximum Duration Division");

        minDurationRatioLabel.setText("Minimum Duration Ratio");

        minDurationRatioText.setColumns(5);
        minDurationRatioText.setHorizontalAlignment(SwingConstants.TRAILING);
        // The only default given as a decimal; it reaches reduceBFS as a float, for example 0.33f.
        minDurationRatioText.setValue(0.33);

        maxDurationRatioLabel.setText("Maximum Duration Ratio");

        maxDurationRatioText.setColumns(5);
        maxDurationRatioText.setHorizontalAlignment(SwingConstants.TRAILING);
        maxDurationRatioText.setValue(8);

        maxSyncopationLabel.setText("Maximum Syncopation Level");

        maxSyncopationText.setColumns(5);
        maxSyncopationText.setHorizontalAlignment(SwingConstants.TRAILING);
        maxSyncopationText.setValue(1);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each limit gets one row of label, stretchable gap and field; the three integer limits at
        // the bottom share a row group so their labels and fields line up in two columns.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(maxSyncopationLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 133, Short.MAX_VALUE)
                .addComponent(maxSyncopationText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(maxDurationRatioLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 151, Short.MAX_VALUE)
                .addComponent(maxDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(minDurationRatioLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 155, Short.MAX_VALUE)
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
        // Stacks the six rows top to bottom in the order segment size, voices, division, minimum
        // ratio, maximum ratio, syncopation, each aligned on its text baseline.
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
                .addContainerGap(61, Short.MAX_VALUE))
        );

        sourceText.setColumns(20);
        sourceText.setRows(5);
        // sourceText holds the piece text: Load replaces it, Save writes it, and the worker parses
        // it when a search starts.
        jScrollPane1.setViewportView(sourceText);

        outputArea.setColumns(20);
        outputArea.setRows(5);
        // outputArea receives the search output through a TextAreaWriter and is what Save Output
        // writes to disk.
        jScrollPane3.setViewportView(outputArea);

        reduceButton.setText("Make Analysis");
        // Each listener only forwards the event to a private handler method below.
        reduceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reduceButtonActionPerformed(evt);
            }
        });

        loadButton.setText("Load Piece ...");
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save Piece ...");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        saveOutputButton.setText("Save Output ...");
        saveOutputButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveOutputButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Places the load and save buttons, limits panel and action buttons in a left column
        // beside the source editor, with the output area spanning the full width underneath.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 884, Short.MAX_VALUE)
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

        // Forces the four buttons to one common width, the widest of their preferred widths.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {loadButton, reduceButton, saveButton, saveOutputButton});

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
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Likewise gives the four buttons one height, so the others grow to the reduce button's 35
        // pixels unless one of them is taller.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {loadButton, reduceButton, saveButton, saveOutputButton});

        // pack sizes the frame to the layout's preferred size, which the constructor then
        // overrides with setSize.
        pack();
    }
        
    /**
     * Toggles the search: with reducer null it starts a new worker, otherwise it clears the
     * reducing flag of the matrix that the running worker parsed.
     */
    private void reduceButtonActionPerformed(ActionEvent evt) {
        if(reducer==null){ // not functioning now
            // A new Reducer is built for each run because a SwingWorker can be executed only once;
            // its PrintWriter sends reduceBFS output into outputArea.
            reducer=new Reducer(new PrintWriter(new TextAreaWriter(outputArea)));
            try {
                // execute only schedules doInBackground on a worker thread and returns at once;
                // failures inside the search surface later in done(), not in this catch.
                reducer.execute();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex);
            }
        } else{ // already running
            // matrix is set only by doInBackground, so this acts on the piece parsed for the
            // current search, not on the text now in the editor.
            matrix.reducing=false;
        }
        
    }

    /**
     * Writes the output area's text to a file the user picks; cancelling the dialog does nothing.
     */
    private void saveOutputButtonActionPerformed(ActionEvent evt) {
        FileWriter f=null;
        JFileChooser chooser;
        if(currentDirectory==null)
            chooser=new JFileChooser();
        else
            chooser=new JFileChooser(currentDirectory);
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{
                // The directory is remembered before opening the file, so even a failed write
                // keeps the chooser in that folder next time.
                currentDirectory=chooser.getCurrentDirectory();
                // FileWriter creates the file or overwrites an existing one, using the platform's
                // default charset.
                f=new FileWriter(chooser.getSelectedFile());
                f.write(outputArea.getText());
                f.close();
            } catch(IOException ex){
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
                return;
            } finally{
                try {
                    // f is non-null only if the file opened; closing again after the close in try
                    // has no effect, and this close is what releases the file when write throws.
                    if(f!=null) f.close();
                } catch (IOException ex) {
                    // A failure to close is only logged, under the ReductionInspector logger name,
                    // and not shown to the user.
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Replaces the editor's text with the chosen file's contents; cancelling leaves the editor
     * unchanged.
     */
    private void loadButtonActionPerformed(ActionEvent evt) {
        FileReader f=null;
        JFileChooser chooser;
        if(currentDirectory==null)
            chooser=new JFileChooser();
        else
            chooser=new JFileChooser(currentDirectory);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{
                currentDirectory=chooser.getCurrentDirectory();
                f=new FileReader(chooser.getSelectedFile());
                // The file is read in chunks of up to 32 characters; a 70-character file arrives
                // as 32, 32 and 6, then read returns -1.
                char[] cb=new char[32];
                // The editor is cleared before reading, so an error partway through leaves only
                // the part read so far.
                sourceText.setText("");
                int i;
                do {
                    i = f.read(cb);
                    if(i!=-1) sourceText.append(new String(cb,0,i));
                } while(i!=-1);
                f.close();
            } catch(IOException ex){
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
                return;
            } finally{
                try {
                    if(f!=null) f.close();
                } catch (IOException ex) {
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    /**
     * Same steps as saving output, but writes the piece text from the editor, so edits made there
     * are saved.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        FileWriter f=null;
        JFileChooser chooser;
        if(currentDirectory==null)
            chooser=new JFileChooser();
        else
            chooser=new JFileChooser(currentDirectory);
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{
                currentDirectory=chooser.getCurrentDirectory();
                f=new FileWriter(chooser.getSelectedFile());
                f.write(sourceText.getText());
                f.close();
            } catch(IOException ex){
                JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
                return;
            } finally{
                try {
                    if(f!=null) f.close();
                } catch (IOException ex) {
                    Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Starts the frame on the event dispatch thread; args[0] must be given and names the chooser
     * starting directory, or is empty for the default.
     */
    public static void main(final String args[]){
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new BestFirstSearchFrame(args[0]).setVisible(true);
            }
        });
    }
    
    /**
     * Background worker for one search: its result is the BestFirstMatrixSearch from reduceBFS and
     * it publishes no intermediate values, so output arrives only through the PrintWriter.
     */
    class Reducer extends javax.swing.SwingWorker<BestFirstMatrixSearch,Void> {
        /**
         * Writer into outputArea handed straight to reduceBFS.
         */
        PrintWriter output;
        Reducer(PrintWriter pw){
            output=pw;
        }
        @Override
        protected BestFirstMatrixSearch doInBackground() {
            // The text is read when the worker starts, so edits made during the search do not
            // affect it.
            String text=sourceText.getText();
            Scanner s=new Scanner(text);
            try { // replace the matrix here
                // Each run parses the text into a new matrix and stores it in the frame field,
                // where a second button press can reach it.
                matrix = ReductionMatrix.fromVText(new Scanner(text));
            } catch (MusicDataFormatException ex) {
                JOptionPane.showMessageDialog(BestFirstSearchFrame.this, ex, "Text Format Error", JOptionPane.ERROR_MESSAGE);
                // Returning null makes done() skip the analysis display; the dialog has already
                // told the user what failed.
                return null;
            } catch (ParseException ex) {
                JOptionPane.showMessageDialog(BestFirstSearchFrame.this, ex, "Text Format Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // Limits below their minimums are written back into the fields so the user sees them:
            // segment size and voices at least 1, division at least 2; a typed 0 for segment size
            // becomes 1. The two ratios and syncopation are passed through unchecked.
            if(((Number)(maxSegSizeText.getValue())).intValue()<1)
                maxSegSizeText.setValue(1);
            if(((Number)(maxVoiceJunctText.getValue())).intValue()<1)
                maxVoiceJunctText.setValue(1);
            if(((Number)(maxDivisionText.getValue())).intValue()<2)
                maxDivisionText.setValue(2); // maxDivision >= 2
            // Values are read only after clamping, so the raised values are the ones passed to
            // reduceBFS.
            int maxSegSize=((Number)(maxSegSizeText.getValue())).intValue();
            int maxVoiceJunct=((Number)(maxVoiceJunctText.getValue())).intValue();
            int maxDivision=((Number)(maxDivisionText.getValue())).intValue();
            float minDurationRatio=((Number)(minDurationRatioText.getValue())).floatValue();
            float maxDurationRatio=((Number)(maxDurationRatioText.getValue())).floatValue();
            int maxSyncopation=((Number)(maxSyncopationText.getValue())).intValue();

            // Runs the search with all six limits, writing progress to output; the returned search
            // is what done() receives from get().
            return matrix.reduceBFS(maxSegSize, maxVoiceJunct, maxDivision, 
                    minDurationRatio, maxDurationRatio, maxSyncopation, output);
        }
        /**
         * Runs on the event thread once doInBackground returns or throws, whether or not a search
         * result exists.
         */
        @Override
        protected void done(){
            // Clearing reducer lets the button start a new search.
            reducer=null;
            try {
                // get() gives the result of doInBackground, null for a piece that could not be
                // read.
                BestFirstMatrixSearch search=get();
                // A non-null search opens a new AnalysisDisplay2 window for it.
                if(search!=null)
                    new AnalysisDisplay2(search).setVisible(true);
            } catch (InterruptedException ex) {
                // On these exceptions the stack trace is logged.
                Logger.getLogger(BestFirstSearchFrame.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                // ExecutionException wraps whatever doInBackground threw that it did not catch
                // itself, such as an error from reduceBFS; it reaches only the log, not a dialog.
                Logger.getLogger(BestFirstSearchFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
// Variables declaration - do not modify                     
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JButton loadButton;
    private JLabel maxDivisionLabel;
    private JFormattedTextField maxDivisionText;
    private JLabel maxDurationRatioLabel;
    private JFormattedTextField maxDurationRatioText;
    private JLabel maxSegSizeLabel;
    private JFormattedTextField maxSegSizeText;
    private JLabel maxSyncopationLabel;
    private JFormattedTextField maxSyncopationText;
    private JLabel maxVoiceJunctLabel;
    private JFormattedTextField maxVoiceJunctText;
    private JLabel minDurationRatioLabel;
    private JFormattedTextField minDurationRatioText;
    private JTextArea outputArea;
    private JButton reduceButton;
    private JButton saveButton;
    private JButton saveOutputButton;
    private JTextArea sourceText; 
// End of variables declaration                   
}
