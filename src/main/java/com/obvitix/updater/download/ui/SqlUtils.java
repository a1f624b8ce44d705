package com.obvitix.updater.download.ui;

/**
 * Builds a selection clause with one "?" placeholder for each status, plus the matching arguments.
 */
public class SqlUtils {

    /**
     * Returns a String that can be used in a SQL selection clause to match any of the specified
     * statuses.
     */
    static String getWhereClauseForStatuses(int[] statuses) {
        // For example, {1, 2} gives "(status = ? OR status = ? )". An empty array gives "()".
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < statuses.length; ++i) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append("status");
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Returns the arguments for a SQL clause made by
     * {@link #getWhereClauseForStatuses(int[])};
     */
    static String[] getWhereArgsForStatuses(int[] statuses) {
        // Arguments are kept in the same order as the placeholders.
        String[] whereArgs = new String[statuses.length];
        for (int i = 0; i < statuses.length; ++i) {
            whereArgs[i] = Integer.toString(statuses[i]);
        }
        return whereArgs;
    }
}
