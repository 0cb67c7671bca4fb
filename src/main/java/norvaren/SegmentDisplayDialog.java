/*
 * Shows one segment of a matrix cell in a non-modal dialog placed just below that cell in the
 * parent inspector. The dialog has a notes view (text, piano roll or stave), controls to step
 * through, select or delete the cell's segments, and optional side panels for view settings and
 * analysis tables. It acts as the NotesDisplayParent of its view, so the view pulls notes, pitch
 * range, font size and height back through the getters here. showSegment reloads every per-segment
 * field from index, and updateTables rebuilds the harmony, reduction-record and Ursatz tables; the
 * lower two depend on selectedHarmony, which the harmony table's selection listener sets. The two
 * toggle buttons rearrange the GridBag layout and resize the window through setLocationAndSize,
 * with displayShown and tablesShown tracking which panels are present.
 */
package norvaren;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Each instance stays tied to one cell for its whole life; only the segment shown within that cell
 * changes, through index.
 */
public class SegmentDisplayDialog extends JDialog
                                  implements NotesDisplayParent {
  /**
   * Segment currently shown, or null when the cell has none to show; replaced by showSegment.
   */
  Segment segment;
  /**
   * Notes handed to the view through getNotesInfo; rebuilt whenever segment changes, so the view
   * never draws notes of an earlier segment.
   */
  NotesInfo notesInfo;
  /**
   * Current notes view, replaced by doDisplay each time the view type changes.
   */
  NotesDisplay display;
  ReductionInspector2 parent;
  MatrixCell cell;
  /**
   * Position of segment in cell.segments, or -1 when nothing is shown; every navigation handler
   * changes this first and then calls showSegment.
   */
  int index;
  /**
   * Harmonies of the shown segment's childPairMap, in the order that map yields them; row i of the
   * harmony table is harmonies[i].
   */
  Harmony[] harmonies;
  /**
   * Harmony whose reduction records and Ursatz possibilities fill the two lower tables; null only
   * while no segment is shown.
   */
  Harmony selectedHarmony;
  
  /** Creates a dialog showing the given segment, placed below its cell. */
  public SegmentDisplayDialog(ReductionInspector2 parent,
                              Segment segment) {
    // Non-modal, so the inspector stays usable while this dialog is open.
    super(parent, false);
    this.parent = parent;
    this.segment = segment;
    this.notesInfo = new NotesInfo(new SegmentSet(segment));
    this.cell = segment.cell;
    this.index = cell.segments.indexOf(segment);
    this.harmonies = segment.childPairMap.harmonies().toArray(new Harmony[0]);
    // The segment must have at least one harmony, since the first is selected before any table is
    // built.
    this.selectedHarmony = harmonies[0];
    // initComponents must come first: doDisplay reads viewTypeCombo and fills displayPanel, and
    // both are created there.
    initComponents();
    doDisplay();
    CellDisplay cd = parent.display.getCellDisplay(cell);
    Point p;
    int w;
    Insets insets = getInsets();
    try {
      // getLocationOnScreen throws IllegalComponentStateException when the cell's display is not
      // showing; the fallback works out the same point from the parent's display coordinates
      // instead.
      p = cd.getLocationOnScreen();
      w = cd.getWidth();
    } catch (IllegalComponentStateException e) {
      p = parent.display.getPointForCell(cell);
      p = parent.getLocationOfDisplayPointOnScreen(p);
      w = parent.display.getWidthForCell(cell);
    }
    // Shift left by the left inset so the dialog's content, not its frame, lines up with the cell,
    // and move down past the cell and segment info areas so the dialog lands just below them.
    p.x -= insets.left;
    p.y += parent.display.getCellInfoHeight() + parent.display.getSegmentsInfoHeight() -
                                                                          insets.top;
    // Width is the cell's width plus both side insets, so a 200-pixel cell with 4-pixel insets
    // gives a 208-pixel dialog; height is what pack chose in initComponents.
    setLocationAndSize(p.x, p.y, w + insets.left + insets.right, getPreferredSize().height);
  }
  
  /** Creates a dialog for a cell without showing any segment. */
  public SegmentDisplayDialog(ReductionInspector2 parent,
                              MatrixCell cell) {
    // Same placement as the segment constructor, but the dialog starts empty with index -1.
    // Because -1 is below size-1, the forward button is enabled whenever the cell has a segment,
    // and pressing it shows the first one.
    super(parent, false);
    this.parent = parent;
    this.segment = null;
    // Empty notes, so the view still has something to draw.
    this.notesInfo = new NotesInfo();
    this.cell = cell;
    this.index = -1;
    this.harmonies = new Harmony[0];
    this.selectedHarmony = null;
    initComponents();
    doDisplay();
    CellDisplay cd = parent.display.getCellDisplay(cell);
    Point p;
    int w;
    Insets insets = getInsets();
    try {
      p = cd.getLocationOnScreen();
      w = cd.getWidth();
    } catch (IllegalComponentStateException e) {
      p = parent.display.getPointForCell(cell);
      p = parent.getLocationOfDisplayPointOnScreen(p);
      w = parent.display.getWidthForCell(cell);
    }
    p.x -= insets.left;
    p.y += parent.display.getCellInfoHeight() + parent.display.getSegmentsInfoHeight() -
                                                                          insets.top;
    setLocationAndSize(p.x, p.y, w + insets.left + insets.right, getPreferredSize().height);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {
    // LayoutStyle supplies the platform's preferred gaps, which every spacer and inset below uses.
    LayoutStyle style = LayoutStyle.getInstance();
    // Disposing on close fires windowClosed, which runs the deregistration set up at the end of
    // this method.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Title is column, then column plus row, then duration; column 3 and row 2 give a title
    // starting "3-5: ".
    setTitle(cell.column + "-" + (cell.column + cell.row) + ": " + cell.duration);
    setLayout(new java.awt.GridBagLayout());

    mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
    // Kept in a field so setBorderColour can swap it later.
    mainPanelBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY);
    mainPanel.setBorder(mainPanelBorder);

    displayPanel = new javax.swing.JPanel(new BorderLayout());

    JPanel controlsPanel = new JPanel();
    controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.PAGE_AXIS));
    Box box1 = Box.createHorizontalBox();
    Box box2 = Box.createHorizontalBox();
    Box box3 = Box.createHorizontalBox();
    // The id field shows the segment's id, or stays blank when the dialog is built for a cell
    // alone.
    if (segment == null) idTextField = new JTextField("");
    else idTextField = new JTextField(Integer.toString(segment.id));
    idTextField.setColumns(5);
    backButton = new JButton("<");
    // Navigation is enabled only where a neighbour exists: with 4 segments and index 3, back is on
    // and forward is off.
    backButton.setEnabled(index > 0);
    backButton.setMargin(smallInsets);
    backButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        backButtonActionPerformed(evt);
      }
    });
    forwardButton = new JButton(">");
    forwardButton.setEnabled(index < cell.segments.size()-1);
    forwardButton.setMargin(smallInsets);
    forwardButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        forwardButtonActionPerformed(evt);
      }
    });
    // The counter shows a 1-based position, so index -1 shows 0.
    segNoTextField = new JTextField(Integer.toString(index+1));
    segNoTextField.setColumns(3);
    ofLabel = new JLabel("of");
    segTotalTextField = new JTextField(Integer.toString(cell.segments.size()));
    segTotalTextField.setColumns(4);
    selectButton = new JButton(Icons.selectIcon);
    selectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectButtonActionPerformed(evt);
      }
    });
    selectButton.setMargin(zeroInsets);
    deleteButton = new JButton(Icons.deleteIcon);
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deleteButtonActionPerformed(evt);
      }
    });
    deleteButton.setMargin(zeroInsets);
    displayButton = new JButton(Icons.leftInfoIcon);
    displayButton.setMargin(zeroInsets);
    displayButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        displayButtonActionPerformed(evt);
      }
    });
    moreButton = new JButton(Icons.rightInfoIcon);
    moreButton.setMargin(zeroInsets);
    moreButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        moreButtonActionPerformed(evt);
      }
    });
    // Row one has the id on the left, with glue pushing the back and forward pair to the right.
    box1.add(idTextField);
    box1.add(Box.createHorizontalGlue());
    box1.add(Box.createRigidArea(
              new Dimension(style.getPreferredGap(backButton, forwardButton,
              LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, box1), 0)));
    box1.add(backButton);
    box1.add(forwardButton);
    // Row two reads "position of total", left-aligned by the trailing glue.
    box2.add(segNoTextField);
    box2.add(ofLabel);
    box2.add(segTotalTextField);
    box2.add(Box.createHorizontalGlue());
    // Row three has the settings toggle at the left, select and delete in the middle, and the
    // tables toggle at the right, with glue on both sides of the middle pair.
    box3.add(displayButton);
    box3.add(Box.createRigidArea(
            new Dimension(style.getPreferredGap(displayButton, selectButton,
            LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, box3), 0)));
    box3.add(Box.createHorizontalGlue());
    box3.add(selectButton);
    box3.add(Box.createRigidArea(
            new Dimension(style.getPreferredGap(selectButton, deleteButton,
            LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, box3), 0)));
    box3.add(deleteButton);
    box3.add(Box.createHorizontalGlue());
    box3.add(Box.createRigidArea(
            new Dimension(style.getPreferredGap(deleteButton, moreButton,
            LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, box3), 0)));
    box3.add(moreButton);
    // Container gaps are measured against the outer rows: box1 for the top and right edges, box3
    // for the bottom and left edges.
    controlsPanel.setBorder(
      BorderFactory.createEmptyBorder(
        style.getContainerGap(box1, SwingConstants.NORTH, controlsPanel),
        style.getContainerGap(box1, SwingConstants.EAST, controlsPanel),
        style.getContainerGap(box3, SwingConstants.SOUTH, controlsPanel),
        style.getContainerGap(box3, SwingConstants.WEST, controlsPanel)
      )
    );
    controlsPanel.add(box1);
    controlsPanel.add(
      Box.createRigidArea(
        new Dimension(0, 
          style.getPreferredGap(box1, box2, 
            LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, controlsPanel)
        )
      )
    );
    controlsPanel.add(box2);
    controlsPanel.add(
      Box.createRigidArea(
        new Dimension(0, 
          style.getPreferredGap(box2, box3, 
            LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, controlsPanel)
        )
      )
    );
    controlsPanel.add(box3);
    // Capping the maximum size at the preferred size stops the BoxLayout in mainPanel from
    // stretching the controls, so extra height goes to displayPanel.
    controlsPanel.setMaximumSize(controlsPanel.getPreferredSize());

    // The preferred height follows the parent display's height factor, so the view here starts as
    // tall as it is in the cell.
    displayPanel.setPreferredSize(new Dimension(controlsPanel.getWidth(), parent.display.getHeightFactor()));
    mainPanel.add(displayPanel);
    mainPanel.add(controlsPanel);    

    // Settings panel, built now but added to the dialog only by the display button.
    displayControlsPanel = new JPanel();
    displayControlsPanel.setLayout(new GridBagLayout());
    displayLabel = new JLabel("Display");
    displayLabel.setFont(displayLabel.getFont().deriveFont(Font.BOLD));
    viewTypeCombo = new JComboBox(
            new DefaultComboBoxModel(new String[]{"Text", "Piano roll", "Stave"})
    );
    // The initial view type follows the parent. It is set before the listener is attached, so no
    // rebuild runs while the dialog is still being built.
    viewTypeCombo.setSelectedIndex(parent.getViewTypeIndex());
    viewTypeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        viewTypeComboActionPerformed(evt);
      }
    });
    pitchRangeLabel = new JLabel("Pitch range");
    pitchRangeLabel.setFont(pitchRangeLabel.getFont().deriveFont(Font.BOLD));
    highPitchLabel = new JLabel("Highest:");
    // Both pitch spinners are limited to 29..92 and start from the parent's range. Their values
    // are set before listeners are added, so updateDisplay is not called while display is still
    // null.
    highPitchSpinner = new JSpinner(new SpinnerNumberModel(92, 29, 92, 1));
    highPitchSpinner.setValue(parent.display.getMaxPitch());
    highPitchSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        highPitchSpinnerStateChanged(evt);
      }
    });
    lowPitchLabel = new JLabel("Lowest:");
    lowPitchSpinner = new JSpinner(new SpinnerNumberModel(29, 29, 92, 1));
    lowPitchSpinner.setValue(parent.display.getMinPitch());
    lowPitchSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        lowPitchSpinnerStateChanged(evt);
      }
    });
    fontSizeLabel = new JLabel("Font:");
    // The font spinner gets its start value through its model, so no change event fires during
    // construction.
    fontSizeSpinner = new JSpinner(new SpinnerNumberModel(parent.display.getFontSize(), 1, 999, 1));
    fontSizeSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        fontSizeSpinnerStateChanged(evt);
      }
    });
    displayControlsPanel.setBorder(
      BorderFactory.createEmptyBorder(
        style.getContainerGap(viewTypeCombo, SwingConstants.NORTH, displayControlsPanel),
        style.getContainerGap(pitchRangeLabel, SwingConstants.EAST, displayControlsPanel),
        style.getContainerGap(fontSizeSpinner, SwingConstants.SOUTH, displayControlsPanel),
        style.getContainerGap(fontSizeSpinner, SwingConstants.WEST, displayControlsPanel)
      )
    );
    // Grid rows: 0 is the heading, 1 the view combo, 2 the pitch-range heading, 3 and 4 the
    // highest and lowest label and spinner pairs, 5 the font pair, and 6 an empty filler that
    // takes all extra height so the rows stay packed at the top.
    GridBagConstraints c = new GridBagConstraints();
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    displayControlsPanel.add(displayLabel, c);
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Unrelated gaps separate groups of controls, and related gaps separate items within a group.
    c.insets = new Insets(style.getPreferredGap(displayLabel, viewTypeCombo, 
                    LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 0);
    displayControlsPanel.add(viewTypeCombo, c);
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(style.getPreferredGap(viewTypeCombo, pitchRangeLabel, 
                    LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 0);
    displayControlsPanel.add(pitchRangeLabel, c);
    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 1;
    // Labels and spinners in the same row use baseline anchors so their text lines up; the label's
    // right inset is the gap before its spinner.
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(style.getPreferredGap(pitchRangeLabel, highPitchLabel, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 
                  style.getPreferredGap(highPitchLabel, highPitchSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    displayControlsPanel));
    displayControlsPanel.add(highPitchLabel, c);
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_TRAILING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(style.getPreferredGap(pitchRangeLabel, highPitchSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 0);
    displayControlsPanel.add(highPitchSpinner, c);
    c.gridx = 0;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(style.getPreferredGap(highPitchLabel, lowPitchLabel, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 
                  style.getPreferredGap(lowPitchLabel, lowPitchSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    displayControlsPanel));
    displayControlsPanel.add(lowPitchLabel, c);
    c.gridx = 1;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_TRAILING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(style.getPreferredGap(highPitchSpinner, lowPitchSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 0);
    displayControlsPanel.add(lowPitchSpinner, c);
    c.gridx = 0;
    c.gridy = 5;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(style.getPreferredGap(lowPitchLabel, fontSizeLabel, 
                    LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 
                  style.getPreferredGap(fontSizeLabel, fontSizeSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    displayControlsPanel));
    displayControlsPanel.add(fontSizeLabel, c);
    c.gridx = 1;
    c.gridy = 5;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_TRAILING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(style.getPreferredGap(lowPitchSpinner, fontSizeSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 0);
    displayControlsPanel.add(fontSizeSpinner, c);
    c.gridx = 0;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(style.getPreferredGap(highPitchLabel, lowPitchLabel, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    displayControlsPanel), 0, 0, 
                  style.getPreferredGap(lowPitchLabel, lowPitchSpinner, 
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    displayControlsPanel));
    displayControlsPanel.add(lowPitchLabel, c);
    c.gridx = 0;
    c.gridy = 6;
    c.gridwidth = 2;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    displayControlsPanel.add(new JPanel(), c);
    displayControlsPanel.doLayout();

    // Analysis panel, added only by the more button: harmonies on the left spanning two rows, the
    // Ursatz label and table on the right, and the reduction-record label and table across the
    // bottom.
    tablesPanel = new JPanel();
    tablesPanel.setLayout(new GridBagLayout());
    // The tables are built from harmonies and selectedHarmony, which the constructor set before
    // calling initComponents.
    makeHarmoniesTable();
    harmoniesScrollPane = new JScrollPane(harmoniesTable);
    harmoniesScrollPane.setPreferredSize(new Dimension(70, 150));
    reductionRecordsLabel = new JLabel("Reductions to selected harmony");
    makeReductionRecordsTable();
    reductionRecordsScrollPane = new JScrollPane(reductionRecordsTable);
    reductionRecordsScrollPane.setPreferredSize(new Dimension(250, 150));
    upsLabel = new JLabel("Ursatz?"); 
    makeUPSTable();
    upsScrollPane = new JScrollPane(upsTable);
    upsScrollPane.setPreferredSize(new Dimension(30, 100));
    // Single selection, because one harmony drives the two other tables.
    harmoniesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The listener goes on before row 0 is selected, so that selection runs it, setting
    // selectedHarmony and rebuilding the dependent tables.
    harmoniesTable.getSelectionModel().addListSelectionListener(new HarmonyChangeListener());
    if (harmoniesTable.getModel().getRowCount() > 0) 
      harmoniesTable.setRowSelectionInterval(0, 0);

    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 2;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 
                  style.getPreferredGap(harmoniesScrollPane, reductionRecordsLabel,
                    LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, 
                    tablesPanel), 0);
    tablesPanel.add(harmoniesScrollPane, c);
    c.gridx = 1;
    c.gridheight = 1;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 
                  style.getPreferredGap(harmoniesScrollPane, upsLabel,
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    tablesPanel), 
                  style.getPreferredGap(upsLabel, upsScrollPane,
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    tablesPanel), 
                  0);
    tablesPanel.add(upsLabel, c);
    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 
                  style.getPreferredGap(harmoniesScrollPane, upsScrollPane,
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, 
                    tablesPanel), 
                  style.getPreferredGap(upsScrollPane, reductionRecordsLabel,
                    LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, 
                    tablesPanel), 
                  0);
    tablesPanel.add(upsScrollPane, c);
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 2;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.LAST_LINE_START;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 0, 
                  style.getPreferredGap(reductionRecordsLabel, reductionRecordsScrollPane,
                    LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, 
                    tablesPanel), 
                  0);
    tablesPanel.add(reductionRecordsLabel, c);
    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 2;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    tablesPanel.add(reductionRecordsScrollPane, c);
    tablesPanel.doLayout();
    
    c = new GridBagConstraints();
    c.weighty = 1.0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.BOTH;
    // At first only mainPanel is in the dialog, filling it in both directions.
    add(mainPanel, c);

    // The text view has no pitch axis, so the pitch spinners start disabled;
    // viewTypeComboActionPerformed keeps them in step after that.
    if (viewTypeCombo.getSelectedIndex() == 0)
    {
        highPitchSpinner.setEnabled(false);
        lowPitchSpinner.setEnabled(false);
    }
    pack();
    // Runs after disposal and tells the parent to drop its registration of this dialog for the
    // cell.
    addWindowListener(new WindowAdapter() {
        @Override
      public void windowClosed(WindowEvent e) {
        parent.deregisterSegmentDisplay(cell);
      }
    });
  }

    /**
     * Enables the pitch spinners only for the graphical views, then rebuilds the view for the new
     * type.
     */
    private void viewTypeComboActionPerformed(ActionEvent evt)
    {
        if (viewTypeCombo.getSelectedIndex() == 0) {
            // Text view - disable pitch-range spinners
            highPitchSpinner.setEnabled(false);
            lowPitchSpinner.setEnabled(false);
        }
        else {
            highPitchSpinner.setEnabled(true);
            lowPitchSpinner.setEnabled(true);
        }
        doDisplay();
    }

  /**
   * Toggles the settings panel on the left while mainPanel keeps its screen position. Hiding
   * narrows the dialog and moves it right by the panel's width; showing widens it and moves it
   * left by the panel's preferred width. For example, a dialog at x 500 and width 300 with a
   * 120-wide panel becomes x 380 and width 420.
   */
  private void displayButtonActionPerformed(ActionEvent evt) {
    int h = getHeight();
    int w = getWidth();
    Point p = getLocationOnScreen();
    if (displayShown) {
      int ww = displayControlsPanel.getWidth();
      w -= ww;
      p.x += ww;
      // Only the panel is removed; the GridBag column it used becomes empty and takes no width.
      remove(displayControlsPanel);
      displayButton.setIcon(Icons.leftInfoIcon);
      displayShown = false;
    } else {
      // Re-adding mainPanel and tablesPanel with new constraints places them after the settings
      // panel; adding a component already in the container moves it rather than duplicating it.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.PAGE_START;
      add(displayControlsPanel, c);
      c.gridx = 1;
      // mainPanel takes extra width only when the tables are hidden; otherwise the tables take it.
      c.weightx = (tablesShown)? 0 : 1;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      add(mainPanel, c);
      if (tablesShown) {
        c.gridx = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(tablesPanel, c);
      }
      displayButton.setIcon(Icons.rightInfoIcon);
      displayShown = true;
      int ww = displayControlsPanel.getPreferredSize().width;
      w += ww;
      p.x -= ww;
    }
    // setLocationAndSize may still shift the window to keep it on screen.
    setLocationAndSize(p.x, p.y, w, h);
  }

  private void highPitchSpinnerStateChanged(ChangeEvent evt) {
    // A pitch change only needs the current view redrawn.
    updateDisplay();
  }

  private void lowPitchSpinnerStateChanged(ChangeEvent evt) {
    updateDisplay();
  }

  private void fontSizeSpinnerStateChanged(ChangeEvent evt) {
    // Font changes go through setFontSize, which only affects a text view.
    setFontSize((Integer)fontSizeSpinner.getValue());
  }

  private void backButtonActionPerformed(ActionEvent evt) {
    // Back and forward re-check the bounds before moving, then let showSegment load the new index.
    if (index > 0) {
      index--;
      showSegment();
    }
  }

  private void forwardButtonActionPerformed(ActionEvent evt) {
    if (index < cell.segments.size()-1) {
      index++;
      showSegment();
    }
  }

  private void deleteButtonActionPerformed(ActionEvent evt) {
    // Deletes the shown segment. If the list is now shorter, the loop steps index down to its last
    // entry, or to -1 when the list is empty: with 3 segments and index 2, a list of 2 leaves
    // index 1. The parent's display is then refreshed and told that the data changed.
    if (index >= 0) {
      cell.segments.get(index).delete();
      while (index >= cell.segments.size()) index--;
      showSegment();
      parent.display.updateAll();
      parent.dataChanged();
    }
  }

  private void selectButtonActionPerformed(ActionEvent evt) {
    // Selects the shown segment, then goes back to the cell's first segment, or to -1 if the list
    // is now empty, and refreshes the parent as delete does.
    if (index >= 0) {
      cell.segments.get(index).select();
      if (cell.segments.isEmpty()) index = -1;
      else                         index = 0;
      showSegment();
      parent.display.updateAll();
      parent.dataChanged();
    }
  }
  
  /**
   * Reloads all per-segment state from index. segment and notesInfo come first, because
   * updateDisplay makes the view read notesInfo through getNotesInfo; the text fields, tables and
   * navigation buttons follow.
   */
  private void showSegment() {
    if (index >= 0) {
      segment = cell.segments.get(index);
      notesInfo = new NotesInfo(new SegmentSet(segment));
      updateDisplay();
      idTextField.setText(Integer.toString(segment.id));
      segNoTextField.setText(Integer.toString(index + 1));
      segTotalTextField.setText(Integer.toString(cell.segments.size()));
      updateTables();
      backButton.setEnabled(index > 0);
      forwardButton.setEnabled(index < cell.segments.size()-1);
    } else { // No segment to show, so clear all info
      segment = null;
      notesInfo = new NotesInfo();
      updateDisplay();
      idTextField.setText("");
      // The counters read 0 of 0, and both navigation buttons are off.
      segNoTextField.setText("0");
      segTotalTextField.setText("0");
      updateTables();
      backButton.setEnabled(false);
      forwardButton.setEnabled(false);
    }
  }

  /**
   * Toggles the analysis tables on the right. The left edge stays put and only the width changes:
   * by the panel's current width when hiding, and by its preferred width when showing.
   */
  private void moreButtonActionPerformed(ActionEvent evt) {
    int h = getHeight();
    int w = getWidth();
    Point p = getLocationOnScreen();
    GridBagConstraints c = new GridBagConstraints();    
    if (tablesShown) {
      w -= tablesPanel.getWidth();
      remove(tablesPanel);
      // mainPanel returns to the first used column and takes all the extra width again.
      c.gridx = (displayShown)? 1 : 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      add(mainPanel, c);
      moreButton.setIcon(Icons.rightInfoIcon);
      tablesShown = false;
    } else {
      // When showing, every visible panel is re-added in column order. mainPanel gets only
      // vertical fill and zero horizontal weight, so extra width goes to the tables.
      if (displayShown) {
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.PAGE_START;
        add(displayControlsPanel, c);
        c.gridx = 1;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.VERTICAL;
        add(mainPanel, c);
        c.gridx = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(tablesPanel, c);
      } else {
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        add(mainPanel, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(tablesPanel, c);
      }
      w += tablesPanel.getPreferredSize().width;
      moreButton.setIcon(Icons.leftInfoIcon);
      tablesShown = true;
    }
    setLocationAndSize(p.x, p.y, w, h);
  }
  
  /** Create the notes display for the selected view type. */
  final void doDisplay() {
    // Replaces the view in displayPanel according to the combo index: 0 is text, 1 is piano roll,
    // and any other index is stave.
    displayPanel.removeAll();
    switch (viewTypeCombo.getSelectedIndex()) 
    {
        case 0:
            display = new TextNotesDisplay(this);
            break;
        case 1:
            display = new PianoRollNotesDisplay(this);
            break;
        default:
            display = new StaveNotesDisplay(this);
            break;
    }
    // revalidate makes displayPanel lay out the new view.
    displayPanel.add((JComponent)display, "Center");
    displayPanel.revalidate();
    displayPanel.addComponentListener(new DisplayResizeListener());
  }

  void updateDisplay() {
    // Asks the view to rebuild itself, then repaints it so the change shows at once.
    display.updateDisplay();
    ((JComponent)display).repaint();
  }

  // Implement methods below as part of implementing NotesDisplayParent interface
  public NotesInfo getNotesInfo() {
    // The view reads its data through these getters, so changes to notesInfo or to the spinners
    // take effect on the next updateDisplay.
    return notesInfo;
  }

  public boolean getIsResidual() {
    // The view in this dialog is never treated as residual, skipped or pending.
    return false;
  }

  public boolean getIsSkipped() {
    return false;
  }

  public int getMaxPitch() {
    // The pitch range is read live from the spinners, so it is always within their 29..92 models.
    return (Integer)highPitchSpinner.getValue();
  }

  public int getMinPitch() {
    return (Integer)lowPitchSpinner.getValue();
  }

  public int getHeightFactor() {
    // The height factor is the panel's current height, so it follows resizing of the dialog.
    return displayPanel.getHeight();
  }

  public boolean getDrawStaveLines() {
    // Stave lines are always drawn in this dialog.
    return true;
  }

  public int getFontSize() {
    return (Integer)fontSizeSpinner.getValue();
  }

  public int getCellInfoHeight() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public int getSegmentsInfoHeight() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  void makeHarmoniesTable() {
    // The table is created on the first call; later calls only swap in a fresh model, so the same
    // JTable and its selection listener stay in place.
    if (harmoniesTable == null) harmoniesTable = new JTable(new HarmonyTable());
    else                        harmoniesTable.setModel(new HarmonyTable());
    harmoniesTable.setColumnSelectionAllowed(false);
    harmoniesTable.setRowSelectionAllowed(true);
  }
  
  public boolean getIsPending() {
    return false;
  }

  /** Set the segment for display, finding appropriate index */
  public void setSegment(Segment s) {
    // Jumps to segment s within this dialog's cell. If s is not in the list, indexOf gives -1 and
    // showSegment clears the dialog.
    index = cell.segments.indexOf(s);
    showSegment();
  }

  /**
   * Read-only two-column model over harmonies: the harmony itself and its best overall score. It
   * reads the array live, so a new model is made whenever harmonies is replaced.
   */
  class HarmonyTable extends AbstractTableModel {

      @Override
    public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0: return PitchClassSet.class;
        default: return Double.class;
      }
    }

      @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0: return "Harmony PCs";
        default: return "Best score";
      }
    }

      public int getRowCount() { return harmonies.length; }

      public int getColumnCount() { return 2; }

      @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

      public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0: return harmonies[rowIndex];
        default: return harmonies[rowIndex].bestOverallScore;
      }
    }
    
  }
  
  void makeReductionRecordsTable() {
    // Reuses the table and only replaces its model, which is rebuilt from selectedHarmony; rows
    // are not selectable.
    if (reductionRecordsTable == null) reductionRecordsTable = new ReductionRecordsTable();
    else                               reductionRecordsTable.setModel(new ReductionRecordsTableModel());
    reductionRecordsTable.setColumnSelectionAllowed(false);
    reductionRecordsTable.setRowSelectionAllowed(false);
  }

  // Subclass JTable so that the child segment columns get their own
  // renderer and open the clicked child segment.
  class ReductionRecordsTable extends JTable {
    /**
     * A click on either child-id column opens that child's segment. The dialog already registered
     * for the child's cell is reused, or a new one is created and registered, and then it is
     * shown. Columns are mapped to model indices, so this still works after the user reorders
     * them.
     */
    ReductionRecordsTable() {
      super(new ReductionRecordsTableModel());
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          int col = reductionRecordsTable.columnAtPoint(e.getPoint());
          int modelCol = reductionRecordsTable.convertColumnIndexToModel(col);
          if (modelCol == 1 || modelCol == 3) {
            int row = reductionRecordsTable.rowAtPoint(e.getPoint());
            // The clicked cell holds the child's segment id, which the parent's matrix turns back
            // into a segment.
            Segment childSeg = parent.matrix.getSegment((Integer)(reductionRecordsTable.getValueAt(row, col)));
            SegmentDisplayDialog sdd = parent.getSegmentDisplay(childSeg.cell);
            if (sdd == null) {
              sdd = new SegmentDisplayDialog(parent, childSeg);
              parent.registerSegmentDisplay(childSeg.cell, sdd);
            } else {
              sdd.setSegment(childSeg);
            }
            sdd.setVisible(true);
          }
        }
      });
    }
    
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {

      // The child-id columns use the shared blue renderer, and all other columns keep the default
      // one.
      int modelCol = reductionRecordsTable.convertColumnIndexToModel(column);
      if (modelCol != 1 && modelCol != 3) return super.getCellRenderer(row, column);
      return cr;
    }
  }
  
  
  /* Holds pre-/post-context, child ids, inheritance & score */
  class ReductionRecordsTableModel extends AbstractTableModel {
    
    /**
     * Records for selectedHarmony, in the order the record set yields them; empty when no harmony
     * is selected or none are stored for it.
     */
    ReductionRecord[] rrs;
    
    ReductionRecordsTableModel() {
      if (selectedHarmony == null) rrs = new ReductionRecord[0];
      else {
        // selectedHarmony is non-null only while a segment is shown, so segment is set here.
        ReductionRecordSet recordSet = segment.childPairMap.get(selectedHarmony);
        if (recordSet == null) rrs = new ReductionRecord[0];
        else                   rrs = recordSet.toArray(new ReductionRecord[0]);
      }
    }

      @Override
    public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0: return PitchSet.class;
        case 1: return Integer.class;
        case 2: return Inheritance.class;
        case 3: return Integer.class;
        case 4: return PitchSet.class;
        default: return Double.class;
      }
    }

      @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0: return "Pre-context";
        case 1: return "1st child";
        case 2: return "Inheritance";
        case 3: return "2nd child";
        case 4: return "Post-context";
        default: return "score";
      }
    }

      public int getRowCount() { return rrs.length; }

      public int getColumnCount() { return 6; }

      @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

      @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Columns are pre-context, first child id, inheritance, second child id, post-context and
      // score.
      switch (columnIndex) {
        case 0: return rrs[rowIndex].precontext();
        case 1: return rrs[rowIndex].segmentPair.firstSegment.id;
        case 2: return rrs[rowIndex].inheritance();
        case 3: return rrs[rowIndex].segmentPair.secondSegment.id;
        case 4: return rrs[rowIndex].postcontext();
        default: return rrs[rowIndex].score;
      }
    }
    
  }
  
  /**
   * Blue text marks the child-id cells that open a segment when clicked.
   */
  class ChildRenderer extends DefaultTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {

        Component c = super.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        c.setForeground(Color.BLUE);
        return c;
      }
  }

  void makeUPSTable() {
    // Same create-or-replace-model pattern as the other tables, so the JTable itself persists
    // across harmony changes.
    if (upsTable == null) upsTable = new JTable(new UPsTable());
    else                  upsTable.setModel(new UPsTable());
    upsTable.setColumnSelectionAllowed(false);
    upsTable.setRowSelectionAllowed(true);
  }
  
  /** 
      Ursatz possibilities of the selected harmony as scale degrees,
      computed once per harmony selection.
   */
  class UPsTable extends AbstractTableModel {

    /**
     * Parallel arrays with one entry per row: the start and end degree of each possibility, then
     * any marker rows.
     */
    int[] fromArray, toArray;

    UPsTable() {
      if (selectedHarmony == null || selectedHarmony.ups == null) {
        fromArray = new int[0];
        toArray = new int[0];
      } else {
        // Rows 0 to n-1 hold the possibilities. Marker rows follow: 0 when there are SU parents
        // and -1 when there are SUI parents, with 0 first if both exist. For example, 3
        // possibilities with both kinds give 5 rows ending 0, -1.
        int i = 0;
        int n = selectedHarmony.ups.size();
        if (selectedHarmony.ups.nSUParents > 0) {
          if (selectedHarmony.ups.nSUIParents() > 0) {
            // Extra rows: 0 for SU parents, -1 for SUI parents
            fromArray = new int[n + 2];
            toArray = new int[n + 2];
            fromArray[n] = 0;
            toArray[n] = 0;
            fromArray[n + 1] = -1;
            toArray[n + 1] = -1;
          } else {
            // Extra row: 0 for SU parents
            fromArray = new int[n + 1];
            toArray = new int[n + 1];
            fromArray[n] = 0;
            toArray[n] = 0;
          }
        } else {
          if (selectedHarmony.ups.nSUIParents() > 0) {
            // Extra row: -1 for SUI parents
            fromArray = new int[n + 1];
            toArray = new int[n + 1];
            fromArray[n] = -1;
            toArray[n] = -1;
          } else {
            fromArray = new int[n];
            toArray = new int[n];
          }

        }
        // i fills from 0 upward, so the marker rows set above are not overwritten.
        for (UrsatzPossibility up : selectedHarmony.ups) {
          fromArray[i] = convertUPval(up.first());
          toArray[i++] = convertUPval(up.last());
        }
      }
    }
    
      @Override
    public Class getColumnClass(int columnIndex) {
      return Integer.class;
    }

      @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0: return "From";
        default: return "To";
      }
    }

      public int getRowCount() { return fromArray.length; }

      public int getColumnCount() { return 2; }

      @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

      public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0: return fromArray[rowIndex];
        default: return toArray[rowIndex];
      }
    }
    
    /** Convert a pitch value to a scale degree number relative to the tonic */
    final int convertUPval(int n) {      
      // Removes the tonic's pitch class, then steps down by 12 until the value is at most 11. For
      // example, 69 with tonic 2 gives 67, then 7, which maps to degree 5. Neighbouring semitones
      // share a degree number: 1 and 2 both give 2, and 8 and 9 both give 6.
      n -= Tonality.tonicPC.toInt();
      for ( ; n > 11; n -= 12) ;
      switch (n) {
        case 0: return 1;
        case 1: case 2: return 2;
        case 3: case 4: return 3;
        case 5: case 6: return 4;
        case 7: return 5;
        case 8: case 9: return 6;
        case 10: case 11: return 7;
        default: return 0;
      }
    }

  }
  
  class HarmonyChangeListener implements ListSelectionListener {

    // Only act once the selection has stopped adjusting.
    public void valueChanged(ListSelectionEvent e) {
      if (e.getValueIsAdjusting()) return; // Still adjusting, nothing to do
      // Else handle the selection change
      int i = harmoniesTable.getSelectedRow();
      // A cleared selection returns row -1 and leaves the previous harmony and tables in place;
      // any other row is valid in harmonies, because the table has one row per harmony.
      if (i >= 0) {
        selectedHarmony = harmonies[i];
        makeReductionRecordsTable();
        makeUPSTable();
      }
    }

  }

  void setFontSize(int fs) {
    // Only a text view has a settable font, and other views ignore the size; the new size is
    // applied by deriving a resized copy of the view's current font.
    if (display instanceof TextNotesDisplay) {
      float ffs = fs;
      Font f = ((TextNotesDisplay)display).getFont();
      f = f.deriveFont(ffs);
      ((TextNotesDisplay)display).setFont(f);
    }
  }

  void updateTables() {
    // Rebuilds all three tables for the current segment. With a segment, the first harmony is
    // selected in both the field and the table, so the lower tables and the highlighted row agree;
    // this needs the segment to have at least one harmony.
    if (segment == null) {
      harmonies = new Harmony[0];
      selectedHarmony = null;
      harmoniesTable.setModel(new HarmonyTable());
      makeReductionRecordsTable();
      makeUPSTable();
    } else {
      harmonies = segment.childPairMap.harmonies().toArray(new Harmony[0]);
      selectedHarmony = harmonies[0];
      harmoniesTable.setModel(new HarmonyTable());
      makeReductionRecordsTable();
      makeUPSTable();
      harmoniesTable.setRowSelectionInterval(0, 0);
    }
  }
  
  void setBorderColour(Color c) {
    // Null restores the default light-grey border.
    if (c == null) c = Color.LIGHT_GRAY;
    mainPanelBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, c);
    mainPanel.setBorder(mainPanelBorder);
    mainPanel.repaint();
  }

  /** Set the location and size of this dialog,
   *  but make sure it cannot appear outside
   *  the screen's extent.
   */
  final void setLocationAndSize(int x, int y, int w, int h) {
    // Clamps against the bounds of the screen the dialog is on, first against the right and bottom
    // edges, then the left and top, so a window larger than the screen is pinned to its top-left.
    // For example, on a screen from 0 to 1920 with w 300 and x 1800, min gives 1620 and max keeps
    // it.
    Rectangle bounds = getGraphicsConfiguration().getBounds();
    x = Math.min(x, bounds.x + bounds.width - w);
    x = Math.max(x, bounds.x);
    y = Math.min(y, bounds.y + bounds.height - h);
    y = Math.max(y, bounds.y);
    setBounds(x, y, w, h);
  }

  /**
   * Only views that are LineNotesDisplay instances rebuild when the panel is resized; other views
   * keep their contents as they are.
   */
  class DisplayResizeListener extends ComponentAdapter {

      @Override
      public void componentResized(ComponentEvent e)
      {
          // This is to handle resizing of the boxes for line display
          if (display instanceof LineNotesDisplay)
              display.updateDisplay();
      }
  }
  
  /**
   * Margins for the icon buttons and the narrow arrow buttons.
   */
  private static Insets zeroInsets = new Insets(0, 0, 0, 0);
  private static Insets smallInsets = new Insets(0, 2, 0, 2);
  private boolean displayShown = false; // Show the display view controls?
  private boolean tablesShown = false; // Info tables displayed?
  /**
   * One renderer shared by both child-id columns.
   */
  private ChildRenderer cr = new ChildRenderer();
  private javax.swing.JButton backButton;
  private javax.swing.JLabel fontSizeLabel;
  private javax.swing.JButton displayButton;
  private javax.swing.JPanel displayControlsPanel;
  private javax.swing.JLabel displayLabel;
  private javax.swing.JPanel displayPanel;
  private javax.swing.JSpinner fontSizeSpinner;
  private javax.swing.JButton forwardButton;
  private javax.swing.JLabel highPitchLabel;
  private javax.swing.JSpinner highPitchSpinner;
  private javax.swing.JTextField idTextField;
  private javax.swing.JButton selectButton;
  private javax.swing.JButton deleteButton;
  private javax.swing.JLabel ofLabel;
  private javax.swing.JLabel lowPitchLabel;
  private javax.swing.JSpinner lowPitchSpinner;
  /**
   * Holds the view and the controls, and is always in the dialog, unlike displayControlsPanel and
   * tablesPanel.
   */
  private JPanel mainPanel;
  private Border mainPanelBorder;
  private javax.swing.JButton moreButton;
  private javax.swing.JLabel pitchRangeLabel;
  private javax.swing.JTextField segNoTextField;
  private javax.swing.JTextField segTotalTextField;
  private javax.swing.JComboBox viewTypeCombo;
  private JPanel tablesPanel;
  private JScrollPane harmoniesScrollPane;
  private JTable harmoniesTable;
  private JLabel reductionRecordsLabel;
  private JScrollPane reductionRecordsScrollPane;
  private JTable reductionRecordsTable;
  private JLabel upsLabel;
  private JScrollPane upsScrollPane;
  private JTable upsTable;
    
}
