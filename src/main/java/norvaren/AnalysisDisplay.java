/*
 * Shows analyses from an AnalysisBFS one at a time in a text window and saves the one shown as a
 * reduction matrix. The constructor builds the search and starts a SwingWorker, whose background
 * step calls nextBest. Its done method, on the event thread, stores the result in analysis, prints
 * it and re-enables Next Best. That button is disabled from the start of each worker until its
 * done runs, so the UI never runs two search steps on the shared AnalysisBFS at once. Save reads
 * analysis and refuses with an error dialog when there is none.
 */
package norvaren;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
   Display analyses found by best-first search, one at a time.
 */
public class AnalysisDisplay extends javax.swing.JFrame
{

   public AnalysisDisplay(ReductionMatrix rm)
   {
      matrix = rm;
      // Building the search annotates rm and seeds its agenda before the first worker starts.
      search = new AnalysisBFS(rm);
      initComponents();
      // Next Best stays disabled until the first worker's done runs.
      nextButton.setEnabled(false);
      setSize(800, 600);
      textArea.setText("Finding best analysis");
      nextBestBG();
   }

   void nextBestBG()
   {
      new AnalysisFinder().execute();
   }

   class AnalysisFinder extends SwingWorker<AnalysisRecord,Void>
   {
      protected AnalysisRecord doInBackground() throws Exception
      {
         // Runs off the event thread, and ursatzOnly is true exactly when the top cell's status
         // contains URSATZPRUNED.
         return search.nextBest(matrix.matrix[0][matrix.matrix.length-1].status.contains(MatrixCell.Status.URSATZPRUNED));
      }
      
      protected void done()
      {
         try
         {
            // If get throws, the exception is logged and analysis keeps the value from the
            // previous step, which is printed again.
            analysis = get();
         }
         catch (InterruptedException ex)
         {
            Logger.getLogger(AnalysisDisplay.class.getName()).log(Level.SEVERE, null, ex);
         }
         catch (ExecutionException ex)
         {
            Logger.getLogger(AnalysisDisplay.class.getName()).log(Level.SEVERE, null, ex);
         }
         // nextBest returns null once its agenda is empty; analysis then stays null and Save
         // refuses to write.
         if (analysis == null)
            textArea.setText("No analysis found");
         else
            analysis.printTo(textArea);
         // Re-enabled in every case, and asking again after exhaustion just yields null again.
         nextButton.setEnabled(true);
      }
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      jScrollPane1 = new javax.swing.JScrollPane();
      textArea = new javax.swing.JTextArea();
      jPanel1 = new javax.swing.JPanel();
      nextButton = new javax.swing.JButton();
      saveButton = new javax.swing.JButton();

      setTitle("Analysis");

      textArea.setColumns(20);
      textArea.setFont(new java.awt.Font("Monospaced", 0, 10));
      textArea.setRows(5);
      jScrollPane1.setViewportView(textArea);

      getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

      jPanel1.setMaximumSize(new java.awt.Dimension(32767, 45));
      jPanel1.setMinimumSize(new java.awt.Dimension(100, 45));
      jPanel1.setPreferredSize(new java.awt.Dimension(100, 45));

      nextButton.setText("Next Best");
      nextButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            nextButtonActionPerformed(evt);
         }
      });

      saveButton.setText("Save This Reduction");
      saveButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            saveButtonActionPerformed(evt);
         }
      });

      // Both buttons sit at the right, after a stretchable leading gap with a preferred width of
      // 572.
      javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
            .addContainerGap(572, Short.MAX_VALUE)
            .addComponent(saveButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(nextButton)
            .addContainerGap())
      );
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(nextButton)
               .addComponent(saveButton))
            .addContainerGap())
      );

      getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

      pack();
   }// </editor-fold>//GEN-END:initComponents

   private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextButtonActionPerformed
      // Disabling first keeps the user from starting a second worker on the shared search before
      // done runs.
      nextButton.setEnabled(false);
      textArea.setText("Finding next best analysis");
      nextBestBG();
   }//GEN-LAST:event_nextButtonActionPerformed

   private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
      JFileChooser chooser;
      // The chooser reopens in the directory of the last approved save, if any.
      if (currentDirectory==null)
               chooser = new JFileChooser();
            else
               chooser = new JFileChooser(currentDirectory);
            int returnVal = chooser.showSaveDialog(this);
            // Save unless cancelled
            if(returnVal == JFileChooser.APPROVE_OPTION)
            {
               if (analysis == null)
               {
                  JOptionPane.showMessageDialog(this, "No analysis to save", "Save error", JOptionPane.ERROR_MESSAGE);
                  return;
               }
               DataOutputStream output=null;
               try
               {
                  // The directory is stored before the file is opened, so it is kept even if
                  // writing fails.
                  currentDirectory = chooser.getCurrentDirectory();
                  // FileOutputStream creates the chosen file or overwrites it.
                  output = new DataOutputStream(new FileOutputStream(chooser.getSelectedFile()));
                  // analysis is not null here; the save is refused above when none has been found.
                  analysis.asReductionMatrix().write(output);
               }
               catch (IOException ex)
               {
                  JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
               }
               finally
               {
                  // Closing in finally releases the stream whether or not write succeeded, and a
                  // failed close is only logged.
                  try
                  {
                     if (output != null)
                        output.close();
                  }
                  catch (IOException ex)
                  {
                     Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                  }
               }
            }
   }//GEN-LAST:event_saveButtonActionPerformed

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JPanel jPanel1;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JButton nextButton;
   private javax.swing.JButton saveButton;
   private javax.swing.JTextArea textArea;
   // End of variables declaration//GEN-END:variables
   AnalysisBFS search;
   File currentDirectory = null;
   /**
    * Holds the last result shown; it is written only in done on the event thread and read by Save.
    */
   AnalysisRecord analysis = null;
   /**
    * Read by the worker to decide whether the search stays within an Ursatz.
    */
   ReductionMatrix matrix;
}
