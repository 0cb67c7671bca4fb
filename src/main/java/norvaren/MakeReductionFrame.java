/*
 * A Swing window for turning a piece written as text into a ReductionMatrix, reducing it under
 * user-set limits, and then viewing or saving the result. The Load and Save Piece buttons move the
 * source text between files and the left text area. Make Reduction snapshots that text and the six
 * limit fields into a Reducer worker, which parses and reduces off the event thread and writes
 * progress through a PrintWriter into the lower output area. The worker stores its result in the
 * shared matrix field, which the display and save-reduction handlers then read. While a worker
 * runs, the same button cancels it by clearing the matrix's reducing flag, and done() restores the
 * button and clears the reducer field.
 */
package norvaren;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

public class MakeReductionFrame extends javax.swing.JFrame {
	// Data fields
	ReductionMatrix matrix = null;
	/**
	 * When the frame is built with an inspector, later Display Reduction presses reuse that window
	 * instead of opening a new one.
	 */
	ReductionInspector inspector = null;
	/**
	 * Non-null exactly while a worker is in progress; reduceButtonActionPerformed uses it to pick
	 * between starting and cancelling.
	 */
	Reducer reducer;
	int count = 1;
	/**
	 * Shared by all four file choosers, so each dialog opens where the last approved one was; null
	 * lets JFileChooser use its default directory.
	 */
	File currentDirectory = null;

	public MakeReductionFrame() {
		super("MakeReductionFrame");
		initComponents();
		// This runs after initComponents has called pack, so the fixed 800 by 600 size replaces
		// the packed size.
		setSize(800, 600);
	}

	/**
	 * Chains to the no-argument constructor first, so all components exist before the inspector is
	 * stored.
	 */
	public MakeReductionFrame(ReductionInspector reductionInspector) {
		this();
		inspector = reductionInspector;
	}

	public MakeReductionFrame(String dir) {
		this();
		// An empty string leaves currentDirectory null, so the choosers start in their default
		// directory rather than in a File built from "".
		if (!dir.equals("")) {
			currentDirectory = new File(dir);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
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
		displayReductionButton = new JButton();
		saveReductionButton = new JButton();

		// Closing this frame ends the whole application, not just the window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Limits"));

		maxSegSizeLabel.setText("Maximum Segment Size");

		maxVoiceJunctText.setColumns(5);
		maxVoiceJunctText.setHorizontalAlignment(SwingConstants.TRAILING);
		// The limit fields start at 4, 2, 9, 0.33, 8 and 1; the numbers are boxed as Integer
		// except 0.33, which is a Double, so the worker reads all of them through Number.
		maxVoiceJunctText.setValue(2);

		maxVoiceJunctLabel.setText("Maximum Voices Joining/Splitting");

		maxSegSizeText.setColumns(5);
		maxSegSizeText.setHorizontalAlignment(SwingConstants.TRAILING);
		maxSegSizeText.setValue(4);

		maxDivisionText.setColumns(5);
		maxDivisionText.setHorizontalAlignment(SwingConstants.TRAILING);
		maxDivisionText.setValue(9);

		maxDivisionLabel.setText("Maximum Duration Division");

		minDurationRatioLabel.setText("Minimum Duration Ratio");

		minDurationRatioText.setColumns(5);
		minDurationRatioText.setHorizontalAlignment(SwingConstants.TRAILING);
		minDurationRatioText.setValue(0.33D);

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
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addComponent(maxSyncopationLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 142, Short.MAX_VALUE)
				.addComponent(maxSyncopationText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addComponent(maxDurationRatioLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 167, Short.MAX_VALUE)
				.addComponent(maxDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addComponent(minDurationRatioLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 171, Short.MAX_VALUE)
				.addComponent(minDurationRatioText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(maxSegSizeLabel)
					.addComponent(maxDivisionLabel)
					.addComponent(maxVoiceJunctLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 115, Short.MAX_VALUE)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(maxVoiceJunctText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(maxSegSizeText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(maxDivisionText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

		));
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

		reduceButton.setText("Make Reduction");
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

		displayReductionButton.setText("Display Reduction");
		displayReductionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				displayReductionButtonActionPerformed(evt);
			}
		});

		saveReductionButton.setText("Save Reduction ...");
		saveReductionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveReductionButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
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
							.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
									.addComponent(saveOutputButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(reduceButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(displayReductionButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(saveReductionButton, GroupLayout.PREFERRED_SIZE, 105, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 156, Short.MAX_VALUE))
							.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 552, Short.MAX_VALUE)))
				.addContainerGap())
		);

