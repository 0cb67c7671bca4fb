/*
 * Collects distinct selections, each an array of segment ids that names one chosen reduction tree,
 * built either from a matrix whose cells hold at most one segment or from a tree of analysis
 * records. Selections compare and hash by their ids, so the set keeps one per id sequence, and
 * selectFrom marks those segments and their cells in a clone of a matrix.
 */
package norvaren;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Selections implements Serializable {
	private static final long serialVersionUID = 7L;
	
	Set<Selection> selections = new HashSet<Selection>();
	
	boolean addSelection(ReductionMatrix rm) {
		Selection s = new Selection(rm);
		if (s.ids != null)
			return selections.add(s);
		else return false;
	}

	boolean addSelection(AnalysisRecord ar) {
		return selections.add(new Selection(ar));
	}

	class Selection implements Comparable<Selection>, Serializable {
		private static final long serialVersionUID = 7L;
		
		short[] ids;
		
		Selection(ReductionMatrix rm) {
			MatrixCell[][] matrix = rm.matrix;
			
			// A binary tree over n surface cells has n - 1 inner nodes. Columns are read left to
			// right and rows from the top down, skipping row 0; a cell with several segments sets
			// ids to null, which addSelection rejects.
			ids = new short[matrix.length - 1];
			int i = 0;
			for (int c = 0; c < matrix.length; c++)
				for (int r = matrix.length - c - 1; r > 0; r--) {
					MatrixCell cell = matrix[c][r];
					SegmentSet segs = cell.segments;
					int size = segs.size();
					if (size == 1)
						ids[i++] = (short)cell.segments.first().id;
					else if (size > 1) { // only empty or single-segment cells are allowed
						ids = null;
						return;
					}
				}
		}
		
		Selection(AnalysisRecord ar) {
			// The array is sized by the root segment's row.
			ids = new short[ar.getSegment().cell.row];
			fillIDs(0, ar);
		}
		
		/**
		 * Walks the tree in preorder, recording a node's id only if it has a first child and
		 * recursing only into children that have children; returns the next free index.
		 */
		final int fillIDs(int n, AnalysisRecord ar) {
			AnalysisRecord ar2 = ar.getFirstChild();
			if (ar2 == null ) return n;
			ids[n++] = (short)ar.getSegment().id;
			if (ar2.getFirstChild() != null) n = fillIDs(n, ar2);
			ar2 = ar.getSecondChild();
			if (ar2.getFirstChild() != null) n = fillIDs(n, ar2);
			return n;
		}
		
		/**
		 * Shorter arrays come first; equal lengths compare element by element.
		 */
		public int compareTo(Selection s) {
			if (ids.length < s.ids.length) return -1;
			if (ids.length > s.ids.length) return 1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] < s.ids[i]) return -1;
				if (ids[i] > s.ids[i]) return 1;
			}
			return 0;
		}
		
		public int hashCode() {
			int result = 0;
			// Summing ids gives permutations the same hash; equals still tells them apart.
			for (int i = 0; i < ids.length; i++) result += ids[i];
			return result;
		}
		
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Selection other = (Selection)obj;
			if (ids == null) return false;
			if (ids.length != other.ids.length) return false;
			for (int i = 0; i < ids.length; i++) if (ids[i] != other.ids[i]) return false;
			return true;
		}

		public ReductionMatrix selectFrom(ReductionMatrix rm) {
			ReductionMatrix result = (ReductionMatrix)rm.clone();
			
			for (short i : ids) {
				Segment s = result.getSegment(i);
				s.cell.select();
				s.select();
			}
			
			return result;
		}

		void printSelectionIDs() {
			for (short id : ids) System.out.print(id + " ");
			System.out.println();
		}
	}
}
