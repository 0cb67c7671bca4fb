package timer;

/**
 * A <code>Timer</code> that uses a binary tree to represent the events.
 * @see Timer
 */

public class TreeTimer extends Timer{

    /**
     * The first <code>TreeEvent</code> that will happen in the future.
     * The events are arranged in what is essentially a binary tree.
     * The first event is a leaf node in the tree. The future events are
     * in non-leaf nodes. If the first event has a child, then that child
     * is the next event to finish.
     */
    private TreeEvent first = null;

    /**
     * The number of events that have been scheduled but not processed.
     */
    private int totalNum = 0;

    /**
     * Create a <code>TreeTimer</code>.
     * @param stopWhenEmpty <code>boolean</code> value
     * that indicates whether the <code>Clock</code> should stop
     * executing when there are no more scheduled future events
     */
    public TreeTimer(boolean stopWhenEmpty) {
	super(stopWhenEmpty);
    }

    /**
     * Schedule the specified <code>Operation</code> event to return
     * at the specified <i>moment</i> in time.
     * @param operation <code>Operation</code> that this event should do
     * @param time the <i>moment</i> that this event should return
     * @return The <code>Event</code> that is scheduled
     */
    public synchronized TreeEvent schedule(Operation operation, long time) {
	TreeEvent ttEvent = new TreeEvent(operation, time, this);
	insert(ttEvent);
	return ttEvent;
    }

    /**
     * The first <code>TreeEvent</code> that will happen in the future.
     * This first <code>TreeEvent</code>
     * is the next <code>TreeEvent</code> that the <code>Timer</code> will
     * process.
     * @return the first <code>Event</code> that will be executed.
     */
    protected TreeEvent firstEvent() {
	return first;
    }

    /**
     * Insert an event into the timer tree.
     */
    void insert(TreeEvent event) {
	if (first == null) {
	    first = event;
	    event.child = null;
	    firstChanged();
	} else if (first.child instanceof TreeEvent) {
	    if (event.precedes(first)) {
		TreeBranchPoint newBP
		    = new TreeBranchPoint(first, (TreeEvent) first.child);
		first.child = null;
		// The count is read before totalNum is incremented at the end of insert, so it covers the
		// events already scheduled, less one. With 3 events already scheduled, rightNum becomes 2.
		newBP.rightNum = totalNum - 1;
		event.child = newBP;
		first = event;
		firstChanged();
	    } else {
		TreeBranchPoint newBP = 
		    new TreeBranchPoint((TreeEvent) first.child, event);
		first.child = newBP;
		// Same pre-increment count as above, here for the left side of the new branch point.
		newBP.leftNum = totalNum - 1;
		event.child = null;
	    }
	} else if (event.precedes(first)) {
	    event.child = first;
	    first = event;
	    firstChanged();
	} else if (first.child == null) {
	    first.child = event;
	    event.child = null;
	} else {
	    ((TreeBranchPoint) first.child).insert(event);
	}
	// The increment comes last so that the branch-point counts set above see the total from before
	// this insert.
	totalNum++;
    }

    /**
     * Change the execution time for the specified <code>TreeEvent</code>.
     */
    private synchronized TreeEvent reschedule1(TreeEvent event,
					       long newTime) {
	// The first event, its direct child, or an event moved earlier is deleted and reinserted, so
	// the front of the tree stays in order.
	if (event == first
	    || (first != null && event == first.child)
	    || newTime < event.time) {
	    delete(event);
	    event.time = newTime;
	    insert(event);
	    return event;
	} 
	// The branch point is either first's child or the child of first's child event. It is null
	// when first has no successor, or when that successor has no branch point below it.
	TreeBranchPoint ttbp
	    = (first == null) ? null :
	    (first.child instanceof TreeBranchPoint)
	    ? (TreeBranchPoint) first.child
	    : (first.child == null) ? null
	    : (((TreeEvent) first.child).child instanceof TreeBranchPoint)
	    ? (TreeBranchPoint) ((TreeEvent) first.child).child
	    : null;
	// If there is no branch point or delay returns false, the event's time is set and it is
	// inserted again.
	if (ttbp == null || !ttbp.delay(event, newTime)) {
	    event.time = newTime;
	    insert(event);
	}
	return event;
    }