		// Gives all six buttons the same width; the vertical call further down does the same for
		// height.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {displayReductionButton, loadButton, reduceButton, saveButton, saveOutputButton, saveReductionButton});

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
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(reduceButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
							.addComponent(displayReductionButton))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(saveOutputButton)
							.addComponent(saveReductionButton))
						.addGap(6, 6, 6))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 377, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
				.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
				.addContainerGap())
		);

		layout.linkSize(SwingConstants.VERTICAL, new Component[] {displayReductionButton, loadButton, reduceButton, saveButton, saveOutputButton, saveReductionButton});

		// Sizes the frame to the layout's preferred sizes, which the constructor then overrides.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void reduceButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_reduceButtonActionPerformed
		// A null reducer means no run is in progress, so this press starts one; otherwise the
		// button is showing "Cancel".
		if (reducer == null) {
			// Save and display stay disabled until done() sees a run complete, so neither can act
			// on a matrix the worker is still changing.
			saveReductionButton.setEnabled(false);
			displayReductionButton.setEnabled(false);
			// The constructor reads the text and limits on this event thread; execute then runs
			// doInBackground on a worker thread and returns at once.
			reducer = new Reducer(new PrintWriter(new TextAreaWriter(outputArea)));
			try {
				reducer.execute();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, ex);
			}

		} else { // Cancel
			// Clears the reducing flag that doInBackground set to true just before calling reduce;
			// this branch sends no other signal to the worker.
			matrix.reducing = false;
		}
	}// GEN-LAST:event_reduceButtonActionPerformed

	private void saveOutputButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_saveOutputButtonActionPerformed
		FileWriter f = null;
		JFileChooser chooser;
		if (currentDirectory == null) {
			chooser = new JFileChooser();
		} else {
			chooser = new JFileChooser(currentDirectory);
		}
		// Save Output writes the whole text of the lower area, including the progress lines the
		// Reducer printed there.
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				// Remembering the folder before opening the file means the next dialog opens there
				// even if the write fails.
				currentDirectory = chooser.getCurrentDirectory();
				// FileWriter creates the file or truncates an existing one, then writes the text
				// in the platform's default encoding.
				f = new FileWriter(chooser.getSelectedFile());
				f.write(outputArea.getText());
				f.close();
			} catch (IOException ex) {
				// The finally block below still runs after this dialog and closes the writer if
				// the write threw before reaching close.
				JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (f != null) {
						f.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}// GEN-LAST:event_saveOutputButtonActionPerformed

	private void loadButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_loadButtonActionPerformed
		FileReader f = null;
		JFileChooser chooser;
		if (currentDirectory == null) {
			chooser = new JFileChooser();
		} else {
			chooser = new JFileChooser(currentDirectory);
		}
		// Same chooser setup as the save handlers, but with an open dialog, so the chosen file
		// must be read.
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				currentDirectory = chooser.getCurrentDirectory();
				f = new FileReader(chooser.getSelectedFile());
				// The file is copied in chunks of up to 32 chars; a 70-char file gives reads of
				// 32, 32 and 6, then -1 ends the loop.
				char[] buffer = new char[32];
				int charsRead;
				// The area is cleared only after the file opened, so a file that cannot be opened
				// leaves the old text in place.
				sourceText.setText("");
				do {
					charsRead = f.read(buffer);
					if (charsRead != -1) {
						// Only the first charsRead chars of the buffer are used, since a short
						// final read leaves stale chars behind them.
						sourceText.append(new String(buffer, 0, charsRead));
					}
				} while (charsRead != -1);
				f.close();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (f != null) {
						f.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}// GEN-LAST:event_loadButtonActionPerformed

	private void saveButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_saveButtonActionPerformed
		FileWriter f = null;
		JFileChooser chooser;
		if (currentDirectory == null) {
			chooser = new JFileChooser();
		} else {
			chooser = new JFileChooser(currentDirectory);
		}
		// Saves the source area as typed, so a piece can be edited here and saved without running
		// a reduction.
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				currentDirectory = chooser.getCurrentDirectory();
				f = new FileWriter(chooser.getSelectedFile());
				// Writes the current text of the source area, not the text the last Reducer
				// snapshotted.
				f.write(sourceText.getText());
				f.close();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (f != null) {
						f.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}// GEN-LAST:event_saveButtonActionPerformed

	private void displayReductionButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_displayReductionButtonActionPerformed
		// Both checks are needed: matrix stays null until a parse succeeds, and a parsed matrix
		// may not be reduced yet, for example while a run is still going.
		if (matrix != null && matrix.reduced) {
			if (inspector == null) {
				// First display opens a new inspector on this matrix; later presses reuse it.
				inspector = new ReductionInspector(matrix);
				inspector.setVisible(true);
			} else {
				// Reusing the inspector means pointing it at the newest matrix, renaming its title
				// after the matrix, and asking it to redraw.
				inspector.source = matrix;
				inspector.setTitle("Reduction Inspector -- " + matrix.name);
				inspector.showMatrix();
			}
		} else {
			JOptionPane.showMessageDialog(this, "There is no reduction to display", "No reduction", JOptionPane.INFORMATION_MESSAGE);
		}
	}// GEN-LAST:event_displayReductionButtonActionPerformed

	private void saveReductionButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_saveReductionButtonActionPerformed
		// Only null is checked here, so whatever matrix the last successful parse stored can be
		// saved, whether or not it has been reduced.
		if (matrix == null) {
			JOptionPane.showMessageDialog(this, "There is no reduction to save", "No reduction", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JFileChooser chooser;
		if (currentDirectory == null) {
			chooser = new JFileChooser();
		} else {
			chooser = new JFileChooser(currentDirectory);
		}
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			DataOutputStream output = null;
			try {
				File file = chooser.getSelectedFile();
				currentDirectory = chooser.getCurrentDirectory();
				// The reduction is saved as binary data through DataOutputStream; its layout is
				// whatever ReductionMatrix.write emits.
				output = new DataOutputStream(new FileOutputStream(file));
				// The matrix field was checked for null before the dialog was shown.
				matrix.write(output);
				// A line is appended to the output area so the saved file name shows up beside the
				// reduction's progress lines.
				outputArea.append("Reduction written to " + file.getName() + "\n");
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
			} finally {
				try {
					if (output != null) {
						// The stream is closed only here in finally, so it is released whether
						// write succeeded or threw.
						output.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}// GEN-LAST:event_saveReductionButtonActionPerformed

	public static void main(String args[]) {
		// The frame is built and shown on the event dispatch thread, as Swing components require.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The first command-line argument becomes the starting directory; passing ""
				// leaves it unset.
				new MakeReductionFrame(args[0]).setVisible(true);
			}
		});
	}

	/**
	 * Runs the reduction off the event thread so the frame stays responsive. The non-null reducer
	 * field marks a run in progress; done() clears it, and reduceButton uses it to
	 * choose between starting a run and cancelling one.
	 */
	class Reducer extends SwingWorker<ReductionMatrix, Void> {
		/**
		 * Progress text from reduce goes here; it wraps a TextAreaWriter built on outputArea.
		 */
		PrintWriter output;
		/**
		 * A copy of the source text taken when the worker was made, so edits typed during a run do
		 * not affect it.
		 */
		String text;
		/**
		 * Held as Number because the formatted fields may hold Integer or Double; the clamping in
		 * doInBackground may replace these with boxed ints.
		 */
		Number segSize, voiceJunct, division, minRatio, maxRatio, syncopation;

		Reducer(PrintWriter writer) {
			output = writer;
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

		@Override
		protected ReductionMatrix doInBackground() {
			Scanner scanner = new Scanner(text);
			try {
				// The parsed matrix goes straight into the frame's shared field, which the display
				// and save handlers read later.
				matrix = ReductionMatrix.fromVText(new Scanner(text));
			} catch (MusicDataFormatException ex) {
				// This runs on the worker thread, so the error dialog is handed to the event
				// thread; returning null leaves the matrix field holding whatever an earlier run
				// stored.
				EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(MakeReductionFrame.this, ex, "Text Format Error", JOptionPane.ERROR_MESSAGE));
				return null;
			} catch (ParseException ex) {
				EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(MakeReductionFrame.this, ex, "Text Format Error", JOptionPane.ERROR_MESSAGE));
				return null;
			}
			// A text that already parses as reduced skips the limits and reduce call entirely and
			// is returned as is.
			if (!matrix.reduced) {
				// Set before the button becomes "Cancel", so a cancel press always finds the flag
				// already true to clear.
				matrix.reducing = true;
				EventQueue.invokeLater(() -> reduceButton.setText("Cancel"));
				// Limits below their minimum are raised and the field is updated to match; a
				// segment size of 0 becomes 1, a division of 1 becomes 2.
				if (segSize.intValue() < 1) {
					segSize = 1;
					EventQueue.invokeLater(() -> maxSegSizeText.setValue(1));
				}
				if (voiceJunct.intValue() < 1) {
					voiceJunct = 1;
					EventQueue.invokeLater(() -> maxVoiceJunctText.setValue(1));
				}
				// Division's floor is 2, not 1 like the two limits above it.
				if (division.intValue() < 2) {
					division = 2;
					EventQueue.invokeLater(() -> maxDivisionText.setValue(2));
				}
				// Unboxed here after clamping, so the clamped values are the ones passed on; a
				// typed 8 for the maximum ratio becomes 8.0f and 0.33 becomes 0.33f.
				int maxSegSize = segSize.intValue();
				int maxVoiceJunct = voiceJunct.intValue();
				int maxDivision = division.intValue();
				float minDurationRatio = minRatio.floatValue();
				float maxDurationRatio = maxRatio.floatValue();
				int maxSyncopation = syncopation.intValue();
				// Runs on the worker thread and writes its progress through output, which shows up
				// in outputArea.
				matrix.reduce(maxSegSize, maxVoiceJunct, maxDivision, minDurationRatio, maxDurationRatio, maxSyncopation, output);
			}
			// The same object stored in the matrix field is also the worker's result, which done()
			// fetches with get().
			return matrix;
		}

		/**
		 * SwingWorker calls done() on the event thread after doInBackground returns or throws, so
		 * it may touch the components directly.
		 */
		@Override
		protected void done() {
			// Clearing this lets the next press of reduceButton start a new worker instead of
			// cancelling, also after a failed run.
			reduceButton.setText("Make Reduction");
			reducer = null;
			try {
				// get() rethrows any exception from doInBackground as an ExecutionException. In
				// that case the save and display buttons stay disabled.
				ReductionMatrix redMatrix = get();
				// Reached whenever doInBackground returned normally, including the null it returns
				// after a format error.
				output.println("Reduction finished");
				saveReductionButton.setEnabled(true);
				displayReductionButton.setEnabled(true);
			} catch (InterruptedException ex) {
				// get() is called after the work has finished, so it does not block here; both
				// exception paths only log.
				Logger.getLogger(MakeReductionFrame.class.getName()).log(Level.SEVERE, null, ex);
			} catch (ExecutionException ex) {
				Logger.getLogger(MakeReductionFrame.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	// Variables declaration//GEN-BEGIN:variables
	private JButton displayReductionButton;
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
	private JButton saveReductionButton;
	private JTextArea sourceText;
	// End of variables declaration//GEN-END:variables
}
