/*
 * Storage contract for one text blob: init with a callback, then check, read or write it.
 */
package com.weldatra.shared;

import android.content.Context;

import com.weldatra.shared.callback.OnResult;

public interface IContentProvider {

    void init(Context context, OnResult onResult);

    boolean hasContent();

    String readContent();

    boolean writeContent(String content);

}
