package norvaren;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;

import norvaren.MatrixCell.Status;
import norvaren.MatrixDisplay.Layout;
import norvaren.MatrixDisplay.Show;
import norvaren.MatrixDisplay.Width;
import norvaren.Reducer.ReportItem;
import norvaren.Reducer.ReportType;
import static norvaren.Reducer.ReportType.*;

import soundcontrol.MidiOutputInterface;
import soundcontrol.SoundSetup;

/**
 * The Reducer created in reductionButtonActionPerformed gets this frame as its controller.
 * preWaitShow and postWaitShow dereference display without a null check, so a display must already
 * exist when a reduction starts; load builds one through makeDisplay before Make Reduction is
 * enabled.
 */
public class ReductionInspector2 extends javax.swing.JFrame implements ReductionController {

    /**
     * These two values seed fontSize and cellHeight. They are package-private so other classes in
     * the package can read the defaults, and they stay in force until the View tab spinners change
     * the instance copies.
     */
    static final int DEFAULT_CELL_FONT_SIZE = 10;
    static final int DEFAULT_CELL_HEIGHT = 128;
    /**
     * Starting value of the min-width spinner. Unlike the font size and height, it has no matching
     * instance field, because the display worker reads it straight from the spinner.
     */
    private static final int DEFAULT_CELL_MIN_WIDTH = 60;
    /**
     * Foreground given to the wait check box of the event the reducer is paused on. setUpWait
     * applies it and stopWait reverts it.
     */
    private static final Color waitColor = Color.RED;
    /**
     * Captured once, from a throwaway JLabel, at class load. It is the look-and-feel's default
     * label foreground, so showWaiting can put a wait box back to its normal colour after a pause.
     */
    private static final Color nonWaitColor = new JLabel().getForeground();
    // Data
    File currentDirectory = null;
    /**
     * The matrix now shown. It is replaced on load, by a best-analysis result and by Revert, and a
     * null value means there is nothing to display or reduce.
     */
    ReductionMatrix matrix = null;
    /**
     * Holds the full reduced matrix while best-analysis results are shown in matrix. A non-null
     * value marks an active search: enableDataAffectingControls then enables Revert, and
     * revertButtonActionPerformed copies it back into matrix.
     */
    ReductionMatrix fullMatrix = null;
    /**
     * Set only when a file without the rdm extension is parsed as text. It lets a reduction
     * rebuild a matrix from the parsed piece when matrix is null.
     */
    Surface surface = null;
    /**
     * The MatrixDisplay now in the scroll pane, or null before the first build. A null value makes
     * the next makeDisplay start from the matrix and scroll to the origin.
     */
    MatrixDisplay display = null;
    /**
     * Created anew for each reduction run. continueButtonActionPerformed and stopWait use it to
     * pause and to release a wait.
     */
    Reducer reducer;
    /**
     * Opened lazily by log on standard output with autoflush, so each event line appears as soon
     * as it is printed.
     */
    PrintWriter log = null;
    /**
     * The search that yields successive best analyses of fullMatrix. It is created on the first
     * Show Best press and dropped by clearSearch.
     */
    AnalysisBFS search = null;
    /**
     * Last result of AnalysisFinder. Its asReductionMatrix() becomes the shown matrix.
     */
    AnalysisRecord analysis = null;
    ImageIcon waitIcon;
    /**
     * The same three set objects go to every new Reducer while the check boxes keep editing them.
     * Collections.synchronizedSet gives each single add, remove and contains call the set's own
     * lock.
     */
    Set<ReportType> logFlags;
    Set<ReportType> showFlags;
    Set<ReportType> waitFlags;
    /**
     * Keeps at most one open segment dialog per matrix cell, so later events reuse a cell's dialog
     * instead of opening another. As a TreeMap without a comparator, it orders its keys by
     * MatrixCell's natural ordering.
     */
    Map<MatrixCell, SegmentDisplayDialog> segmentDisplayMap = new TreeMap<MatrixCell, SegmentDisplayDialog>();
    /**
     * Raised around programmatic combo edits so the listeners that check it ignore the events
     * those edits may fire. In the shown code only viewTypeComboActionPerformed sets it.
     */
    private boolean adjusting = false;
    /**
     * Copies of the View tab spinners. getCellHeight and getCellFontSize read them, and fontSize
     * also goes into each new display built by the worker.
     */
    int cellHeight = DEFAULT_CELL_HEIGHT;
    int fontSize = DEFAULT_CELL_FONT_SIZE;
    /**
     * Set when the layout or empty-cell mode differs from the display's own. The next display
     * build then starts from the matrix instead of deriving from the old display, and that build
     * clears the flag.
     */
    private boolean layoutChanged = false;
    /**
     * Marks unsaved changes from a reduction or Ursatz pruning. Opening another file while it is
     * set goes through querySave first.
     */
    private boolean dataChanged = false;
    /**
     * Raised between choosing a file and the load worker's done. A save worker spins while it is
     * set.
     */
    private boolean loading = false;
    /**
     * Raised from the start of a save until its worker's done. A load worker spins while it is
     * set.
     */
    private boolean saving = false;
    /**
     * Maps each report type to the Reduce-tab panel that holds its wait box. Several types share
     * one panel, and types with no panel have no entry.
     */
    private EnumMap<ReportType, ControlPanelItem> controlPanelItems;
    /**
     * Shared sound output handed to every display built from a matrix.
     */
    private SoundSetup sound;
    /**
     * The ten spelling radio buttons form five pairs. Each pair is a sharp and a flat of the same
     * black key sharing one ButtonGroup, so exactly one of each pair stays selected.
     * updatePitchSpelling reads only the sharp member of each pair.
     */
    private javax.swing.JRadioButton Af;
    private javax.swing.JRadioButton As;
    private javax.swing.JRadioButton Bf;
    private javax.swing.JRadioButton Cs;
    private javax.swing.JRadioButton Df;
    private javax.swing.JRadioButton Ds;
    private javax.swing.JRadioButton Ef;
    private javax.swing.JRadioButton Fs;
    private javax.swing.JRadioButton Gf;
    private javax.swing.JRadioButton Gs;
    private javax.swing.JPanel actionPanel;
    private javax.swing.JButton bestButton;
    private javax.swing.JLabel cellHeightLabel;
    private javax.swing.JSpinner cellHeightSpinner;
    private javax.swing.JCheckBox cellInfoCheckBox;
    private javax.swing.JLabel cellSizeLabel;
    private javax.swing.JComboBox cellWidthCombo;
    private javax.swing.JButton continueButton;
    private javax.swing.JScrollPane displayScrollPane;
    private javax.swing.JComboBox emptyCombo;
    private javax.swing.JTextArea emptyTextArea;
    private javax.swing.JLabel fontLabel;
    private javax.swing.JSpinner fontSizeSpinner;
    private javax.swing.JLabel highPitchLabel;
    private javax.swing.JSpinner highPitchSpinner;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JComboBox layoutCombo;
    private javax.swing.JLabel layoutLabel;
    private javax.swing.JLabel limitsLabel;
    private javax.swing.JLabel linesLabel;
    private javax.swing.JLabel lowPitchLabel;
    private javax.swing.JSpinner lowPitchSpinner;
    private javax.swing.JLabel maxDivisionLabel;
    private javax.swing.JSpinner maxDivisionSpinner;
    private javax.swing.JLabel maxDurationRatioLabel;
    private javax.swing.JSpinner maxDurationRatioSpinner;
    private javax.swing.JLabel maxKeepLabel;
    private javax.swing.JSpinner maxKeepSpinner;
    private javax.swing.JLabel maxSegSizeLabel;
    private javax.swing.JSpinner maxSegSizeSpinner;
    private javax.swing.JLabel maxSyncopationLabel;
    private javax.swing.JSpinner maxSyncopationSpinner;
    private javax.swing.JLabel maxVoiceJunctLabel;
    private javax.swing.JSpinner maxVoiceJunctSpinner;
    private javax.swing.JLabel minDurationRatioLabel;
    private javax.swing.JSpinner minDurationRatioSpinner;
    private javax.swing.JLabel minWidthLabel;
    private javax.swing.JSpinner minWidthSpinner;
    private javax.swing.JPanel newControlsBox;
    private javax.swing.JButton openButton;
    private javax.swing.JPanel parameterPanel;
    private javax.swing.JLabel pitchRangeLabel;
    private javax.swing.ButtonGroup pitchSpellingGroup1;
    private javax.swing.ButtonGroup pitchSpellingGroup2;
    private javax.swing.ButtonGroup pitchSpellingGroup3;
    private javax.swing.ButtonGroup pitchSpellingGroup4;
    private javax.swing.ButtonGroup pitchSpellingGroup5;
    private javax.swing.JPanel reducePanel;
    private javax.swing.JButton reductionButton;
    private javax.swing.JButton revertButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JCheckBox segmentsInfoCheckBox;
    private javax.swing.JTabbedPane settingTabbedPane;
    private javax.swing.JCheckBox staveLinesCheckBox;
    private javax.swing.JButton ursatzButton;
    private javax.swing.JPanel viewPanel;
    private javax.swing.JComboBox viewTypeCombo;
    private javax.swing.JLabel viewTypeLabel;

