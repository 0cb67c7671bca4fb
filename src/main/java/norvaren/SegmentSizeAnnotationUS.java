/*
 * Keeps three tree counts per segment: all trees (size), trees through tonic harmonies (sizeI),
 * and one count per UrsatzPossibility in the segment's set (upSizes). annotate builds a fresh
 * annotation from the children's annotations, which must already exist. recalculateSize overwrites
 * the existing annotations of a triangle of cells from row 0 upwards and marks sets that got no
 * tonic tree. clone copies the count array.
 */
package norvaren;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pre-calculates the number of analysis trees for every segment: overall (size), through
 * tonic harmonies (sizeI), and per UrsatzPossibility (upSizes).
 */

public class SegmentSizeAnnotationUS extends SegmentAnnotation {
	double size = 0.0, sizeI = 0.0;
	double[] upSizes;
	/**
	 * upSizes[i] belongs to the i-th possibility that ups yields when iterated, so the two must
	 * always be replaced together.
	 */
	UrsatzPossibilitySet ups = UrsatzPossibilitySet.emptySet((short) -1);

	SegmentSizeAnnotationUS() { }

	private SegmentSizeAnnotationUS(double s, double si, UrsatzPossibilitySet upSet, double[] upSzs) {
		size = s; sizeI = si; ups = upSet; upSizes = upSzs;
	}