    /**
     * Delete the reference and reorganize the tree.
     * @return <code>true</code> if the event was deleted.
     * <code>false</code> if the event was not in this
     * <code>Timer</code>.
     */
    protected synchronized boolean delete(Event event) {
	if (remove(event)) {
	    totalNum--;
	    return true;
	}
	return false;
    }

    /**
     * Takes the event out of the tree, leaving totalNum to delete.
     */
    private boolean remove(Event event) {
	if (event instanceof TreeEvent) {
	    if (first == null) {
		return false;
	    } else if (event == first) {
		if (first.child instanceof TreeBranchPoint) {
		    // sort on the branch point returns the event that becomes the new first.
		    first = ((TreeBranchPoint) first.child).sort();
		} else {
		    first = (TreeEvent) first.child;
		}
		// Callers are told about any change to the first event, including the tree becoming empty.
		firstChanged();
		return true;
	    } else if (first.child instanceof TreeBranchPoint) {
		TreeBranchPoint tbp = (TreeBranchPoint) first.child;
		// A count of 1 means this side holds only the event being deleted, so the branch point is
		// collapsed here instead of descending into it.
		if (tbp.leftNum == 1 && tbp.left == event) {
		    if (tbp.right.child instanceof TreeEvent) {
			tbp.left = tbp.right;
			tbp.right = (TreeEvent) tbp.right.child;
			tbp.left.child = null;
			tbp.rightNum--;
		    } else {
			first.child = tbp.right;
		    }
		    return true;
		} else if (tbp.rightNum == 1 && tbp.right == event) {
		    if (tbp.left.child instanceof TreeEvent) {
			tbp.right = (TreeEvent) tbp.left.child;
			tbp.left.child = null;
			// The left event's child moves to the right side, so the right side gets the left
			// count less one and the left count becomes 1.
			tbp.rightNum = tbp.leftNum - 1;
			tbp.leftNum = 1;
		    } else {
			first.child = tbp.left;
		    }
		    return true;
		}
		return tbp.delete((TreeEvent) event);
	    } else if (first.child == event) {
		first.child = ((TreeEvent) first.child).child;
		return true;
	    } else if (first.child == null) {
		return false;
	    } else {
		TreeBranchPoint tbp 
		    = (TreeBranchPoint) ((TreeEvent) first.child).child;
		if (tbp == null) {
		    return false;
		} else if (tbp.leftNum == 1  && tbp.left == event) {
		    // The child event of first takes the vacated slot, and the branch point then becomes
		    // first's direct child.
		    tbp.left = (TreeEvent) first.child;
		    tbp.left.child = null;
		    first.child = tbp;
		    return true;
		} else if (tbp.rightNum == 1 && tbp.right == event) {
		    tbp.right = (TreeEvent) first.child;
		    tbp.right.child = null;
		    first.child = tbp;
		    return true;
		} else {
		    return ((TreeBranchPoint) ((TreeEvent) first.child).child)
			.delete((TreeEvent) event);
		}
	    }
	}
	// Anything that is not a TreeEvent is reported as not deleted.
	return false;
    }

    /**
     * Recompute the order of future events because a time
     * has changed.
     * @param event the <code>Event</code> to reschedule.
     * @param newTime the new time for this event
     * @return the <code>Event</code> (just a new reference to
     * the same event)
     */
    protected Event reschedule(Event event, long newTime) {
	return reschedule1((TreeEvent) event, newTime);
    }

    /**
     * Cancel an event that has not been processed, just scheduled.
     * @param event The <code>Event</code> to cancel
     */
    public void cancel(Event event) {
	delete(event);
    }

    /**
     * Remove all events from being scheduled.
     */
    public void cancelAll() {
	first = null;
	totalNum = 0;
    }

    /**
     * Print an indented list of the scheduled events in this
     * <code>TreeTimer</code>.
     */
    public void print() {
	if (first == null) {
	    System.out.println("empty");
	} else {
	    first.indentPrint(0);
	}
    }

}
