package com.belsanor.filemanager.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects "column op ?" conditions taken from a content URI and joins them with the caller's
 * selection. The values go in as selection arguments, never into the SQL text.
 */
public class QuerySelectionBuilder {

    private final ArrayList<String> clauses = new ArrayList<String>();
    private final ArrayList<String> args = new ArrayList<String>();

    public void appendWhere(String column, String op, long value) {
        appendWhere(column, op, String.valueOf(value));
    }

    public void appendWhere(String column, String op, String value) {
        clauses.add(column + " " + op + " ?");
        args.add(value);
    }

    /**
     * The conditions joined with AND, then the caller's selection in brackets. Null when there is
     * no condition at all, which selects every row.
     */
    public String getSelection(String callerSelection) {
        final ArrayList<String> parts = new ArrayList<String>(clauses);
        if (!TextUtils.isEmpty(callerSelection)) {
            parts.add("(" + callerSelection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /**
     * The builder's values first, then the caller's, in the order of the placeholders. Null when
     * there are none.
     */
    public String[] getSelectionArgs(String[] callerArgs) {
        final ArrayList<String> all = new ArrayList<String>(args);
        if (callerArgs != null) {
            Collections.addAll(all, callerArgs);
        }
        return all.isEmpty() ? null : all.toArray(new String[all.size()]);
    }
}
