/*
 * Runs batch jobs that read a piece or a saved reduction matrix, reduce or prune it, draw random
 * selections, score them with a fixed set of measures, and write every result as files under one
 * per-piece directory. Each run method is a fixed sequence of steps that share state through
 * fields. rm holds the working matrix, which the read, reduce, prune, selection and measure steps
 * replace or change in turn. output is the log writer, and an openOutput method must set it before
 * any step writes to it. Runs are chained by file name: files one run writes, such as name.rdm,
 * the pruned and Ursatz matrices, best1.rdm and the numbered ss selections, are read back by
 * others.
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
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class runs in batch mode, i.e., takes no parameters and runs enough for
 * the analyst to walk away.
 *
 */
public class BatchProcessor implements Runnable {

    /**
     * Root of every path the class uses; the constructor appends a fixed folder word and the piece
     * number to it.
     */
    static final String base = "C:\\Users\\analyst\\Documents\\SchenkerProject\\Files06.09\\";
    /**
     * Path prefix shared by the per-piece files: adding .txt, .rdm, Ursatz.rdm,
     * Pruned<minimum>.rdm or an Output suffix gives each file the run methods read or write.
     */
    String name;
    /**
     * Prefix of a reduction specification; runReductionSelections and runTestPrune set it, and
     * until then it stays null, while openOutput3, selectReduction and saveReductionMatrix all
     * need it set.
     */
    String reductionName = null;
    String directory;
    /**
     * Folder that receives the ss<i>.rdm selections and measures.txt; several run methods repoint
     * it and then create it, so it must be final before makeSelections, measure or openOutput2
     * run.
     */
    String selectionsName;
    /**
     * Working matrix shared by all steps; the readers replace it, the reduce and prune steps
     * change it in place, and measure overwrites it with each selection it loads.
     */
    ReductionMatrix rm;
    /**
     * Reference matrix that readBestMatrix loads and runBestComparison passes to the compare
     * reduction.
     */
    ReductionMatrix bestRm;
    /**
     * Shared log writer; each run opens it with one openOutput method and closes it with
     * closeOutput, and reopening simply replaces the reference.
     */
    PrintWriter output = null;
    /**
     * Writer for the comma-separated pruning rows; only openOutput6 opens it and only runTestPrune
     * writes to it.
     */
    PrintWriter output2 = null;
    /**
     * Number of distinct accepted selections that each selection loop writes before it stops.
     */
    int sampleSize;
    /**
     * Seeds the selection Random and suffixes the default selections folder, so a repeat with the
     * same seed gets the same random number sequence.
     */
    int randomSeed;

    /**
     * Builds a processor for piece 2, seed 1 and sample size 1, then compares the saved pruned
     * Ursatz matrices for minimums 26 and 27, so namePruned26Ursatz.rdm and namePruned27Ursatz.rdm
     * must already exist.
     */
    public static void main(String[] args) {
        System.out.println("Starting at " + new Date());
        (new BatchProcessor(2, 1, 1))
                .runTestBestAnalyses(26, 27);
        System.out.println("Finished at " + new Date());
    }

    /**
     * Derives every path from the piece number. For n = 2 and seed 1, the directory is the base
     * plus the folder word and 2. name is that directory, a separator and the same word with 2
     * again. selectionsName is directory/selections1.
     */
    BatchProcessor(int n, int seed, int size) {
        this.directory = base + "Mozart" + n;
        name = directory + File.separator + "Mozart" + n;
        randomSeed = seed;
        sampleSize = size;
        selectionsName = directory + File.separator + "selections" + randomSeed;
    }

    /**
     * Full pipeline from the piece text: reduce, clear TableCompletionPattern state, save
     * name.rdm, then draw selections into selections<seed> and measure them. The log is opened
     * first because readPiece and reduceMatrix write to output.
     */
    public void run() {
        System.out.println("Starting " + name + " at " + new Date());
        openOutput();
        readPiece();
        reduceMatrix();
        tidy1();
        saveMatrix();
        // The mkdir result is ignored and an existing folder is reused; if it already holds more
        // ss files than this run writes, measure also reads the leftover higher numbers, since it
        // stops only at the first missing index.
        new File(selectionsName).mkdir();
        makeSelections();
        measure();
        closeOutput();
        System.out.println("Finished " + name + " at " + new Date());
    }

    /**
     * Reuses the name.rdm saved by run instead of reducing again. The folder is made before
     * openOutput2 because the log lives inside it, and the log must be open before readMatrix,
     * which writes read errors there.
     */
    public void runSelections() {
        System.out.println("Starting selections " + name + " at " + new Date());
        new File(selectionsName).mkdir();
        openOutput2();
        readMatrix();
        makeSelections();
        measure();
        closeOutput();
        System.out.println("Finished selections " + name + " at " + new Date());
    }

