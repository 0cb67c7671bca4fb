/*
 * Echoes everything written to it into a scrolling text window and, once the user picks a file,
 * into that file as well. Choosing a file copies the window's current text into it, disables
 * further choosing, and stores the FileWriter in the shared fileWriter field. From then on write
 * and flush reach both the window and the file. close() closes any attached file and sets closed,
 * so a file chosen afterwards gets the text and is closed at once; the Close button closes the
 * file and disposes the frame.
 */
package norvaren;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FrameWriter extends Writer {

    /**
     * Null until a file is chosen and reset to null by the Close button; write, flush and close
     * skip the file while it is null.
     */
    FileWriter fileWriter = null;
    PrintFrame frame;
    /**
     * Set by close(); writeText reads it to decide whether to keep a newly opened file or close it
     * immediately.
     */
    boolean closed = false;

    /**
     * The window is packed and shown here, so it appears as soon as the writer is constructed.
     */
    public FrameWriter(String title) {
        frame = new PrintFrame(title);
        frame.pack();
        frame.setVisible(true);
    }

    class PrintFrame extends JFrame {

        JScrollPane scrollPane;
        JTextArea text;
        Box controlBox;
        JLabel fileLabel;
        JTextField fileText;
        JButton browseButton;
        JButton clearButton;
        JButton closeButton;

        PrintFrame(String title) {
            super(title);
            setLayout(new BorderLayout());

            text = new JTextArea();
            text.setEditable(false);
            scrollPane = new JScrollPane(text);
            scrollPane.setPreferredSize(new Dimension(600, 400));
            this.add("Center", scrollPane);
            controlBox = Box.createHorizontalBox();
            fileLabel = new JLabel("Write to: ");
            // Capping each fixed control at its preferred size stops it stretching in the
            // horizontal box, so the text field takes the spare width.
            fileLabel.setMaximumSize(fileLabel.getPreferredSize());
            fileText = new JTextField();
            browseButton = new JButton("Browse");
            browseButton.setMaximumSize(browseButton.getPreferredSize());
            clearButton = new JButton("Clear");
            clearButton.setMaximumSize(clearButton.getPreferredSize());
            closeButton = new JButton("Close");
            closeButton.setMaximumSize(closeButton.getPreferredSize());
            controlBox.add(fileLabel);
            controlBox.add(fileText);
            controlBox.add(browseButton);
            controlBox.add(clearButton);
            controlBox.add(closeButton);
            this.add("South", controlBox);

            // Only the Close button closes the attached file; closing from the title bar just
            // disposes the window.
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            fileText.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs when Enter is pressed in the field; an empty name does nothing, and a
                    // file that cannot be opened causes a beep and an error dialog.
                    String s = fileText.getText();
                    if (!s.isEmpty()) {
                        try {
                            writeText(new FileWriter(s));
                        } catch (IOException ex) {
                            Toolkit.getDefaultToolkit().beep();
                            JOptionPane.showMessageDialog(frame,
                                    ex,
                                    "File error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

            browseButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fileChooser = new JFileChooser();
                    // Cancelling the dialog matches no case and does nothing; only an approved
                    // choice opens a file.
                    switch (fileChooser.showSaveDialog(frame)) {
                        case JFileChooser.ERROR_OPTION:
                            Toolkit.getDefaultToolkit().beep();
                            break;
                        case JFileChooser.APPROVE_OPTION:
                            try {
                                File f = fileChooser.getSelectedFile();
                                // The chosen path is shown in the field before the file is opened
                                // and written.
                                fileText.setText(f.getPath());
                                writeText(new FileWriter(f));
                            } catch (IOException ex) {
                                Toolkit.getDefaultToolkit().beep();
                                JOptionPane.showMessageDialog(frame,
                                        ex,
                                        "File error",
                                        JOptionPane.ERROR_MESSAGE);
                            }

                    }
                }
            });

            clearButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    text.setText("");
                }
            });

            closeButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException ex) {
                            Logger.getLogger(FrameWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Clearing the field after closing keeps later write and flush calls from
                        // reaching the closed file.
                        fileWriter = null;
                    }
                    frame.dispose();
                }
            });
        }

        synchronized void writeText(final FileWriter fw) {
            // Disable the file name field and browse button.
            fileText.setEditable(false);
            browseButton.setEnabled(false);
            try {
                // Copies everything already shown, so the file starts with the full output so far
                // and write() then appends only new text.
                fw.write(text.getText());
                // If the writer is already closed, no more output will come, so the file is closed
                // right away instead of being kept.
                if (closed) {
                    fw.close();
                } else {
                    fileWriter = fw;
                }
            } catch (IOException ex) {
                // A failed write is only logged; the field and button stay disabled and fileWriter
                // is left unset.
                Logger.getLogger(FrameWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public synchronized void write(final char[] cbuf, final int off, final int len) throws IOException {
        // The append is queued on the Swing event thread, while the file write below happens at
        // once on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {

            // The characters are copied when write is called, before the caller can reuse cbuf.
            String s = new String(cbuf, off, len);

            @Override
            public void run() {
                frame.text.append(s);
            }
        });
        if (fileWriter != null) {
            fileWriter.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        if (fileWriter != null) {
            fileWriter.flush();
        }
    }

    /**
     * The window stays open after close(); only the file is closed.
     */
    @Override
    public void close() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
        }
        closed = true;
    }
}
