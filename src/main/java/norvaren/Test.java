/*
 * Prints every completion pattern for tables of 2 to 5 rows and columns, one line per pattern: its
 * size, then its row,column pairs. Static readers also parse a metre and an optional anacrusis
 * from a Scanner and turn bad values or badly typed tokens into MusicDataFormatException.
 */
package norvaren;

import java.io.File;
import java.util.InputMismatchException;
import java.util.Scanner;

public class Test {
	
	ReductionMatrix rm;
	File currentDirectory;
	
	public static void main(String[] args) {
		Test test = new Test();
		test.run();
	}
	
	public void run() {
		// default setup
		TableCompletionPattern.init(4, 2);
		// init(4, 2) sizes the shared cache for up to 5 rows and columns, which getPattern indexes
		// as rows-1, so i+1 and j+1 stay in range.
		for (int i = 1; i < 5; i++) {
		for (int j = 1; j < 5; j++) {
			IndexPairList[] pairs = TableCompletionPattern.getPattern(i+1,j+1);
			for (IndexPairList ips : pairs) {
				System.out.print((i+1)+"-"+(j+1));
				for (IndexPair ip : ips) {
					System.out.print(" "+ip.row+","+ip.column);
				}
				System.out.println();
			}
		}}
	}
	
	static float[] readMetre(Scanner sc) throws MusicDataFormatException {
		try {
			int nBeats = 0;
			float beatLength = 0;
			if (sc.next("metre:") == null)
				throw new MusicDataFormatException("Expected metre: keyword");
			nBeats = sc.nextInt();
			if (nBeats <= 0)
				throw new MusicDataFormatException("Number of beats must be > 0");
			if (sc.next("/") == null)
				throw new MusicDataFormatException("Expected / in metre");
			beatLength = sc.nextFloat();
			if (beatLength <= 0)
				throw new MusicDataFormatException("Beat length must be > 0");
			// Returns the metrical levels from the whole bar down to the beat; for example 6 / 0.5
			// gives {3, 1.5, 0.5}, and an unlisted count such as 5 with beat 0.5 gives only the
			// bar, {2.5}.
			switch (nBeats) {
				// simple time
				case 2 : return new float[] { 2f * beatLength, beatLength };
				case 3 : return new float[] { 3f * beatLength, beatLength };
				case 4 : return new float[] { 4f * beatLength, 2f * beatLength,
								beatLength };
				// compound time
				case 6 : return new float[] { 6f * beatLength, 3f * beatLength,
								beatLength };
				case 9 : return new float[] { 9f * beatLength, 3f * beatLength,
								beatLength };
				case 12 : return new float[] { 12f * beatLength, 6f * beatLength,
								3f * beatLength, beatLength };
				default : return new float[] { nBeats * beatLength };
			}
		} catch (InputMismatchException e) {
			throw new MusicDataFormatException("Badly formatted metre", e);
		}
	}
	
	static float readBeatOffset(Scanner sc, float bar)
		throws MusicDataFormatException {
		try {
			// hasNext does not consume the token, so input without an anacrusis is left as it was;
			// the offset is the bar minus the pickup, e.g. bar 4 and anacrusis 1 give 3.
			if (!sc.hasNext("anacrusis:")) return 0f;
			sc.next("anacrusis:");
			float n = sc.nextFloat();
			if (n <= 0) throw new MusicDataFormatException("Anacrusis length must be > 0");
			return bar - n;
		} catch (InputMismatchException e) {
			throw new MusicDataFormatException("Badly formatted anacrusis length", e);
		}
	}
	
}
