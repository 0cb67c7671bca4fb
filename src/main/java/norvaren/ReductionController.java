package norvaren;

/**
 * Called on the GUI event dispatch thread from process() and done().
 */
interface ReductionController {
	void reductionFinished();
	/**
	 * Record a report of the Reducer.
	 * Called by Reducer.process,  which is running on the GUI event dispatch thread.
	 * @param item the reported item
	 */
	void log(Reducer.ReportItem item);
	/**
	 * Called before the wait decision, for every shown item.
	 */
	void preWaitShow(Reducer.ReportItem item);
	/**
	 * Called only for shown items that do not wait.
	 */
	void postWaitShow(Reducer.ReportItem item);
	/**
	 * Must eventually mark the item processed and notify the Reducer, or the worker stays blocked.
	 */
	void setUpWait(Reducer.ReportItem item);
}
