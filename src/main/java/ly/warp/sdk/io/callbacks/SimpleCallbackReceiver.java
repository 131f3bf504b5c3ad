/*
 * A callback with a success path only and no failure method.
 */
package ly.warp.sdk.io.callbacks;

public interface SimpleCallbackReceiver<T> {

    void onSuccess(T result);
}
