/*
 * Keeps four running averages of the scores passed to accumulate: plain, weighted by metric
 * position, weighted by duration as a fraction of a bar, and weighted by the product of the two.
 * Each is updated in place from its previous value and a running total of weight.
 */
package norvaren;

public class SurfaceMatchScore {
	double average;
	double metreWeightedAverage;
	double durationWeightedAverage;
	double bothWeightedAverage;
	private int num = 0;
	private double totalMetreWeight = 0.0, totalDurationWeight = 0.0, totalBothWeight = 0.0;
	SurfaceMatchScore(double average, double metreWeightedAverage, double durationWeightedAverage,
			double bothWeightedAverage) {
		this.average = average;
		this.metreWeightedAverage = metreWeightedAverage;
		this.durationWeightedAverage = durationWeightedAverage;
		this.bothWeightedAverage = bothWeightedAverage;
	}
	SurfaceMatchScore() {
		this(0.0, 0.0, 0.0, 0.0);
	}
	/**
	 * For example, beatLevel 1 gives metreWeight 0.5, and a half-bar duration gives durationWeight
	 * 0.5, so bothWeight is 0.25. Each weighted average becomes (old × total + score × weight) /
	 * (total + weight), and the total grows afterward.
	 */
	void accumulate(double score, int time, int duration, Metre metre) {
		double metreWeight = 1.0 / Math.pow(2.0, metre.beatLevel(time));
		double durationWeight = (double) duration / metre.barLength();
		double bothWeight = metreWeight * durationWeight;
		average = (double) (average * num + score) / (num + 1);
		num++;
		metreWeightedAverage = (metreWeightedAverage * totalMetreWeight + score * metreWeight) /
			(totalMetreWeight + metreWeight);
		totalMetreWeight += metreWeight;
		durationWeightedAverage = (durationWeightedAverage * totalDurationWeight + score * durationWeight) /
				(totalDurationWeight + durationWeight);
		totalDurationWeight += durationWeight;
		bothWeightedAverage = (bothWeightedAverage * totalBothWeight + score * bothWeight) /
				(totalBothWeight + bothWeight);
		totalBothWeight += bothWeight;
	}
}
