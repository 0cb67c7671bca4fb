/*
 * Shows a ReductionMatrix in a Swing window and lets the user walk through its cells and segments
 * and edit them. A matrix that is loaded or passed in is kept as source. showMatrix clones it on a
 * SwingWorker into matrix, the working copy that every edit button changes and that Save writes.
 * After each change the displays are refreshed in the order writeMatrix, writeCell, writeSegment:
 * writeCell rebuilds currentSegments from the current cell, and writeSegment reads that array and
 * builds a HarmonyTable whose constructor replaces currentHarmonies. The harmony selection
 * listener and the possibility Select button both index that array, and the spelling radio buttons
 * rename pitch classes through the static PitchClass.setPCNames before the same refresh.
 */
package norvaren;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The indentation of the component fields below mirrors the Box tree that the constructor builds,
 * so a field's depth shows which box holds it.
 */
public class ReductionInspector extends JFrame {
  
  
  static final int SAMPLE_SIZE = 100;
  
  /**
   * Working copy that the edit buttons change, that Save writes and that the displays read; it is
   * set only in showMatrix's done(), after a clone of source finishes.
   */
  ReductionMatrix matrix;
  /**
   * Matrix as loaded or passed in; showMatrix and the Select button both clone it rather than edit
   * it, so it keeps its loaded state while matrix is edited.
   */
  ReductionMatrix source;
  /**
   * False while showMatrix is cloning; writeMatrix and writeCell show placeholders instead of
   * reading matrix until done() sets it.
   */
  boolean matrixValid = false;
  /**
   * Folder the file choosers open in; null lets JFileChooser start in its default folder, and each
   * approved Load or Save dialog updates it.
   */
  File currentDirectory = null;
  
  /**
   * Position of the displayed cell, which is read as matrix.matrix[column][row]; the navigation
   * buttons keep column within the cells of the current row.
   */
  IndexPair currentCellIndex;
  int currentSegmentIndex;
  /**
   * Snapshot of the current cell's segments, rebuilt by writeCell after each change; null when no
   * matrix is ready, a case writeSegment checks for.
   */
  Segment[] currentSegments;
  /**
   * Harmonies of the displayed segment, replaced as a side effect of each HarmonyTable
   * construction; row i of harmoniesTable shows element i of this array.
   */
  Harmony[] currentHarmonies;
  
  /**
   * Single listener that writeSegment registers on the harmonies table's selection model; it
   * rebuilds the record and possibility tables for the chosen harmony.
   */
  HarmonyChangeListener hListener;
  
  
  Box overallBox;
    Box controlBox;
      Box upperControlBox;

      
        Box selectionBox;
          JButton loadButton;
          JButton saveButton;
          JButton ursatzButton;
          JButton selectBestButton;
          JButton reductionSelectButton;
          JButton testButton;
      
        Box pcSpellingBox;
          JPanel spellingPanel;
          JRadioButton Cs, Df, Ds, Ef, Fs, Gf, Gs, Af, As, Bf;
          ButtonGroup bg1, bg2, bg3, bg4, bg5;
          JLabel pcSpellingLabel;
          
      Box lowerControlBox;
      
      
        Box cellBox;
          Box cellInfoBox;
            JLabel rowLabel;
            JLabel columnLabel;
            JTextField columnField;
            JTextField rowField;
          Box cellButtonBox;
            JButton upButton;
            JButton downButton;
            JButton forwardButton;
            JButton backButton;
            JButton selectCellButton;
            JButton clearCellButton;
          JScrollPane cellNotesScrollPane;
            JTable cellNotesTable;
            
        Box segmentBox;
          Box segmentNoBox;
            JLabel segmentLabel;
            JTextField segmentNoField;
            JLabel ofLabel;
            JTextField segmentTotField;
            JLabel idLabel;
            JTextField segmentIDField;
            JLabel scoreLabel;
            JTextField segmentScoreField;
            JButton prevButton;
            JButton nextButton;
            JButton selectSegButton;
            JButton deleteSegButton;
          Box segmentInfoBox;
            JScrollPane segmentNotesScrollPane;
              JTable segmentNotesTable;
            JScrollPane harmoniesScrollPane;
              JTable harmoniesTable;
            JScrollPane reductionRecordsScrollPane;
              JTable reductionRecordsTable;
            Box upsBox;
              JScrollPane upsScrollPane;
                JTable upsTable;
              JButton upSelectButton;
              
  JScrollPane matrixScrollPane;
    JTextArea matrixPrintout;


  
  /**
   * Opens on an existing matrix: the window is built first, then source is set and cloned in the
   * background by showMatrix.
   */
  public ReductionInspector(ReductionMatrix rm) {
    this(rm.name, "");
    source = rm;
    showMatrix();
  }
  
  
  public ReductionInspector(ReductionMatrix rm, String dir) {
    this(rm.name, dir);
    source = rm;
    showMatrix();
  }
  
  
  /**
   * Opens with no matrix; showMatrix is not called here, so nothing appears until a file is
   * loaded.
   */
  public ReductionInspector(String name) {
    this(name, "");
  }
  
  
      
