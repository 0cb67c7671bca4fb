/*
 * Runs one reduction without a window: the constructor gathers a file name and six limits, each
 * from the matching command-line argument or, once the arguments run out, from a prompt on
 * standard input. run then parses, reduces, logs and saves the matrix and prints the elapsed time,
 * printing any format, parse or I/O error instead of throwing it.
 */
package norvaren;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Scanner;

/**
 * Command-line reduction: reads NAME.txt from the working directory, reduces with the given
 * limits, writes a log and the matrix as a .rdm file.
 */
public class MakeReductionApp implements Runnable {
    ReductionMatrix rm;
    String fileName;
    int segmentSizeLimit;
    int voiceJunctionLimit;
    int divisionLimit;
    float durationRatioMin;
    float durationRatioMax;
    int syncopationMax;

   public static void main(String[] args) throws ParseException {

       MakeReductionApp application = new MakeReductionApp(args);
       application.run();
   }

    /**
     * Arguments are positional: with two given, the name and segment size come from args and the
     * other five limits are prompted for in order. A non-numeric entry throws
     * NumberFormatException from parseInt or parseFloat.
     */
    MakeReductionApp(String[] args) throws ParseException {
        Scanner inSc = new Scanner(System.in);
        if (args.length < 1) {
            System.out.print("filename? ");
            fileName = inSc.next();
        }
        else {
            fileName = args [0];
        }
        if (args.length < 2) {
            System.out.print("Maximum segment size? ");
            segmentSizeLimit = Integer.parseInt(inSc.next());
        }
        else {
            segmentSizeLimit = Integer.parseInt(args[1]);
        }
        if (args.length < 3) {
            System.out.print("Maximum voice junction factor? ");
            voiceJunctionLimit = Integer.parseInt(inSc.next());
        }
        else {
            voiceJunctionLimit = Integer.parseInt(args[2]);
        }
        if (args.length < 4) {
            System.out.print("Maximum duration division? ");
            divisionLimit = Integer.parseInt(inSc.next());
        }
        else {
            divisionLimit = Integer.parseInt(args[3]);
        }
        if (args.length < 5) {
            System.out.print("Minimum duration ratio? ");
            durationRatioMin = Float.parseFloat(inSc.next());
        }
        else {
            durationRatioMin = Float.parseFloat(args[4]);
        }
        if (args.length < 6) {
            System.out.print("Maximum duration ratio? ");
            durationRatioMax = Float.parseFloat(inSc.next());
        }
        else {
            durationRatioMax = Float.parseFloat(args[5]);
        }
        if (args.length < 7) {
            System.out.print("Maximum syncopation level? ");
            syncopationMax = Integer.parseInt(inSc.next());
        }
        else {
            syncopationMax = Integer.parseInt(args[6]);
        }
    }

   @Override
   public void run() {

        try {

            long time = System.currentTimeMillis();
            rm = ReductionMatrix.fromVText(new Scanner (new File(System.getProperty("user.dir"), fileName + ".txt")));
            // Only the first three limits go into the name, so piece with 4, 2 and 9 gives
            // piece_4_2_9Log.txt and piece_4_2_9.rdm, and runs that differ only in ratios or
            // syncopation write to the same files.
            fileName = fileName + "_" + segmentSizeLimit + "_" + voiceJunctionLimit + "_" + divisionLimit;
            // The log is closed before the .rdm file is opened, so it is complete even if writing
            // the matrix fails.
            try (PrintWriter log = new PrintWriter(new File(System.getProperty("user.dir"), fileName + "Log.txt"))) {
                rm.reduce(segmentSizeLimit, voiceJunctionLimit, divisionLimit, durationRatioMin, durationRatioMax, syncopationMax,
                        log);
            }

            try (DataOutputStream s = new DataOutputStream(
                    new FileOutputStream(new File(System.getProperty("user.dir"), fileName + ".rdm")))) {
                rm.write(s);
            }

            // Adding 500 before dividing rounds to the nearest second: 3,725,600 ms gives 3726 s,
            // printed as 1 hours 2 minutes 6 seconds.
            time = (System.currentTimeMillis() - time + 500) / 1000;

            System.out.println("Reduction written to " + fileName + ".rdm; " + time/3600 + " hours "
                + (time % 3600) /60 + " minutes " + time % 60 + " seconds");
        }
        catch (MusicDataFormatException e) {
            System.out.println(e.toString());
        }
        catch (ParseException e) {
            System.out.println(e.toString());
        }
        catch (IOException e) {
            System.out.println(e.toString());
        }
    }
}
