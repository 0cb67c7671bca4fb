/*
 * A Swing window that runs four batch jobs on reduction matrix files stored as numbered files: a
 * root path plus 1, 2, 3 and so on plus ".rdm". Make selections reads one source matrix,
 * repeatedly clones it and selects at random, and writes each accepted, not yet seen selection
 * under the selections root. Merge selections loads the files already under that root and appends
 * the new ones from a second root, continuing the numbering. Measure walks the root's numbered
 * files and writes one comma-separated row of fifteen measures per file. Select Reduction applies
 * a specification file to the source matrix. The jobs share only the text fields and the directory
 * remembered by the browse dialogs.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Select, merge and measure reductions in batch: makes random selections
 * from a reduction file, merges sets of selections, writes measures of
 * selections to a file and applies a reduction specification.
 */
public class DataCollector extends javax.swing.JFrame {

    /**
     * Starting folder for the file choosers when their field is empty. It is set from the
     * constructor argument and replaced by the chooser's folder after every approved dialog. It
     * stays null when the constructor gets an empty string, and then the choosers open in the
     * Swing default folder.
     */
    private File currentDirectory;
    
    /** Creates new form DataCollector */
    public DataCollector(String dir) {
        super("DataCollector");
        // The widgets must exist before anything else touches them, so the form is built before
        // the directory is recorded.
        initComponents();
        /* initialize a directory for file selections */
        if (!dir.equals("")) {
            currentDirectory = new File(dir);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        outputTextArea = new javax.swing.JTextArea();
        sourceLabel = new javax.swing.JLabel();
        sourceTextField = new javax.swing.JTextField();
        sourceBrowseButton = new javax.swing.JButton();
        selectionsLabel = new javax.swing.JLabel();
        selectionsBrowseButton = new javax.swing.JButton();
        selectionsTextField = new javax.swing.JTextField();
        mergeSelectionsButton = new javax.swing.JButton();
        makeSelectionsButton = new javax.swing.JButton();
        sampleSizeLabel = new javax.swing.JLabel();
        sampleSizeTextField = new javax.swing.JTextField();
        randomSeedTextField = new javax.swing.JTextField();
        randomSeetLabel = new javax.swing.JLabel();
        mergeSourceTextField = new javax.swing.JTextField();
        mergeBrowseButton = new javax.swing.JButton();
        mergeSourceLabel = new javax.swing.JLabel();
        measureButton = new javax.swing.JButton();
        measureLabel = new javax.swing.JLabel();
        measureBrowseButton = new javax.swing.JButton();
        measureDestinationTextField = new javax.swing.JTextField();
        selectRButton = new javax.swing.JButton();
        measureLabel1 = new javax.swing.JLabel();
        selectRBrowseButton = new javax.swing.JButton();
        reductionSpecTextField = new javax.swing.JTextField();

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Only size hints for the log; the scroll pane and the layout set its real size.
        outputTextArea.setColumns(20);
        outputTextArea.setRows(5);
        jScrollPane1.setViewportView(outputTextArea);

        sourceLabel.setLabelFor(sourceTextField);
        sourceLabel.setText("Source reduction file:");

        sourceBrowseButton.setText("Browse");
        sourceBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sourceBrowseButtonActionPerformed(evt);
            }
        });

        selectionsLabel.setLabelFor(selectionsTextField);
        selectionsLabel.setText("Selections root name:");

        selectionsBrowseButton.setText("Browse");
        selectionsBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectionsBrowseButtonActionPerformed(evt);
            }
        });

        mergeSelectionsButton.setText("Merge selections");
        mergeSelectionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeSelectionsButtonActionPerformed(evt);
            }
        });

        makeSelectionsButton.setText("Make selections");
        makeSelectionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                makeSelectionsButtonActionPerformed(evt);
            }
        });

        sampleSizeLabel.setLabelFor(sampleSizeTextField);
        sampleSizeLabel.setText("Sample size:");

        // Sample size and random seed both default to 1 and are parsed as int when Make selections
        // is clicked, so text that is not a number makes that click throw NumberFormatException
        // before any file is read.
        sampleSizeTextField.setColumns(5);
        sampleSizeTextField.setText("1");

        randomSeedTextField.setColumns(5);
        randomSeedTextField.setText("1");

        randomSeetLabel.setLabelFor(randomSeedTextField);
        randomSeetLabel.setText("Random seed:");

        mergeBrowseButton.setText("Browse");
        mergeBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeBrowseButtonActionPerformed(evt);
            }
        });

        mergeSourceLabel.setLabelFor(mergeSourceTextField);
        mergeSourceLabel.setText("Other selections to merge:");

        measureButton.setText("Measure");
        measureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                measureButtonActionPerformed(evt);
            }
        });

        measureLabel.setLabelFor(mergeSourceTextField);
        measureLabel.setText("Measure destination file:");

        measureBrowseButton.setText("Browse");
        measureBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                measureBrowseButtonActionPerformed(evt);
            }
        });

        selectRButton.setText("Select Reduction");
        selectRButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectRButtonActionPerformed(evt);
            }
        });

        measureLabel1.setLabelFor(mergeSourceTextField);
        measureLabel1.setText("Reduction specification file:");

        selectRBrowseButton.setText("Browse");
        selectRBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectRBrowseButtonActionPerformed(evt);
            }
        });

        // GroupLayout needs both a horizontal and a vertical group that each place every
        // component; a widget added to only one of them is rejected at layout time.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, all controls are leading-aligned in one parallel group. Fields and buttons
        // prefer a width of 254 and may grow. Each label and its Browse button share a row with a
        // stretchable gap between them. An unrelated gap then separates the controls from the log,
        // which is fixed at 285 pixels wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(selectionsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 52, Short.MAX_VALUE)
                        .addComponent(selectionsBrowseButton))
                    .addComponent(selectionsTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addComponent(makeSelectionsButton, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(sourceLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 55, Short.MAX_VALUE)
                        .addComponent(sourceBrowseButton))
                    .addComponent(sourceTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(randomSeetLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 114, Short.MAX_VALUE)
                        .addComponent(randomSeedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(sampleSizeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
                        .addComponent(sampleSizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(mergeSelectionsButton, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mergeSourceLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                        .addComponent(mergeBrowseButton))
                    .addComponent(mergeSourceTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addComponent(measureButton, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(measureLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                        .addComponent(measureBrowseButton))
                    .addComponent(measureDestinationTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addComponent(selectRButton, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(measureLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                        .addComponent(selectRBrowseButton))
                    .addComponent(reductionSpecTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 285, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically, the log (preferred height 537, growable) sits beside the stacked controls.
        // Fixed 18-pixel gaps come before each job's action button, which visually groups the rows
        // that follow into one job's inputs.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 537, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(selectionsLabel)
                            .addComponent(selectionsBrowseButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(selectionsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(makeSelectionsButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(sourceLabel)
                            .addComponent(sourceBrowseButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sourceTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(sampleSizeLabel)
                            .addComponent(sampleSizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(randomSeetLabel)
                            .addComponent(randomSeedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(mergeSelectionsButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(mergeSourceLabel)
                            .addComponent(mergeBrowseButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mergeSourceTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(measureButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(measureLabel)
                            .addComponent(measureBrowseButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(measureDestinationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(selectRButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(measureLabel1)
                            .addComponent(selectRBrowseButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(reductionSpecTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Sizes the frame to the preferred sizes of the layout just built.
        pack();
    }

    /**
     * Reads the source matrix, records its total segment size, then tries random selections until
     * sampleSize distinct acceptable ones have been written as selectionsRoot1.rdm,
     * selectionsRoot2.rdm and so on. It reports the counts, the elapsed time and an estimated size
     * after reduction.
     */
    private void makeSelectionsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        long RANDOM_SEED = 1;
        DataOutputStream output = null;
        int sampleSize = Integer.parseInt(sampleSizeTextField.getText());
        int randomSeed = Integer.parseInt(randomSeedTextField.getText());
        // The generator is seeded from the field, so the same seed and the same source file give
        // the same sequence of selections, which makes runs repeatable.
        Random random = new Random(randomSeed);
        // Remembers the selections kept during this click so that repeats are refused. It starts
        // empty each time, so files left by an earlier run are neither loaded nor compared.
        Selections ss = new Selections();
        ReductionMatrix rm0;
        ReductionMatrix rm = null;
        double largestSizeEstimate = 0.0;
        double sizeEstimateReduction = 1.0;
        double sizeReduction;
        // A root, not a full name. The root "/tmp/sel" gives /tmp/sel1.rdm, /tmp/sel2.rdm and so
        // on.
        String outFile = selectionsTextField.getText();
        int i = 0;
        int duplicates = 0;
        int failures = 0;
        long time;
        
        // A read failure shows a dialog and returns before any selection file is written.
        try {
            rm0 = ReductionMatrix.read(new DataInputStream(
                    new FileInputStream(new File(sourceTextField.getText()))));
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, 
                    "Read error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        largestSizeEstimate = 0.0;
        // Annotations are not stored in the file, so the sizes are computed first.
        new SegmentSizeAnnotation().annotate(rm0);
        // Sums the size annotations of the segments in the cell at row 0 and the last column. That
        // total is the baseline that the averaged reduction is later applied to.
        for (Segment s : rm0.matrix[0][rm0.matrix.length-1].segments) {
            largestSizeEstimate += ((SegmentSizeAnnotation) (s.annotation)).size;
        }
        outputTextArea.append("Estimated size before: "+largestSizeEstimate+System.getProperty("line.separator"));
        time = System.currentTimeMillis();
        // Only written selections advance i, so failures and duplicates add attempts instead of
        // ending the loop.
        while (i < sampleSize) {
            // Each attempt starts from a fresh clone of the matrix that was read. Earlier
            // selections therefore never build up, and the cell selection annotation is attached
            // to the clone before selectAtRandom uses it.
            rm = rm0.clone();
            new CellSelectionAnnotation().annotate(rm);
            // The returned reduction enters the running average below whether or not this attempt
            // is kept.
            sizeReduction = rm.selectAtRandom(random);
            if (rm.selectionOK()) {
                // A false return from addSelection is counted as a duplicate and nothing is
                // written. i is raised before the name is built, so the first file written is
                // number 1.
                if (ss.addSelection(rm)) {
                    i++;
                    try {
                        // A save error shows a dialog, but i has already advanced, so that number
                        // is skipped in the count of written files and the loop goes on.
                        output = new DataOutputStream(new FileOutputStream(
                                    new File(outFile + i + ".rdm")));
                        rm.write(output);
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(this, ex, 
                                "Save error", JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // The stream is closed in finally so a failed write does not leave the
                        // file open.
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException ex) {
                            // Close failures are only logged, under the logger name of
                            // ReductionInspector.
                            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    duplicates++;
                }
            } else {
                // Rejected selections are printed to standard output with their selection IDs, not
                // shown in the window.
                System.out.println("failure: " + rm.selectionIDs());
                failures++;
            }
            // Running average of the size reduction over the starting 1.0 and i + failures
            // attempts, with duplicates left out of the count. For example, with an average of 0.5
            // over two values, a second selection (i = 2) of 0.8 gives (0.5*2 + 0.8) / 3 = 0.6.
            // When the attempt was a duplicate, i and failures are unchanged, so the new value
            // replaces the share of the latest attempt instead of adding a new one.
            sizeEstimateReduction = 
                    (sizeEstimateReduction*(i+failures)+sizeReduction)/(i+failures+1);
        }
        // Elapsed time is reported in whole seconds, since the milliseconds are divided as longs.
        // For example, 2,900 ms prints as 2s.
        outputTextArea.append(i + " selections written to " + outFile + 
                "; " + failures + " failures, " + duplicates + " duplicates; " +
                (System.currentTimeMillis()-time)/1000 + "s" + 
                System.getProperty("line.separator"));
        // The estimate scales the starting size by the averaged reduction. For example, a starting
        // size of 200 with an average of 0.6 reports 120.
        outputTextArea.append("Estimated size after: "+
                largestSizeEstimate*sizeEstimateReduction + 
                System.getProperty("line.separator"));
    }

    /**
     * Adds the selections found under the merge root to those under the selections root. Files
     * whose selection is already present are refused, and the accepted ones are numbered on from
     * the last existing destination file so the numbering stays unbroken.
     */
    private void mergeSelectionsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Selections ss = new Selections();
        String destination = selectionsTextField.getText();
        ReductionMatrix rm;
        // Numbering starts at 1, and i always holds the number after the file currently held in f.
        File f = new File(destination+"1.rdm");
        int i = 2;
        int j;
        int k;
        
        // Loads every consecutive destination file into ss so that incoming copies of them are
        // refused. The scan stops at the first number that cannot be read, so files after a gap
        // are ignored.
        while (f.canRead()) {
            try {
                rm = ReductionMatrix.read(new DataInputStream(
                        new FileInputStream(f)));
                ss.addSelection(rm);
                f = new File(destination+(i++)+".rdm");
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex, 
                        "File read error", JOptionPane.ERROR_MESSAGE);
                // A read error ends the merge before the second root is opened, so nothing has
                // been written yet.
                return;
            }
        }
        String source = mergeSourceTextField.getText();
        f = new File(source+"1.rdm");
        j = 2;
        // k becomes the first unused destination number. With files 1 and 2 present the loop ends
        // at i = 4, so k = 3; with none present, i stays 2 and k = 1.
        k = i-1;
        // The merge root is scanned the same way, from 1 up to the first number that cannot be
        // read.
        while (f.canRead()) {
            try {
                rm = ReductionMatrix.read(new DataInputStream(
                        new FileInputStream(f)));
                // Only selections that addSelection accepts are written, so duplicates in the
                // merge root leave no holes in the destination numbering.
                if (ss.addSelection(rm)) {
                    rm.write(new DataOutputStream(new FileOutputStream(destination+(k++)+".rdm")));
                }
                f = new File(source+(j++)+".rdm");
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex, 
                        "File error", JOptionPane.ERROR_MESSAGE);
                // Files already written by this loop stay on disk, and the summary line is not
                // printed.
                return;
            }
        }
        // k - i + 1 counts the files written. For example, with two existing files (i = 3, k
        // starting at 3) and two accepted, k ends at 5, giving 5 - 3 + 1 = 3? No: k starts at i -
        // 1 = 2 and ends at 4, giving 4 - 3 + 1 = 2.
        outputTextArea.append((k-i+1)+" files merged into "+destination+System.getProperty("line.separator"));
    }

    /**
     * Every browse handler follows the same pattern. It preselects the path already in its field,
     * or else opens in currentDirectory. On approval it records the chooser's folder for the other
     * dialogs and fills in the field.
     */
    private void sourceBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        String s = sourceTextField.getText();
        if (!s.equals("")) {
            chooser.setSelectedFile(new File(s));
        } else if (currentDirectory != null) {
            chooser.setCurrentDirectory(currentDirectory);
        }
        chooser.setDialogTitle("Source reduction file");
        // Cancel or an error leaves both the field and currentDirectory as they were.
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getCurrentDirectory();
            sourceTextField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Picks a selections root. Choosing a numbered file is allowed, because the root is derived
     * from it.
     */
    private void selectionsBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        String s = selectionsTextField.getText();
        if (!s.equals("")) {
            chooser.setSelectedFile(new File(s));
        } else if (currentDirectory != null) {
            chooser.setCurrentDirectory(currentDirectory);
        }
        chooser.setDialogTitle("Selections root");
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getCurrentDirectory();
            s = chooser.getSelectedFile().getAbsolutePath();
            // Strips the five characters of "1.rdm", so choosing /x/sel1.rdm gives the root
            // /x/sel. Choosing /x/sel11.rdm would give /x/sel1, and any other number is kept
            // whole.
            if (s.endsWith("1.rdm")) {
                s = s.substring(0, s.length()-5);
            }
            selectionsTextField.setText(s);
        }
    }

    /**
     * Same as the selections root, but fills the root of the selections to merge in.
     */
    private void mergeBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        String s = mergeSourceTextField.getText();
        if (!s.equals("")) {
            chooser.setSelectedFile(new File(s));
        } else if (currentDirectory != null) {
            chooser.setCurrentDirectory(currentDirectory);
        }
        chooser.setDialogTitle("Merge selections from root");
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getCurrentDirectory();
            s = chooser.getSelectedFile().getAbsolutePath();
            if (s.endsWith("1.rdm")) {
                s = s.substring(0, s.length()-5);
            }
            mergeSourceTextField.setText(s);
        }
    }

    /**
     * Writes a header, then one row per selection file under the selections root, starting at 1
     * and ending at the first number with no file. Each row holds the file number followed by the
     * text of fifteen measures computed on that file's matrix.
     */
    private void measureButtonActionPerformed(java.awt.event.ActionEvent evt) {
        File inFile = null;
        MatrixDataFileReader reader;
        FileWriter outFile = null;
        int i;
             
        try {
            // The destination is opened before any input is read, which creates or truncates it. A
            // failure shows a dialog and returns.
            outFile = new FileWriter(new File(measureDestinationTextField.getText()));
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, 
                    "Save error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String inName = selectionsTextField.getText();
        try {
            // The header names a reduction column, then each measure followed by two blank column
            // names, so every measure takes three header columns. The column order must match the
            // order of the values in each row below.
            outFile.write("reduction, durationRatio, , , shortLongCount, , , syncopation, , , harmonicSimplicity, , , rootPosition, , , secondInversion, , , harmonicSupport, , , pitchSupport, , , voiceSplitJoin, , , interval, , , delay, , , shortening, , , postcontextFromParent, , , postcontextFromSurface, , , ursatz, , , "+System.getProperty("line.separator"));
                inFile = new File(inName+"1.rdm");
                i = 1;
                // This loop tests exists, while Merge tests canRead, so a file that exists but
                // cannot be read is handled differently by the two jobs.
                while (inFile.exists()) {
                    // This reader goes through MatrixDataFileReader with this window as its second
                    // argument, not through ReductionMatrix.read as the other jobs do.
                    reader = new MatrixDataFileReader(inFile, this);
                    ReductionMatrix rm = reader.reductionMatrix();
                    // New measure objects are made for every file, so no measure object is reused
                    // across files.
                    Measure durationRatio = new DurationRatioMeasure();
                    Measure shortLongCount = new ShortLongCountMeasure();
                    Measure syncopation = new SyncopationMeasure();
                    Measure harmonicSimplicity = new HarmonicSimplicityMeasure();
                    Measure rootPosition = new RootPositionMeasure();
                    Measure secondInversion = new SecondInversionMeasure();
                    Measure harmonicSupport = new HarmonicSupportMeasure();
                    Measure pitchSupport = new PitchSupportMeasure();
                    Measure voiceSplitJoin = new VoiceSplitJoinMeasure();
                    Measure interval = new IntervalMeasure();
                    Measure delay = new DelayMeasure();
                    Measure shortening = new ShorteningMeasure();
                    Measure postcontextFromParent = new PostcontextFromParentMeasure();
                    Measure postcontextFromSurface = new PostcontextFromSurfaceMeasure();
                    Measure ursatz = new UrsatzMeasure();

                    // Every measure is computed before the row is built, because the row takes
                    // each measure's string form.
                    durationRatio.measure(rm);
                    shortLongCount.measure(rm);
                    syncopation.measure(rm);
                    harmonicSimplicity.measure(rm);
                    rootPosition.measure(rm);
                    secondInversion.measure(rm);
                    harmonicSupport.measure(rm);
                    pitchSupport.measure(rm);
                    voiceSplitJoin.measure(rm);
                    interval.measure(rm);
                    delay.measure(rm);
                    shortening.measure(rm);
                    postcontextFromParent.measure(rm);
                    postcontextFromSurface.measure(rm);
                    ursatz.measure(rm);
                    // The file number opens the row, so rows can be matched back to rootN.rdm.
                    outFile.write(
                            i+", "+
                            durationRatio+", "+
                            shortLongCount+", "+
                            syncopation+", "+
                            harmonicSimplicity+", "+
                            rootPosition+", "+
                            secondInversion+", "+
                            harmonicSupport+", "+
                            pitchSupport+", "+
                            voiceSplitJoin+", "+
                            interval+", "+
                            delay+", "+
                            shortening+", "+
                            postcontextFromParent+", "+
                            postcontextFromSurface+", "+
                            ursatz+
                            System.getProperty("line.separator"));
                    // Moves on to the next number; after the last file, i is one past it.
                    inFile = new File(inName+(++i)+".rdm");
                }
                // i - 1 is the number of files measured. For files 1 to 3, the loop ends with i =
                // 4 and reports 3.
                outputTextArea.append((i-1)+" measures written to " + measureDestinationTextField.getText() + System.getProperty("line.separator"));
            outFile.close();
        } catch (IOException ex) {
            // Write errors are only logged, not shown. Rows written before the error stay in the
            // file.
            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                outFile.close();
            } catch (IOException ex) {
                Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Chooses where the measures are written. The open dialog is used, so the chosen name is kept
     * even if the file does not exist yet.
     */
    private void measureBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        String s = measureDestinationTextField.getText();
        if (!s.equals("")) {
            chooser.setSelectedFile(new File(s));
        } else if (currentDirectory != null) {
            chooser.setCurrentDirectory(currentDirectory);
        }
        chooser.setDialogTitle("Destination file for measures");
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getCurrentDirectory();
            measureDestinationTextField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Chooses the reduction specification file. Unlike the root choosers, the full path is kept
     * unchanged.
     */
    private void selectRBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        String s = reductionSpecTextField.getText();
        if (!s.equals("")) {
            chooser.setSelectedFile(new File(s));
        } else if (currentDirectory != null) {
            chooser.setCurrentDirectory(currentDirectory);
        }
        chooser.setDialogTitle("Read reduction specification from file");
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getCurrentDirectory();
            s = chooser.getSelectedFile().getAbsolutePath();
            reductionSpecTextField.setText(s);
        }
    }

    /**
     * Reads a specification and the source matrix, sets the key from the matrix's tonic, and
     * applies the specification. It then resizes the top cell and writes the result next to the
     * specification file with the extension replaced by .rdm.
     */
    private void selectRButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String reductionSpecificationFile = reductionSpecTextField.getText();
        String reductionMatrixFile = sourceTextField.getText();
        ReductionSelector rs;
        ReductionMatrix rm0;

        try {
            // Only a missing specification file is caught here. Each failure shows a specific
            // message and returns before anything is written.
            rs = new ReductionSelector(new File(reductionSpecificationFile));
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, "Reduction specification file not found: "+ex.getMessage(), 
                    "Read error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The matrix comes from the same source field that Make selections uses.
            rm0 = ReductionMatrix.read(new DataInputStream(
                    new FileInputStream(new File(reductionMatrixFile))));
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error reading reduction matrix: "+ex.getMessage(), 
                    "Read error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        outputTextArea.append("Read reduction; tonic "+rm0.tonic+System.getProperty("line.separator"));
        // The key is set through a static call before selectReduction, so it is already in place
        // when the selection runs.
        Tonality.setKey(rm0.tonic);
        try {
            rs.selectReduction(rm0);
        } catch (ReductionSelector.SelectionException ex) {
            JOptionPane.showMessageDialog(this, "Error selecting: "+ex.getMessage(), 
                    "Execution error", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (MusicDataFormatException ex) {
            JOptionPane.showMessageDialog(this, "Bad reduction specification: "+ex.getMessage(), 
                    "Execution error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        /*
         * write the result
         */
        String s2 = reductionSpecificationFile.substring(0, reductionSpecificationFile.length()-4)+".rdm";
        // The output path drops the last four characters of the specification path and adds
        // ".rdm". For example, /x/spec.txt becomes /x/spec.rdm.
        outputTextArea.append("Writing result to "+s2+System.getProperty("line.separator"));
        // The cell at row 0 and the last column, whose first segment's size is recalculated.
        MatrixCell topCell = rm0.matrix[0][rm0.matrix.length-1];
        // The sizes are annotated first, because recalculateSize is reached through the annotation
        // attached to the first segment of the top cell.
        new SegmentSizeAnnotation().annotate(rm0);
        ((SegmentSizeAnnotation) topCell.segments.first().annotation).recalculateSize(topCell);
        // The name runs from the last separator up to the four-character extension, so it keeps
        // the leading separator. For example, /x/spec.txt gives /spec.
        rm0.name = reductionSpecificationFile.substring(
                reductionSpecificationFile.lastIndexOf(File.separator), 
                reductionSpecificationFile.length()-4);
        try {
            rm0.write(new DataOutputStream(new FileOutputStream(new File(s2))));
        } catch (IOException ex) {
            // A failed save is reported, and the matrix changed in memory is dropped when the
            // method ends.
            JOptionPane.showMessageDialog(this, ex, 
                    "Save error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
    * @param args the command line arguments; the first is the initial directory
    */
    public static void main(final String[] args) {
        // Builds and shows the window on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // At least one argument is required; the first is the starting directory, and an
                // empty string means none.
                new DataCollector(args[0]).setVisible(true);
            }
        });
    }
    
    /**
     * The handlers read these widgets when a button is clicked, so a job always uses the field
     * contents at that moment.
     */
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton makeSelectionsButton;
    private javax.swing.JButton measureBrowseButton;
    private javax.swing.JButton measureButton;
    private javax.swing.JTextField measureDestinationTextField;
    private javax.swing.JLabel measureLabel;
    private javax.swing.JLabel measureLabel1;
    private javax.swing.JButton mergeBrowseButton;
    private javax.swing.JButton mergeSelectionsButton;
    private javax.swing.JLabel mergeSourceLabel;
    private javax.swing.JTextField mergeSourceTextField;
    /**
     * A log that the jobs only append to; nothing clears it while the window is open.
     */
    private javax.swing.JTextArea outputTextArea;
    private javax.swing.JTextField randomSeedTextField;
    private javax.swing.JLabel randomSeetLabel;
    private javax.swing.JTextField reductionSpecTextField;
    private javax.swing.JLabel sampleSizeLabel;
    private javax.swing.JTextField sampleSizeTextField;
    private javax.swing.JButton selectRBrowseButton;
    private javax.swing.JButton selectRButton;
    private javax.swing.JButton selectionsBrowseButton;
    private javax.swing.JLabel selectionsLabel;
    /**
     * Holds the selections root that Make selections writes to, Merge selections writes into and
     * Measure reads from.
     */
    private javax.swing.JTextField selectionsTextField;
    private javax.swing.JButton sourceBrowseButton;
    private javax.swing.JLabel sourceLabel;
    /**
     * The source matrix path, read by both Make selections and Select Reduction.
     */
    private javax.swing.JTextField sourceTextField;
    
}
