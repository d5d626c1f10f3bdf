/*
 * Computes the base-2 logarithm of a positive int under any RoundingMode using
 * Integer.numberOfLeadingZeros, with no floating point.
 */
package util.math;

import java.math.RoundingMode;

public final class IntegerMath {

    /**
     * The input goes through Checks for non-negative and nonzero before the switch; for 8 under
     * FLOOR, numberOfLeadingZeros is 28, giving 31 - 28 = 3.
     */
    public static int log2(int i, RoundingMode roundingmode) {
        Checks.checkNonNegative("x", i);
        Checks.checkArgument(i != 0);
        switch (roundingmode) {
            // All eight RoundingMode constants have cases, so no non-null mode reaches this; a
            // null mode throws NullPointerException at the switch.
            default:
                throw new AssertionError();

            case UNNECESSARY: 
                Checks.checkArgument(isPowerOfTwo(i));
                // Breaks instead of returning, so after the power-of-two check the floor formula
                // at the end gives the exact result.
                break;

            case DOWN: // fall through
            case FLOOR:
                return 31 - Integer.numberOfLeadingZeros(i);

            case UP: // fall through
            case CEILING:
                // Using i - 1 keeps exact powers from rounding up: 8 gives 32 - 29 = 3, while 9
                // gives 32 - 28 = 4.
                return 32 - Integer.numberOfLeadingZeros(i - 1);

            case HALF_DOWN: // fall through
            case HALF_UP: // fall through
            case HALF_EVEN:
                int j = Integer.numberOfLeadingZeros(i);
                // Adds 1 to the floor result when the constant, shifted right by the leading-zero
                // count, is less than i, so the three half modes share one rule.
                return 31 - j + lessThan(0xb504f333 >>> j, i);
        }
        return 31 - Integer.numberOfLeadingZeros(i);
    }

    static int lessThan(int i, int j) {
        // The double complement cancels out, so this returns the sign bit of i - j: 1 when i - j
        // is negative, otherwise 0.
        return ~~(i - j) >>> 31;
    }

    public static boolean isPowerOfTwo(int i) {
        // i & (i - 1) clears the lowest set bit and leaves zero only for a single set bit, and i >
        // 0 excludes 0 and Integer.MIN_VALUE; 8 & 7 is 0, while 6 & 5 is 4.
        return (i > 0) & ((i & (i - 1)) == 0);
    }

}
