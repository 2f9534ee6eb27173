/*
 * A queue entry that carries named waiting conditions and counts as ready once all of them are
 * gone. TCWaitingQueue calls treatWaitingcondition as conditions are met and treatOperation once
 * isReady is true.
 */
package com.zentatix.lib;

import java.util.ArrayList;

/**
 * An operation of a TCWaitingQueue. It is run once none of its waiting conditions is left.
 */
public abstract class TCQueueOperation {

    /**
     * Duplicate names are allowed; one treatWaitingcondition call removes all of them.
     */
    private ArrayList<TCWaitingCondition> waitingConditions = new ArrayList<TCWaitingCondition>();

    public TCQueueOperation() {
    }

    /**
     * Runs the operation.
     * @return 0 when done
     */
    public abstract int treatOperation();

    public void addWaitingCondition(TCWaitingCondition condition) {
        waitingConditions.add(condition);
    }

    /**
     * The named condition is met: every waiting condition of that name is removed.
     */
    public void treatWaitingcondition(String conditionName) {
        // The list is rebuilt and the reference replaced rather than edited in place, so any copy
        // from getWaitingConditions is left untouched.
        ArrayList<TCWaitingCondition> remaining = new ArrayList<TCWaitingCondition>();
        for (TCWaitingCondition condition : waitingConditions) {
            if (!condition.getConditionName().equals(conditionName)) {
                remaining.add(condition);
            }
        }
        waitingConditions = remaining;
    }

    /**
     * @return a copy, so callers may treat conditions while iterating it
     */
    public ArrayList<TCWaitingCondition> getWaitingConditions() {
        return new ArrayList<TCWaitingCondition>(waitingConditions);
    }

    public boolean isReady() {
        // An operation created with no conditions is ready as soon as it is added.
        return waitingConditions.isEmpty();
    }
}
