/*
 * Small replacement for outside code that cannot be had here: the command-line framework's
 * success and failure counts for runs.
 */
package org.swift.common.cli.objects;

/**
 * Counts of good and bad actions in a run.
 */
public class TrackingCounts {

    protected int good;
    protected int bad;

    /** Count a successful action. */
    public void addGood() {
        good++;
    }

    /** Count a failed action. */
    public void addBad() {
        bad++;
    }

    /**
     * @return true when no action failed
     */
    public boolean noBad() {
        return bad == 0;
    }

    /**
     * @return successful actions
     */
    public int getGood() {
        return good;
    }

    /**
     * @return failed actions
     */
    public int getBad() {
        return bad;
    }
}
