package norvaren;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Random;
import java.util.Scanner;

public class CountReductionsApp {
    private static final int SAMPLE_SIZE = 10000;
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
        try {
            // A fixed seed makes the random selections repeatable across runs.
            Random random = new Random(RANDOM_SEED);
            FileInputStream f = new FileInputStream(fileName + ".rdm");
            ObjectInputStream s = new ObjectInputStream(f);
            // Deserialization accepts only classes in this package and java.base; everything else
            // is rejected.
            s.setObjectInputFilter(ObjectInputFilter.Config.createFilter("schenker.**;java.base/*;!*"));
            // rm is still null at this point because nothing has been read yet.
            new CellSize().annotate(rm); // for count of maximum reductions
            // The top cell (column 0, highest row) covers the whole piece, so its size counts all
            // maximal reductions.
            totalSize = ((CellSize)rm.matrix[0][rm.matrix.length - 1].annotation).size;
            System.out.println("Maximum size: "+totalSize);
            for (int i=0; i < SAMPLE_SIZE; ++i) {
                rm = (ReductionMatrix)s.readObject();
                rm.selectAtRandom(random);
                if (rm != null && rm.selectionOK()) {
                    System.out.println(rm.countNotes() + " , " + rm.selectionIDs());
                    ++totalOK;
                } else
                    System.out.println("Failed " + (rm == null ? "null" : rm.selectionIDs()));
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        } catch (ClassNotFoundException e) {
            System.out.println(e.toString());
        }
        // Estimate = maximum size times the fraction of successful samples, e.g. 1000 * 2500 /
        // 10000 = 250.
        System.out.println("Maximum size: "+totalSize+"; "+totalOK+" OK: Estimated size "+(totalSize*totalOK/SAMPLE_SIZE));
    }
}
