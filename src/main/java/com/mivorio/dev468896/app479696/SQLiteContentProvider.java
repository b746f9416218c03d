/*
 * Abstract ContentProvider base holding a private per-thread transaction flag.
 */
package com.mivorio.dev468896.app479696;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