    /**
     * Applies the specification in name + Reduction<n>.txt to the saved Ursatz matrix and saves
     * the result as Reduction<n>.rdm. Only when the selection succeeds does it draw and measure
     * selections from the result. Logging moves from Reduction<n>Output.txt to the selections
     * folder's Output.txt partway through.
     */
    public void runReductionSelections(int n) {
        reductionName = name + "Reduction" + n;
        System.out.println("Starting selecting reduction " + reductionName + " at " + new Date());
        openOutput3();
        readUrsatzMatrix();
        if (selectReduction()) {
            saveReductionMatrix();
            closeOutput();
            // For n = 3 and seed 1 this gives directory/reduction3Selections1, which keeps each
            // specification's selections apart from the default folder.
            selectionsName = directory + File.separator + "reduction" + n + "Selections" + randomSeed;
            System.out.println("Starting selections " + reductionName + " at " + new Date());
            new File(selectionsName).mkdir();
            openOutput2();
            makeSelections();
            measure();
            System.out.println("Finished selections " + reductionName + " at " + new Date());
        } else {
            System.out.println("Finished: no reduction matching " + reductionName + " at " + new Date());
        }
        closeOutput(); // may be closed twice, but OK
    }

    /**
     * Reduces the piece as run does but does not save the full matrix. It prunes rm to its Ursatz
     * in place, saves that as nameUrsatz.rdm, and draws Ursatz selections only if the top cell
     * still has segments after pruning.
     */
    public void runUrsatzOnly() {
        System.out.println("Starting " + name + " at " + new Date());
        openOutput();
        readPiece();
        reduceMatrix();
        tidy1();
        // The reduction log is closed here, and a second log is opened inside the Ursatz
        // selections folder once that folder exists.
        closeOutput();
        System.out.println("Starting Ursatz selections " + name + " at " + new Date());
        selectionsName = directory + File.separator + "ursatz" + "Selections" + randomSeed;
        new File(selectionsName).mkdir();
        openOutput2();
        if (pruneToUrsatz()) {
            saveUrsatzMatrix();
            makeUrsatzSelections();
            measure();
            System.out.println("Finished selections " + name + " at " + new Date());
        } else {
            System.out.println("Finished: no Ursatz " + name + " at " + new Date());
        }
        closeOutput();
    }

    /**
     * Same Ursatz path as runUrsatzOnly, but it starts from the full matrix saved in name.rdm
     * rather than from a new reduction.
     */
    public void runUrsatzSelections() {
        System.out.println("Starting Ursatz selections " + name + " at " + new Date());
        selectionsName = directory + File.separator + "ursatz" + "Selections" + randomSeed;
        new File(selectionsName).mkdir();
        openOutput2();
        readMatrix();
        if (pruneToUrsatz()) {
            saveUrsatzMatrix();
            makeUrsatzSelections();
            measure();
            System.out.println("Finished selections " + name + " at " + new Date());
        } else {
            System.out.println("Finished: no Ursatz " + name + " at " + new Date());
        }
        closeOutput();
    }

    /**
     * Starts from the already pruned nameUrsatz.rdm, so it neither prunes nor checks for an empty
     * top cell before selecting.
     */
    public void runUrsatzSelections2() {
        System.out.println("Starting Ursatz selections " + name + " at " + new Date());
        selectionsName = directory + File.separator + "ursatz" + "Selections" + randomSeed;
        new File(selectionsName).mkdir();
        openOutput2();
        readUrsatzMatrix();
        makeUrsatzSelections();
        measure();
        closeOutput();
        System.out.println("Finished selections " + name + " at " + new Date());
    }

    /**
     * Leaves reading to makeUrsatzSelections3, which reloads nameUrsatz.rdm on each pass, so rm is
     * not loaded beforehand.
     */
    public void runUrsatzSelections3() {
        System.out.println("Starting Ursatz selections " + name + " at " + new Date());
        selectionsName = directory + File.separator + "ursatz" + "Selections" + randomSeed;
        new File(selectionsName).mkdir();
        openOutput2();
        makeUrsatzSelections3();
        measure();
        closeOutput();
        System.out.println("Finished selections " + name + " at " + new Date());
    }

    /**
     * Reduces the piece with pruning, comparing against the stored best matrix.
     * 
     * @param minimum
     */
    public void runBestComparison(int minimum) {
        // best1.rdm is loaded first into bestRm; readPiece then replaces only rm, so the reference
        // survives.
        System.out.println("Starting Comparison Reduction " + name + " minimum: " + minimum + " at " + new Date());
        openOutput4();
        readBestMatrix();
        readPiece();
        // The pruned matrix is saved only when the comparison reduction finishes; tidy1 runs in
        // both cases.
        if (reduceCompareMatrix(minimum, bestRm)) {
            savePrunedMatrix(minimum);
            System.out.println("Best found");
        } else {
            System.out.println("!!!! Best not found");
        }
        tidy1();
        closeOutput();
        System.out.println("Finished " + name + " at " + new Date());
    }