  /**
   * Builds the whole component tree and wires every listener, but neither loads nor shows a
   * matrix. An empty dir leaves currentDirectory null.
   */
  public ReductionInspector(String name, String dir) {
    
    super("Reduction Inspector -- " + name);
    
    if (! dir.equals("")) {
      currentDirectory = new File(dir);
    }
    
    // No cell is chosen until showMatrix picks one from the size of the cloned matrix.
    currentCellIndex = null;
    currentSegmentIndex = 0;
    
    overallBox = Box.createVerticalBox();
    
      controlBox = Box.createVerticalBox();
      
        upperControlBox = Box.createHorizontalBox();
        
          selectionBox = Box.createHorizontalBox();
          
            selectionBox.add(loadButton            = new JButton("Load ..."));
            selectionBox.add(saveButton            = new JButton("Save ..."));
            selectionBox.add(ursatzButton          = new JButton("Ursatz"));
            selectionBox.add(selectBestButton      = new JButton("Best ..."));
            selectionBox.add(reductionSelectButton = new JButton("Select ..."));
            selectionBox.add(testButton            = new JButton("Test"));
            
            selectionBox.add(Box.createHorizontalGlue());
            selectionBox.setBorder(makeBorder());
            
          pcSpellingBox = Box.createHorizontalBox();
            
            pcSpellingLabel = new JLabel("Pitch-class spelling");
           
            // Two rows of five: the sharps go in the top row and the flats below, so each column
            // holds one enharmonic pair.
            spellingPanel = new JPanel(new GridLayout(2,5));
          
              Cs = new JRadioButton("C#");
              Df = new JRadioButton("Db");
              Ds = new JRadioButton("D#");
              Ef = new JRadioButton("Eb");
              Fs = new JRadioButton("F#");
              Gf = new JRadioButton("Gb");
              Gs = new JRadioButton("G#");
              Af = new JRadioButton("Ab");
              As = new JRadioButton("A#");
              Bf = new JRadioButton("Bb");
              
              // Each group joins the two spellings of one pitch class, so at most one of a pair
              // can be on; pcButtonListener relies on this when it reads only the sharp buttons.
              bg1 = new ButtonGroup(); bg1.add(Cs); bg1.add(Df);
              bg2 = new ButtonGroup(); bg2.add(Ds); bg2.add(Ef);
              bg3 = new ButtonGroup(); bg3.add(Fs); bg3.add(Gf);
              bg4 = new ButtonGroup(); bg4.add(Gs); bg4.add(Af);
              bg5 = new ButtonGroup(); bg5.add(As); bg5.add(Bf);
              
              spellingPanel.add(Cs);
              spellingPanel.add(Ds);
              spellingPanel.add(Fs);
              spellingPanel.add(Gs);
              spellingPanel.add(As);
              spellingPanel.add(Df);
              spellingPanel.add(Ef);
              spellingPanel.add(Gf);
              spellingPanel.add(Af);
              spellingPanel.add(Bf);
              
              // Flats are the starting spelling for all five pairs.
              Df.setSelected(true);
              Ef.setSelected(true);
              Fs.setSelected(true);
              Af.setSelected(true);
              Bf.setSelected(true);


          pcSpellingBox.add(pcSpellingLabel);
          pcSpellingBox.add(Box.createHorizontalGlue());
          pcSpellingBox.add(spellingPanel);
          pcSpellingBox.setBorder(makeBorder());             
            
        upperControlBox.add(selectionBox);
        upperControlBox.add(pcSpellingBox);
          
      lowerControlBox = Box.createHorizontalBox();
      
        cellBox = Box.createVerticalBox();
          
          cellInfoBox = Box.createHorizontalBox();
          
            cellInfoBox.add(rowLabel     = new JLabel("row"));
            rowLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            cellInfoBox.add(rowField     = new JTextField(3));
            // Capping the maximum size at the preferred size stops the horizontal Box from
            // stretching the field across the row.
            rowField.setMaximumSize(rowField.getPreferredSize());
            
            cellInfoBox.add(columnLabel  = new JLabel("column"));
            columnLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            cellInfoBox.add(columnField  = new JTextField(7));
            columnField.setMaximumSize(columnField.getPreferredSize());
            cellInfoBox.add(Box.createHorizontalGlue());
            
            
          cellButtonBox = Box.createHorizontalBox();
          
            cellButtonBox.add(upButton           = new JButton("Up"));
            cellButtonBox.add(downButton         = new JButton("Down"));
            cellButtonBox.add(backButton         = new JButton("Back"));
            cellButtonBox.add(forwardButton      = new JButton("Fwd"));
            // The four navigation buttons get one common size so they line up regardless of their
            // label lengths.
            equalSizeButtons(upButton,downButton,backButton,forwardButton);
            
            cellButtonBox.add(Box.createHorizontalGlue());
            
            // Select is placed in the row and column line rather than with Clear, but the two are
            // still given the same size.
            cellInfoBox.add(selectCellButton     = new JButton("Select"));
            cellButtonBox.add(clearCellButton      = new JButton("Clear"));
            equalSizeButtons(selectCellButton,clearCellButton);
          
          // Every table starts with a model built from null, which shows no rows; writeCell and
          // writeSegment swap in real models later.
          cellNotesTable = new JTable(new CellTable(null));
          cellNotesTable.setColumnSelectionAllowed(false);
          cellNotesTable.setRowSelectionAllowed(false);
          cellNotesScrollPane = new JScrollPane(cellNotesTable);
          cellNotesScrollPane.setPreferredSize(new Dimension(160,200));
            
          cellBox.add(cellInfoBox);
          cellBox.add(cellButtonBox);
          cellBox.add(cellNotesScrollPane);
          
          cellBox.setBorder(makeBorder());
          
          
        segmentBox = Box.createVerticalBox();
        
          segmentNoBox = Box.createHorizontalBox();
          
            segmentNoBox.add(segmentLabel = new JLabel("Segment"));
            segmentNoBox.add(segmentNoField  = new JTextField(5));
            segmentNoField.setMaximumSize(segmentNoField.getPreferredSize());
            segmentNoBox.add(ofLabel = new JLabel("of"));
            segmentNoBox.add(segmentTotField  = new JTextField(5));
            segmentTotField.setMaximumSize(segmentTotField.getPreferredSize());
            
            segmentNoBox.add(idLabel = new JLabel("ID"));
            segmentNoBox.add(segmentIDField = new JTextField(5));
            segmentIDField.setMaximumSize(segmentTotField.getPreferredSize());
            
            segmentNoBox.add(scoreLabel = new JLabel("Best score"));
            segmentNoBox.add(segmentScoreField = new JTextField(8));
            segmentScoreField.setMaximumSize(segmentScoreField.getPreferredSize());
            
            segmentNoBox.add(Box.createRigidArea(new Dimension(16,1)));
            segmentNoBox.add(prevButton   = new JButton("Previous"));
            segmentNoBox.add(nextButton   = new JButton("Next"));
            equalSizeButtons(prevButton,nextButton);
            segmentNoBox.add(Box.createRigidArea(new Dimension(16,1)));
            segmentNoBox.add(selectSegButton  = new JButton("Select"));
            segmentNoBox.add(deleteSegButton  = new JButton("Delete"));
            equalSizeButtons(selectSegButton, deleteSegButton);
            segmentNoBox.add(Box.createHorizontalGlue());

          segmentInfoBox = Box.createHorizontalBox();
          
            segmentNotesTable = new JTable(new SegTable(null));
            segmentNotesTable.setColumnSelectionAllowed(false);
            segmentNotesTable.setRowSelectionAllowed(false);
            
            segmentNotesScrollPane = new JScrollPane(segmentNotesTable);
            segmentNotesScrollPane.setPreferredSize(new Dimension(20,150));

            segmentInfoBox.add(segmentNotesScrollPane);
            segmentInfoBox.add(Box.createRigidArea(new Dimension(10,150)));

            harmoniesTable = new JTable(new HarmonyTable(null));
            harmoniesTable.setColumnSelectionAllowed(false);
            // Only the harmonies and possibilities tables allow row selection: the harmony row
            // drives the two tables beside it through hListener, and upSelectButton reads both
            // selected rows.
            harmoniesTable.setRowSelectionAllowed(true);
            
            harmoniesScrollPane = new JScrollPane(harmoniesTable);
            harmoniesScrollPane.setPreferredSize(new Dimension(70,150));

            segmentInfoBox.add(harmoniesScrollPane);
            segmentInfoBox.add(Box.createRigidArea(new Dimension(10,150)));

            reductionRecordsTable = new JTable(new ReductionRecordsTable(null,null));
            reductionRecordsTable.setColumnSelectionAllowed(false);
            reductionRecordsTable.setRowSelectionAllowed(false);
            
            reductionRecordsScrollPane = new JScrollPane(reductionRecordsTable);
            reductionRecordsScrollPane.setPreferredSize(new Dimension(250,150));

            segmentInfoBox.add(reductionRecordsScrollPane);
            segmentInfoBox.add(Box.createRigidArea(new Dimension(10,150)));
            
            upsBox = Box.createVerticalBox();
              upsTable = new JTable(new UPsTable(null));
              upsTable.setColumnSelectionAllowed(false);
              upsTable.setRowSelectionAllowed(true);
              upsScrollPane = new JScrollPane(upsTable);
              upsScrollPane.setPreferredSize(new Dimension(30,100));
              upSelectButton = new JButton("Select");
              
              upsBox.add(upsScrollPane);
              upsBox.add(Box.createVerticalGlue());
              upsBox.add(upSelectButton);
              
              
            segmentInfoBox.add(upsBox);

          segmentBox.add(segmentNoBox);
          segmentBox.add(segmentInfoBox);
          
          segmentBox.setBorder(makeBorder());          

            
        lowerControlBox.add(cellBox);
        lowerControlBox.add(segmentBox);
        
      controlBox.add(upperControlBox);
      controlBox.add(lowerControlBox);
        
        
    matrixPrintout = new javax.swing.JTextArea();
    matrixScrollPane = new JScrollPane(matrixPrintout);
    
      matrixPrintout.setEditable(false);
      matrixPrintout.setFont(new Font (Font.MONOSPACED, 
          		         Font.PLAIN, 10 ));

    // Equal minimum, preferred and maximum sizes fix the control area at 1000 by 250, so the
    // vertical box gives all remaining height to the matrix printout.
    controlBox.setMaximumSize(new Dimension(1000,250));
    controlBox.setPreferredSize(new Dimension(1000,250));
    controlBox.setMinimumSize(new Dimension(1000,250));

    overallBox.add(controlBox);
    overallBox.add(matrixScrollPane);
    add(overallBox);
    
    
    this.setSize(new Dimension(1000,800));
    
    // Each spelling button gets its own listener instance; all of them perform the same rename and
    // redraw.
    Cs.addActionListener(new pcButtonListener());
    Df.addActionListener(new pcButtonListener());
    Ds.addActionListener(new pcButtonListener());
    Ef.addActionListener(new pcButtonListener());
    Fs.addActionListener(new pcButtonListener());
    Gf.addActionListener(new pcButtonListener());
    Gs.addActionListener(new pcButtonListener());
    Af.addActionListener(new pcButtonListener());
    As.addActionListener(new pcButtonListener());
    Bf.addActionListener(new pcButtonListener());
    
    // Reads a matrix from the chosen file, makes it the new source and clones it again with
    // showMatrix. Read errors are only logged, which leaves the previous matrix and title in
    // place.
    loadButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser;
        
        if (currentDirectory == null) {
          chooser = new JFileChooser();
        } else {
          chooser = new JFileChooser(currentDirectory);
        }
        
        int returnVal = chooser.showOpenDialog(ReductionInspector.this);
                    
        if(returnVal == JFileChooser.APPROVE_OPTION) {
          // The folder is remembered before reading, so it is kept even if the read fails.
          currentDirectory = chooser.getCurrentDirectory();
          try {
            source = ReductionMatrix.read(new DataInputStream((new FileInputStream(chooser.getSelectedFile()))));
            setTitle("Reduction Inspector -- " + source.name);
            showMatrix();
          } catch (IOException ex) {
            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
          }
        }      
      }
    });


    // Writes the working copy matrix, edits included, rather than source. A failure to open or
    // write is reported in a dialog, while a failure on close is only logged.
    saveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        
        JFileChooser chooser;
        
        if (currentDirectory == null) {
          chooser = new JFileChooser();
        } else {
          chooser = new JFileChooser(currentDirectory);
        }
        
        int returnVal = chooser.showSaveDialog(ReductionInspector.this);
                    
        if(returnVal == JFileChooser.APPROVE_OPTION) {
          DataOutputStream output = null;
          try {
            currentDirectory = chooser.getCurrentDirectory();
            output = new DataOutputStream(new FileOutputStream(chooser.getSelectedFile()));
            matrix.write(output);
          } catch (IOException ex) {
            JOptionPane.showMessageDialog(ReductionInspector.this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
          } finally {
            // Closing in finally releases the file on both the success path and the error path.
            try {
              if (output != null) {
                output.close();
              }
            } catch (IOException ex) {
              Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
        }               
      }
    });

    
    // Prunes the working matrix in place and redraws. The refresh order matters, because
    // writeSegment reads the currentSegments array that writeCell has just rebuilt.
    ursatzButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        matrix.pruneToUrsatz();
        writeMatrix();
        writeCell();
        writeSegment();         
      }
    });
    
    // Opens a separate window on the same working matrix object, not on a copy.
    selectBestButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        AnalysisDisplay ad = new AnalysisDisplay(matrix);
        ad.setVisible(true);
      }
    });
    
    // Each time, it starts from a fresh clone of source, so edits made since loading and any
    // earlier selection are dropped before selectFromIDs applies the typed text. A cancelled
    // dialog returns null and changes nothing.
    reductionSelectButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        String selection = JOptionPane.showInputDialog("Selection:");
        if (selection != null) {
          matrix = source.clone();
          matrix.selectFromIDs(selection);
          writeMatrix();
          writeCell();
          writeSegment();
        }
      }
    });
    
    // Runs testUPs on every segment of every cell in rows N-2 down to 1, where N is
    // matrix.matrix.length, so the top row and row 0 are not visited. For row r it visits columns
    // 0 to N-1-r; with N = 4 that is row 2 columns 0–1, then row 1 columns 0–2. One failure marks
    // the run failed, but every segment is still tested, and the verdict goes to standard output
    // only.
    testButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean result = true;
        for (int r = matrix.matrix.length - 2; r > 0; r--) {
          for (int c = 0; c < matrix.matrix.length - r; c++) {
            MatrixCell cell = matrix.matrix[c][r];
            for (Segment s : cell.segments) {
              if (! matrix.testUPs(s)) {
                result = false;
              }
            }
          }
        }
        if (result) {
          System.out.println("Test passed");
        } else {
          System.out.println("Test failed");
        }
      }
    });
    
    // Selects the whole current cell in the working matrix, then redraws all three areas.
    selectCellButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        matrix.matrix[currentCellIndex.column][currentCellIndex.row].select();
        writeMatrix();
        writeCell();
        writeSegment();
      }
    });


    // Clears the whole current cell in the working matrix, then redraws all three areas.
    clearCellButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        matrix.matrix[currentCellIndex.column][currentCellIndex.row].clear();
        writeMatrix();
        writeCell();
        writeSegment(); 
      }
    });
    
    
    // Moves up one row, then pulls column down to N-1-row, the last column that row has. For
    // example, with N = 5, row 1 column 3 moves to row 2 column 2. The segment index is reset only
    // after writeCell has rebuilt currentSegments.
    upButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentCellIndex.row < matrix.matrix.length - 1) {
          currentCellIndex.row++;
          currentCellIndex.column = (byte) Math.min(currentCellIndex.column, matrix.matrix.length - 1 - currentCellIndex.row);
          writeCell();
          currentSegmentIndex = 0;
          writeSegment(); 
        }
      }
    });


    // No column check is needed here: under the range that Up enforces, row r-1 has one more
    // column than row r, so the current column stays valid.
    downButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentCellIndex.row > 0) {
          currentCellIndex.row--;
          writeCell();
          currentSegmentIndex = 0;
          writeSegment(); 
        }
      }
    });

    
    // The upper bound comes from matrix.matrix[row].length, which this code uses as the number of
    // cells in that row, the same count writeMatrix loops over.
    forwardButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentCellIndex.column < matrix.matrix[currentCellIndex.row].length - 1) {
          currentCellIndex.column++;
          writeCell();
          currentSegmentIndex = 0;
          writeSegment(); 
        }
      }
    });

    
    backButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentCellIndex.column > 0) {
          currentCellIndex.column--;
          writeCell();
          currentSegmentIndex = 0;
          writeSegment(); 
        }
      }
    });


    // Redraws even at the first segment, when the index cannot move any lower.
    prevButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentSegmentIndex > 0) {
          currentSegmentIndex--;
        }
        writeSegment();
      }
    });

    // With an empty segment array the bound is -1, so the index stays at 0.
    nextButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        if (currentSegmentIndex < currentSegments.length - 1) {
          currentSegmentIndex++;
        }
        writeSegment();
      }
    });
    
    // Acts on the segment object held in the snapshot array; the redraw then re-reads the cell so
    // the tables show the new state.
    selectSegButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        currentSegments[currentSegmentIndex].select();
        writeMatrix();
        writeCell();
        writeSegment();
      }
    });
    
    
    // After the delete, writeCell rebuilds the array and writeSegment pulls the index back if it
    // now points past the end, for example from 4 to 3 when the last of five segments is removed.
    deleteSegButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        currentSegments[currentSegmentIndex].delete();
        writeMatrix();
        writeCell();
        writeSegment();
      }
    });
    
    
    // Applies the possibility chosen in upsTable to the current segment. This needs a selected
    // harmony row with a non-null ups set and a selected possibility row; if any of these is
    // missing, nothing happens.
    upSelectButton.addActionListener(new ActionListener() {
        @Override
      public void actionPerformed(ActionEvent e) {
        int i = harmoniesTable.getSelectedRow();
        if (i >= 0) {
          Harmony h = currentHarmonies[i];
          if (h != null) {
            UrsatzPossibilitySet ups = h.ups;
            if (ups != null) {
              i = upsTable.getSelectedRow();
              if (i >= 0) {
                // Column 0 holds the From value. The values 0 and -1 are the marker rows that
                // UPsTable appends when nSUParents or nSUIParents() is positive, and they map to
                // selectUP(null, false) and selectUP(null, true).
                int n = (Integer)upsTable.getValueAt(i, 0);
                if (n == 0) {
                  currentSegments[currentSegmentIndex].selectUP(null, false);
                } else if (n == -1) {
                  currentSegments[currentSegmentIndex].selectUP(null, true);
                } else {
                  UrsatzPossibility up = null;
                  // Calls the iterator's next i + 1 times to reach the possibility shown in table
                  // row i, which depends on UPsTable having filled its rows in the same iteration
                  // order. For i = 2 the loop runs three times and ends on the third possibility.
                  Iterator<UrsatzPossibility> upI = ups.iterator();
                  while (i-- >= 0) {
                    if (upI.hasNext()) {
                      up = upI.next();
                    } else {
                      up = null;
                    }
                  }
                  currentSegments[currentSegmentIndex].selectUP(up, false);
                }
                writeMatrix();
                writeCell();
                writeSegment();
              }
            }
          }
        }
      }
    });
    
    
    // Pressing Enter in the ID field jumps to the segment in the current cell whose id matches the
    // typed number.
    segmentIDField.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          int n = Integer.parseInt(segmentIDField.getText());
          for (int i = 0; i < currentSegments.length; i++) {
            if (n == currentSegments[i].id) {
              currentSegmentIndex = i;
              writeSegment();
              return;
            }
          }
        } catch (NumberFormatException ex) {}
        // Reached when the text is not a number or no segment in the cell has that id; the field
        // then reverts to the id of the segment still shown.
        segmentIDField.setText(String.valueOf(currentSegments[currentSegmentIndex].id));
      }
    });
    
    hListener = new HarmonyChangeListener();
  }
  
  
  /**
   * Table model listing every distinct note in a cell's segments, next to the share of those
   * segments that contain it, rounded to a whole percent.
   */
  class CellTable extends AbstractTableModel {
    
    Object[] sns;
    int[] pcntg;
    
    CellTable (MatrixCell cell) {
      if (cell == null) {
        sns = new SNote[0];
        pcntg = new int[0];
      } else {
        // The notes are sorted so that, after the reversed indexing in getValueAt, the note that
        // sorts last appears first.
        sns = cell.segments.allSNotes();
        Arrays.sort(sns);
        if (sns.length == 0) {
          pcntg = new int[0];
        } else {
          int nSegs = cell.segments.size();
          pcntg = new int[sns.length];
          // Counts, for each distinct note, how many segments of the cell contain it; the
          // percentages are worked out from these counts in the next loop.
          for (Segment seg : cell.segments) {
            for (int i = 0; i < sns.length; i++) {
              if (seg.sNotes.contains((SNote)sns[i])) {
                pcntg[i]++;
              }
            }
          }
          for (int i = 0; i < sns.length; i++) {
            // With 3 segments and a note found in 2 of them, 2 * 100 / 3 = 66.67, which rounds to
            // 67.
            pcntg[i] = (int)Math.round(((double)pcntg[i])*100./(double)nSegs);
          }
        }
      }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return SNote.class;
        default:
          return Integer.class;    
      }
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "Notes";
        default:
          return "%";    
      }      
    }

    @Override
    public int getRowCount() {
      return sns.length;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          // Both columns use the same reversed index, so each percentage stays on the row of its
          // own note.
          return sns[sns.length - rowIndex - 1];
        case 1:
          return pcntg[pcntg.length - rowIndex - 1];
        default:
          return null;
      }
    }
    
  }
  
  
  /**
   * One-column table of the notes of a single segment, sorted and shown last-first like CellTable;
   * a null segment gives no rows.
   */
  class SegTable extends AbstractTableModel {
    
    SNote[] sns;
    
    SegTable (Segment seg) {
      if (seg == null) {
        sns = new SNote[0];
      } else {
        sns = seg.sNotes.toArray();
        Arrays.sort(sns);
      }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return SNote.class;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return "Notes";
    }

    @Override
    public int getRowCount() {
      return sns.length;
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        return sns[sns.length - rowIndex - 1];
      }
      return null;
    }
    
  }
  
  
  /**
   * Lists the harmonies in a segment's childPairMap with their best overall scores. Its
   * constructor overwrites the outer currentHarmonies field, which getRowCount and getValueAt
   * read, so only the most recently built HarmonyTable shows matching data.
   */
  class HarmonyTable extends AbstractTableModel {
    
    Segment segment;
    
    HarmonyTable(Segment seg) {
      segment = seg;
      if (seg == null || seg.childPairMap == null) {
        currentHarmonies = new Harmony[0];
      } else {
        currentHarmonies = seg.childPairMap.harmonies().toArray(new Harmony[0]);
      }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return PitchClassSet.class;
        default:
          return String.class;
      }
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "Harmony PCs";
        default:
          return "Best score";
      }
    }

    @Override
    public int getRowCount() {
      return currentHarmonies.length;
    }

    @Override
    public int getColumnCount() { 
      return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return currentHarmonies[rowIndex];
        default:
          // Formats the score to at most three decimals, so 0.5 shows as "0.5" and 1.23456 as
          // "1.235"; the result is a String, matching the column class.
          return new DecimalFormat("0.###").format(currentHarmonies[rowIndex].bestOverallScore);
      }
    }
  }

  
  /**
   * Lists the reduction records that seg.childPairMap holds under harmony h, with the pre-context,
   * inheritance, post-context, the ids of both child segments and the score. A null h gives no
   * rows, while a non-null h requires seg and its childPairMap to be non-null.
   */
  class ReductionRecordsTable extends AbstractTableModel {
    
    Segment segment;
    Harmony harmony;
    ReductionRecord[] rrs;
    
    ReductionRecordsTable (Segment seg, Harmony h) {
      harmony = h;
      segment = seg;
      if (h == null) {
        rrs = new ReductionRecord[0];
      } else {
        ReductionRecordSet rrs1 = seg.childPairMap.get(h);
        // A harmony with no records in the map yields an empty table.
        if (rrs1 == null) {
          rrs = new ReductionRecord[0];
        } else {
          rrs = rrs1.toArray(new ReductionRecord[0]);
        }
      }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return PitchSet.class;
        case 1:
          return Inheritance.class;
        case 2:
          return PitchSet.class;
        case 3:
          return Integer.class;
        case 4:
          return Integer.class;
        default:
          return Double.class;
      }
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "Pre-context";
        case 1:
          return "Inheritance";
        case 2:
          return "Post-context";
        case 3:
          return "1st child";
        case 4:
          return "2nd child";
        default:
          return "score";
      }
    }

    @Override
    public int getRowCount() {
      return rrs.length;
    }

    @Override
    public int getColumnCount() {
      return 6;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return rrs[rowIndex].precontext();
        case 1:
          return rrs[rowIndex].inheritance();
        case 2:
          return rrs[rowIndex].postcontext();
        case 3:
          return rrs[rowIndex].segmentPair.firstSegment.id;
        case 4:
          return rrs[rowIndex].segmentPair.secondSegment.id;
        default:
          return rrs[rowIndex].score;
      }
    }
  }
  
  
  /**
   * Shows each ursatz possibility of a harmony as From and To scale degrees, followed by up to two
   * marker rows. A 0 row appears when nSUParents is positive and a -1 row when nSUIParents() is
   * positive; upSelectButton turns these rows into its two null selections.
   */
  class UPsTable extends AbstractTableModel {
    
    Harmony harmony;
    int[] fromArray;
    int[] toArray;
    
    UPsTable(Harmony h) {
      
      harmony = h;    
      if (h == null || h.ups == null) {
        fromArray = new int[0];
        toArray   = new int[0];
      } else {
        // For example, with 3 possibilities and both counts positive, the arrays hold 5 entries:
        // rows 0–2 are the possibilities, row 3 is 0 and row 4 is -1.
        int i = 0;
        int n = h.ups.size();
        if (h.ups.nSUParents > 0) {
          if (h.ups.nSUIParents() > 0) {
            fromArray = new int[n + 2];
            toArray   = new int[n + 2];
            fromArray[n] = 0;
            toArray[n]   = 0;
            fromArray[n + 1] = -1;
            toArray[n + 1]   = -1;
          } else {
            fromArray = new int[n + 1];
            toArray   = new int[n + 1];
            fromArray[n] = 0;
            toArray[n]   = 0;
          }
        } else if (h.ups.nSUIParents() > 0) {
          fromArray = new int[n + 1];
          toArray   = new int[n + 1];
          fromArray[n] = -1;
          toArray[n]   = -1;          
        } else {
          fromArray = new int[n];
          toArray   = new int[n];          
        }
        // Fills rows from index 0 in iteration order, ahead of the marker rows already placed at
        // the end.
        for (UrsatzPossibility up : h.ups) {
          fromArray[i] = convertUPval(up.first());
          toArray[i++] = convertUPval(up.last());
        }
      }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return Integer.class;
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "From";
        default:
          return "To";
      }
    }

    @Override
    public int getRowCount() {
      return fromArray.length;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return fromArray[rowIndex];
        default:
          return toArray[rowIndex];
      }
    }
      
    /**
     * Maps a pitch value to a scale degree from 1 to 7 relative to the static tonic held by
     * Tonality. Semitone offsets 0→1, 1–2→2, 3–4→3, 5–6→4, 7→5, 8–9→6 and 10–11→7. With tonic 2,
     * the value 9 gives offset 7 and degree 5, and the value 14 gives 12, then 0, then degree 1.
     */
    int convertUPval(int n) {
      n -= Tonality.tonicPC.toInt();
      // The reduction only works downward, so an offset below zero stays negative and falls
      // through to the default result of 0.
      while (n > 11) {
        n -= 12;
      }
      switch (n) {
        case 0:
          return 1;
        case 1:
        case 2:
          return 2;
        case 3:
        case 4:
          return 3;
        case 5:
        case 6:
          return 4;
        case 7:
          return 5;
        case 8:
        case 9:
          return 6;
        case 10:
        case 11:
          return 7;
        default:
          return 0;
      }
    }
  }
  
  
  /**
   * Refills the reduction-record and possibility tables for whichever harmony row is now selected
   * in the harmonies table.
   */
  class HarmonyChangeListener implements ListSelectionListener {
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
      
      // Skips intermediate events while the selection is still changing, so the tables are rebuilt
      // only once per final selection.
      if (e.getValueIsAdjusting()) return;
      int i = harmoniesTable.getSelectedRow();
      
      // A row of -1 means nothing is selected; the two tables then keep whatever they already
      // show.
      if (i >= 0) {
        Harmony h = currentHarmonies[i];
        reductionRecordsTable.setModel(new ReductionRecordsTable(currentSegments[currentSegmentIndex],h));
        upsTable.setModel(new UPsTable(h));
      }     
    }   
  }
  
  
  /**
   * Reads only the five sharp buttons: because each enharmonic pair shares a ButtonGroup, a sharp
   * that is off means its flat is on. It then redraws every display under the new names.
   */
  class pcButtonListener implements ActionListener {
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
      setPCNames(Cs.isSelected(), Ds.isSelected(), Fs.isSelected(), Gs.isSelected(), As.isSelected());
      
      writeMatrix();
      writeCell();
      writeSegment();
      
    }
  }
  
  
  /**
   * Gives all the buttons the largest preferred width and height found among them, and fixes it as
   * their minimum and maximum too, so that a Box can neither stretch nor shrink them. Sizes of
   * 60×25 and 48×27 both become 60×27.
   */
  void equalSizeButtons(JButton ... buttons) {
    Dimension maxD = new Dimension(0,0);
    for (JButton button : buttons) {
      // The margin is set before measuring, so each preferred size reflects the narrower insets.
      button.setMargin(new Insets(2,4,2,4));
      Dimension d = button.getPreferredSize();
      maxD = new Dimension(Math.max(d.width, maxD.width), Math.max(d.height, maxD.height));
    }
    for (JButton button : buttons) {
      button.setPreferredSize(maxD);
      button.setMinimumSize(maxD);
      button.setMaximumSize(maxD);
    }
  }
  
  
  /**
   * Builds a 2-pixel empty gap, an etched line and another 2-pixel gap inside it, the border used
   * for every control group.
   */
  CompoundBorder makeBorder() {
    return BorderFactory.createCompoundBorder(
         BorderFactory.createCompoundBorder(
             BorderFactory.createEmptyBorder(2,2,2,2),
             BorderFactory.createEtchedBorder()),
      BorderFactory.createEmptyBorder(2,2,2,2));    
  }
  
  
  /**
   * Renders the whole working matrix as monospaced text, top row first. Each cell takes a
   * 13-character column: a header giving its start column, its end column c+row (left out on row
   * 0) and its duration, then one line per distinct note, with a right-aligned percentage of the
   * cell's segments that hold it and the note name.
   */
  void writeMatrix() {
    if (matrixValid) {
     List<StringBuilder> lines = new ArrayList<StringBuilder>();
     lines.add(new StringBuilder());
     // line0 indexes the current row's header line within lines, and lineN walks the note lines
     // below it.
     int line0 = 0;
     for (int row = matrix.matrix.length - 1; row >= 0; row--) {
       int lineN = line0 + 1;
           if(line0 > lines.size() - 1) lines.add(new StringBuilder());
       // The row title ends in a newline inside the same builder, so the cell headers print on the
       // text line after it.
       lines.get(line0).append("Row " + row + "\n");
       for (int col = 0; col < matrix.matrix[row].length; col++) {
         MatrixCell cell = matrix.matrix[col][row];
           if(line0 > lines.size() - 1) lines.add(new StringBuilder());
         // Row 2, column 1 with duration 4 gives "1-3 4"; on row 0 the same column gives "1 4".
         String s = Integer.toString(col) + ((row > 0) ? "-" + Integer.toString(col + row) : "") + " " + Integer.toString(cell.duration);
         int sL = s.length();
         StringBuilder sb = lines.get(line0);
         sb.append(s);
         while (sL++ < 13) sb.append(" ");
         SNote[] sns = cell.segments.allSNotes();
         Arrays.sort(sns);
         int nSegs = cell.segments.size();
         int[] pcntg = new int[sns.length];
         for (Segment seg : cell.segments) {
           for (int i = 0; i < sns.length; i++) {
             if  (seg.sNotes.contains((SNote)sns[i])) pcntg[i]++;
           }
         }
         for (int i = 0; i < sns.length; i++) {
           pcntg[i] = (int)Math.round(((double)pcntg[i])*100./(double)nSegs);
         }
         lineN = line0 + 1;
         for (int i = sns.length - 1; i >= 0; i--) {
           // A note line that does not exist yet starts with 13 spaces for each earlier column, so
           // this column lines up under its own header.
           if (lineN > lines.size() - 1) {
             sb = new StringBuilder();
             for (int j = 0; j < col; j++) sb.append("             ");
             lines.add(sb);
           } else sb = lines.get(lineN);
           s = Integer.toString(pcntg[i]);
           sL = s.length();
           while (sL++ < 3) sb.append(" ");
           sb.append(s + " ");
           s = sns[i].toString();
           sL = s.length();
           sb.append(s);
           while (sL++ < 9) sb.append(" ");
           lineN++;
         }
         // Lines below this cell's last note get 13 spaces, so later columns stay aligned with
         // their headers.
         while (lineN <= lines.size() - 1) {
           lines.get(lineN++).append("             ");
         }
       }
       // After the padding loop lineN equals lines.size(), so the next row's title begins on a
       // fresh line.
       line0 = lineN;
     }
     StringBuilder sb = new StringBuilder();
     for (StringBuilder sb2 : lines) {
       sb.append(sb2.toString() + "\n");
     }
     matrixPrintout.setText(sb.toString());
    } else {
      // Shown while showMatrix's clone is still being prepared.
      matrixPrintout.setText("Preparing matrix ...");
    }
  }
  
  
  /**
   * Updates the row and column fields, the cell's note table and currentSegments. Without a valid
   * matrix it clears the table and sets currentSegments to null, which writeSegment treats as
   * having no cell.
   */
  void writeCell() {
    if (matrixValid) {
      rowField.setText(Integer.toString(currentCellIndex.row));
      // Shows the column as the span c-(c+row), the same label that writeMatrix uses in its cell
      // headers.
      columnField.setText(Integer.toString(currentCellIndex.column) + ((currentCellIndex.row > 0) ? "-" + (currentCellIndex.column + currentCellIndex.row) : ""));
      cellNotesTable.setModel(new CellTable(matrix.matrix[currentCellIndex.column][currentCellIndex.row]));
      updateCurrentSegments();
    } else {
      cellNotesTable.setModel(new CellTable(null));
      currentSegments = null;
    }
  }
  
  
  void updateCurrentSegments() {
    MatrixCell cell = matrix.matrix[currentCellIndex.column][currentCellIndex.row];
    currentSegments = cell.segments.toArray(new Segment[cell.segments.size()]);  
  }
  
  
  /**
   * Fills the segment area from currentSegments and currentSegmentIndex, in one of three states. A
   * null array clears everything, including the total. An empty array shows a total of 0 and
   * disables the buttons. Otherwise it shows the indexed segment with its harmonies, and with the
   * records and possibilities of its first harmony.
   */
  void writeSegment() {
    if (currentSegments != null) {
      segmentTotField.setText(Integer.toString(currentSegments.length));
      if (currentSegments.length > 0) {
        // Pulls the index back when the array has shrunk, for example from 4 to 2 when only 3
        // segments remain; the index stays at 0 or above because the array is not empty here.
        while (currentSegmentIndex >= currentSegments.length) {
          currentSegmentIndex--;
        }
        Segment seg = currentSegments[currentSegmentIndex];
        // The segment number is shown counting from 1, while the index counts from 0.
        segmentNoField.setText(Integer.toString(currentSegmentIndex + 1));
        segmentIDField.setText(Integer.toString(seg.id));
        segmentScoreField.setText(new DecimalFormat("0.###").format(seg.getBestOverallScore()));
        segmentNotesTable.setModel(new SegTable(seg));
        harmoniesTable.setModel(new HarmonyTable(seg));
        selectSegButton.setEnabled(true);
        deleteSegButton.setEnabled(true);
        upSelectButton.setEnabled(true);
        
        // Single selection matches how hListener and upSelectButton each read one selected row.
        harmoniesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        harmoniesTable.getSelectionModel().addListSelectionListener(hListener);
        if (currentHarmonies.length > 0) {
          // Selecting row 0 means the first harmony is shown without a click, and upSelectButton
          // finds a harmony row already selected.
          harmoniesTable.setRowSelectionInterval(0,0);
          // Indexes currentHarmonies[0] only when it is non-empty. HarmonyTable sets that array
          // to length 0 when the segment has no childPairMap.
          reductionRecordsTable.setModel(new ReductionRecordsTable(currentSegments[currentSegmentIndex], currentHarmonies[0]));
          upsTable.setModel(new UPsTable(currentHarmonies[0]));
        } else {
          // A segment without harmonies leaves both dependent tables empty.
          reductionRecordsTable.setModel(new ReductionRecordsTable(null, null));
          upsTable.setModel(new UPsTable(null));
        }
        
      } else {
        
        segmentNotesTable.setModel(new SegTable(null));
        harmoniesTable.setModel(new HarmonyTable(null));
        reductionRecordsTable.setModel(new ReductionRecordsTable(null, null));
        upsTable.setModel(new UPsTable(null));
        
        segmentNoField.setText("");
        segmentIDField.setText("");
        segmentScoreField.setText("");
        selectSegButton.setEnabled(false);
        deleteSegButton.setEnabled(false);
        upSelectButton.setEnabled(false);
      }
    } else {
      segmentNoField.setText("");
      segmentTotField.setText("");
      segmentIDField.setText("");
      segmentScoreField.setText("");
      segmentNotesTable.setModel(new SegTable(null));
      harmoniesTable.setModel(new HarmonyTable(null));
      reductionRecordsTable.setModel(new ReductionRecordsTable(null, null));
      upsTable.setModel(new UPsTable(null));
      selectSegButton.setEnabled(false);
      deleteSegButton.setEnabled(false);
      upSelectButton.setEnabled(false);
    }
  }
  
 
  /**
   * Expects the starting folder as args[0]; the window opens without a matrix, and one is chosen
   * with Load.
   */
  public static void main(String[] args) {
    
    ReductionInspector reductioninspector = new ReductionInspector("empty", args[0]);
    reductioninspector.setVisible(true);

  }
  
  
  /**
   * Clears matrixValid, then clones source on a SwingWorker background thread and resets the cell
   * and segment positions. done() runs on the event thread, where it stores the clone, sets
   * matrixValid and redraws. Until then, any write calls show placeholders, and a failed clone is
   * only logged, which leaves matrixValid false.
   */
  void showMatrix() {
    matrixValid = false;
    new SwingWorker<ReductionMatrix, Void>() {

      @Override
      protected ReductionMatrix doInBackground() throws Exception {
        // The working matrix is a clone, so edits leave the loaded source as it was for Select.
        ReductionMatrix result = source.clone();
        // The pair is built from (N-1, 0), where N is the clone's row count. Whichever field each
        // value lands in, it names a cell that exists: the single cell of row N-1, or column N-1
        // of row 0.
        currentCellIndex = new IndexPair((byte)(result.matrix.length - 1),0);
        currentSegmentIndex = 0;
        return result;
      }

      @Override
      protected void done() {
        try {
          matrix = get();
          // Set before the write calls, which check it before reading matrix.
          matrixValid = true;
          writeMatrix();
          writeCell();
          writeSegment();
        } catch (InterruptedException ex) {
          Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
          Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }.execute();
  }
  
  
  /**
   * Sets the five pairs from settings[0] to settings[4], in the order C#/Db, D#/Eb, F#/Gb, G#/Ab
   * and A#/Bb, where true picks the sharp; the array needs at least five entries. It renames the
   * pitch classes but does not redraw the tables or the printout.
   */
  public void setPCSpelling(boolean[] settings) {
          Cs.setSelected(settings[0]);
          Ds.setSelected(settings[1]);
          Fs.setSelected(settings[2]);
          Gs.setSelected(settings[3]);
          As.setSelected(settings[4]);
          
          // Both halves of each pair are set, so the radio buttons always agree with the chosen
          // setting.
          Df.setSelected(!settings[0]);
          Ef.setSelected(!settings[1]);
          Gf.setSelected(!settings[2]);
          Af.setSelected(!settings[3]);
          Bf.setSelected(!settings[4]);
          
          setPCNames(Cs.isSelected(), Ds.isSelected(), Fs.isSelected(), Gs.isSelected(), As.isSelected());
          
  }
  
  /**
   * Names C#, D#, F#, G# and A# with sharps where the flags are set, and with flats elsewhere.
   */
  static void setPCNames(boolean cs, boolean ds, boolean fs, boolean gs, boolean as) {
    // The array is indexed by pitch class from C = 0 to B = 11; only the five black-key entries
    // depend on the flags.
    PitchClass.setPCNames(
        new String[] {"C",
            cs ? "C#" : "Db", "D",
            ds ? "D#" : "Eb", "E", "F",
            fs ? "F#" : "Gb", "G",
            gs ? "G#" : "Ab", "A",
            as ? "A#" : "Bb", "B"});
  }

}
