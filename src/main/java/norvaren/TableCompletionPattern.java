package norvaren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Enumerates and caches, per table size, every way of marking cells of a rows-by-columns grid,
 * where row 0 and column 0 stand for start and end cells and each pattern lists its marked cells.
 * All state is static, so building patterns is not safe to run on two threads at once.
 */
public class TableCompletionPattern {
	
	private static IndexPairList[][][] patterns;
	private static List<IndexPairList> indexLists;
	private static int rowSize, columnSize;
	private static boolean[][] pattern1;
	private static BitSet bitSet = new BitSet();
	private static boolean[] doNotAddInRow;
	private static int[] numInColumn, numInRow;
	private static int vJLimit;
	
	static void init(int size, int limit) {
		// The cache is rebuilt only when the size changes, so a second call with the same size but
		// a different limit keeps the old vJLimit.
		if (patterns == null || patterns.length != size+1) {
			// patterns are indexed from 0
			patterns = new IndexPairList[size+1][size+1][];
			vJLimit = limit;
		}
	}
	
	public static void clear() {
		patterns = null;
		indexLists = null;
		pattern1 = null;
		doNotAddInRow = null;
		numInColumn = null;
		numInRow = null;
	}
	
	public static IndexPairList[] getPattern(int rows, int columns) {
		
		// Callers pass rows and columns from 1 to size+1. With init(4, 2), getPattern(5,5) uses
		// slot [4][4], and values above size+1 go out of bounds.
		if (patterns[rows-1][columns-1] == null) {
			indexLists = new ArrayList<IndexPairList>();
			rowSize = rows; columnSize = columns;
			// special case when only one row
			if (rowSize == 1) {
				// With one row, the only pattern marks every cell of row 0 except the corner. For
				// example, 1x4 gives pairs (0,1),(0,2),(0,3) with sCount 0 and dCount 3.
				IndexPair[] pairs = new IndexPair[columnSize-1];
				for (int i = 1; i < columnSize; i++)
					pairs[i-1] = new IndexPair(0,i);
				patterns[rows-1][columns-1] = new IndexPairList[] {
						new IndexPairList(pairs,0,0,columnSize-1) };
			} else if (columnSize == 1) {	// special case only one column
				IndexPair[] pairs = new IndexPair[rowSize-1];
				for (int i = 1; i < rowSize; i++)
					pairs[i-1] = new IndexPair(i,0);
				patterns[rows-1][columns-1] = new IndexPairList[] {
						new IndexPairList(pairs,0,rowSize-1,0) };
			} else {
				pattern1 = new boolean[rowSize][columnSize];
				// Starts at column 1 because cell (0,0) is never marked. dCount counts marked
				// cells in row 0, and sCount counts marked cells in column 0.
				makePatterns1(1,0);
				// indexLists and pattern1 are shared scratch space for the recursion, so they are
				// dropped once the result is cached.
				patterns[rows-1][columns-1] = indexLists.toArray(new IndexPairList[indexLists.size()]);
				indexLists = null;
				pattern1 = null;
			}
		}
		
		return patterns[rows-1][columns-1];
	}
	
	public static IndexPairList[] getPattern(SNoteSet sns1, SNoteSet sns2) {
		// The SNoteSet sizes get one extra row and column for the start and end cells at index 0.
		IndexPairList[] result = getPattern(sns1.size()+1,sns2.size()+1);
		return removeStartEndCrossing(result, sns1, sns2);
	}
	
	/**
	 * step through each column of row 0
	 */
	
	private static void makePatterns1(int i, int dCount) {
		if (i < columnSize) {
			// branch for complete cell in row 0
			pattern1[0][i] = true;
			makePatterns1(i+1,dCount+1);
			pattern1[0][i] = false;
			// branch for incomplete cell in row 0
			makePatterns1(i+1,dCount);
		} else makePatterns2(1,0,dCount);
	}
	
	/**
	 * step down each row of column 0
	 */
	
