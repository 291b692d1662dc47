package com.qualaro.robin.network;

/**
 * The answer to one request: onSuccess with the result, or onError with a message the user can be
 * shown. ApiClient calls exactly one of them, on the main thread.
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(String errorMessage);
}
