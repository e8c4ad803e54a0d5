/*
 * Converts a value to a wanted type; null stays null.
 */
package com.calvatro.util.value;

public class ValueUtils {

    /**
     * Booleans come from Boolean, from text such as "true" and from numbers (non-zero is true);
     * numbers come from Number or from text; any value gives its text.
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.valueOf(value.toString().trim());
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass() + " to " + type);
    }
}
