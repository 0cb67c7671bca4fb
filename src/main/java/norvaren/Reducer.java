package norvaren;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Runs a ReductionMatrix in the background (in a SwingWorker) to find records
 * <p>
 * Coordinates between the background (Worker) thread and the GUI (Swing) thread.
 * A number of reporting methods, which are called by the ReductionMatrix to report
 * progress, are executed by the Worker thread, while <code>process()</code> is called
 * by the GuI thread.
 * <p>
 * Sets of ReportTypes decide whether a reporting event is logged, displayed,
 * or whether the ReductionMatrix should pause after that event.
 * <p>
 * The reportXXX() method checks the sets and calls publish() for that report type.
 * This then calls process(), which updates the GUI, but it may also slow down the background
 * thread.
 * <p>
 * After publishing the report, the reporting method blocks, using Object.wait, if the item
 * is waiting, either because of its type or because the GUI thread requested a pause.
 * It continues once the item has been marked as processed.
 * 
 * @see ReductionMatrix, ReductionController
 * @see MakeReductionFrame
 * @see ReductionMatrix
 */
public class Reducer extends SwingWorker<ReductionMatrix, Reducer.ReportItem> {
	
	/**
	 * Types of reporting events that are handles by Reducer.
	 * There are no sequence or structure requirements implemented in the class,
	 * but a GUI should assume that a Matrix, Cell, or Segment report events
	 * have to be nested properly:
	 * 		MATRIX_STARTED
	 *{@code 		CELL_STARTED
	 *			CELL_PAIR_STARTED
	 *			SEGMENT_PAIR_STARTED
	 *			REDUCTION_FOUND
	 *			SEGMENT_PAIR_FINISHED
	 *			CELL_PAIR_FINISHED
	 *		CELL_FINISHED}
	 * 		MATRIX_FINISHED
	 */
	static enum ReportType {MATRIX_STARTED, MATRIX_FINISHED, CELL_STARTED, CELL_FINISHED, CELL_FINISHED_AND_LIMITED,
		CELL_SKIPPED, CELL_PAIR_STARTED, CELL_PAIR_FINISHED, CELL_PAIR_SKIPPED,
		SEGMENT_PAIR_STARTED, SEGMENT_PAIR_FINISHED, SEGMENT_FOUND, REDUCTION_FOUND,
		MATRIX_UPDATING_STARTED, MATRIX_UPDATING_FINISHED,
		CELL_PRUNING_STARTED, CELL_PRUNING_FINISHED,
		SEGMENT_PRUNING_STARTED, SEGMENT_PRUNING_FINISHED};

	/**
	 * The three sets are read on both threads, so they should not be changed while a reduction
	 * runs.
	 */
	Set<ReportType> logFlags;	// reporting events to write to log
	Set<ReportType> showFlags;	// reporting events to appear on the GUI
	Set<ReportType> waitFlags; 	// pause after these reporting events

	ReductionController controller;
	ReductionMatrix matrix;
	/**
	 * Copied by reduce() before execute() so the worker thread reads them.
	 */
	int maxSegSize, maxVoiceJunct, maxDivision, maxSyncopation, keepMaximum;
	float minDurationRatio, maxDurationRatio;
	
	/**
	 * Create a fairly inactive Reductionworker from flags for logging, displaying, or waiting
	 * @param logFlags if a bit is set, then that ReduceType is written to a log file
	 * @param showFlags if a bit is set, then that ReduceType is displayed in the StatusPanel
	 * @param waitFlags if a bit is set, then stop and pause after that ReduceType is encountered
	 */
	Reducer(Set<ReportType> logFlags, Set<ReportType> showFlags, Set<ReportType> waitFlags) {
		super();
		this.logFlags = logFlags;
		this.showFlags = showFlags;
		this.waitFlags = waitFlags;
	}
	
	/**
	 * This starts the process of reduction running
	 * @param controller the user interface
	 * @param matrix the data structures that is reduced
	 * @param maxSegSize max segment size
	 * @param maxVoiceJunct max voice junction
 	 * @param maxDivision max division
	 * @param minDurationRatio min duration ratio
	 * @param maxDurationRatio max duration ratio
	 * @param maxSyncopation max syncopation
	 * @param keepMaximum limit on the number of segments kept
	 */
	void reduce(ReductionController controller, ReductionMatrix matrix, int maxSegSize, int maxVoiceJunct, int maxDivision, 
			float minDurationRatio, float maxDurationRatio, int maxSyncopation, int keepMaximum) {
		this.controller = controller;
		this.matrix = matrix;
		this.maxSegSize = maxSegSize;
		this.maxVoiceJunct = maxVoiceJunct;
		this.maxDivision = maxDivision;
		this.minDurationRatio = minDurationRatio;
		this.maxDurationRatio = maxDurationRatio;
		this.maxSyncopation = maxSyncopation;
		this.keepMaximum = keepMaximum;
		// SwingWorker runs a given instance only once, so each reduction needs a new Reducer.
		execute();      
	}
	
