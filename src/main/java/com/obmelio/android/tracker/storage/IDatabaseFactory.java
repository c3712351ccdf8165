/*
 * Supplies the open SnappyDB handle; callers treat null as closed.
 */
package com.obmelio.android.tracker.storage;

import com.snappydb.DB;

public interface IDatabaseFactory {
    public DB getOpenDatabase();
}
