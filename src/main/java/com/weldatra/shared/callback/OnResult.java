/*
 * Generic callback: onSuccess with a result value, or onFail with the exception.
 */
package com.weldatra.shared.callback;

public interface OnResult<T> {

    void onSuccess(T data);

    void onFail(Exception e);

}
