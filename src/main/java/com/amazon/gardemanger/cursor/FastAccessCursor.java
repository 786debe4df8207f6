/*
 * Wraps a Cursor and caches each column-name lookup in a map, so that repeated getColumnIndex
 * calls for the same name reach the wrapped cursor only once. A null cursor is rejected when the
 * object is built.
 */
package com.amazon.gardemanger.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

public class FastAccessCursor extends CursorWrapper {

    private final Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();

    public FastAccessCursor(Cursor cursor) {
        super(cursor);
        if (cursor == null) {
            throw new IllegalArgumentException("cursor cannot be null");
        }
    }

    @Override
    public int getColumnIndex(String columnName) {
        Integer index = columnIndexMap.get(columnName);
        // A missing column's -1 is cached as well, so later lookups of that name also return -1
        // without querying the wrapped cursor.
        if (index == null) {
            index = super.getColumnIndex(columnName);
            columnIndexMap.put(columnName, index);
        }
        return index;
    }

}
