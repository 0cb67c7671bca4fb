/*
 * Command-line tool that reads a reduction matrix from the named ".rdm" file and prints the
 * maximum reduction count from CellSize. It then estimates how many reductions are valid by
 * drawing random selections on clones of the matrix and scaling the maximum by the fraction that
 * pass selectionOK.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Scanner;

public class CountReductionsApp {
    private static final int SAMPLE_SIZE = 10000;
    /**
     * A fixed seed makes every run draw the same sequence of samples.
     */
    private static final long RANDOM_SEED = 1;
    
    ReductionMatrix rm;
    String fileName;
    
    public static void main(String[] args) {
        CountReductionsApp application = new CountReductionsApp(args);
        application.run();
    }
    
    CountReductionsApp(String[] args) {
        if (args.length < 1) {
            Scanner inSc = new Scanner(System.in);
            System.out.print("filename? ");
            fileName = inSc.next();
        } else
            fileName = args[0];
    }
    
    public void run() {
        double totalSize = 0.0;
        int totalOK = 0;
        try (DataInputStream s = new DataInputStream(new FileInputStream(fileName + ".rdm"))) {
            Random random = new Random(RANDOM_SEED);
            rm = ReductionMatrix.read(s);
            new CellSize().annotate(rm); // for count of maximum reductions
            // The top-row cell at column 0 spans all columns, so its size is the total for the
            // whole matrix.
            totalSize = ((CellSize)rm.matrix[0][rm.matrix.length - 1].annotation).size;
            System.out.println("Maximum size: "+totalSize);
            new SegmentSizeAnnotation().annotate(rm);
            for (int i=0; i < SAMPLE_SIZE; ++i) {
                // Each sample is drawn on a clone, since selectAtRandom changes the matrix.
                ReductionMatrix rm2 = rm.clone();
                new CellSelectionAnnotation().annotate(rm2);
                rm2.selectAtRandom(random);
                if (rm2.selectionOK()) {
                    System.out.println(rm2.countNotes() + " , " + rm2.selectionIDs());
                    ++totalOK;
                } else
                    System.out.println("Failed " + rm2.selectionIDs());
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        // For example, a maximum of 1000 with 2500 of 10000 samples OK gives an estimate of 250.
        // After an IOException, the printed totals are the ones reached up to that point.
        System.out.println("Maximum size: "+totalSize+"; "+totalOK+" OK: Estimated size "+(totalSize*totalOK/SAMPLE_SIZE));
    }
}