	/**
	 * The body of the Worker done in a separate thread.  
	 * @return the ReductionMatrix passed to Reducer
	 */
	@Override
	protected ReductionMatrix doInBackground() {
		// Reset here on the worker thread so a stop or pause from a previous run does not carry
		// over.
		stop = false;
		pause = false;
		matrix.reducing = true;
		// cancel() can clear reducing from the GUI thread; the worker re-reads it before starting
		// the matrix work.
		if (matrix.reducing)
			matrix.reduce(maxSegSize, maxVoiceJunct, maxDivision, minDurationRatio,  maxDurationRatio, maxSyncopation, keepMaximum, this);
		return matrix;
	}
	
	/**
	 * This runs on the GUI thread after doInBackground completes
	 * <p>
	 * Calls <code>get()</code>, which has the side effect of throwing an ExecutionException 
	 * if a problem arises in doInBackground
	 * <p>
	 * Call <code>reductionFinished()</code> to notify the GUI
	 */
	@Override
	protected void done() {
		try {
			get();  // gets results of doInBackground(); the other purpose is the side effect of throwing an ExecutionException
			pause = false;
			stop = false;
			controller.reductionFinished();
			} 
		catch (InterruptedException ex) {
			// Logged under the frame class's logger name.
			Logger.getLogger(MakeReductionFrame.class.getName()).log(Level.SEVERE, null, ex);
			}
		catch (ExecutionException ex) {
			Logger.getLogger(MakeReductionFrame.class.getName()).log(Level.SEVERE, null, ex);
			// The failed run is over, so the next press of the button starts a new one.
			matrix.reducing = false;
			controller.reductionFinished();
			}
	}
	
	
	/** 
	 * Methods that update the GUI with the progress of reduction are performed on the GUI thread, 
	 * freeing the Worker thread from the overhead of GUI updates.
	 * <p>
	 * Designed to handle a sequences of ReportItems, although in practice it may only get called with one item at a time.
	 * <p>
	 * First calls <code>controller.log()</code>, if this report should be recorded.
	 * Next calls <code>controller.preWaitShow()</code> if this ReportItem should be shown.
	 * Then, if the item is waiting, calls <code>controller.setUpWait()</code>; otherwise calls
	 * <code>controller.postWaitShow()</code> if the item should be shown.
	 * 
	 * @param items each item is a report that should be logged and/or shown
	 */
	@Override
	protected void process(List<ReportItem> items) {
		for (ReportItem item: items) {
			if (logFlags.contains(item.type))
				controller.log(item);
			if (showFlags.contains(item.type))
				controller.preWaitShow(item);
			// When stopping, waiting items are only shown, never set up for a wait, so the worker
			// is not left blocked by a new wait.
			if (! stop && item.waiting())
				controller.setUpWait(item);
			else if (showFlags.contains(item.type))
				controller.postWaitShow(item);
		}
	}
	
	/**
	 * Invoked on the GUI thread to cancel all reduction
	 */
	void cancel() {
		// Both flags are read by the worker: stop keeps report() from calling waitOn, and reducing
		// is read by matrix.reduce and waitOn.
		stop = true;
		matrix.reducing = false;
	}

	/**
	 * Call from GUI thread to notify the worker thread that it should pause the next time
	 */
	void requestPause()  {
		// Read by report() on the worker, so the next reported item of any type waits; cleared
		// once a wait ends.
		pause = true;
	}
 
	/**
	 * Volatile because these are written on one thread and read on the other.
	 */
	private volatile ReportItem waitingItem = null;
	private volatile boolean pause = false;
	private volatile boolean stop = false;