	private static void makePatterns2(int i, int sCount, int dCount) {
		if (i < rowSize) {
			// branch for complete cell in column 0
			pattern1[i][0] = true;
			makePatterns2(i+1,sCount+1,dCount);
			pattern1[i][0] = false;
			// branch for incomplete cell in column 0
			makePatterns2(i+1,sCount,dCount);
		} else makePatterns3(1,1,(pattern1[1][0] ? -1 : 0),
				(pattern1[0][1] ? -1 : 0),0,sCount,dCount);
	}
	
	/**
	 * step through cells row by column
	 */
	
	private static void makePatterns3(int r, int c, int nr, int nc, int vjCount,
			int sCount, int dCount) {
		// exhausted region: check empty rectangle(s)
		if (r == rowSize-1 && c == columnSize-1) {
			// The last cell is reached. Only when neither its row nor its column is complete is
			// the cell forced marked, so every pattern covers the final corner.
			if (pattern1[r][0]) {
				if (nc > 0 || pattern1[0][c]) patternFound(vjCount, sCount, dCount);
			} else if (pattern1[0][c]) {
				if (nr > 0) patternFound(vjCount, sCount, dCount);
			} else {
				pattern1[r][c] = true;
				patternFound(nc > 0 ? vjCount+1 : (nr > 0 ? vjCount+1 : vjCount), sCount, dCount);
				pattern1[r][c] = false;
			}
		} else {
			// check if row complete; if so, can skip row
			if (pattern1[r][0]) {
				if (r < rowSize-1) {
					if (nc > 0 || pattern1[0][c]) {
						// incomplete column encountered: new column
						if (c < columnSize-1)
							makePatterns3(r+1,c+1,0,0,vjCount,sCount,dCount);
						else
							makePatterns4(r+1,vjCount,sCount,dCount);
					} else makePatterns3(r+1,c,0,0,vjCount,sCount,dCount);
				} else {
					// move to next column
					if (pattern1[0][c])
						makePatterns3(r,c+1,0,0,vjCount,sCount,dCount);
				}
			} else {
				// check if column complete; if so, can skip column
				if (pattern1[0][c]) {
					if (c < columnSize-1) {
						if (nr > 0) {
							// incomplete row encountered: new row
							if (r < rowSize-1)
								makePatterns3(r+1,c+1,0,0,vjCount,sCount,dCount);
							else
								makePatterns5(c+1,vjCount,sCount,dCount);
						} else
							makePatterns3(r,c+1,0,0,vjCount,sCount,dCount);
					}
				} else {
					// incomplete cell
					pattern1[r][c] = true;
					// nr and nc count consecutive marked cells in the current row and column runs.
					// A run grows to length 2 exactly once, and that is when vjCount goes up.
					if (nr++ == 1) vjCount++;
					if (nc++ == 1) vjCount++;
					// have come to the right-hand column
					if (c == columnSize-1) {
						// At the right edge, a column run that has reached vJLimit or a row run
						// longer than 1 cannot continue, so only rows that are already complete
						// may remain.
						if (nc == vJLimit || nr > 1)	// dead end
							makePatterns4(r+1,vjCount,sCount,dCount);
						else
							makePatterns3(r+1,c,0,nc,vjCount,sCount,dCount);	
					} else
					// have come to the bottom row
					if (r == rowSize-1) {
						if (nr == vJLimit || nc > 1)
							makePatterns5(c+1,vjCount,sCount,dCount);
						else
							makePatterns3(r,c+1,nr,0,vjCount,sCount,dCount);
					} else {
						// move to next column in the same row,
						// carrying forward the row span
						if (nr < vJLimit && nc == 1 && !pattern1[0][c+1])
							makePatterns3(r,c+1,nr,0,vjCount,sCount,dCount);	
						// move to next row in the same column,
						// carrying forward the column span
						if (nc < vJLimit && nr == 1 && !pattern1[r+1][0])
							makePatterns3(r+1,c,0,nc,vjCount,sCount,dCount);	
						// move to next row in next column
						makePatterns3(r+1,c+1,0,0,vjCount,sCount,dCount);	
					}
					// Clears the trial mark so other branches of the search see the grid as it was
					// before this cell.
					pattern1[r][c] = false;
				}
			}
		}
	}

	/**
	 * accept only if the remaining rows are complete
	 */
	
