/*
 * Shows solutions from a BestFirstMatrixSearch one at a time, each with its score, and saves the
 * one shown as a reduction matrix. The constructor keeps the search and its matrix, then starts a
 * SwingWorker whose background step calls findSolution through nextBest. Its done method, on the
 * event thread, stores the SolutionItem in analysis, prints it, fills the score field and
 * re-enables Next. Next is disabled from the start of each worker until its done runs, so the UI
 * never overlaps calls on the shared search. Save writes analysis only when the dialog is approved
 * and a solution is present.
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
   Display best-first search.
 */
public class AnalysisDisplay2 extends javax.swing.JFrame
{
   public AnalysisDisplay2(BestFirstMatrixSearch bfs)
   {
      bestFirstSearch = bfs;
      // The matrix comes from the search itself, so both fields refer to one matrix.
      reductionMatrix = bfs.reductionMatrix;
      initComponents();
      setSize(800, 600);
      selections = new Selections();
      textArea.setText("Finding best analysis");
      // Next stays disabled until the first worker's done runs.
      nextButton.setEnabled(false);
      nextBestBG();
   }

   void nextBestBG()
   {
      new AnalysisFinder().execute();
   }

   class AnalysisFinder extends SwingWorker<SolutionItem,Void>
   {
      protected SolutionItem doInBackground() throws Exception
      {
         // Runs on a worker thread, and Swing components are touched only in done.
         return nextBest();
      }
      
      protected void done()
      {
         try
         {
            // If get throws, the exception is logged and analysis keeps the solution from the
            // previous step, which is shown again.
            analysis = get();
         }
         catch (InterruptedException ex)
         {
            Logger.getLogger(AnalysisDisplay2.class.getName()).log(Level.SEVERE, null, ex);
         }
         catch (ExecutionException ex)
         {
            Logger.getLogger(AnalysisDisplay2.class.getName()).log(Level.SEVERE, null, ex);
         }
         // With no solution the score field is cleared as well, so no earlier score stays beside
         // the message.
         if (analysis == null)
         {
            textArea.setText("No analysis found");
            scoreField.setText("");
         }
         else
         {
            analysis.printTo(textArea);
            // The double score is shown in full via String.valueOf, so 12.5 appears as "12.5".
            scoreField.setText(String.valueOf(analysis.getScore()));
         }
         // Re-enabled whether or not a solution was found, so the user can ask again.
         nextButton.setEnabled(true);
      }
   }

   /**
    * Called only from the worker's doInBackground, and each call asks the search for one more
    * solution via findSolution.
    */
   SolutionItem nextBest()
   {
      return bestFirstSearch.findSolution();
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
      jLabel1 = new javax.swing.JLabel();
      scoreField = new javax.swing.JTextField();

      setTitle("Analysis");

      textArea.setColumns(20);
      textArea.setFont(new java.awt.Font("Monospaced", 0, 10));
      textArea.setRows(5);
      jScrollPane1.setViewportView(textArea);

      getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

      jPanel1.setMaximumSize(new java.awt.Dimension(32767, 45));
      jPanel1.setMinimumSize(new java.awt.Dimension(100, 45));
      jPanel1.setPreferredSize(new java.awt.Dimension(100, 45));

      nextButton.setText("Next");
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

      jLabel1.setText("score:");

      scoreField.setColumns(25);

      javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // The label and score field sit at the left, a stretchable gap with a preferred width of 346
      // follows, then Save and Next sit at the right.
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(scoreField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 346, Short.MAX_VALUE)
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
               .addComponent(saveButton)
               .addComponent(jLabel1)
               .addComponent(scoreField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addContainerGap())
      );

      getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

      pack();
   }// </editor-fold>//GEN-END:initComponents

   private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextButtonActionPerformed
      // Disabling first keeps the UI from starting a second findSolution on the shared search
      // before done runs.
      nextButton.setEnabled(false);
      textArea.setText("Finding next best analysis");
      nextBestBG();
   }//GEN-LAST:event_nextButtonActionPerformed

   private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
      JFileChooser chooser;
      // The chooser reopens in the directory of the last approved save that had a solution.
      if (currentDirectory==null)
               chooser = new JFileChooser();
            else
               chooser = new JFileChooser(currentDirectory);
            int returnVal = chooser.showSaveDialog(this);
            // Save unless cancelled or there is no analysis to save
            if(returnVal == JFileChooser.APPROVE_OPTION && analysis != null)
            {
               DataOutputStream output=null;
               try
               {
                  // Stored before the file is opened, so it is kept even if writing fails.
                  currentDirectory = chooser.getCurrentDirectory();
                  // FileOutputStream creates the chosen file or overwrites it.
                  output = new DataOutputStream(new FileOutputStream(chooser.getSelectedFile()));
                  // analysis was checked for null above, so there is a result to write here.
                  analysis.asReductionMatrix().write(output);
               }
               catch (IOException ex)
               {
                  JOptionPane.showMessageDialog(this, ex, "Save error", JOptionPane.ERROR_MESSAGE);
               }
               finally
               {
                  // The stream is closed in finally whether or not write succeeded, and a failed
                  // close is only logged.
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
   private javax.swing.JLabel jLabel1;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JButton nextButton;
   private javax.swing.JButton saveButton;
   private javax.swing.JTextField scoreField;
   private javax.swing.JTextArea textArea;
   // End of variables declaration//GEN-END:variables

   ReductionMatrix reductionMatrix;
   BestFirstMatrixSearch bestFirstSearch;
   Selections selections;
   File currentDirectory = null;
   /**
    * Holds the current solution; it is set only in done and read by Save.
    */
   SolutionItem analysis = null;
}