    /**
     * Creates new form ReductionInspector2
     */
    public ReductionInspector2(String dir) {
        // All three sets start empty, so a reduction shows and pauses on nothing until a check box
        // on the Reduce tab is ticked. The sets must exist before initComponents, because the
        // control panels' listeners write to them.
        logFlags = Collections.synchronizedSet(EnumSet.noneOf(ReportType.class));
        showFlags = Collections.synchronizedSet(EnumSet.noneOf(ReportType.class));
        waitFlags = Collections.synchronizedSet(EnumSet.noneOf(ReportType.class));
        
        // The empty string is how main signals that no directory was given. currentDirectory then
        // stays null and each file chooser opens at its own default folder.
        if (!"".equals(dir)) {
            currentDirectory = new File(dir);
        }

        // Builds every widget and, through makeAndAddControls, fills controlPanelItems, which
        // setUpWait and stopWait look up later.
        initComponents();
        // Created after the widgets. Only displays built later from a matrix receive it.
        sound = new SoundSetup(MidiOutputInterface.class);
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Five groups, one per black key. Each holds that key's sharp and flat buttons so that
        // choosing one spelling deselects the other.
        pitchSpellingGroup1 = new javax.swing.ButtonGroup();
        pitchSpellingGroup2 = new javax.swing.ButtonGroup();
        pitchSpellingGroup3 = new javax.swing.ButtonGroup();
        pitchSpellingGroup4 = new javax.swing.ButtonGroup();
        pitchSpellingGroup5 = new javax.swing.ButtonGroup();
        // The scroll pane first shows the read-only text area. showText and the display worker
        // later swap its view or its whole viewport.
        displayScrollPane = new javax.swing.JScrollPane();
        emptyTextArea = new javax.swing.JTextArea();
        settingTabbedPane = new javax.swing.JTabbedPane();
        actionPanel = new javax.swing.JPanel();
        bestButton = new javax.swing.JButton();
        ursatzButton = new javax.swing.JButton();
        openButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        revertButton = new javax.swing.JButton();
        parameterPanel = new javax.swing.JPanel();
        maxSegSizeLabel = new javax.swing.JLabel();
        maxKeepLabel = new javax.swing.JLabel();
        maxSyncopationLabel = new javax.swing.JLabel();
        maxDurationRatioLabel = new javax.swing.JLabel();
        minDurationRatioLabel = new javax.swing.JLabel();
        maxDivisionLabel = new javax.swing.JLabel();
        maxVoiceJunctLabel = new javax.swing.JLabel();
        limitsLabel = new javax.swing.JLabel();
        maxSegSizeSpinner = new javax.swing.JSpinner();
        maxVoiceJunctSpinner = new javax.swing.JSpinner();
        maxDivisionSpinner = new javax.swing.JSpinner();
        minDurationRatioSpinner = new javax.swing.JSpinner();
        maxDurationRatioSpinner = new javax.swing.JSpinner();
        maxSyncopationSpinner = new javax.swing.JSpinner();
        maxKeepSpinner = new javax.swing.JSpinner();
        reducePanel = new javax.swing.JPanel();
        reductionButton = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();
        newControlsBox = new javax.swing.JPanel();
        viewPanel = new javax.swing.JPanel();
        viewTypeCombo = new javax.swing.JComboBox<String>();
        viewTypeLabel = new javax.swing.JLabel();
        layoutLabel = new javax.swing.JLabel();
        layoutCombo = new javax.swing.JComboBox<String>();
        emptyCombo = new javax.swing.JComboBox<String>();
        cellSizeLabel = new javax.swing.JLabel();
        cellWidthCombo = new javax.swing.JComboBox<String>();
        minWidthLabel = new javax.swing.JLabel();
        minWidthSpinner = new javax.swing.JSpinner();
        cellHeightLabel = new javax.swing.JLabel();
        cellHeightSpinner = new javax.swing.JSpinner();
        pitchRangeLabel = new javax.swing.JLabel();
        highPitchSpinner = new javax.swing.JSpinner();
        highPitchLabel = new javax.swing.JLabel();
        lowPitchLabel = new javax.swing.JLabel();
        lowPitchSpinner = new javax.swing.JSpinner();
        jLabel1 = new javax.swing.JLabel();
        Cs = new javax.swing.JRadioButton();
        Df = new javax.swing.JRadioButton();
        Ds = new javax.swing.JRadioButton();
        Fs = new javax.swing.JRadioButton();
        Ef = new javax.swing.JRadioButton();
        Gs = new javax.swing.JRadioButton();
        As = new javax.swing.JRadioButton();
        Gf = new javax.swing.JRadioButton();
        Af = new javax.swing.JRadioButton();
        Bf = new javax.swing.JRadioButton();
        linesLabel = new javax.swing.JLabel();
        staveLinesCheckBox = new javax.swing.JCheckBox();
        fontLabel = new javax.swing.JLabel();
        fontSizeSpinner = new javax.swing.JSpinner();
        cellInfoCheckBox = new javax.swing.JCheckBox();
        segmentsInfoCheckBox = new javax.swing.JCheckBox();

        // Closing this window ends the whole program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Schenkerian Analyser");

        emptyTextArea.setColumns(20);
        emptyTextArea.setEditable(false);
        emptyTextArea.setRows(5);
        emptyTextArea.setText("Nothing to display...");
        // The same text area is reused for every placeholder message that showText puts up.
        displayScrollPane.setViewportView(emptyTextArea);

        settingTabbedPane.setOpaque(true);

        actionPanel.setPreferredSize(new java.awt.Dimension(213, 500));

        bestButton.setText("Show Best");
        // Show Best, Ursatz, Save and Revert start disabled. enableDataAffectingControls turns
        // each one on only once the state it needs exists.
        bestButton.setEnabled(false);
        bestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bestButtonActionPerformed(evt);
            }
        });

        ursatzButton.setText("Ursatz");
        ursatzButton.setEnabled(false);
        ursatzButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ursatzButtonActionPerformed(evt);
            }
        });

        openButton.setText("Open ...");
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save As ...");
        saveButton.setEnabled(false);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        revertButton.setText("Revert");
        revertButton.setEnabled(false);
        revertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                revertButtonActionPerformed(evt);
            }
        });

        // Stacks the Actions buttons vertically, each stretched to the panel width, with wider
        // gaps setting off Ursatz and Show Best from the file buttons.
        javax.swing.GroupLayout actionPanelLayout = new javax.swing.GroupLayout(actionPanel);
        actionPanel.setLayout(actionPanelLayout);
        actionPanelLayout.setHorizontalGroup(
            actionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(actionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(actionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(openButton, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                    .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                    .addComponent(ursatzButton, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                    .addComponent(bestButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                    .addComponent(revertButton, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE))
                .addContainerGap())
        );
        actionPanelLayout.setVerticalGroup(
            actionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(actionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(openButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveButton)
                .addGap(18, 18, 18)
                .addComponent(ursatzButton)
                .addGap(18, 18, 18)
                .addComponent(bestButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(revertButton)
                .addContainerGap(376, Short.MAX_VALUE))
        );

        // Tabs are added in the order Actions, Parameters, Reduce, View, which fixes their tab
        // indices.
        settingTabbedPane.addTab("Actions", actionPanel);

        parameterPanel.setPreferredSize(new java.awt.Dimension(213, 500));

        maxSegSizeLabel.setText("Max. segment size:");

        maxKeepLabel.setText("Max. segments to keep:");

        maxSyncopationLabel.setText("Max. syncopation level:");

        maxDurationRatioLabel.setText("Long-short duration ratio:");

        minDurationRatioLabel.setText("Short-long duration ratio:");

        maxDivisionLabel.setText("Max. duration division:");

        maxVoiceJunctLabel.setText("Max. voice join/split:");

        limitsLabel.setFont(new java.awt.Font("DejaVu Sans", 1, 13)); // NOI18N
        limitsLabel.setText("Limits");

        // Each limit spinner has a minimum, no maximum (null) and step 1. Their values are read
        // only when a file loads or a reduction starts, so changing one mid-run has no effect
        // until the next run.
        maxSegSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(4), Integer.valueOf(1), null, Integer.valueOf(1)));

        maxVoiceJunctSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(1), null, Integer.valueOf(1)));

        maxDivisionSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(9), Integer.valueOf(2), null, Integer.valueOf(1)));

        // Shown as a whole number but passed as its reciprocal: the default 3 reaches setLimits
        // and reduce as 1/3 ≈ 0.333. The minimum of 1 keeps the divisor from reaching zero.
        minDurationRatioSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(3), Integer.valueOf(1), null, Integer.valueOf(1)));

        maxDurationRatioSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(8), Integer.valueOf(1), null, Integer.valueOf(1)));

        // Syncopation level and segments-to-keep may be set to 0, unlike the other limits.
        maxSyncopationSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));

        maxKeepSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(25), Integer.valueOf(0), null, Integer.valueOf(1)));

        javax.swing.GroupLayout parameterPanelLayout = new javax.swing.GroupLayout(parameterPanel);
        parameterPanel.setLayout(parameterPanelLayout);
        parameterPanelLayout.setHorizontalGroup(
            parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(parameterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(limitsLabel)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, parameterPanelLayout.createSequentialGroup()
                        .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(maxVoiceJunctLabel)
                            .addComponent(maxSegSizeLabel)
                            .addComponent(maxDivisionLabel)
                            .addComponent(minDurationRatioLabel)
                            .addComponent(maxDurationRatioLabel)
                            .addComponent(maxSyncopationLabel)
                            .addComponent(maxKeepLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 61, Short.MAX_VALUE)
                        .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(maxKeepSpinner)
                            .addComponent(maxSyncopationSpinner)
                            .addComponent(maxDurationRatioSpinner)
                            .addComponent(minDurationRatioSpinner)
                            .addComponent(maxDivisionSpinner)
                            .addComponent(maxVoiceJunctSpinner, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(maxSegSizeSpinner, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))))
                .addContainerGap())
        );
        parameterPanelLayout.setVerticalGroup(
            parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(parameterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(limitsLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxSegSizeLabel)
                    .addComponent(maxSegSizeSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxVoiceJunctLabel)
                    .addComponent(maxVoiceJunctSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxDivisionLabel)
                    .addComponent(maxDivisionSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(minDurationRatioLabel)
                    .addComponent(minDurationRatioSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxDurationRatioLabel)
                    .addComponent(maxDurationRatioSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxSyncopationLabel)
                    .addComponent(maxSyncopationSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parameterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxKeepLabel)
                    .addComponent(maxKeepSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(335, Short.MAX_VALUE))
        );

        // Parameters tab, holding the seven reduction limit spinners.
        settingTabbedPane.addTab("Parameters", parameterPanel);

        reducePanel.setPreferredSize(new java.awt.Dimension(213, 500));

        reductionButton.setText("Make Reduction");
        // Enabled once a load finishes with a matrix. While a reduction runs, the same button is
        // relabelled Cancel.
        reductionButton.setEnabled(false);
        reductionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reductionButtonActionPerformed(evt);
            }
        });

        // Labelled Pause until setUpWait relabels it Continue during a wait, and stopWait labels
        // it Pause again. It is enabled only while a reduction runs.
        continueButton.setText("Pause");
        continueButton.setEnabled(false);
        continueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                continueButtonActionPerformed(evt);
            }
        });

        // The box gets a vertical BoxLayout before makeAndAddControls fills it. Its fixed minimum
        // and maximum heights keep it from dictating the tab's height.
        newControlsBox.setMaximumSize(new java.awt.Dimension(0, 100));
        newControlsBox.setMinimumSize(new java.awt.Dimension(0, 100));
        newControlsBox.setLayout(new javax.swing.BoxLayout(newControlsBox, javax.swing.BoxLayout.PAGE_AXIS));
        // Adds one ControlPanelItem per report-type group and records each group's types in
        // controlPanelItems.
        makeAndAddControls();

        javax.swing.GroupLayout reducePanelLayout = new javax.swing.GroupLayout(reducePanel);
        reducePanel.setLayout(reducePanelLayout);
        reducePanelLayout.setHorizontalGroup(
            reducePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(reducePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(reducePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, reducePanelLayout.createSequentialGroup()
                        .addComponent(reductionButton, javax.swing.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(continueButton, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(reducePanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(newControlsBox, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)))
                .addContainerGap())
        );
        reducePanelLayout.setVerticalGroup(
            reducePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(reducePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(reducePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(reductionButton)
                    .addComponent(continueButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(newControlsBox, javax.swing.GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Reduce tab, holding the Make Reduction / Pause buttons above the per-event show and wait
        // panels.
        settingTabbedPane.addTab("Reduce", reducePanel);

        viewPanel.setPreferredSize(new java.awt.Dimension(200, 500));

        // Index order matters: the display worker builds a text display for 0, a piano-roll
        // display for 1 and a stave display for any other index.
        viewTypeCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Text", "Piano roll", "Stave" }));
        viewTypeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewTypeComboActionPerformed(evt);
            }
        });

        viewTypeLabel.setFont(viewTypeLabel.getFont().deriveFont(viewTypeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        viewTypeLabel.setText("Type");

        layoutLabel.setFont(layoutLabel.getFont().deriveFont(layoutLabel.getFont().getStyle() | java.awt.Font.BOLD));
        layoutLabel.setText("Layout");

        // Starts with three items. setLayoutComboItems later trims it to two or grows it to four
        // (adding Free), and getLayoutFromCombo maps the index to a Layout.
        layoutCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "All rows & columns", "Packed from bottom", "Packed from top" }));
        layoutCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                layoutComboActionPerformed(evt);
            }
        });

        // Index 0 is EMPTY, 1 is BLANK and 2 is RESIDUAL. The fixed layout trims the combo to its
        // first two items.
        emptyCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Show empty cells", "Empty cells blank", "Fill empty cells" }));
        emptyCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                emptyComboActionPerformed(evt);
            }
        });

        cellSizeLabel.setFont(cellSizeLabel.getFont().deriveFont(cellSizeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        cellSizeLabel.setText("Cell Size");

        // Text view offers three width modes. The other views drop Minimal width, so index 2
        // exists only in text view.
        cellWidthCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Fixed width", "Duration width", "Minimal width" }));
        cellWidthCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cellWidthComboActionPerformed(evt);
            }
        });

        minWidthLabel.setText("Min width:");

        // Allowed range is 1 to 999. A change is forwarded to the display as its width factor.
        minWidthSpinner.setModel(new javax.swing.SpinnerNumberModel(DEFAULT_CELL_MIN_WIDTH, 1, 999, 1));
        minWidthSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minWidthSpinnerStateChanged(evt);
            }
        });

        cellHeightLabel.setText("Height:");

        // Same starting value as DEFAULT_CELL_HEIGHT, written here as a literal.
        cellHeightSpinner.setModel(new javax.swing.SpinnerNumberModel(128, 1, 999, 1));
        cellHeightSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                cellHeightSpinnerStateChanged(evt);
            }
        });

        pitchRangeLabel.setFont(pitchRangeLabel.getFont().deriveFont(pitchRangeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        pitchRangeLabel.setText("Pitch range");

        // Both pitch spinners cover 29 to 92. The highest starts at the top of the range and the
        // lowest at the bottom, so the whole range shows by default. They are enabled only for the
        // piano-roll and stave views.
        highPitchSpinner.setModel(new javax.swing.SpinnerNumberModel(92, 29, 92, 1));
        highPitchSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                highPitchSpinnerStateChanged(evt);
            }
        });

        highPitchLabel.setText("Highest:");

        lowPitchLabel.setText("Lowest:");

        lowPitchSpinner.setModel(new javax.swing.SpinnerNumberModel(29, 29, 92, 1));
        lowPitchSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                lowPitchSpinnerStateChanged(evt);
            }
        });

        // Heading for the five spelling pairs below.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel1.setText("Pitch spelling");

        pitchSpellingGroup1.add(Cs);
        Cs.setText("C#");
        Cs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CsActionPerformed(evt);
            }
        });

        pitchSpellingGroup1.add(Df);
        // Default spellings are Db, Eb, F#, Ab and Bb. They take effect in PitchClass only when
        // one of the spelling buttons is pressed and updatePitchSpelling runs.
        Df.setSelected(true);
        Df.setText("Db");
        Df.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DfActionPerformed(evt);
            }
        });

        pitchSpellingGroup2.add(Ds);
        Ds.setText("D#");
        Ds.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DsActionPerformed(evt);
            }
        });

        pitchSpellingGroup3.add(Fs);
        Fs.setSelected(true);
        Fs.setText("F#");
        Fs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FsActionPerformed(evt);
            }
        });

        pitchSpellingGroup2.add(Ef);
        Ef.setSelected(true);
        Ef.setText("Eb");
        Ef.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EfActionPerformed(evt);
            }
        });

        pitchSpellingGroup4.add(Gs);
        Gs.setText("G#");
        Gs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                GsActionPerformed(evt);
            }
        });

        pitchSpellingGroup5.add(As);
        As.setText("A#");
        As.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AsActionPerformed(evt);
            }
        });

        pitchSpellingGroup3.add(Gf);
        Gf.setText("Gb");
        Gf.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                GfActionPerformed(evt);
            }
        });

        pitchSpellingGroup4.add(Af);
        Af.setSelected(true);
        Af.setText("Ab");
        Af.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AfActionPerformed(evt);
            }
        });

        pitchSpellingGroup5.add(Bf);
        Bf.setSelected(true);
        Bf.setText("Bb");
        Bf.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BfActionPerformed(evt);
            }
        });

        linesLabel.setFont(linesLabel.getFont().deriveFont(linesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        linesLabel.setText("Lines");

        // Stave lines, the cell info header and the segments info header are all on by default.
        // The worker reads these boxes each time it builds a display.
        staveLinesCheckBox.setSelected(true);
        staveLinesCheckBox.setText("Stave lines");
        staveLinesCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                staveLinesCheckBoxActionPerformed(evt);
            }
        });

        fontLabel.setText("Font:");

        // Allowed range is 1 to 999, starting from the class default. A change updates fontSize
        // and the current display.
        fontSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(DEFAULT_CELL_FONT_SIZE, 1, 999, 1));
        fontSizeSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                fontSizeSpinnerStateChanged(evt);
            }
        });

        cellInfoCheckBox.setSelected(true);
        cellInfoCheckBox.setText("Cell info. header");
        cellInfoCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cellInfoCheckBoxActionPerformed(evt);
            }
        });

        segmentsInfoCheckBox.setSelected(true);
        segmentsInfoCheckBox.setText("Segments info. header");
        segmentsInfoCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                segmentsInfoCheckBoxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout viewPanelLayout = new javax.swing.GroupLayout(viewPanel);
        viewPanel.setLayout(viewPanelLayout);
        viewPanelLayout.setHorizontalGroup(
            viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(viewTypeLabel))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(layoutLabel)
                            .addComponent(cellSizeLabel))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(emptyCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(layoutCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cellWidthCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(viewTypeCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(67, Short.MAX_VALUE))
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(highPitchLabel)
                    .addComponent(lowPitchLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(highPitchSpinner, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE)
                    .addComponent(lowPitchSpinner, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE))
                .addContainerGap(127, Short.MAX_VALUE))
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(pitchRangeLabel)
                .addContainerGap(180, Short.MAX_VALUE))
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(cellHeightLabel))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(fontLabel)))
                .addGap(14, 14, 14)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(cellHeightSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fontSizeSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(minWidthLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(minWidthSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(64, 64, 64))
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addGap(4, 4, 4)
                        .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(viewPanelLayout.createSequentialGroup()
                                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(Cs)
                                    .addComponent(Df))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(Ds)
                                    .addComponent(Ef))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(Gf)
                                    .addComponent(Fs))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(Af)
                                    .addComponent(Gs))
                                .addGap(2, 2, 2)
                                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(Bf, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(As)))
                            .addComponent(jLabel1)))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 4, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(linesLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 184, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addComponent(staveLinesCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 140, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addComponent(cellInfoCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 112, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(viewPanelLayout.createSequentialGroup()
                        .addComponent(segmentsInfoCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 82, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(31, Short.MAX_VALUE))
        );

        // Gives the two pitch spinners equal widths, and the next call gives all ten spelling
        // buttons equal widths, so the pairs line up in columns.
        viewPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {highPitchSpinner, lowPitchSpinner});

        viewPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {Af, As, Bf, Cs, Df, Ds, Ef, Fs, Gf, Gs});

        viewPanelLayout.setVerticalGroup(
            viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(viewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(viewTypeLabel)
                    .addComponent(viewTypeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(layoutLabel)
                    .addComponent(layoutCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(emptyCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cellWidthCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cellSizeLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cellHeightLabel)
                    .addComponent(cellHeightSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(minWidthLabel)
                    .addComponent(minWidthSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fontLabel)
                    .addComponent(fontSizeSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(pitchRangeLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(highPitchSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(highPitchLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lowPitchSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lowPitchLabel))
                .addGap(18, 18, 18)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(viewPanelLayout.createSequentialGroup()
                            .addComponent(Cs)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(Df))
                        .addGroup(viewPanelLayout.createSequentialGroup()
                            .addComponent(Ds)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(Ef)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, viewPanelLayout.createSequentialGroup()
                        .addComponent(Fs)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(Gf))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, viewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(viewPanelLayout.createSequentialGroup()
                            .addComponent(As)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(Bf, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGroup(viewPanelLayout.createSequentialGroup()
                            .addComponent(Gs)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(Af))))
                .addGap(18, 18, 18)
                .addComponent(linesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(staveLinesCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cellInfoCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(segmentsInfoCheckBox)
                .addGap(121, 121, 121))
        );

        settingTabbedPane.addTab("View", viewPanel);

        // The tab pane keeps a fixed width of 259 on the left, and the display scroll pane takes
        // all remaining width and height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(settingTabbedPane, javax.swing.GroupLayout.PREFERRED_SIZE, 259, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(displayScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 665, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(displayScrollPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 578, Short.MAX_VALUE)
                    .addComponent(settingTabbedPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 578, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes of its layout.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A chosen file is opened for reading on the event thread. It is then parsed in a SwingWorker,
     * and done installs the matrix, builds its display and restores the controls. Cancelling the
     * chooser changes nothing.
     */
    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // querySave returns false when the user picks Cancel, closes the dialog or a chosen save
        // did not start. The open is then abandoned.
        if (dataChanged) {
            if (!querySave()) {
                return;
            }
        }
        final DataInputStream input;
        JFileChooser chooser;
        // Reuses the last directory a chooser was left in, or the chooser's default when none is
        // known yet.
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        int returnVal = chooser.showOpenDialog(ReductionInspector2.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The file buttons are turned off for the whole load, and loading makes any save
            // worker wait until done clears it.
            disableDataAffectingControls();
            loading = true;
            showText("Loading ...");
            // Old state is dropped before parsing: with display null the new display starts at the
            // origin instead of restoring an old scroll position, and clearSearch forgets any
            // best-analysis search over the previous matrix.
            display = null;
            matrix = null;
            clearSearch();
            try {
                currentDirectory = chooser.getCurrentDirectory();
                final File file = chooser.getSelectedFile();
                // A file that cannot be opened throws here, before any worker exists, and is
                // handled by the outer catch below.
                input = new DataInputStream(new FileInputStream(file));
                new SwingWorker<ReductionMatrix, Void>() {
                    @Override
                    protected ReductionMatrix doInBackground() throws Exception {
                        ReductionMatrix result = null;
                        while (saving) { // so don't start loading while a file is still being saved
                        }
                        try {
                            String name = file.getName();
                            // No extension or an exact lowercase rdm extension means a binary
                            // matrix; anything else is parsed as text into a Surface. Examples:
                            // "piece.rdm" gives d = 5 and the substring "rdm", so it is binary;
                            // "piece.txt" is text; "README" has d = -1 and is read as binary;
                            // "piece.RDM" is read as text because equals is case-sensitive.
                            int d = name.lastIndexOf('.');
                            if (d < 0 || name.substring(d + 1).equals("rdm")) {
                                result = ReductionMatrix.read(input);
                            } else {
                                // The parsed surface is kept in the field so a later reduction can
                                // rebuild a matrix from it.
                                surface = Surface.fromVText(new Scanner(input));
                                result = ReductionMatrix.fromSurface(surface);
                            }
                            return result;
                        } catch (IOException ex) {
                            // Only IOException is handled inside the worker, by showing it and
                            // returning null. Any other exception escapes doInBackground and
                            // reaches done as an ExecutionException.
                            JOptionPane.showMessageDialog(ReductionInspector2.this, ex, "Open error", JOptionPane.ERROR_MESSAGE);
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            // On a failed read (a piece with a syntax error, say) matrix stays
                            // null, the error is shown and the controls are re-enabled as for an
                            // empty load.
                            matrix = get();
                            if (matrix == null) {
                                showText("Nothing to display ...");
                                setLayoutComboItems(3);
                            } else {
                                // A matrix that is already reduced keeps its stored limits. An
                                // unreduced one takes the current Parameters values, with the
                                // short-long ratio passed as a reciprocal as in
                                // reductionButtonActionPerformed.
                                if (matrix.reduced) {
                                    setLayoutComboItems(3);
                                } else {
                                    matrix.setLimits(((Number) maxSegSizeSpinner.getValue()).intValue(),
                                            ((Number) maxVoiceJunctSpinner.getValue()).intValue(),
                                            ((Number) maxDivisionSpinner.getValue()).intValue(),
                                            1.0f / ((Number) minDurationRatioSpinner.getValue()).floatValue(),
                                            ((Number) maxDurationRatioSpinner.getValue()).floatValue(),
                                            ((Number) maxSyncopationSpinner.getValue()).intValue(),
                                            ((Number) maxKeepSpinner.getValue()).intValue());
                                }
                                // The title names the loaded piece. makeDisplay then starts
                                // building its display in the background.
                                setTitle("Schenkerian Analyser -- " + matrix.name);
                                makeDisplay();
                                // Whichever branch ran, the layout combo ends with only its first
                                // two items after a successful load. reductionFinished restores
                                // the third.
                                setLayoutComboItems(2);
                            }
                        } catch (InterruptedException ex) {
                        } catch (ExecutionException ex) {
                            showText("Nothing to display ...");
                            JOptionPane.showMessageDialog(ReductionInspector2.this, ex.getCause(), "Open error", JOptionPane.ERROR_MESSAGE);
                        }
                        // These run after every outcome, so a failed load still leaves Open usable
                        // and clears the loading flag that a save worker would otherwise wait on.
                        loading = false;
                        enableDataAffectingControls();
                        dataChanged = false;
                    }
                }.execute();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(ReductionInspector2.this, ex, "Open error", JOptionPane.ERROR_MESSAGE);
                showText("Nothing to display ...");
                loading = false;
                enableDataAffectingControls();
                dataChanged = false;
            }
        }
    }

    /**
     * Acts only on user changes, and only when a display exists whose empty-cell mode differs.
     * Choosing Show empty cells while the layout is Free also switches the layout combo to index 0
     * (fixed), which runs layoutComboActionPerformed.
     */
    private void emptyComboActionPerformed(ActionEvent evt) {
        if (!adjusting) {
            Show show = getShowFromCombo();
            if (display != null && display.show != show) {
                // Setting layoutChanged here makes the next display build start from the matrix,
                // so the new mode survives a later change of view type.
                layoutChanged = true;
                if (show == Show.EMPTY && getLayoutFromCombo() == Layout.FREE) {
                    layoutCombo.setSelectedIndex(0);
                }
                if (matrix != null) {
                    display.setShow(show);
                }
            }
        }
    }

    /**
     * Maps the chosen layout, trims or restores the empty-cell combo (two items for fixed, three
     * otherwise) and marks layoutChanged when the display's layout differs. The display is updated
     * at the end.
     */
    private void layoutComboActionPerformed(ActionEvent evt) {
        if (!adjusting) {
            Layout layout;
            switch (getLayoutFromCombo()) {
                case FIXED:
                    layout = Layout.FIXED;
                    if (display != null
                            && display.layout != Layout.FIXED) {
                        layoutChanged = true;
                    }
                    // The fixed layout offers only Show empty cells and Empty cells blank, so Fill
                    // empty cells is removed.
                    setEmptyComboItems(2);
                    break;
                case PACKED_FROM_TOP:
                    layout = Layout.PACKED_FROM_TOP;
                    setEmptyComboItems(3);
                    if (display != null
                            && display.layout != Layout.PACKED_FROM_TOP) {
                        layoutChanged = true;
                    }
                    break;
                case PACKED_FROM_BOTTOM:
                    layout = Layout.PACKED_FROM_BOTTOM;
                    setEmptyComboItems(3);
                    if (display != null
                            && display.layout != Layout.PACKED_FROM_BOTTOM) {
                        layoutChanged = true;
                    }
                    break;
                // Free writes the display's layout field directly and, having no break, reaches
                // default, which sets layout to FREE. This case does not raise layoutChanged
                // itself.
                case FREE:
                    setEmptyComboItems(3);
                    if (display != null) {
                        display.layout = Layout.FREE;
                    }
                default:
                    layout = Layout.FREE;
            }
            // layoutChanged stays true after this call until the next display build clears it, so
            // the next view-type change also builds from the matrix with the new layout.
            if (layoutChanged && matrix != null) {
                display.setLayout(layout);
            }
        }
    }

    /**
     * Text view shows all three width modes and disables the pitch spinners. Piano roll and stave
     * drop Minimal width and enable the pitch spinners. Either way the display is rebuilt, derived
     * from the old one unless layoutChanged is set, and the scroll position is kept.
     */
    private void viewTypeComboActionPerformed(ActionEvent evt) {
        if (viewTypeCombo.getSelectedIndex() == 0) {
            if (cellWidthCombo.getItemCount() == 2) {
                // adjusting is raised around the edit so that, if the combo fires an action event,
                // cellWidthComboActionPerformed does not push a width to the display. That
                // listener still updates the min-width spinner's enabled state, because that step
                // comes before its adjusting check.
                adjusting = true;
                cellWidthCombo.insertItemAt("Minimal width", 2);
                adjusting = false;
            }
            highPitchSpinner.setEnabled(false);
            lowPitchSpinner.setEnabled(false);
        } else {
            if (cellWidthCombo.getItemCount() == 3) {
                adjusting = true;
                cellWidthCombo.removeItemAt(2);
                adjusting = false;
            }
            highPitchSpinner.setEnabled(true);
            lowPitchSpinner.setEnabled(true);
        }
        if (matrix != null) {
            makeDisplay();
        }
    }

    /**
     * Minimal width does not use the min-width value, so its spinner is disabled for that mode.
     * The spinner's enabled state follows the combo even during programmatic edits, but the
     * display is changed only by user edits.
     */
    private void cellWidthComboActionPerformed(ActionEvent evt) {
        Width w = getWidthFromCombo();
        if (w == Width.MINIMAL) {
            minWidthSpinner.setEnabled(false);
        } else {
            minWidthSpinner.setEnabled(true);
        }
        if (display != null && !adjusting) {
            display.setCellWidth(w);
        }
    }

    /**
     * The spinner value goes to the current display as its width factor. It is ignored when no
     * display exists, because the next build reads the spinner itself.
     */
    private void minWidthSpinnerStateChanged(ChangeEvent evt) {
        if (display != null && !adjusting) {
            display.setWidthFactor((Integer) minWidthSpinner.getValue());
        }
    }

    /**
     * The field is updated even without a display, because getCellHeight reports it to other
     * classes. The display itself receives the value as its height factor.
     */
    private void cellHeightSpinnerStateChanged(ChangeEvent evt) {
        int n = (Integer) cellHeightSpinner.getValue();
        if (!adjusting) {
            cellHeight = n;
        }
        if (display != null && !adjusting) {
            display.setHeightFactor(n);
        }
    }

    private void saveButtonActionPerformed(ActionEvent evt) {
        save();
    }

    /**
     * The two pitch bounds are sent separately. Neither spinner reads the other's value.
     */
    private void highPitchSpinnerStateChanged(ChangeEvent evt) {
        if (display != null && !adjusting) {
            display.setMaxPitch((Integer) highPitchSpinner.getValue());
        }
    }

    private void lowPitchSpinnerStateChanged(ChangeEvent evt) {
        if (display != null && !adjusting) {
            display.setMinPitch((Integer) lowPitchSpinner.getValue());
        }
    }

    /**
     * Each spelling button only calls updatePitchSpelling, which rereads all five pairs, so it
     * does not matter which button fired.
     */
    private void CsActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void DsActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void DfActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void EfActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void FsActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void GfActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void GsActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void AfActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void AsActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    private void BfActionPerformed(ActionEvent evt) {
        updatePitchSpelling();
    }

    /**
     * Turns stave lines on or off in the current display; the next display build reads the box
     * again.
     */
    private void staveLinesCheckBoxActionPerformed(ActionEvent evt) {
        if (display != null && !adjusting) {
            display.setDrawStaveLines(staveLinesCheckBox.isSelected());
        }
    }

    /**
     * The same button starts a reduction and, while matrix.reducing is true, cancels it.
     * Cancelling calls reducer.cancel and then stopWait, which ends any pending wait and notifies
     * the reducer's monitor.
     */
    private void reductionButtonActionPerformed(ActionEvent evt) {
        if (matrix != null && matrix.reducing) {
            if (reducer != null) {
                reducer.cancel();
                stopWait();
            }
            reductionButton.setText("Make Reduction");
            continueButton.setEnabled(false);
        } else {
            // Starting: the button becomes Cancel and Pause is enabled, before the checks below.
            reductionButton.setText("Cancel");
            continueButton.setEnabled(true);
            // When no matrix is loaded but a text piece was parsed, a fresh matrix is built from
            // it. With neither, the method returns with nothing to reduce.
            if (matrix == null) {
                if (surface == null) {
                    return;
                }
                matrix = ReductionMatrix.fromSurface(surface);
            }
            // Dialogs from an earlier run are disposed and any best-analysis search is dropped
            // before the matrix's previous reduction is cleared and the current limits are
            // applied.
            clearSegmentDisplays();
            clearSearch();
            matrix.clearReduction();
            matrix.setLimits(((Number) maxSegSizeSpinner.getValue()).intValue(),
                    ((Number) maxVoiceJunctSpinner.getValue()).intValue(),
                    ((Number) maxDivisionSpinner.getValue()).intValue(),
                    1.0f / ((Number) minDurationRatioSpinner.getValue()).floatValue(),
                    ((Number) maxDurationRatioSpinner.getValue()).floatValue(),
                    ((Number) maxSyncopationSpinner.getValue()).intValue(),
                    ((Number) maxKeepSpinner.getValue()).intValue());
            // Redraws the cleared matrix. This needs a non-null display, which the load's
            // makeDisplay provides.
            display.updateDisplay();
            // A new Reducer is created for each run and shares the live flag sets, so ticking show
            // or wait boxes mid-run changes what it does.
            reducer = new Reducer(logFlags, showFlags, waitFlags);
            // The same seven limits are passed again to reduce, with the short-long ratio as its
            // reciprocal (3 becomes 1/3).
            reducer.reduce(ReductionInspector2.this, matrix,
                    ((Number) maxSegSizeSpinner.getValue()).intValue(),
                    ((Number) maxVoiceJunctSpinner.getValue()).intValue(),
                    ((Number) maxDivisionSpinner.getValue()).intValue(),
                    1.0f / ((Number) minDurationRatioSpinner.getValue()).floatValue(),
                    ((Number) maxDurationRatioSpinner.getValue()).floatValue(),
                    ((Number) maxSyncopationSpinner.getValue()).intValue(),
                    ((Number) maxKeepSpinner.getValue()).intValue());
        }
    }

    /**
     * One button both pauses and resumes. With no item waiting it asks the reducer to pause, and
     * with an item waiting stopWait releases it. setUpWait and stopWait switch the label between
     * Continue and Pause.
     */
    private void continueButtonActionPerformed(ActionEvent evt) {
        if (reducer != null) {
            Reducer.ReportItem waitingItem = reducer.getWaitingItem();
            if (waitingItem == null) {
                reducer.requestPause();
            } else {
                stopWait();
            }
        }
    }

    /**
     * Works only on a reduced matrix. It prunes the matrix in place, marks unsaved changes and
     * rebuilds the display, keeping the scroll position because display is not cleared.
     */
    private void ursatzButtonActionPerformed(ActionEvent evt) {
        if (matrix != null && matrix.reduced) {
            matrix.pruneToUrsatz();
            dataChanged();
            makeDisplay();
        }
    }

    /**
     * The first press keeps the shown matrix as fullMatrix and starts a search over it. Later
     * presses reuse that search to get the next analysis. Either way, AnalysisFinder runs the
     * search off the event thread and installs the result.
     */
    private void bestButtonActionPerformed(ActionEvent evt) {
        if (fullMatrix == null) {
            fullMatrix = matrix;
            search = new AnalysisBFS(fullMatrix);
            showText("Finding best analysis ...");
            revertButton.setEnabled(true);
        } else {
            showText("Finding next best analysis ...");
        }
        (new AnalysisFinder()).execute();
    }

    /**
     * Restores the full matrix, drops the search (which also disables Revert) and, with display
     * cleared, rebuilds the display from that matrix starting at the origin.
     */
    private void revertButtonActionPerformed(ActionEvent evt) {
        matrix = fullMatrix;
        clearSearch();
        display = null;
        makeDisplay();
    }

    /**
     * Returns the Show Best button to its first-press label and forgets the search, so the next
     * press starts over from the matrix then shown.
     */
    private void clearSearch() {
        revertButton.setEnabled(false);
        bestButton.setText("Show Best");
        fullMatrix = null;
        search = null;
    }

    /**
     * As with the cell height, the field is kept for getCellFontSize and for the next display
     * build, while the current display is updated directly.
     */
    private void fontSizeSpinnerStateChanged(ChangeEvent evt) {
        int n = (Integer) fontSizeSpinner.getValue();
        if (!adjusting) {
            fontSize = n;
        }
        if (display != null && !adjusting) {
            display.setFontSize(n);
        }
    }

    /**
     * Toggles the header line of each cell in the current display; the segments box below works
     * the same way for its header.
     */
    private void cellInfoCheckBoxActionPerformed(ActionEvent evt) {
        if (!adjusting && display != null) {
            display.setShowCellInfoHeader(cellInfoCheckBox.isSelected());
        }
    }

    private void segmentsInfoCheckBoxActionPerformed(ActionEvent evt) {
        if (!adjusting && display != null) {
            display.setShowSegmentsInfoHeader(segmentsInfoCheckBox.isSelected());
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The first argument, if given, is the directory the file choosers open in. Without it,
        // the empty string tells the constructor that none was given.
        final String dir;

        if (args.length >= 1) {
            dir = args[0];
        } else {
            dir = "";
        }
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built and shown on the event dispatch thread, as Swing components
            // require.
            public void run() {
                new ReductionInspector2(dir).setVisible(true);
            }
        });
    }

    /**
     * Saves the shown matrix to a chosen file through a background worker. It returns true once
     * the file is open and writing has started, and false on cancel or if the file cannot be
     * opened. querySave passes that result on to decide whether an open may go ahead.
     */
    private boolean save() {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        int returnVal = chooser.showSaveDialog(ReductionInspector2.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            DataOutputStream output = null;
            disableDataAffectingControls();
            // saving makes any load worker wait until done clears it.
            saving = true;
            try {
                currentDirectory = chooser.getCurrentDirectory();
                output = new DataOutputStream(new FileOutputStream(chooser.getSelectedFile()));
                // The worker's anonymous class needs an effectively final reference to the stream.
                final DataOutputStream finalOutput = output;
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        while (loading) { // so don't start saving a file that's not yet loaded
                        }
                        try {
                            // The stream is closed after writing and also in the catch, so an
                            // IOException from write or close does not leave the file open.
                            matrix.write(finalOutput);
                            finalOutput.close();
                        } catch (IOException ex) {
                            try {
                                finalOutput.close();
                            } catch (IOException ex1) {
                                Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex1);
                            }
                            // Shows the error on the event thread and blocks the worker until the
                            // user dismisses it, so done runs only afterwards.
                            java.awt.EventQueue.invokeAndWait(new Runnable() {
                                public void run() {
                                    JOptionPane.showMessageDialog(ReductionInspector2.this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // Runs after every outcome, clearing the flag that a load worker waits on
                        // and turning the file buttons back on.
                        saving = false;
                        enableDataAffectingControls();
                    }
                }.execute();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(ReductionInspector2.this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex1) {
                        Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                }
                saving = false;
                enableDataAffectingControls();
                return false;
            }
            // The cleared flag and the true return mean only that writing has begun. An error
            // reported later by the worker does not set dataChanged again.
            dataChanged = false;
            return true;
        }
        return false;
    }

    /**
     * The three options map to the dialog's indices: 0 (YES_OPTION) saves and returns save's
     * result, 1 (NO_OPTION) discards and returns true, and 2 or a closed dialog (CLOSED_OPTION,
     * -1) returns false.
     */
    private boolean querySave() {
        Object[] options = {"Save", "Discard", "Cancel"};
        int result = JOptionPane.showOptionDialog(this,
                "This will overwrite existing data which has not been saved. Save before proceeding?",
                "Save Query", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
        if (result == JOptionPane.YES_OPTION) {
            return save();
        }
        return result == JOptionPane.NO_OPTION;
    }

    /**
     * Disposes every open segment dialog and empties the map, so the next run creates fresh
     * dialogs for its cells.
     */
    private void clearSegmentDisplays() {
        for (SegmentDisplayDialog sdd : segmentDisplayMap.values()) {
            sdd.dispose();
        }
        segmentDisplayMap.clear();
    }

    /**
     * Putting a second dialog for the same cell replaces the mapping without disposing the earlier
     * dialog.
     */
    void registerSegmentDisplay(MatrixCell cell, SegmentDisplayDialog sdd) {
        segmentDisplayMap.put(cell, sdd);
    }

    void deregisterSegmentDisplay(MatrixCell cell) {
        segmentDisplayMap.remove(cell);
    }

    SegmentDisplayDialog getSegmentDisplay(MatrixCell cell) {
        return segmentDisplayMap.get(cell);
    }

    /**
     * Puts the shared text area back in the scroll pane. The display field is left as it is, so
     * makeDisplay can still read its scroll location.
     */
    private void showText(String s) {
        emptyTextArea.setText(s);
        displayScrollPane.setViewportView(emptyTextArea);
    }

    /**
     * Turns off every button that reads or replaces the data while a file operation runs. The
     * Reduce and View tabs stay active.
     */
    private void disableDataAffectingControls() {
        openButton.setEnabled(false);
        saveButton.setEnabled(false);
        reductionButton.setEnabled(false);
        ursatzButton.setEnabled(false);
        bestButton.setEnabled(false);
        revertButton.setEnabled(false);
    }

    private void enableDataAffectingControls() {
        openButton.setEnabled(true);
        // The save and reduction buttons need a matrix. Ursatz and Show Best need a reduced
        // matrix or a search over one (an analysis shows), and Revert needs that search.
        if (matrix != null) {
            saveButton.setEnabled(true);
            reductionButton.setEnabled(true);
            if (matrix.reduced || fullMatrix != null) {
                ursatzButton.setEnabled(true);
                bestButton.setEnabled(true);
                if (fullMatrix != null) {
                    revertButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * With three items, indices 0 to 2 give fixed, packed from bottom and packed from top. With
     * four, index 3 (Free) and any other index, such as -1 with nothing selected, give FREE.
     */
    private MatrixDisplay.Layout getLayoutFromCombo() {
        switch (layoutCombo.getSelectedIndex()) {
            case 0:
                return MatrixDisplay.Layout.FIXED;
            case 1:
                return MatrixDisplay.Layout.PACKED_FROM_BOTTOM;
            case 2:
                return MatrixDisplay.Layout.PACKED_FROM_TOP;
            default:
                return MatrixDisplay.Layout.FREE;
        }
    }

    /**
     * Index 2 or any other index, including -1, gives MINIMAL.
     */
    private MatrixDisplay.Width getWidthFromCombo() {
        switch (cellWidthCombo.getSelectedIndex()) {
            case 0:
                return MatrixDisplay.Width.FIXED;
            case 1:
                return MatrixDisplay.Width.DURATION;
            default:
                return MatrixDisplay.Width.MINIMAL;
        }
    }

    /**
     * Index 2 or any other index gives RESIDUAL.
     */
    private MatrixDisplay.Show getShowFromCombo() {
        switch (emptyCombo.getSelectedIndex()) {
            case 0:
                return MatrixDisplay.Show.EMPTY;
            case 1:
                return MatrixDisplay.Show.BLANK;
            default:
                return MatrixDisplay.Show.RESIDUAL;
        }
    }

    /**
     * The casts hold because every spinner uses a SpinnerNumberModel built from int values, whose
     * values are Integer objects.
     */
    private int getWidthValueFromSpinner() {
        return (Integer) minWidthSpinner.getValue();
    }

    private int getHeightValueFromSpinner() {
        return (Integer) cellHeightSpinner.getValue();
    }

    private int getMinPitchFromSpinner() {
        return (Integer) lowPitchSpinner.getValue();
    }

    private int getMaxPitchFromSpinner() {
        return (Integer) highPitchSpinner.getValue();
    }

    /**
     * Before the old display is replaced, its scroll position is turned into a cell location plus
     * an offset, so the new display, whose cell sizes may differ, can scroll back to the same
     * cell. A placeholder shows while the worker builds.
     */
    private void makeDisplay() {
        final MatrixDisplay.DisplayLocation oldLocation;

        if (display == null) {
            oldLocation = null;
        } else {
            oldLocation = display.getDisplayLocation(displayScrollPane.getViewport().getViewPosition());
        }
        showText("Computing new display ...");
        (new MakeAndShowDisplayWorker(oldLocation)).execute();
    }

    /**
     * Builds the display and a viewport holding it on a worker thread, and swaps the viewport into
     * the scroll pane in done.
     */
    private class MakeAndShowDisplayWorker extends SwingWorker<JViewport, Void> {

        /**
         * Null when there was no earlier display. The new view then starts at the origin.
         */
        MatrixDisplay.DisplayLocation savedLocation;

        MakeAndShowDisplayWorker(MatrixDisplay.DisplayLocation oldLocation) {
            savedLocation = oldLocation;
        }

        @Override
        protected JViewport doInBackground() throws Exception { // compute on non-GUI thread
            // Every widget setting is read once at the start of the build, so all parts of one
            // display use the same settings.
            JViewport result = new JViewport();
            Layout layout = getLayoutFromCombo();
            Show show = getShowFromCombo();
            Width width = getWidthFromCombo();
            int widthValue = getWidthValueFromSpinner();
            int heightValue = getHeightValueFromSpinner();
            int minPitch = getMinPitchFromSpinner();
            int maxPitch = getMaxPitchFromSpinner();
            boolean drawStaveLines = staveLinesCheckBox.isSelected();
            boolean showCellInfoHeader = cellInfoCheckBox.isSelected();
            boolean showSegmentsInfoHeader = segmentsInfoCheckBox.isSelected();

            // With no matrix, the viewport just shows the text area with the empty message.
            if (matrix == null) {
                emptyTextArea.setText("Nothing to display ...");
                result.setView(emptyTextArea);
                return result;
            }
            // Each view type is built from the matrix, with the chosen layout and the sound setup,
            // when there is no display or the layout changed. Otherwise it is built from the
            // existing display with the new settings, a constructor that takes neither a layout
            // nor the sound setup.
            switch (viewTypeCombo.getSelectedIndex()) {
                case 0:
                    if (display == null || layoutChanged) {
                        display = new TextMatrixDisplay(matrix, layout, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader, sound);
                    } else {
                        display = new TextMatrixDisplay(display, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader);
                    }
                    break;
                case 1:
                    if (display == null || layoutChanged) {
                        display = new PianoRollMatrixDisplay(matrix, layout, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader, sound);
                    } else {
                        display = new PianoRollMatrixDisplay(display, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader);
                    }
                    break;
                default:
                    if (display == null || layoutChanged) {
                        display = new StaveMatrixDisplay(matrix, layout, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader, sound);
                    } else {
                        display = new StaveMatrixDisplay(display, show, width, widthValue, heightValue, fontSize,
                                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                                showSegmentsInfoHeader);
                    }
                    break;
            }

            // Cleared once the display exists, so later rebuilds derive from this display until
            // the layout changes again.
            layoutChanged = false;
            result.setView(display);
            // The saved location is turned back into pixels: the new top-left corner of its cell
            // plus the saved offset. For example, a cell now at (400, 120) with a saved offset of
            // (15, 8) gives a view position of (415, 128).
            if (savedLocation == null) {
                result.setViewPosition(new Point(0, 0));
            } else {
                Point displayPoint = display.getPointForColumnRow(savedLocation.p);
                result.setViewPosition(new Point(displayPoint.x + savedLocation.x, displayPoint.y + savedLocation.y));
            }
            return result;
        }

        @Override
        protected void done() { // show on GUI thread
            try {
                displayScrollPane.setViewport(get());
            } catch (InterruptedException ex) {
                Logger.getLogger(ReductionInspector2.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(ReductionInspector2.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Brings the layout combo to i items. For 3: keep three, drop Free from four, or re-insert
     * Packed from top at index 2 when only two remain. For 4: make sure Packed from top is
     * present, then add Free at index 3. Any other i removes items from the end until at most i
     * remain, so i = 2 with three items removes Packed from top.
     */
    private void setLayoutComboItems(int i) {
        int n = layoutCombo.getItemCount();
        switch (i) {
            case 3:
                switch (n) {
                    case 3:
                        return;
                    case 4:
                        layoutCombo.removeItemAt(3);
                        return;
                    default:
                        layoutCombo.insertItemAt("Packed from top", 2);
                        return;
                }
            case 4:
                switch (n) {
                    case 3:
                        // Three items already hold Packed from top, so the case only breaks out to
                        // add Free.
                        break;
                    case 4:
                        return;
                    default:
                        layoutCombo.insertItemAt("Packed from top", 2);
                        break;
                }
                layoutCombo.insertItemAt("Free", 3);
                break;
            default:
                while (n > i) {
                    layoutCombo.removeItemAt(--n);
                }
                break;
        }
    }

    /**
     * 2 trims the empty-cell combo to Show empty cells and Empty cells blank. Any other value
     * re-adds Fill empty cells at index 2, but only when exactly two items are present, so it is
     * never added twice.
     */
    private void setEmptyComboItems(int i) {
        int n = emptyCombo.getItemCount();
        switch (i) {
            case 2:
                while (n > i) {
                    emptyCombo.removeItemAt(--n);
                }
                break;
            default:
                switch (n) {
                    case 2:
                        emptyCombo.insertItemAt("Fill empty cells", 2);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Builds twelve pitch-class names indexed from C = 0, with each black key named by whichever
     * button of its pair is selected. These names and the scale degrees below are set on
     * PitchClass through its static setters, and any existing display redraws its cells to show
     * the new spelling.
     */
    private void updatePitchSpelling() {
        PitchClass.setPCNames(new String[]{
                    "C",
                    Cs.isSelected() ? "C#" : "Db",
                    "D",
                    Ds.isSelected() ? "D#" : "Eb",
                    "E",
                    "F",
                    Fs.isSelected() ? "F#" : "Gb",
                    "G",
                    Gs.isSelected() ? "G#" : "Ab",
                    "A",
                    As.isSelected() ? "A#" : "Bb",
                    "B"});

        // Letter degrees run C 0, D 1, E 2, F 3, G 4, A 5, B 6. A sharp spelling takes the lower
        // letter's degree and a flat takes the upper one, so index 1 is 0 when spelled C# and 1
        // when spelled Db.
        PitchClass.setScaleDegrees(new int[]{
                    0,
                    Cs.isSelected() ? 0 : 1,
                    1,
                    Ds.isSelected() ? 1 : 2,
                    2,
                    3,
                    Fs.isSelected() ? 3 : 4,
                    4,
                    Gs.isSelected() ? 4 : 5,
                    5,
                    As.isSelected() ? 5 : 6,
                    6});
        if (display != null) {
            display.updateCells();
        }
    }

    @Override
    public void reductionFinished() {
        dataChanged();
        reductionButton.setText("Make Reduction");
        bestButton.setText("Show Best");
        ursatzButton.setEnabled(true);
        bestButton.setEnabled(true);
        makeDisplay();
        setLayoutComboItems(3);
    }

    @Override
    public void log(Reducer.ReportItem item) {
        if (log == null) {
            log = new PrintWriter(System.out, true);
        }
        MatrixCell cell, cell1, cell2;
        SegmentPair sp;
        Segment s;
        ReductionRecord rr;

        switch (item.type) {
            case MATRIX_STARTED:
                log.println("Starting reduction");
                break;
            case MATRIX_FINISHED:
                log.println("Reduction finished");
                break;
            case CELL_STARTED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell started: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case CELL_FINISHED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell finished: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case CELL_FINISHED_AND_LIMITED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell finished and limited: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case CELL_SKIPPED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell skipped: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case CELL_PAIR_STARTED:
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                log.println("Cell pair started: " + cell1.column + "-" + (cell1.column + cell1.row + 1)
                        + " + " + cell2.column + "-" + (cell2.column + cell2.row + 1));
                break;
            case CELL_PAIR_FINISHED:
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                log.println("Cell pair finished: " + cell1.column + "-" + (cell1.column + cell1.row + 1)
                        + " + " + cell2.column + "-" + (cell2.column + cell2.row + 1));
                break;
            case CELL_PAIR_SKIPPED:
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                log.println("Cell pair skipped: " + cell1.column + "-" + (cell1.column + cell1.row + 1)
                        + " + " + cell2.column + "-" + (cell2.column + cell2.row + 1));
                break;
            case SEGMENT_PAIR_STARTED:
                sp = ((Reducer.SegmentPairItem) item).sp;
                // A segment pair prints each segment's cell range directly followed by the
                // segment's own string form.
                cell1 = sp.firstSegment.cell;
                cell2 = sp.secondSegment.cell;

                log.println("Segment pair started: " + cell1.column + "-" + (cell1.column + cell1.row + 1)
                        + sp.firstSegment + " + " + cell2.column + "-" + (cell2.column + cell2.row + 1) + sp.secondSegment);
                break;
            case SEGMENT_PAIR_FINISHED:
                sp = ((Reducer.SegmentPairItem) item).sp;
                cell1 = sp.firstSegment.cell;
                cell2 = sp.secondSegment.cell;
                log.println("Segment pair finished: " + cell1.column + "-" + (cell1.column + cell1.row + 1)
                        + sp.firstSegment + " + " + cell2.column + "-" + (cell2.column + cell2.row + 1) + sp.secondSegment);
                break;
            case SEGMENT_FOUND:
                s = ((Reducer.SegmentItem) item).s;
                log.println("Segment found: " + s);
                break;
            case REDUCTION_FOUND:
                // Prints both the segment and the reduction record carried by the item.
                s = ((Reducer.ReductionRecordItem) item).s;
                rr = ((Reducer.ReductionRecordItem) item).rr;
                log.println("Reduction found: " + s + " " + rr);
                break;
            case MATRIX_UPDATING_STARTED:
                log.println("Starting chart update");
                break;
            case MATRIX_UPDATING_FINISHED:
                log.println("Finished chart update");
                break;
            case CELL_PRUNING_STARTED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell pruning started: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case CELL_PRUNING_FINISHED:
                cell = ((Reducer.CellItem) item).cell;
                log.println("Cell pruning finished: " + cell.column + "-" + (cell.column + cell.row + 1));
                break;
            case SEGMENT_PRUNING_STARTED:
                s = ((Reducer.SegmentItem) item).s;
                log.println("Segment pruning started: " + s);
                break;
            case SEGMENT_PRUNING_FINISHED:
                s = ((Reducer.SegmentItem) item).s;
                log.println("Segment pruning finished: " + s);
                break;
        }
    }

    /*
     * Called just before waiting on an event.
     */
    @Override
    public void preWaitShow(Reducer.ReportItem item) {
        MatrixCell cell1, cell2;
        Segment seg1, seg2;
        CellDisplay cd1, cd2;
        SegmentDisplayDialog sdd1, sdd2;

        switch (item.type) {
            case MATRIX_FINISHED:
                display.updateCells(); // remove old outlines
                display.repaint();
                break;
            case CELL_STARTED:
                cell1 = ((Reducer.CellItem) item).cell;
                cd1 = display.getCellDisplay(cell1);
                if (cd1 == null) {
                    cd1 = display.makeAndInsertCellDisplay(cell1, false, Color.RED);
                } else {
                    // setOutline changes only the outline's colour; the repaint that follows makes
                    // it visible at once.
                    cd1.setOutline(Color.RED);
                    cd1.repaint();
                }
                break;
            case CELL_FINISHED:
            case CELL_FINISHED_AND_LIMITED:
                cell1 = ((Reducer.CellItem) item).cell;
                cd1 = display.getCellDisplay(cell1);
                if (cd1 == null) {
                    cd1 = display.makeAndInsertCellDisplay(cell1, false, Color.RED);
                } else {
                    // A finished cell's contents are refreshed in place and repainted.
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
                break;
            case CELL_SKIPPED:
                cell1 = ((Reducer.CellItem) item).cell;
                cd1 = display.getCellDisplay(cell1);
                if (cd1 == null) {
                    cd1 = display.makeAndInsertCellDisplay(cell1, false, Color.YELLOW);
                } else {
                    cd1.setOutline(Color.YELLOW);
                    cd1.repaint();
                }
                break;
            case CELL_PAIR_STARTED:
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                cd1 = display.getCellDisplay(cell1);
                cd2 = display.getCellDisplay(cell2);
                // A pair's cells are outlined only if both are already shown; missing cell
                // displays are skipped.
                if (cd1 != null) {
                    cd1.setOutline(Color.GREEN);
                    cd1.repaint();
                }
                if (cd2 != null) {
                    cd2.setOutline(Color.GREEN);
                    cd2.repaint();
                }
                break;
            case CELL_PAIR_FINISHED: {
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                // Finds the cell that the pair combines into: same column as the first child, with
                // row index r1 + r2 + 1. For example, children at column 0 row 1 (ending at 2) and
                // column 2 row 0 (ending at 3) give matrix[0][2], which ends at 0 + 2 + 1 = 3.
                MatrixCell c = matrix.matrix[cell1.column][cell1.row + cell2.row + 1];
                cd1 = display.getCellDisplay(c);
                // A cell not yet in the layout (for example in a packed layout) triggers a layout
                // update, and the lookup is tried once more.
                if (cd1 == null) {
                    display.updateLayout();
                    cd1 = display.getCellDisplay(c);
                }
                if (cd1 != null) {
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
            }
            break;
            case CELL_PAIR_SKIPPED:
                cd1 = display.getCellDisplay(((Reducer.CellPairItem) item).cell1);
                cd2 = display.getCellDisplay(((Reducer.CellPairItem) item).cell2);
                if (cd1 != null) {
                    cd1.setOutline(Color.YELLOW);
                    cd1.repaint();
                }
                if (cd2 != null) {
                    cd2.setOutline(Color.YELLOW);
                    cd2.repaint();
                }
                break;
            case SEGMENT_PAIR_STARTED:
                // Segment dialogs open only when the item asks for them. Each cell reuses its
                // registered dialog, switched to the new segment, or gets a new one, and the item
                // records that it created a dialog.
                if (item.showDialog()) {
                    seg1 = ((Reducer.SegmentPairItem) item).sp.firstSegment;
                    seg2 = ((Reducer.SegmentPairItem) item).sp.secondSegment;

                    sdd1 = segmentDisplayMap.get(seg1.cell);
                    sdd2 = segmentDisplayMap.get(seg2.cell);
                    if (sdd1 == null) {
                        sdd1 = new SegmentDisplayDialog(this, seg1);
                        registerSegmentDisplay(seg1.cell, sdd1);
                        item.markCreatedDialog();
                    } else {
                        sdd1.setSegment(seg1);
                    }
                    if (sdd2 == null) {
                        sdd2 = new SegmentDisplayDialog(this, seg2);
                        registerSegmentDisplay(seg2.cell, sdd2);
                        item.markCreatedDialog();
                    } else {
                        sdd2.setSegment(seg2);
                    }
                    sdd1.setVisible(true);
                    sdd2.setVisible(true);
                }
                break;
            case SEGMENT_PAIR_FINISHED:
                // Uses the cell carried by the segment-pair item itself, refreshing it after a
                // layout update if it was not yet shown.
                cd1 = display.getCellDisplay(((Reducer.SegmentPairItem) item).cell);
                if (cd1 == null) {
                    display.updateLayout();
                    cd1 = display.getCellDisplay(((Reducer.SegmentPairItem) item).cell);
                }
                if (cd1 != null) {
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
                break;
            case SEGMENT_FOUND:
                seg1 = ((Reducer.SegmentItem) item).s;
                cell1 = seg1.cell;
                // The found segment's dialog gets a red border when dialogs are requested. The
                // cell display is refreshed either way, so the new segment shows even with no
                // dialog.
                if (item.showDialog()) {
                    sdd1 = segmentDisplayMap.get(cell1);
                    if (sdd1 == null) {
                        sdd1 = new SegmentDisplayDialog(this, seg1);
                        registerSegmentDisplay(cell1, sdd1);
                        item.markCreatedDialog();
                    } else {
                        sdd1.setSegment(seg1);
                    }
                    sdd1.setBorderColour(Color.RED);
                    sdd1.setVisible(true);
                }
                cd1 = display.getCellDisplay(((Reducer.SegmentItem) item).s.cell);
                if (cd1 == null) {
                    display.updateLayout();
                    cd1 = display.getCellDisplay(((Reducer.SegmentItem) item).s.cell);
                }
                if (cd1 != null) {
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
                break;
            case CELL_PRUNING_STARTED:
                cd1 = display.getCellDisplay(((Reducer.CellItem) item).cell);
                if (cd1 != null) {
                    cd1.setOutline(Color.MAGENTA);
                    cd1.repaint();
                }
                break;
            case CELL_PRUNING_FINISHED:
                cd1 = display.getCellDisplay(((Reducer.CellItem) item).cell);
                if (cd1 != null) {
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
                break;
        }
    }

    /*
     * Called just after waiting on an event.
     */
    @Override
    public void postWaitShow(Reducer.ReportItem item) {
        MatrixCell cell1, cell2;
        CellDisplay cd1, cd2;
        SegmentDisplayDialog sdd1, sdd2;

        switch (item.type) {
            case CELL_STARTED:
                cell1 = ((Reducer.CellItem) item).cell;
                // Opens (or reuses) a dialog for the whole cell, using the constructor that takes
                // a cell rather than a segment, and gives it a red border.
                if (item.showDialog()) {
                    sdd1 = segmentDisplayMap.get(cell1);
                    if (sdd1 == null) {
                        sdd1 = new SegmentDisplayDialog(this, cell1);
                        registerSegmentDisplay(cell1, sdd1);
                        item.markCreatedDialog();
                    }
                    sdd1.setBorderColour(Color.RED);
                    sdd1.setVisible(true);
                }
                break;
            case CELL_FINISHED_AND_LIMITED:
                cell1 = ((Reducer.CellItem) item).cell;
                sdd1 = segmentDisplayMap.get(cell1);
                if (sdd1 != null) {
                    // The dialog is disposed when dialogs were requested, and otherwise only loses
                    // its border. Either way the map entry for the cell remains.
                    if (item.showDialog()) {
                        sdd1.dispose();
                    } else {
                        sdd1.setBorderColour(null);
                    }
                }
                cd1 = display.getCellDisplay(cell1);
                // A cell that is not shown or now has segments forces a layout update before its
                // outline is cleared. An empty, shown cell is relaid out only when
                // display.emptyCell returns false for it.
                if (cd1 == null || !cell1.segments.isEmpty()) {
                    display.updateLayout();
                    cd1 = display.getCellDisplay(cell1);
                    if (cd1 != null) {
                        cd1.setOutline(null);
                        cd1.repaint();
                    }
                } else {
                    if (!display.emptyCell(cell1)) {
                        display.updateLayout();
                        cd1 = display.getCellDisplay(cell1);
                        if (cd1 != null) {
                            cd1.setOutline(null);
                            cd1.repaint();
                        }
                    }
                }
                break;
            case CELL_SKIPPED:
                cell1 = ((Reducer.CellItem) item).cell;
                cd1 = display.getCellDisplay(cell1);
                // A skipped cell only loses its outline; no layout update is made.
                if (cd1 == null || !cell1.segments.isEmpty()) {
                    if (cd1 != null) {
                        cd1.setOutline(null);
                        cd1.repaint();
                    }
                } else {
                    if (!display.emptyCell(cell1)) {
                        cd1.setOutline(null);
                        cd1.repaint();
                    }
                }
                break;
            case CELL_PAIR_STARTED:
                // Opens or reuses a dialog for each of the two cells and gives both green borders,
                // matching the green outlines set before the wait.
                if (item.showDialog()) {
                    cell1 = ((Reducer.CellPairItem) item).cell1;
                    cell2 = ((Reducer.CellPairItem) item).cell2;
                    sdd1 = segmentDisplayMap.get(cell1);
                    sdd2 = segmentDisplayMap.get(cell2);
                    if (sdd1 == null) {
                        sdd1 = new SegmentDisplayDialog(this, cell1);
                        registerSegmentDisplay(cell1, sdd1);
                        item.markCreatedDialog();
                    }
                    if (sdd2 == null) {
                        sdd2 = new SegmentDisplayDialog(this, cell2);
                        registerSegmentDisplay(cell2, sdd2);
                        item.markCreatedDialog();
                    }
                    sdd1.setBorderColour(Color.GREEN);
                    sdd2.setBorderColour(Color.GREEN);
                    sdd1.setVisible(true);
                    sdd2.setVisible(true);
                }
                break;
            case CELL_PAIR_FINISHED:
                cell1 = ((Reducer.CellPairItem) item).cell1;
                cell2 = ((Reducer.CellPairItem) item).cell2;
                sdd1 = segmentDisplayMap.get(cell1);
                sdd2 = segmentDisplayMap.get(cell2);
                if (sdd1 != null) {
                    if (item.showDialog()) {
                        sdd1.dispose();
                    } else {
                        sdd1.setBorderColour(null);
                    }
                }
                if (sdd2 != null) {
                    if (item.showDialog()) {
                        sdd2.dispose();
                    } else {
                        sdd2.setBorderColour(null);
                    }
                }
                // After the dialogs are disposed or cleared, both child cells lose the green
                // outline set in preWaitShow.
                cd1 = display.getCellDisplay(cell1);
                cd2 = display.getCellDisplay(cell2);
                if (cd1 != null) {
                    cd1.setOutline(null);
                    cd1.repaint();
                }
                if (cd2 != null) {
                    cd2.setOutline(null);
                    cd2.repaint();
                }
                break;
            case CELL_PAIR_SKIPPED:
                cd1 = display.getCellDisplay(((Reducer.CellPairItem) item).cell1);
                cd2 = display.getCellDisplay(((Reducer.CellPairItem) item).cell2);
                if (cd1 != null) {
                    cd1.setOutline(null);
                    cd1.repaint();
                }
                if (cd2 != null) {
                    cd2.setOutline(null);
                    cd2.repaint();
                }
                break;
            case CELL_PRUNING_FINISHED:
                // The layout is recomputed before the pruned cell is looked up, and the cell's
                // outline is then cleared and its contents refreshed.
                display.updateLayout();
                cd1 = display.getCellDisplay(((Reducer.CellItem) item).cell);
                if (cd1 != null) {
                    cd1.setOutline(null);
                    cd1.updateDisplay(false);
                    cd1.repaint();
                }
                break;
        }
    }

    @Override
    public void setUpWait(ReportItem item) {
        ControlPanelItem cpi = controlPanelItems.get(item.type);
        continueButton.setText("Continue");
        if (cpi != null) {
            cpi.showWaiting(item, true);
        }
    }

    /**
     * Ends a wait when one is pending: the Pause label and box colour come back, postWaitShow runs
     * for items that are shown, and the item is marked processed. The reducer's monitor is
     * notified in every case, which is how Cancel also wakes a paused reducer.
     */
    void stopWait() {
        Reducer.ReportItem waitingItem = reducer.getWaitingItem();
        if (waitingItem != null) {
            continueButton.setText("Pause");
            ControlPanelItem cpi = controlPanelItems.get(waitingItem.type);
            if (cpi != null) {
                cpi.showWaiting(waitingItem, false);
            }
            if (waitingItem.show()) {
                postWaitShow(waitingItem);
            }
            waitingItem.markProcessed();
        }
        // notify may only be called while holding the object's monitor; without the synchronized
        // block it would throw IllegalMonitorStateException.
        synchronized (reducer) {
            reducer.notify();
        }
    }

    /**
     * Runs one step of the best-analysis search off the event thread and shows its result as the
     * current matrix.
     */
    class AnalysisFinder extends SwingWorker<AnalysisRecord, Void> {

        @Override
        protected AnalysisRecord doInBackground() throws Exception {
            // The flag passed to nextBest is whether the cell at column 0, row index
            // matrix.matrix.length - 1 carries URSATZPRUNED status, so an Ursatz-pruned matrix is
            // searched with that setting.
            return search.nextBest(matrix.matrix[0][matrix.matrix.length - 1].status.contains(Status.URSATZPRUNED));
        }

        @Override
        protected void done() {
            try {
                analysis = get();
            } catch (InterruptedException ex) {
                Logger.getLogger(AnalysisDisplay.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(AnalysisDisplay.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Revert is enabled whatever the outcome, because fullMatrix is already set. A result
            // replaces the shown matrix and is drawn from scratch at the origin, and the button
            // then offers the next best analysis.
            revertButton.setEnabled(true);
            if (analysis == null) {
                showText("No analysis found");
            } else {
                matrix = analysis.asReductionMatrix();
                display = null;
                makeDisplay();
                bestButton.setText("Show Next Best");
            }
        }
    }

    /**
     * One Reduce-tab panel per group of report types. The number of types chooses the boxes: one
     * type gives only an end box, two give begin and end, three add skip, and four give begin,
     * end, limit and skip. The show box adds or removes all of the group's types in showFlags, and
     * each wait box toggles its own type in waitFlags.
     */
    class ControlPanelItem extends JPanel {

        /**
         * Fields for roles the group lacks stay null, and so do their wait check boxes.
         */
        final ReportType beginType, endType, limitType, skipType;
        JLabel label;
        JCheckBox showCheckBox, waitBeginCheckBox, waitEndCheckBox, waitLimitCheckBox, waitSkipCheckBox;

        ControlPanelItem(String label, ReportType... types) {
            Box labelBox = Box.createHorizontalBox();
            Box beginEndBox = Box.createHorizontalBox();
            Box limitSkipBox = Box.createHorizontalBox();

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            this.label = new JLabel(label);
            this.label.setFont(this.label.getFont().deriveFont(this.label.getFont().getStyle() | Font.BOLD));
            labelBox.add(this.label);
            labelBox.add(Box.createHorizontalGlue());
            showCheckBox = new JCheckBox("show");
            // Puts the show box's text to the left of its tick box, on the panel's title row.
            showCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
            labelBox.add(showCheckBox);
            add(labelBox);
            // Types are taken by position: begin, end, then limit and skip for four types, or
            // begin, end, skip for three, and a single type is the end type.
            switch (types.length) {
                case 1:
                    beginType = null;
                    endType = types[0];
                    limitType = null;
                    skipType = null;
                    waitEndCheckBox = new JCheckBox("wait");
                    beginEndBox.add(Box.createHorizontalGlue());
                    beginEndBox.add(new JLabel("end: "));
                    beginEndBox.add(waitEndCheckBox);
                    add(beginEndBox);
                    showCheckBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (showCheckBox.isSelected()) {
                                showFlags.add(endType);
                            } else {
                                showFlags.remove(endType);
                            }
                        }
                    });
                    break;
                case 2:
                    beginType = types[0];
                    endType = types[1];
                    limitType = null;
                    skipType = null;
                    waitBeginCheckBox = new JCheckBox("wait");
                    waitEndCheckBox = new JCheckBox("wait");
                    beginEndBox.add(new JLabel("begin: "));
                    beginEndBox.add(waitBeginCheckBox);
                    beginEndBox.add(Box.createHorizontalGlue());
                    beginEndBox.add(new JLabel("end: "));
                    beginEndBox.add(waitEndCheckBox);
                    add(beginEndBox);
                    showCheckBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (showCheckBox.isSelected()) {
                                showFlags.add(beginType);
                                showFlags.add(endType);
                            } else {
                                showFlags.remove(beginType);
                                showFlags.remove(endType);
                            }
                        }
                    });
                    break;
                case 3:
                    beginType = types[0];
                    endType = types[1];
                    limitType = null;
                    skipType = types[2];
                    waitBeginCheckBox = new JCheckBox("wait");
                    waitEndCheckBox = new JCheckBox("wait");
                    waitSkipCheckBox = new JCheckBox("wait");
                    beginEndBox.add(new JLabel("begin: "));
                    beginEndBox.add(waitBeginCheckBox);
                    beginEndBox.add(Box.createHorizontalGlue());
                    beginEndBox.add(new JLabel("end: "));
                    beginEndBox.add(waitEndCheckBox);
                    limitSkipBox.add(Box.createHorizontalGlue());
                    limitSkipBox.add(new JLabel("skip: "));
                    limitSkipBox.add(waitSkipCheckBox);
                    add(beginEndBox);
                    add(limitSkipBox);
                    showCheckBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (showCheckBox.isSelected()) {
                                showFlags.add(beginType);
                                showFlags.add(endType);
                                showFlags.add(skipType);
                            } else {
                                showFlags.remove(beginType);
                                showFlags.remove(endType);
                                showFlags.remove(skipType);
                            }
                        }
                    });
                    break;
                default:
                    beginType = types[0];
                    endType = types[1];
                    limitType = types[2];
                    skipType = types[3];
                    waitBeginCheckBox = new JCheckBox("wait");
                    waitEndCheckBox = new JCheckBox("wait");
                    waitLimitCheckBox = new JCheckBox("wait");
                    waitSkipCheckBox = new JCheckBox("wait");
                    beginEndBox.add(new JLabel("begin: "));
                    beginEndBox.add(waitBeginCheckBox);
                    beginEndBox.add(Box.createHorizontalGlue());
                    beginEndBox.add(new JLabel("end: "));
                    beginEndBox.add(waitEndCheckBox);
                    limitSkipBox.add(new JLabel("limit: "));
                    limitSkipBox.add(waitLimitCheckBox);
                    limitSkipBox.add(Box.createHorizontalGlue());
                    limitSkipBox.add(new JLabel("skip: "));
                    limitSkipBox.add(waitSkipCheckBox);
                    add(beginEndBox);
                    add(limitSkipBox);
                    showCheckBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (showCheckBox.isSelected()) {
                                showFlags.add(beginType);
                                showFlags.add(endType);
                                showFlags.add(limitType);
                                showFlags.add(skipType);
                            } else {
                                showFlags.remove(beginType);
                                showFlags.remove(endType);
                                showFlags.remove(limitType);
                                showFlags.remove(skipType);
                            }
                        }
                    });
            }

            // A wait listener is attached only for roles the group has, since the check boxes for
            // absent roles were never created.
            if (beginType != null) {
                waitBeginCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (waitBeginCheckBox.isSelected()) {
                            waitFlags.add(beginType);
                        } else {
                            waitFlags.remove(beginType);
                        }
                    }
                });
            }
            if (endType != null) {
                waitEndCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (waitEndCheckBox.isSelected()) {
                            waitFlags.add(endType);
                        } else {
                            waitFlags.remove(endType);
                        }
                    }
                });
            }
            if (limitType != null) {
                waitLimitCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (waitLimitCheckBox.isSelected()) {
                            waitFlags.add(limitType);
                        } else {
                            waitFlags.remove(limitType);
                        }
                    }
                });
            }
            if (skipType != null) {
                waitSkipCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (waitSkipCheckBox.isSelected()) {
                            waitFlags.add(skipType);
                        } else {
                            waitFlags.remove(skipType);
                        }
                    }
                });
            }
            // A one-pixel line under each panel separates the groups in the Reduce tab.
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        }

        /**
         * Sets the show box in code and updates showFlags itself, because setSelected fires no
         * action event. The branch is chosen by which roles are null, mirroring the group sizes in
         * the constructor.
         */
        void setShow(boolean b) {
            showCheckBox.setSelected(b);
            if (beginType == null) {
                if (b) {
                    showFlags.add(endType);
                } else {
                    showFlags.remove(endType);
                }
            } else if (skipType == null) {
                if (b) {
                    showFlags.add(beginType);
                    showFlags.add(endType);
                } else {
                    showFlags.remove(beginType);
                    showFlags.remove(endType);
                }
            } else if (limitType == null) {
                if (b) {
                    showFlags.add(beginType);
                    showFlags.add(endType);
                    showFlags.add(skipType);
                } else {
                    showFlags.remove(beginType);
                    showFlags.remove(endType);
                    showFlags.remove(skipType);
                }
            } else if (b) {
                showFlags.add(beginType);
                showFlags.add(limitType);
                showFlags.add(skipType);
            } else {
                showFlags.remove(beginType);
                showFlags.remove(limitType);
                showFlags.remove(skipType);
            }
        }

        /**
         * Sets a wait box in code and updates waitFlags to match, since setSelected does not run
         * the box's listener. The group must have a begin type, so that this box exists; the other
         * three setters below work the same way for their own box.
         */
        void setWaitBegin(boolean b) {
            waitBeginCheckBox.setSelected(b);
            if (b) {
                waitFlags.add(beginType);
            } else {
                waitFlags.remove(beginType);
            }
        }

        void setWaitEnd(boolean b) {
            waitEndCheckBox.setSelected(b);
            if (b) {
                waitFlags.add(endType);
            } else {
                waitFlags.remove(endType);
            }
        }

        void setWaitLimit(boolean b) {
            waitLimitCheckBox.setSelected(b);
            if (b) {
                waitFlags.add(limitType);
            } else {
                waitFlags.remove(limitType);
            }
        }

        void setWaitSkip(boolean b) {
            waitSkipCheckBox.setSelected(b);
            if (b) {
                waitFlags.add(skipType);
            } else {
                waitFlags.remove(skipType);
            }
        }

        /**
         * Colours the wait box whose type matches the item red while waiting and back to the
         * default colour afterwards. For example, a pause on CELL_SKIPPED colours the Cell panel's
         * skip box. The end type is checked first.
         */
        void showWaiting(ReportItem item, boolean b) {
            ReportType type = item.type;

            if (b) {
                if (type == endType) {
                    waitEndCheckBox.setForeground(waitColor);
                } else if (type == beginType) {
                    waitBeginCheckBox.setForeground(waitColor);
                } else if (type == skipType) {
                    waitSkipCheckBox.setForeground(waitColor);
                } else if (type == limitType) {
                    waitLimitCheckBox.setForeground(waitColor);
                }
                label.repaint();
            } else {
                if (type == endType) {
                    waitEndCheckBox.setForeground(nonWaitColor);
                } else if (type == beginType) {
                    waitBeginCheckBox.setForeground(nonWaitColor);
                } else if (type == skipType) {
                    waitSkipCheckBox.setForeground(nonWaitColor);
                } else if (type == limitType) {
                    waitLimitCheckBox.setForeground(nonWaitColor);
                }
                label.repaint();
            }
        }
    }

    /**
     * Builds the Reduce tab's five panels, from the four-type Cell group down to single-type
     * groups. Each of a group's types maps to its panel. Matrix, updating and pruning types get no
     * panel, so lookups for them return null.
     */
    private void makeAndAddControls() {
        controlPanelItems = new EnumMap<ReportType, ControlPanelItem>(ReportType.class);
        makeAndAddItem("Cell", CELL_STARTED, CELL_FINISHED, CELL_FINISHED_AND_LIMITED, CELL_SKIPPED);
        makeAndAddItem("Child cells", CELL_PAIR_STARTED, CELL_PAIR_FINISHED, CELL_PAIR_SKIPPED);
        makeAndAddItem("Child segments", SEGMENT_PAIR_STARTED, SEGMENT_PAIR_FINISHED);
        makeAndAddItem("Segment found", SEGMENT_FOUND);
        makeAndAddItem("Seg. reduction found", REDUCTION_FOUND);
        // Glue below the panels keeps them packed at the top of the box.
        newControlsBox.add(Box.createVerticalGlue());
    }

    /**
     * Registers the panel under every type it handles, so a lookup by any of its types reaches the
     * same panel.
     */
    private void makeAndAddItem(String label, ReportType... types) {
        ControlPanelItem item = new ControlPanelItem(label, types);
        for (ReportType type : types) {
            controlPanelItems.put(type, item);
        }
        newControlsBox.add(item);
    }

    private ControlPanelItem getItemFor(ReportType type) {
        return controlPanelItems.get(type);
    }

    /**
     * Package-level getters let other classes read the current view type, font size and cell
     * height.
     */
    int getViewTypeIndex() {
        return viewTypeCombo.getSelectedIndex();
    }

    int getCellFontSize() {
        return fontSize;
    }

    int getCellHeight() {
        return cellHeight;
    }

    /**
     * Marks unsaved changes; the next Open will ask whether to save first.
     */
    void dataChanged() {
        dataChanged = true;
    }

    /**
     * Converts a point in display coordinates to a screen point: the scroll pane's screen origin
     * plus the point, minus the scroll offset. For example, origin (100, 50), point (300, 200) and
     * view position (250, 0) give (150, 250).
     */
    Point getLocationOfDisplayPointOnScreen(Point p) {
        Point viewPosition = displayScrollPane.getViewport().getViewPosition();
        Point screenOrigin = displayScrollPane.getLocationOnScreen();

        return new Point(screenOrigin.x + p.x - viewPosition.x, screenOrigin.y + p.y - viewPosition.y);
    }
}
