/*
 * Callback that reports one outcome: either data or an exception.
 */
package com.ralratia.bbwrap

interface ResultCallback<T> {
    fun onSuccess(data: T)
    fun onFailed(exception: Exception)
}
