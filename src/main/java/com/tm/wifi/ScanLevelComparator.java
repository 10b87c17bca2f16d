package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

final public class ScanLevelComparator implements Comparator {
    /**
     * Orders scan results by descending signal level; a null left-hand
     * result is ordered first.
     *
     * @param left The left hand side of the comparison.
     * @param right The right hand side of the comparison.
     *
     * @return A negative, zero or positive value for the order of the two results.
     */
    @Override
    public final int compare(Object left, Object right) {
        // Arguments that are not ScanResult objects throw ClassCastException.
        ScanResult leftResult = (ScanResult) left;
        ScanResult rightResult = (ScanResult) right;
        // This check comes first, so two nulls compare as -1, not 0.
        if (leftResult == null) {
            return -1;
        }
        if (rightResult == null) {
            return 1;
        }
        // Stronger signal sorts first, e.g. -40 before -70.
        if (leftResult.level > rightResult.level) {
            return -1;
        } else if (leftResult.level < rightResult.level) {
            return 1;
        }
        return 0;
    }
}
