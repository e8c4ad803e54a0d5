/*
 * Array helpers.
 */
package com.calvatro.util;

public class ArrayUtils {

    /**
     * Joins the items' texts with the separator; a null array gives null.
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buff.append(separator);
            }
            buff.append(array[i]);
        }
        return buff.toString();
    }
}