	/**
	 * Wait for a reported item at a breakpoint to be processed.
	 * <p>
	 * Called by the worker thread, which goes into an Object.wait() until
	 * it is woken up and the item has been processed.
	 * @param item the waiting ReportItem
	 */
	void waitOn(ReportItem item) {
		// Published before waiting so the GUI can find the blocked item with getWaitingItem().
		waitingItem = item;
		// The loop rechecks processed after every wake-up, so spurious wake-ups or a notify for
		// another item do not release the worker.
		synchronized (this) {
			while (! item.processed()) {
				try {
					// Whoever marks the item processed must call notify on this Reducer inside a
					// lock on it, or the worker sleeps until interrupted.
					wait();
				} 
				catch (InterruptedException ex) {
					// An interrupt ends the wait only when reduction was cancelled; otherwise the
					// worker waits again.
					if (matrix.reducing == false) {
						waitingItem = null;
						return;
						}
				}
			}
		}
		// Clears a GUI pause request only after the item has been handled.
		pause = false;
		waitingItem = null;
	}
	
	/**
	 * Get the ReportItem that the Worker thread is waiting on.
	 * Return null if it is not waiting on anything.
	 * The GUI uses this for operations that suspend the Worker such
	 * as saving to a file.
	 * @return null or the waiting ReportItem
	 */
	ReportItem getWaitingItem() {
		return waitingItem;
	}

	/**
	 * Marks the item for logging, showing and waiting from the flags, publishes it if any of
	 * these apply, and blocks the worker thread until it is processed if it is waiting.
	 * @param item the ReportItem to report
	 */
	private void report(ReportItem item) {
		// Flags are set before publish() so the GUI thread reads them in process(); waiting is
		// forced by a pending pause.
		item.log = logFlags.contains(item.type);
		item.show = showFlags.contains(item.type);
		item.waiting = pause || waitFlags.contains(item.type);
		// Items that are not logged, shown or waited on never reach the GUI thread.
		if (item.waiting || item.show || item.log)
			publish(item);
		// A stop requested after publishing keeps the worker from blocking on this item.
		if (! stop && item.waiting())
			waitOn(item);
	}

	//***** Each report method is called on the Worker thread, which publish()s one or more items *****//
	
	/**
	 * Report an inference proving that a segment is a sum/difference or a PathPair is pegged.
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @see ReductionRecord
	 * @param rr the ReductionRecord that was found
	 * @param s the segment that is a sum, or one of the segments in a sum that pegs a PathPair
	 */
	void reportReductionFound(Segment s, ReductionRecord rr) {
		// Uses the constructor without a dialog flag, so showDialog stays false.
		ReportItem item = new ReductionRecordItem(ReportType.REDUCTION_FOUND, s, rr);
		report(item);
	}
	
	/**
	 * Report the listing a segment as a possible prune.
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param s the segment that was found
	 */
	void reportSegmentFound(Segment s) {
		// The dialog flag follows the SEGMENT_FOUND wait flag.
		ReportItem item = new SegmentItem(ReportType.SEGMENT_FOUND, s,  waitFlags.contains(ReportType.SEGMENT_FOUND));
		report(item);
	}
	 
	
	/**
	 * Reports to the gui the start of finding reductions for a specific segment pair.
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the upper (parent) cell being analyzed
	 * @param sp the SegmentPair in cell
	 */
	void reportSegmentPairStarted(MatrixCell cell, SegmentPair sp) {
		// Start and finish items share one dialog flag, set when either segment-pair event is
		// waited on.
		ReportItem item = new SegmentPairItem(ReportType.SEGMENT_PAIR_STARTED, cell, sp,  
				waitFlags.contains(ReportType.SEGMENT_PAIR_STARTED) || waitFlags.contains(ReportType.SEGMENT_PAIR_FINISHED));
		report(item);
	}
	
	/**
	 * Reports to the gui when finished finding reductions for a specific segment pair.
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the upper (parent) cell being analyzed
	 * @param sp the SegmentPair in cell
	 */
	void reportSegmentPairFinished(MatrixCell cell, SegmentPair sp) {
		ReportItem item = new SegmentPairItem(ReportType.SEGMENT_PAIR_FINISHED, cell, sp,  waitFlags.contains(ReportType.SEGMENT_PAIR_STARTED) || waitFlags.contains(ReportType.SEGMENT_PAIR_FINISHED));
		report(item);
	}
	
	/**
	 * Reports that a particular CellPair has been selected for analysis
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell1 the first cell of the pair
	 * @param cell2 the second cell of the pair
	 */
	void reportCellPairStarted(MatrixCell cell1, MatrixCell cell2) {
		// Cell-pair items get a dialog when segment-pair events are waited on, so they show before
		// those waits.
		ReportItem item = new CellPairItem(ReportType.CELL_PAIR_STARTED, cell1, cell2,  
				waitFlags.contains(ReportType.SEGMENT_PAIR_STARTED) || waitFlags.contains(ReportType.SEGMENT_PAIR_FINISHED));
		report(item);
	}
	
