/*
 * Provides argument checks that throw at the first bad value, and a parse that returns a default
 * instead of throwing.
 */
package timely;

/**
 * Argument checks for TimelyTimeView.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    /**
     * Zero passes, and only values below zero throw.
     */
    public static void checkNonNegative(long value) {
        if (value < 0) throw new IllegalArgumentException("Value cannot be negative: " + value);
    }

    /**
     * Returns defaultValue for null, empty or non-numeric text, and for text outside int range
     * such as "3000000000".
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
