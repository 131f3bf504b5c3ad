/*
 * Asynchronous outcome: onSuccess gets the result, onFailure an integer code.
 */
package ly.warp.sdk.io.callbacks;

public interface CallbackReceiver<T> {

    void onSuccess(T result);

    void onFailure(int errorCode);
}
