/*
 * A Timber tree that forwards only ERROR and WARN messages, with their tag and throwable, to
 * Android Log and drops every other priority.
 */
package com.jd.retail.network.common;

import android.annotation.SuppressLint;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

/**
 * 将Tree 嵌套进 Timber中,这样可以用Timber去输出Log到控制台了。只输出 error 和 warn。
 */
public class ReleaseTree extends Timber.Tree
{
    @SuppressLint("LogNotTimber")
    @Override
    protected void log(int priority, @Nullable String tag, @NotNull String message, @Nullable Throwable t)
    {
        // Lower priorities, and ASSERT, match neither branch and are discarded.
        if (priority == Log.ERROR)
        {
            Log.e(tag, message, t);
        }
        else if (priority == Log.WARN)
        {
            Log.w(tag, message, t);
        }
    }
}