	private static void makePatterns4(int r, int vjCount, int sCount, int dCount) {
		// Succeeds only if every row from r down is marked complete in column 0. The first
		// incomplete row drops the branch.
		if (r == rowSize) patternFound(vjCount, sCount, dCount);
		else if (pattern1[r][0]) makePatterns4(r+1, vjCount, sCount, dCount);
	}
	
	/**
	 * accept only if the remaining columns are complete
	 */
	
	private static void makePatterns5(int c, int vjCount, int sCount, int dCount) {
		// Same test for columns: every column from c onward must be complete in row 0.
		if (c == columnSize) patternFound(vjCount, sCount, dCount);
		else if (pattern1[0][c]) makePatterns5(c+1, vjCount, sCount, dCount);
	}
	
	private static void patternFound(int vjCount, int sCount, int dCount) {
		// Pairs are emitted by anti-diagonal r+c = 1, 2, ..., so earlier cells always come first.
		// For example, in a 2x2 grid the order is (1,0),(0,1),(1,1).
		List<IndexPair> indexPairs = new ArrayList<IndexPair>();
		// order pairs along anti-diagonals
		for (int i = 1; i < rowSize+columnSize-1; i++)
			for (int r = Math.max(0, i - columnSize + 1); r <= i && r < rowSize; r++) {
				int c = i - r;
				if (pattern1[r][c])
					indexPairs.add(new IndexPair(r,c));
			}
		indexLists.add(new IndexPairList(indexPairs.toArray(new IndexPair[indexPairs.size()]),
				vjCount, sCount, dCount));
	}

	public static int countPairs() {
		int c = 0;
		for (IndexPairList[][] p1 : patterns)
			for (IndexPairList[] p2 : p1)
				if (p2 != null)
					for (IndexPairList p3 : p2)
						c += p3.size();
		return c;
	}
	
	/*
	 * check for pairs with crossings in start region (eg. AB-BA)
	 * 
	 * examples: column shape: a,b,A,B a,b,B,A the order of the middle two
	 * is uncertain, but the order of the start and end values is fixed.
	 * 
	 * all pairs containing this type of crossing are removed.
	 */
	
	public static IndexPairList[] removeStartEndCrossing(IndexPairList[] pairs,
			SNoteSet snset1, SNoteSet snset2) {
		SNote[] sns1 = snset1.toArray();
		SNote[] sns2 = snset2.toArray();
		IndexPairList[] filtered = new IndexPairList[pairs.length];
		int k = 0;
		for (int i = 0; i < pairs.length; i++) {
			IndexPairList prs = pairs[i];
			// fill set with SNotes from start and end cells
			Set<SNote> startEndNotes = new TreeSet<SNote>();
			for (IndexPair ip : prs) {
				// Start and end cells index sns2 by column-1 and sns1 by row-1, because index 0 is
				// the border.
				if (ip.row == 0) {
					// check for single row cell
					if (ip.column != 0) startEndNotes.add(sns2[ip.column-1]);
				} else if (ip.column == 0) startEndNotes.add(sns1[ip.row-1]);
			}
			// test for interleaving in SNotes set and pairs in prs
			boolean psOK = true;
			Iterator<IndexPair> ipI = prs.iterator();
			while (psOK && ipI.hasNext()) {
				IndexPair ip = ipI.next();
				int n1 = ip.row, n2 = ip.column;
				// only check interior pairs
				if (n1 != 0 && n2 != 0) {
					SNote sn1 = sns1[n1-1];
					SNote sn2 = sns2[n2-1];
					Iterator<SNote> seI = startEndNotes.iterator();
					while (psOK && seI.hasNext()) {
						SNote sn = seI.next();
						// pair of sns in ip interleave with pairs in startEndNotes
						if (sn1.compareTo(sn) != sn2.compareTo(sn))
							psOK = false;
					}
				}
			}
			if (psOK) {
				// if no interleaving, then add to retained pairs
				filtered[k++] = prs;
			}
		}		
		// Keeps input order and trims the array to the k patterns that passed.
		return Arrays.copyOf(filtered, k);
	}

}
