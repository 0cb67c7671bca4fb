package norvaren;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * A MatrixDataFileReader is a MatrixSource that provides a ReductionMatrix
 * from a file.
 */
public class MatrixDataFileReader implements MatrixSource {
  File file;
  String fileName;
  Component parent = null;
  
  /**
   * Constructs a FileReader for a given File.
   * @param file the file.
   */
  public MatrixDataFileReader (File file) {
    this(file, null);
  }
  
  /**
   * Constructs a FileReader for a given File and parent component.
   * @param parent the parent component; may be null e. g. for a command-line application
   * @param file the file
   */
  public MatrixDataFileReader (File file, Component parent) {
    this.file = file;
    this.fileName = file.getName();
    this.parent = parent;
  }

  /**
   * Returns a ReductionMatrix read from a data file.
   * @return a ReductionMatrix read from <tt>file</tt>,
   *         or null if an IOException occurred while reading the file
   */
  @Override
  public ReductionMatrix reductionMatrix () {
    FileInputStream fileInput = null;
    DataInputStream input = null;
    try {
      fileInput = new FileInputStream(file);
      // Both streams are closed in finally as well as here; closing an already closed stream does
      // nothing harmful.
      input = new DataInputStream(fileInput);
      ReductionMatrix result =
          ReductionMatrix.read(input);
      input.close();
      return result;
    } catch (IOException ex) {
      // Errors are shown in a dialog and reported as null; with a null parent the dialog has no
      // owner window.
      JOptionPane.showMessageDialog(parent, ex, "Load error",
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }
    finally {
      try {
        if (fileInput != null) {
          fileInput.close();
        }
      } catch (IOException ex) {
        // Failures to close are only logged so they cannot replace the returned result.
        Logger.getLogger(MatrixDataFileReader.class.getName()).log(Level.SEVERE, null, ex);
      }
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(MatrixDataFileReader.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Returns the name of the file for this FileReader.
   * @return the name of the file.
   */
  @Override
  public String getName() {
    return fileName;
  }

  /**
   * A file can always be read again, so reverting is allowed.
   */
  @Override
  public boolean canRevert() {
    return true;
  }
}
