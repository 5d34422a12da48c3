/*
 * Abstract ContentProvider base that holds a per-thread flag recording whether a transaction is
 * active.
 */
package com.mivorio.dev889531.app1024753;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