	public void annotate(Segment s) {
		double size0 = 0.0, sizeI0 = 0.0;
		UrsatzPossibilitySet ups0;
		double[] upSizes0;

		// A surface segment is one tree of each kind, and each possibility of its first harmony
		// counts one; a harmony without a set gets an empty set and an empty array.
		if (s.isSurface()) {
			Harmony h = s.childPairMap.harmonies().first();
			ups0 = h.ups;
			size0 = 1.0;
			sizeI0 = 1.0;
			if (ups0 != null) {
				upSizes0 = new double[ups0.size()];
				Arrays.fill(upSizes0, 1.0);
			} else {
				ups0 = UrsatzPossibilitySet.emptySet((short) -1);
				upSizes0 = new double[0];
			}
		} else {
			Set<SegmentPair> tonicSPs = new TreeSet<SegmentPair>();

			/*
			 * Start the UrsatzPossibilitySet with the union from all Harmonies in this Segment.
			 */
			ups0 = UrsatzPossibilitySet.emptySet((short) -1);
			// tonicSPs collects the pairs reduced under a tonic harmony; only these pairs add to
			// sizeI0.
			for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
				Harmony h = me.getKey();
				ups0.addAll(h.ups);
				if (Tonality.isTonic(h))
					for (ReductionRecord rr : me.getValue())
						tonicSPs.add(rr.segmentPair);
			}
			upSizes0 = new double[ups0.size()];
			Arrays.fill(upSizes0, 0.0);

			for (SegmentPair sp : s.childSegmentPairs()) {
				SegmentSizeAnnotationUS a1 = (SegmentSizeAnnotationUS)sp.firstSegment.annotation,
								      a2 = (SegmentSizeAnnotationUS)sp.secondSegment.annotation;
				size0 += a1.size * a2.size;
				if (tonicSPs.contains(sp))
					sizeI0 += a1.sizeI * a2.sizeI;
				int i = 0;
				// Each pair of child possibilities whose join lies in ups0 adds the product of
				// their counts; null joins and joins outside the set add nothing. The sets are
				// walked by iterator, so i and j track the matching array positions. Example:
				// child counts 2 and 3 joining into index 0 add 6 to upSizes0[0].
				for (UrsatzPossibility up1 : a1.ups) {
					double sz1 = a1.upSizes[i++];
					int j = 0;
					for (UrsatzPossibility up2 : a2.ups) {
						UrsatzPossibility upj = up1.join(up2);
						if (upj != null) {
							int index = ups0.indexOf(upj);
							if (index >= 0)
								upSizes0[index] += sz1 * a2.upSizes[j];
						}
						j++;
					}
				}
			}

			/*
			 * The first single UrsatzPossibility in the set gets the whole size: sizeI for segments
			 * reaching the last column of the matrix, size otherwise.
			 */
			Iterator<UrsatzPossibility> upI = ups0.iterator();
			boolean singleFound = false;
			// Only the first single possibility is changed, and it is overwritten rather than
			// added to.
			for (int i = 0; !singleFound && upI.hasNext(); i++) {
				UrsatzPossibility up = upI.next();
				if (up.isSingle()) {
					singleFound = true;
					MatrixCell cell = s.cell;
					// column + row is the cell's last column. Example: matrix length 8, cell at
					// column 2, row 5: 2 + 5 = 7, so sizeI0 is used.
					if (cell.column + cell.row == ((MatrixCell[][])cell.reductionMatrix.matrix).length - 1)
						upSizes0[i] = sizeI0;
					else
						upSizes0[i] = size0;
				}
			}
		}
		s.annotation = new SegmentSizeAnnotationUS(size0, sizeI0, ups0, upSizes0);
	}
	
	/*
	 * Recomputes the annotations of all segments in the triangle of cells below the given cell,
	 * working upwards from the surface.
	 */
	
	public void recalculateSize(MatrixCell cell) {
		int maxR = cell.row, minC = cell.column, maxC = minC + maxR;
		MatrixCell[][] matrix = cell.reductionMatrix.matrix;
		// Unlike the plain size annotation, row 0 is included here, so surface annotations are
		// reset as well.
		for (int r = 0; r <= maxR; r++) {
			for (int c = minC; c <= maxC - r; c++) {
				MatrixCell cell2 = matrix[c][r];
				for (Segment s : cell2.segments) {
					SegmentSizeAnnotationUS a0 = (SegmentSizeAnnotationUS)s.annotation;
					a0.size = 0.0; a0.sizeI = 0.0;
					if (s.isSurface()) {
						Harmony h = (Harmony)s.childPairMap.harmonies().first();
						a0.ups = h.ups;
						a0.size = 1.0;
						a0.sizeI = 1.0;
						if (a0.ups != null) {
							a0.upSizes = new double[a0.ups.size()];
							Arrays.fill(a0.upSizes, 1.0);
						} else {
							a0.ups = UrsatzPossibilitySet.emptySet((short) 0);
							a0.upSizes = new double[0];
						}
					} else {
						// allI turns true once some tonic pair leaves sizeI positive; when none
						// does, the set is marked with markNotAllI.
						boolean allI = false;
						Set<SegmentPair> tonicSPs = new TreeSet<SegmentPair>();

						/*
						 * Start the UrsatzPossibilitySet with the union from all Harmonies in this Segment.
						 */
						a0.ups = UrsatzPossibilitySet.emptySet((short) 0);
						for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
							Harmony h = me.getKey();
							a0.ups.addAll(h.ups);
							if (Tonality.isTonic(h))
								for (ReductionRecord rr : me.getValue())
									tonicSPs.add(rr.segmentPair);
						}
						a0.upSizes = new double[a0.ups.size()];
						Arrays.fill(a0.upSizes, 0.0);

						for (SegmentPair sp : s.childSegmentPairs()) {
							SegmentSizeAnnotationUS a1 = (SegmentSizeAnnotationUS)sp.firstSegment.annotation,
										          a2 = (SegmentSizeAnnotationUS)sp.secondSegment.annotation;
							a0.size += a1.size * a2.size;
							if (tonicSPs.contains(sp)) {
								a0.sizeI += a1.sizeI * a2.sizeI;
								if (a0.sizeI > 0.0) allI = true;
							}
							int i = 0;
							for (UrsatzPossibility up1 : a1.ups) {
								double sz1 = a1.upSizes[i++];
								int j = 0;
								for (UrsatzPossibility up2 : a2.ups) {
									UrsatzPossibility upj = up1.join(up2);
									if (upj != null) {
										int index = a0.ups.indexOf(upj);
										if (index >= 0)
											a0.upSizes[index] += sz1 * a2.upSizes[j];
									}
									j++;
								}
							}
						}

						/*
						 * The first single UrsatzPossibility in the set gets the whole size: sizeI for segments
						 * reaching the last column of the matrix, size otherwise.
						 */
						Iterator<UrsatzPossibility> upI = a0.ups.iterator();
						boolean singleFound = false;
						for (int i = 0; !singleFound && upI.hasNext(); i++) {
							UrsatzPossibility up = upI.next();
							if (up.isSingle()) {
								singleFound = true;
								// c + r is the cell's last column, as in annotate.
								if (c + r == ((MatrixCell[][])matrix).length - 1)
									a0.upSizes[i] = a0.sizeI;
								else
									a0.upSizes[i] = a0.size;
							}
						}
						if (!allI) a0.ups.markNotAllI();
					}
				}
			}
		}
	}

	/**
	 * The count array is copied with Arrays.copyOf, so changing the copy's upSizes leaves this
	 * annotation's counts unchanged.
	 */
	public SegmentSizeAnnotationUS clone() {
		return new SegmentSizeAnnotationUS(size, sizeI, ups.clone(), Arrays.copyOf(upSizes, upSizes.length));
	}
}