	/**
	 * Reports that a particular CellPair has been skipped
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell1 the first cell of the pair
	 * @param cell2 the second cell of the pair
	 */
	void reportCellPairSkipped(MatrixCell cell1, MatrixCell cell2) {
		// No dialog flag is set for skipped pairs.
		ReportItem item = new CellPairItem(ReportType.CELL_PAIR_SKIPPED, cell1, cell2); 
		report(item);
	}
	
	/**
	 * Reports that a particular CellPair has been selected for analysis is finished
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell1 the first cell of the pair
	 * @param cell2 the second cell of the pair
	 */
	void reportCellPairFinished(MatrixCell cell1, MatrixCell cell2) {
		ReportItem item = new CellPairItem(ReportType.CELL_PAIR_FINISHED, cell1, cell2,  
				waitFlags.contains(ReportType.SEGMENT_PAIR_STARTED) || waitFlags.contains(ReportType.SEGMENT_PAIR_FINISHED));
		report(item);
	}
	
	/**
	 * Reports that a particular cell has been selected for analysis
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the cell to reduce, which is the upper cell in segment pairs
	 */
	void reportCellStarted(MatrixCell cell) {
		// Cell items get a dialog when segments found in the cell are waited on.
		ReportItem item = new CellItem(ReportType.CELL_STARTED, cell, 
				waitFlags.contains(ReportType.SEGMENT_FOUND));
		report(item);

	}
	
	/**
	 * Reports that a particular cell has not been selected for analysis
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the cell that would have been reduced, which is the upper cell in segment pairs
	 */
	void reportCellSkipped(MatrixCell cell) {
		// No dialog flag is set for skipped cells.
		ReportItem item = new CellItem(ReportType.CELL_SKIPPED, cell);
		report(item);
	}
	
	/**
	 * Reports to the gui when finished analyzing a particular cell
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the cell analyzed, which is the upper cell in segment pairs
	 */
	void reportCellFinished(MatrixCell cell) {
		ReportItem item = new CellItem(ReportType.CELL_FINISHED, cell, 
				waitFlags.contains(ReportType.SEGMENT_FOUND));
		report(item);
	}
	
	/**
	 * Reports to the gui when finished analyzing a particular cell and the table limit has been reached
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the cell analyzed, which is the upper cell in segment pairs
	 */
	void reportCellFinishedAndLimited(MatrixCell cell) {
		ReportItem item = new CellItem(ReportType.CELL_FINISHED_AND_LIMITED, cell, 
				waitFlags.contains(ReportType.SEGMENT_FOUND));
		report(item);
	}
	
	/**
	 * Reports to the gui the start of reduction in the given ReductionMatrix
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param matrix the reduction matrix to reduce
	 */
	void reportMatrixStarted(ReductionMatrix matrix) {
		// Matrix items never set a dialog flag.
		ReportItem item = new MatrixItem(ReportType.MATRIX_STARTED, matrix);
		report(item);

	}
	
	/**
	 * Reports to the gui that finished with reduction in the given ReductionMatrix
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param matrix the reduction matrix to reduce
	 */
	void reportMatrixFinished(ReductionMatrix matrix) {
		ReportItem item = new MatrixItem(ReportType.MATRIX_FINISHED, matrix);
		report(item);
	}
	
	/**
	 * Reports to the gui the start of pruning a segment
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param s the Segment being pruned
	 */
	void reportSegmentPruningStarted(Segment s) {
		// Dialog only when this exact event is waited on.
		ReportItem item = new SegmentItem(ReportType.SEGMENT_PRUNING_STARTED, s, waitFlags.contains(ReportType.SEGMENT_PRUNING_STARTED));
		report(item);
	}
	
	/**
	 * Reports to the gui the finish of pruning a segment
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param s the Segment being pruned
	 */
	void reportSegmentPruningFinished(Segment s) {
		ReportItem item = new SegmentItem(ReportType.SEGMENT_PRUNING_FINISHED, s, waitFlags.contains(ReportType.SEGMENT_PRUNING_FINISHED));
		report(item);
	}
	
	/**
	 * Reports to the gui the start of pruning a cell
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the Cell being pruned
	 */
	void reportCellPruningStarted(MatrixCell cell) {
		// Cell-pruning items never set a dialog flag.
		ReportItem item = new CellItem(ReportType.CELL_PRUNING_STARTED, cell);
		report(item);
	}
	
	/**
	 * Reports to the gui the finish of pruning a cell
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param cell the Cell being pruned
	 */
	void reportCellPruningFinished(MatrixCell cell) {
		ReportItem item = new CellItem(ReportType.CELL_PRUNING_FINISHED, cell);
		report(item);
	}
	
