/*
 * Picks a plural word ending for a count from a string array of at least three entries, following
 * a one, two-to-four, other pattern in which 11 to 19 always take the last form. The ending is
 * returned with a leading space.
 */
package com.belsanor.filemanager.util;

import android.content.Context;

public final class StringUtils {

    private StringUtils() {
    }

    public static String getQuantity(final Context context, final int size, final int arrayId) {
        final String[] endings = context.getResources().getStringArray(arrayId);
        final String ending;
        // Example: 21 gives left 21 and index 0, 112 gives left 12 and index 2, and 3 gives index
        // 1.
        final int left = size % 100;
        if (left >= 11 && left <= 19) {
            ending = endings[2];
        } else {
            switch (left % 10) {
                case 1:
                    ending = endings[0];
                    break;
                case 2:
                case 3:
                case 4:
                    ending = endings[1];
                    break;
                default:
                    ending = endings[2];
                    break;
            }
        }

        return " " + ending;
    }

}
