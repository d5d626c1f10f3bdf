package com.cysavo.smeeth.logic;

/**
 * Sums for the hot tab's three-column grid, where every six posts fill three rows (one 2x2 tile
 * and five single cells).
 */
public class PeriodCalculator {

    private static class InstanceHolder {
        private static final PeriodCalculator instance = new PeriodCalculator();
    }

    public static PeriodCalculator getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * True when low <= value <= high.
     */
    public boolean isWithinRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    /**
     * The height that count posts take in the grid, given one row's height: two posts a row.
     */
    public int calculateAmount(int rowHeight, int count) {
        return rowHeight * count / 2;
    }
}