	/**
	 * Reports to the gui the start of updating the ReductionMatrix
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param matrix the ReductionMatrix being updated
	 */
	void reportMatrixUpdatingStarted(ReductionMatrix matrix) {
		// Matrix-updating items never set a dialog flag.
		ReportItem item = new MatrixItem(ReportType.MATRIX_UPDATING_STARTED, matrix);
		report(item);
	}
	
	/**
	 * Reports to the gui the finish of updating the ReductionMatrix
	 * <p>
	 * Create a ReportItem if the event should be shown, logged, or waited on.
	 * Work in the background ReductionMatrix is blocked until this is processed on the GUI thread
	 * if the item is waiting.
	 * @param matrix the ReductionMatrix being updated
	 */
	void reportMatrixUpdatingFinished(ReductionMatrix matrix) {
		ReportItem item = new MatrixItem(ReportType.MATRIX_UPDATING_FINISHED, matrix);
		report(item);
	}
	
	/**
	 * An object used on the report report* calls used to wait on that the ReportItem is
	 * being processed on the GUI thread.
	 * @see ReductionController#setUpWait(norvaren.Reducer.ReportItem)
	 */
	static class ReportItem {
		/**
		 * Plain, non-volatile fields written on one thread and read on the other; processed must
		 * be set under the Reducer's lock together with notify to be seen reliably by waitOn.
		 */
		boolean processed = false;	// set when the GUI thread has finished doing what it needs to do with this ReportItem
		boolean waiting = false;	// should the process() method pause on the ReportItem 
		boolean show = false;		// should the item be shown in the GUI
		boolean log = false;		// should the item be written to a log file

		/**
		 * Set once at construction by the report methods; defaults to false for the one-argument
		 * constructors.
		 */
		boolean showDialog;			// if showing, then does the code start with a dialog?
		boolean createdDialog = false;	// true if a dialog was created for this item
		ReportType type;
		
		ReportItem(ReportType type) {this.type = type;}
		ReportItem(ReportType type, boolean dialog) {this.type = type; this.showDialog = dialog;}
		void markProcessed() {processed = true;}
		boolean processed() {return processed;}
		void markWaiting() {waiting = true;}
		boolean waiting() {return waiting;}
		void markShow() {show = true;}
		boolean show() {return show;}
		void markLog() {log = true;}
		boolean log() {return log;}
		void setShowDialog(boolean b) {showDialog = b;}
		boolean showDialog() {return showDialog;}
		void markCreatedDialog() {createdDialog = true;}
		boolean createdDialog() {return createdDialog;}
	}
	
	/**
	 * Inner classes, so each item also holds a reference to its Reducer.
	 */
	class MatrixItem extends ReportItem {
		ReductionMatrix rm;
		MatrixItem(ReportType type, ReductionMatrix rm) {
			super(type);
			this.rm = rm;
		}
	}
	
	class CellItem extends ReportItem {
		MatrixCell cell;
		CellItem(ReportType type, MatrixCell cell) {
			super(type);
			this.cell = cell;
		}
		CellItem(ReportType type, MatrixCell cell, boolean dialog) {
			super(type,dialog);
			this.cell = cell;
		}	
	}
	
	class CellPairItem extends ReportItem {
		MatrixCell cell1, cell2;
		CellPairItem(ReportType type, MatrixCell cell1, MatrixCell cell2) {
			super(type);
			this.cell1 = cell1;
			this.cell2 = cell2;
		}
		CellPairItem(ReportType type, MatrixCell cell1, MatrixCell cell2, boolean dialog) {
			super(type,dialog);
			this.cell1 = cell1;
			this.cell2 = cell2;
		}			
	}
	
	class SegmentPairItem extends ReportItem {
		MatrixCell cell;
		SegmentPair sp;
		SegmentPairItem(ReportType type, MatrixCell cell, SegmentPair sp, boolean dialog) {
			super(type,dialog);
			this.cell = cell; 
			this.sp = sp;
			}
	}
	
	class SegmentItem extends ReportItem {
		Segment s;
		SegmentItem(ReportType type, Segment s, boolean dialog) {
			super (type, dialog);
			this.s = s;
		}
	}
	
	class ReductionRecordItem extends ReportItem {
		Segment s;
		ReductionRecord rr;
		ReductionRecordItem(ReportType type, Segment s, ReductionRecord rr) {
			super(type);
			this.s = s;
			this.rr = rr;
		}
	}
}