    /**
     * Reduces the piece with pruning and writes the n best analyses.
     * @param minimum
     * @param n 
     */
    public void runGetBestAnalyses(int minimum, int n) {
        // Order matters here. The full pruned matrix is saved before pruneToUrsatz changes rm in
        // place, and the pruned Ursatz file saved next is what runGetBestAnalyses1 and
        // runTestBestAnalyses read back.
        System.out.println("Starting to get " + n + " best analyses " + name + " minimum: " + minimum + " at " + new Date());
        openOutput5();
        readPiece();
        reduceMatrixWithPruning(minimum);
        savePrunedMatrix(minimum);
        // Its result is not checked, so an empty top cell is still saved and searched.
        pruneToUrsatz();
        savePrunedUrsatzMatrix(minimum);
        // Each nextBest call yields the following analysis from the search. A null result writes
        // nothing but still uses up its number: a null at i = 2 leaves best2.rdm as it was, while
        // best3.rdm may still be written.
        AnalysisBFS search = new AnalysisBFS(this.rm);
        for (int i = 1; i <= n; i++) {
            AnalysisRecord analysis = search.nextBest(true);
            if (analysis != null) {
                ReductionMatrix rmA = analysis.asReductionMatrix();
                DataOutputStream rmOutput = null;
                try {
                    // Files go into the piece directory as best1.rdm up to best<n>.rdm and
                    // overwrite any files of the same name.
                    rmOutput = new DataOutputStream(new FileOutputStream(new File(directory + File.separator + "best" + i + ".rdm")));
                    rmA.write(rmOutput);
                    output.println("Reduction written to " + directory + File.separator + "best" + i + ".rdm");
                } catch (IOException ex) {
                    output.println("Error on writing matrix: " + ex.getMessage());
                } finally {
                    // The stream is closed even when writing fails; a close failure goes to
                    // java.util.logging, not to output.
                    if (rmOutput != null) {
                        try {
                            rmOutput.close();
                        } catch (IOException ex) {
                            Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        closeOutput();
        System.out.println("Finished " + name + " at " + new Date());
    }

    /**
     * Writes the n best analyses from a previously saved pruned Ursatz matrix.
     * @param minimum
     * @param n 
     */
    public void runGetBestAnalyses1(int minimum, int n) {
        // Skips the reduction and reads the Pruned<minimum>Ursatz.rdm saved by runGetBestAnalyses,
        // so minimum only picks the file; results overwrite the best<i>.rdm files as before.
        System.out.println("Starting to get " + n + " best analyses " + name + " minimum: " + minimum + " at " + new Date());
        openOutput5();
        // If the file cannot be read, rm stays null and the search is built on that null.
        readPrunedUrsatzMatrix(minimum);
        AnalysisBFS search = new AnalysisBFS(this.rm);
        for (int i = 1; i <= n; i++) {
            AnalysisRecord analysis = search.nextBest(true);
            if (analysis != null) {
                ReductionMatrix rmA = analysis.asReductionMatrix();
                DataOutputStream rmOutput = null;
                try {
                    rmOutput = new DataOutputStream(new FileOutputStream(new File(directory + File.separator + "best" + i + ".rdm")));
                    rmA.write(rmOutput);
                    output.println("Reduction written to " + directory + File.separator + "best" + i + ".rdm");
                } catch (IOException ex) {
                    output.println("Error on writing matrix: " + ex.getMessage());
                } finally {
                    if (rmOutput != null) {
                        try {
                            rmOutput.close();
                        } catch (IOException ex) {
                            Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        closeOutput();
        System.out.println("Finished " + name + " at " + new Date());
    }
    
    /**
     * Compares the best analyses of the pruned Ursatz matrices for the two
     * pruning levels.
     * 
     * @param minimum1
     * @param minimum2 
     */
    public void runTestBestAnalyses(int minimum1, int minimum2) {
        // Both matrices stay in locals rather than rm; a file that fails to read gives null, which
        // goes to AnalysisBFSCompare unchanged.
        System.out.println("Starting test of best analyses " + name + " " + minimum1 + " and " + minimum2 + " at " + new Date());
        openOutput7();
        ReductionMatrix rm1 = readPrunedUrsatzMatrixRM(minimum1);
        ReductionMatrix rm2 = readPrunedUrsatzMatrixRM(minimum2);
        AnalysisBFSCompare search = new AnalysisBFSCompare(rm1, rm2);
        // Calls nextBestVerbose once, so a single comparison step is logged.
        search.nextBestVerbose();
        closeOutput();
        System.out.println("Finished " + name + " at " + new Date());
    }

    /**
     * For each pruning level from pruneFrom to pruneTo, it builds a matrix, prunes it to the
     * Ursatz, takes the best analysis and scores it against numReductions specification files,
     * writing one row per level to TestPruneMeasures.txt. A level of -1 or below reads the saved
     * nameUrsatz.rdm instead of reducing.
     */
    void runTestPrune(int pruneFrom, int pruneTo, int numReductions) {
        openOutput6();
        for (int prune = pruneFrom; prune <= pruneTo; prune++) {
            double[] conformity1 = new double[numReductions];
            double[] conformity2 = new double[numReductions];
            // These averages stay -1 when no Ursatz or no analysis is found, and the conformity
            // arrays then keep their default zeros.
            double conformity1Ave = -1;
            double conformity2Ave = -1;
            System.out.println("Testing pruning on " + name + " at " + prune + " for " + numReductions 
                    + " reductions at " + new Date());
            output.println("Pruning level: " + prune);
            output2.print(prune);
            if (prune > -1) {
                readPiece();
                reduceMatrixWithPruning(prune);
            } else {
                readUrsatzMatrix();
            }
            if (pruneToUrsatz()) {
                AnalysisBFS search = new AnalysisBFS(this.rm);
                AnalysisRecord analysis = search.nextBest(true);
                if (analysis != null) {
                    ReductionMatrix rmA = analysis.asReductionMatrix();
                    // Scores come from the first segment of cell [0][sz-1]. sc1 is read as the
                    // analysis matrix carries it and sc2 after computeScores, so the row shows the
                    // search score, the stored score and the recomputed score side by side.
                    int sz = rmA.matrix.length;
                    double sc1 = rmA.matrix[0][sz-1].segments.first().getBestOverallScore();
                    rmA.computeScores();
                    double sc2 = rmA.matrix[0][sz-1].segments.first().getBestOverallScore();
                    output2.print(", " + analysis.bestScore + ", " + sc1 + ", " + sc2);
                    conformity1Ave = 0;
                    conformity2Ave = 0;
                    // Specifications are numbered from 1, so i = 0 reads name + Reduction1.txt. A
                    // file that fails to load or conform prints to the console and leaves its two
                    // entries at 0.0.
                    for (int i=0; i<numReductions; i++) {
                        try {
                            reductionName = name + "Reduction" + (i+1);
                            ReductionTester rt = new ReductionTester(new File(reductionName + ".txt"));
                            conformity1[i] = rt.conformity1(rmA);
                            conformity1Ave += conformity1[i];
                            conformity2[i] = rt.conformity2(rmA);
                            conformity2Ave += conformity2[i];
                        } catch (MusicDataFormatException ex) {
                            System.out.println("Failed: " + ex.getMessage());
                        } catch (ReductionTester.ConformityException ex) {
                            System.out.println("Failed: " + ex.getMessage());
                        }
                    }
                    // The sums are divided by numReductions with failed files included: for 4
                    // files with 0.8, 0.6, a failed 0.0 and 1.0, the average is 2.4 / 4 = 0.6.
                    conformity1Ave /= numReductions;
                    conformity2Ave /= numReductions;
                }
            }
            // The three score columns appear only when an analysis was found; the two values per
            // specification and the two averages are written on every row.
            for (int i=0; i<numReductions; i++) {
                output2.print(", " + conformity1[i]);
                output2.print(", " + conformity2[i]);
            }
            output2.print(", " + conformity1Ave);
            output2.println(", " + conformity2Ave);
            output.println();
        }
        // output2 is closed separately because closeOutput closes only output.
        closeOutput();
        closeOutput2();
    }
    
    /**
     * Each openOutput method points output at a different log under the piece prefix, here
     * nameOutput.txt, and PrintWriter truncates any existing file. On failure only the console is
     * told, and output keeps its previous reference, which may be null or already closed.
     */
    void openOutput() {
        try {
            output = new PrintWriter(new File(name + "Output.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * The log lives inside the selections folder, so selectionsName must already be set and the
     * folder created before this call.
     */
    void openOutput2() {
        try {
            output = new PrintWriter(new File(selectionsName + File.separator + "Output.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * Needs reductionName set and writes reductionName + Output.txt.
     */
    void openOutput3() {
        try {
            output = new PrintWriter(new File(reductionName + "Output.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * Log for runBestComparison.
     */
    void openOutput4() {
        try {
            output = new PrintWriter(new File(name + "CompareOutput.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * Log for both get-best runs; the second run overwrites the first's log.
     */
    void openOutput5() {
        try {
            output = new PrintWriter(new File(name + "GetBestOutput.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * If the first file cannot be opened, the second is never attempted and output2 keeps its old
     * value.
     */
    void openOutput6() {
        try {
            output = new PrintWriter(new File(name + "TestPruneOutput.txt"));
            output2 = new PrintWriter(new File(name + "TestPruneMeasures.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * Log for runTestBestAnalyses.
     */
    void openOutput7() {
        try {
            output = new PrintWriter(new File(name + "TestBestOutput.txt"));
        } catch (FileNotFoundException ex) {
            System.out.println("Error on opening output: " + ex.getMessage());
        }
    }

    /**
     * Parses name.txt with ReductionMatrix.fromVText. rm is cleared and a collection requested
     * first, so the old matrix can be reclaimed while the new one is built. On any of the three
     * errors, the message goes to output and rm stays null.
     */
    void readPiece() {
        rm = null;
        System.gc();
        try {
            rm = ReductionMatrix.fromVText(new Scanner(new File(name + ".txt")));
        } catch (MusicDataFormatException ex) {
            output.println("Error on reading piece: " + ex.getMessage());
        } catch (ParseException ex) {
            output.println("Error on reading piece: " + ex.getMessage());
        } catch (FileNotFoundException ex) {
            output.println("Error on reading piece: " + ex.getMessage());
        }
    }

    /**
     * reduceMatrixWithPruning and reduceCompareMatrix pass the same six leading arguments, so a
     * change here must be made in all three to keep their runs comparable.
     */
    void reduceMatrix() {
        rm.reduce(4, 2, 9, 0.33f, 8, 1, output);
        output.println("Reduction finished");
    }

    /**
     * minimum is passed as the extra pruning argument and also names the Pruned<minimum> files
     * saved afterwards.
     */
    void reduceMatrixWithPruning(int minimum) {
        rm.reduce(4, 2, 9, 0.33f, 8, 1, output, minimum);
        output.println("Reduction finished");
    }

    /**
     * Returns what reduceCompare reports against compare and logs whether the reduction finished
     * or stopped; only true lets runBestComparison save the matrix.
     */
    boolean reduceCompareMatrix(int minimum, ReductionMatrix compare) {
        if (rm.reduceCompare(4, 2, 9, 0.33f, 8, 1, output, minimum, compare)) {
            output.println("Reduction finished");
            return true;
        } else {
            output.println("Reduction stopped");
            return false;
        }
    }

    /**
     * Clears static state held by TableCompletionPattern; the run methods call it after their
     * reduction step.
     */
    void tidy1() {
        TableCompletionPattern.clear();
    }

    /**
     * Writes rm to name.rdm, which readMatrix reads back for runSelections and
     * runUrsatzSelections; the stream is closed in finally even when the write fails.
     */
    void saveMatrix() {
        DataOutputStream rmOutput = null;
        try {
            rmOutput = new DataOutputStream(new FileOutputStream(new File(name + ".rdm")));
            rm.write(rmOutput);
            output.println("Reduction written to " + name + ".rdm");
        } catch (IOException ex) {
            output.println("Error on writing matrix: " + ex.getMessage());
        } finally {
            if (rmOutput != null) {
                try {
                    rmOutput.close();
                } catch (IOException ex) {
                    Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Writes the pruned rm to nameUrsatz.rdm, which readUrsatzMatrix reads back.
     */
    void saveUrsatzMatrix() {
        DataOutputStream rmOutput = null;
        try {
            rmOutput = new DataOutputStream(new FileOutputStream(new File(name + "Ursatz.rdm")));
            rm.write(rmOutput);
            output.println("Reduction written to " + name + "Ursatz.rdm");
        } catch (IOException ex) {
            output.println("Error on writing matrix: " + ex.getMessage());
        } finally {
            if (rmOutput != null) {
                try {
                    rmOutput.close();
                } catch (IOException ex) {
                    Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Writes rm to name + Pruned<minimum>.rdm; for minimum 26 that is namePruned26.rdm, the file
     * readPrunedMatrix loads.
     */
    void savePrunedMatrix(int minimum) {
        DataOutputStream rmOutput = null;
        try {
            rmOutput = new DataOutputStream(new FileOutputStream(new File(name + "Pruned" + minimum + ".rdm")));
            rm.write(rmOutput);
            output.println("Reduction written to " + name + "Pruned" + minimum + ".rdm");
        } catch (IOException ex) {
            output.println("Error on writing matrix: " + ex.getMessage());
        } finally {
            if (rmOutput != null) {
                try {
                    rmOutput.close();
                } catch (IOException ex) {
                    Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Same pattern with Ursatz appended, read by readPrunedUrsatzMatrix and
     * readPrunedUrsatzMatrixRM; unlike the other save methods, it logs nothing on success.
     */
    void savePrunedUrsatzMatrix(int minimum) {
        DataOutputStream rmOutput = null;
        try {
            rmOutput = new DataOutputStream(new FileOutputStream(new File(name + "Pruned" + minimum + "Ursatz.rdm")));
            rm.write(rmOutput);
        } catch (IOException ex) {
            output.println("Error on writing matrix: " + ex.getMessage());
        } finally {
            if (rmOutput != null) {
                try {
                    rmOutput.close();
                } catch (IOException ex) {
                    Logger.getLogger(BatchProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Loads name.rdm into rm after clearing it as readPiece does; on error rm stays null and the
     * message goes to output.
     */
    void readMatrix() {
        rm = null;
        System.gc();
        try {
            rm = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(name + ".rdm"))));
        } catch (IOException ex) {
            output.println("Error on reading matrix: " + ex.getMessage());
        }
    }

    void readUrsatzMatrix() {
        rm = null;
        System.gc();
        try {
            rm = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(name + "Ursatz.rdm"))));
        } catch (IOException ex) {
            output.println("Error on reading matrix: " + ex.getMessage());
        }
    }

    /**
     * Unlike the other readers, it falls back to the console when output has not been opened.
     */
    void readPrunedMatrix(int minimum) {
        rm = null;
        System.gc();
        try {
            rm = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(name + "Pruned" + minimum + ".rdm"))));
        } catch (IOException ex) {
            if (output == null) {
                System.out.println("Error on reading matrix: " + ex.getMessage());
            } else {
                output.println("Error on reading matrix: " + ex.getMessage());
            }
        }
    }

    /**
     * Reports a failure to both the console and output, so output must be open; rm stays null on
     * failure.
     */
    void readPrunedUrsatzMatrix(int minimum) {
        rm = null;
        System.gc();
        try {
            rm = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(name + "Pruned" + minimum + "Ursatz.rdm"))));
        } catch (IOException ex) {
            System.out.println("Error on reading matrix: " + ex.getMessage());
            output.println("Error on reading matrix: " + ex.getMessage());
        }
    }

    /**
     * Returns the matrix rather than storing it in rm, so two levels can be held at once; the
     * result is null when the file cannot be read.
     */
    ReductionMatrix readPrunedUrsatzMatrixRM(int minimum) {
        ReductionMatrix result = null;
        System.gc();
        try {
            result = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(name + "Pruned" + minimum + "Ursatz.rdm"))));
        } catch (IOException ex) {
            System.out.println("Error on reading matrix: " + ex.getMessage());
            output.println("Error on reading matrix: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Loads the comparison reference into bestRm and leaves rm alone; on error bestRm stays null.
     */
    void readBestMatrix() {
        bestRm = null;
        System.gc();
        try {
            // The reference matrix for comparison is the best analysis, best1.rdm in the piece
            // directory, written by the get-best runs.
            bestRm = ReductionMatrix.read(new DataInputStream(new FileInputStream(new File(directory + File.separator + "best1" + ".rdm"))));
        } catch (IOException ex) {
            output.println("Error on reading matrix: " + ex.getMessage());
        }
    }

    /**
     * Prunes rm in place and reports whether cell [0][length-1] still holds any segment; on false,
     * rm is still left in its pruned state.
     */
    boolean pruneToUrsatz() {
        rm.pruneToUrsatz();
        return !rm.matrix[0][rm.matrix.length - 1].segments.isEmpty();
    }

    /**
     * Draws sampleSize distinct random selections from rm and writes them as ss1.rdm, ss2.rdm and
     * so on in selectionsName. Each pass works on a clone, so every pass starts from the same
     * unselected matrix. The loop ends only once sampleSize new selections are accepted; failures
     * and duplicates are counted and logged but never count towards it.
     */
    void makeSelections() {
        output.println("Making selections for " + name);
        DataOutputStream ssOutput = null;
        Random random = new Random(randomSeed);
        Selections ss = new Selections();
        double largestSizeEstimate = 0;
        double sizeEstimateReduction = 1;
        int i = 0;
        int duplicates = 0;
        int failures = 0;
        // Size annotations let the top cell's segment sizes be summed into the estimate before
        // selection.
        new SegmentSizeAnnotation().annotate(rm);
        for (Segment s : rm.matrix[0][rm.matrix.length - 1].segments) {
            largestSizeEstimate += ((SegmentSizeAnnotation) s.annotation).size;
        }
        output.println("Estimated size before: " + largestSizeEstimate);
        long time = System.currentTimeMillis();
        while (i < sampleSize) {
            ReductionMatrix rm2 = rm.clone();
            new CellSelectionAnnotation().annotate(rm2);
            double sizeReduction = rm2.selectAtRandom(random);
            if (rm2.selectionOK()) {
                // addSelection returns false for a selection already held in ss, and that pass
                // counts only as a duplicate.
                if (ss.addSelection(rm2)) {
                    // i rises before the write, so files are numbered from 1 without gaps, as
                    // measure expects; a failed write still uses up its number.
                    i += 1;
                    try {
                        ssOutput = new DataOutputStream(new FileOutputStream(new File(selectionsName + File.separator + "ss" + i + ".rdm")));
                        rm2.write(ssOutput);
                    } catch (IOException ex) {
                        output.println("Error on writing selection " + i + ": " + ex.getMessage());
                    } finally {
                        try {
                            if (ssOutput != null) {
                                ssOutput.close();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    duplicates += 1;
                }
            } else {
                output.println("failure: " + rm2.selectionIDs());
                failures += 1;
            }
            // Running estimate of the fraction of size kept. With i = 1 after the first accepted
            // selection, no failures and a sizeReduction of 0.5, it becomes (1 × 1 + 0.5) / 2 =
            // 0.75. The final estimate is largestSizeEstimate times this value.
            sizeEstimateReduction = (sizeEstimateReduction * i + sizeReduction) / (i + failures + 1);
        }
        output.println(i + " selections written to " + selectionsName);
        // Elapsed time is printed in whole seconds, because the long milliseconds are divided by
        // 1000.
        output.println(failures + " failures, " + duplicates + " duplicates; random seed" + randomSeed
                + "; " + (System.currentTimeMillis() - time) / 1000 + "s");
        output.println("Estimated size after: " + largestSizeEstimate * sizeEstimateReduction);
    }

    /**
     * Same loop as makeSelections but selecting with selectAtRandomUS; it is called on the pruned
     * Ursatz matrix.
     */
    void makeUrsatzSelections() {
        output.println("Making selections for " + name);
        DataOutputStream ssOutput = null;
        Random random = new Random(randomSeed);
        Selections ss = new Selections();
        double largestSizeEstimate = 0;
        double sizeEstimateReduction = 1;
        int i = 0;
        int duplicates = 0;
        int failures = 0;
        new SegmentSizeAnnotation().annotate(rm);
        for (Segment s : rm.matrix[0][rm.matrix.length - 1].segments) {
            largestSizeEstimate += ((SegmentSizeAnnotation) s.annotation).size;
        }
        output.println("Estimated size before: " + largestSizeEstimate);
        long time = System.currentTimeMillis();
        while (i < sampleSize) {
            ReductionMatrix rm2 = rm.clone();
            new CellSelectionAnnotation().annotate(rm2);
            double sizeReduction = rm2.selectAtRandomUS(random);
            if (rm2.selectionOK()) {
                if (ss.addSelection(rm2)) {
                    i += 1;
                    try {
                        ssOutput = new DataOutputStream(new FileOutputStream(new File(selectionsName + File.separator + "ss" + i + ".rdm")));
                        rm2.write(ssOutput);
                    } catch (IOException ex) {
                        output.println("Error on writing selection " + i + ": " + ex.getMessage());
                    } finally {
                        try {
                            if (ssOutput != null) {
                                ssOutput.close();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    duplicates += 1;
                }
            } else {
                output.println("failure: " + rm2.selectionIDs());
                failures += 1;
            }
            sizeEstimateReduction = (sizeEstimateReduction * i + sizeReduction) / (i + failures + 1);
        }
        output.println(i + " selections written to " + selectionsName);
        output.println(failures + " failures, " + duplicates + " duplicates; random seed" + randomSeed
                + "; " + (System.currentTimeMillis() - time) / 1000 + "s");
        output.println("Estimated size after: " + largestSizeEstimate * sizeEstimateReduction);
    }

    /**
     * Variant that does not clone: rm is reloaded from nameUrsatz.rdm at the top of every pass and
     * selected on directly. The size estimate before selection is summed only on the first pass.
     */
    void makeUrsatzSelections3() {
        output.println("Making selections for " + name);
        DataOutputStream ssOutput = null;
        Random random = new Random(randomSeed);
        Selections ss = new Selections();
        double largestSizeEstimate = 0;
        double sizeEstimateReduction = 1;
        int i = 0;
        int duplicates = 0;
        int failures = 0;
        long time = System.currentTimeMillis();
        while (i < sampleSize) {
            // re-read the matrix on each pass, since the selection is made in place
            readUrsatzMatrix();
            new SegmentSizeAnnotation().annotate(rm);
            if (i == 0) {
                for (Segment s : rm.matrix[0][rm.matrix.length - 1].segments) {
                    largestSizeEstimate += ((SegmentSizeAnnotation) s.annotation).size;
                }
                output.println("Estimated size before: " + largestSizeEstimate);
            }
            // rm2 is the same object as rm rather than a copy, so the selection changes rm, which
            // the next pass replaces.
            ReductionMatrix rm2 = rm;
            new CellSelectionAnnotation().annotate(rm2);
            double sizeReduction = rm2.selectAtRandomUS(random);
            if (rm2.selectionOK()) {
                if (ss.addSelection(rm2)) {
                    i += 1;
                    try {
                        ssOutput = new DataOutputStream(new FileOutputStream(new File(selectionsName + File.separator + "ss" + i + ".rdm")));
                        rm2.write(ssOutput);
                    } catch (IOException ex) {
                        output.println("Error on writing selection " + i + ": " + ex.getMessage());
                    } finally {
                        try {
                            if (ssOutput != null) {
                                ssOutput.close();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    duplicates += 1;
                }
            } else {
                output.println("failure: " + rm2.selectionIDs());
                failures += 1;
            }
            sizeEstimateReduction = (sizeEstimateReduction * i + sizeReduction) / (i + failures + 1);
        }
        output.println(i + " selections written to " + selectionsName);
        output.println(failures + " failures, " + duplicates + " duplicates; random seed" + randomSeed
                + "; " + (System.currentTimeMillis() - time) / 1000 + "s");
        output.println("Estimated size after: " + largestSizeEstimate * sizeEstimateReduction);
    }

    /**
     * Scores every selection file from ss1.rdm up to the first missing number and writes one row
     * per file to measures.txt. Each file is loaded into rm, so afterwards rm holds the last
     * selection measured, not the matrix the selections came from. If measures.txt cannot be
     * created, nothing is measured.
     */
    void measure() {
        output.println("Computing measures for " + name);
        File inFile = null;
        FileWriter outFile = null;
        try {
            outFile = new FileWriter(new File(selectionsName + File.separator + "measures.txt"));
        } catch (IOException ex) {
            output.println("Error on measures file for output: " + ex.getMessage());
            return;
        }
        String inName = selectionsName + File.separator + "ss";
        try {
            // The header has a reduction column and then each of the fifteen measure names
            // followed by two empty columns; each row writes the measures in this same order.
            outFile.write("reduction, durationRatio, , , shortLongCount, , , syncopation, , , "
                    + "harmonicSimplicity, , , rootPosition, , , secondInversion, , , "
                    + "harmonicSupport, , , pitchSupport, , , "
                    + "voiceSplitJoin, , , interval, , , delay, , , shortening, , , "
                    + "postcontextFromParent, , , postcontextFromSurface, , , ursatz, , , "
                    + System.getProperty("line.separator"));
            int i = 0;
            inFile = new File(inName + 1 + ".rdm");
            while (inFile.exists()) {
                i += 1;
                rm = ReductionMatrix.read(new DataInputStream(new FileInputStream(inFile)));
                // Fresh measure objects are made for each file, and each is applied to this file's
                // matrix before being printed into the row.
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
                outFile.write(i + ", " + durationRatio + ", " + shortLongCount + ", "
                        + syncopation + ", " + harmonicSimplicity + ", " + rootPosition + ", "
                        + secondInversion + ", " + harmonicSupport + ", "
                        + pitchSupport + ", " + voiceSplitJoin + ", " + interval + ", " + delay + ", "
                        + shortening + ", " + postcontextFromParent + ", "
                        + postcontextFromSurface + ", " + ursatz + System.getProperty("line.separator"));
                // The next index is tried, so a gap in the numbering ends the loop.
                inFile = new File(inName + (i + 1) + ".rdm");
            }
            output.println(i + " measures written to " + selectionsName + File.separator + "measures.txt");
            outFile.close();
        } catch (IOException ex) {
            output.println("IO error doing measures: " + ex.getMessage());
        } finally {
            try {
                outFile.close();
            } catch (IOException ex) {
                Logger.getLogger(ReductionInspector.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Loads the specification in reductionName.txt and applies it to rm, after setting the global
     * key in Tonality from rm's tonic. It returns false, with the reason logged, when the file is
     * missing or selection throws; true lets the caller save rm and go on to selections.
     */
    boolean selectReduction() {
        ReductionSelector rs;
        try {
            rs = new ReductionSelector(new File(reductionName + ".txt"));
        } catch (FileNotFoundException ex) {
            output.println("Reduction specification file not found: " + ex.getMessage());
            return false;
        }
        output.println("Read reduction; tonic " + rm.tonic + System.getProperty("line.separator"));
        Tonality.setKey(rm.tonic);
        try {
            rs.selectReduction(rm);
        } catch (ReductionSelector.SelectionException ex) {
            output.println("Error selecting: " + ex.getMessage());
            return false;
        } catch (MusicDataFormatException ex) {
            output.println("Error selecting: " + ex.getMessage());
            return false;
        }
        return true;
    }

    void saveReductionMatrix() {
        String s2 = reductionName + ".rdm";
        output.println("Writing result to " + s2 + System.getProperty("line.separator"));
        // The size in the top cell's first segment is recomputed after selection, before writing,
        // so the saved size matches the selected contents; the matrix read from file carries no
        // annotations, so it is annotated first.
        new SegmentSizeAnnotation().annotate(rm);
        // The size in the top cell's first segment is recalculated from the top cell at
        // [0][length-1].
        MatrixCell topCell = rm.matrix[0][rm.matrix.length - 1];
        ((SegmentSizeAnnotation) topCell.segments.first().annotation).recalculateSize(topCell);
        // The substring starts at the last separator, so for a reductionName ending in
        // X2Reduction3 the stored name is that separator followed by X2Reduction3.
        rm.name = reductionName.substring(reductionName.lastIndexOf(File.separator), reductionName.length());
        try {
            rm.write(new DataOutputStream(new FileOutputStream(new File(s2))));
        } catch (IOException ex) {
            output.println("Error saving selected reduction matrix: " + ex.getMessage());
        }
    }

    /**
     * Closes only output; output2 needs closeOutput2.
     */
    void closeOutput() {
        output.close();
    }

    /**
     * Needs output2 to have been opened by openOutput6.
     */
    void closeOutput2 () {
        output2.close();
    }
}
