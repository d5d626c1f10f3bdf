package com.cysavo.smeeth.logic;

/**
 * Another name for ValueChecker's integer comparison.
 */
public class IntegerComparer {

    private static class InstanceHolder {
        private static final IntegerComparer instance = new IntegerComparer();
    }

    public static IntegerComparer getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * As ValueChecker: text that is not an integer counts as 0.
     */
    public boolean isGreaterOrEqual(String value, String other) {
        return ValueChecker.getInstance().isGreaterOrEqual(value, other);
    }
}
