/*
 * Sets up a JavaScript-enabled WebView that reports loading progress to one listener and, when
 * asked, exposes a bridge object to the page. Page calls through the bridge are moved to the
 * view's thread with post and turned into EventBus events or activity requests. Answers come back
 * through EventBus: while attached to a window, the view listens for WarplyEventBusManager events
 * and calls the page's onWarplyCallback with the request id and response code.
 */
package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

/**
 * The web view of the library's pages. With the bridge on, the page reaches the object
 * {@value #BRIDGE_NAME}: it reads its params, sends its questionnaire, coupon and pacing messages
 * and asks for a permission (answered with request code 3001), for Bluetooth (3002) or for
 * location services (3003). Each answer comes back to the page as
 * {@code onWarplyCallback(requestId, responseCode)}.
 */
public class WarpView extends WebView {

    public static final String BRIDGE_NAME = "WarplyBridge";

    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int newProgress);
    }

    private final Activity mActivity;
    /**
     * Optional; it may be set or replaced at any time, and progress is dropped while it is null.
     */
    private ProgressChangeListener mProgressChangeListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WarpView(Context context, Activity activity, boolean withBridge) {
        super(context);
        mActivity = activity;
        getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps navigation inside this view rather than handing
        // links to another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressChangeListener != null)
                    mProgressChangeListener.onProgressChanged(view, newProgress);
            }
        });
        // Without the bridge the page has no WarplyBridge object, so none of the Bridge methods
        // can be reached from it.
        if (withBridge)
            addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressChangeListener = listener;
    }

    /**
     * Loads the session's page: {base URL}/api/session/{sessionUUID}.
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        loadUrl(WarplyProperty.getBaseUrl(getContext()) + "/api/session/" + sessionUUID);
    }

    public void loadWarpUrl(String url) {
        loadUrl(url);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window: a detached view gets no callbacks, and each attach
        // needs its matching detach, since EventBus throws when the same object registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        // The webview callback wins when an event carries both; an event with neither is ignored.
        WarplyWebviewCallbackEventModel callback = event.getWebviewCallback() != null
                ? event.getWebviewCallback() : event.getWebviewActivityCallback();
        // The request id goes in as a bare number and the response code is quoted as a JavaScript
        // string: request 3001 with code allow becomes onWarplyCallback(3001, "allow"). post
        // defers the call to the view's thread, where evaluateJavascript must run.
        if (callback != null)
            post(() -> evaluateJavascript("onWarplyCallback(" + callback.getRequestId() + ", "
                    + JSONObject.quote(callback.getResponseCode()) + ")", null));
    }

    /**
     * Called by the page on a background thread; each call is carried out on the main thread.
     */
    public class Bridge {

        @JavascriptInterface
        public String getParams() {
            // Answers directly on the bridge's calling thread, since the page needs the value as
            // the call's result; the other methods return nothing and only post work.
            return WarpUtils.getWebviewParams(getContext()).toString();
        }

        @JavascriptInterface
        public void questionnaire() {
            post(() -> EventBus.getDefault().post(new WarplyEventBusManager(new QuestionnaireEventModel())));
        }

        @JavascriptInterface
        public void coupon() {
            post(() -> EventBus.getDefault().post(new WarplyEventBusManager(new CouponEventModel())));
        }

        @JavascriptInterface
        public void pacing(boolean visible) {
            post(() -> EventBus.getDefault().post(new WarplyEventBusManager(new WarplyPacingEventModel(visible))));
        }

        @JavascriptInterface
        public void requestPermission(String permission) {
            // The answer arrives in the activity's onRequestPermissionsResult with request code
            // 3001; the page learns it only through onWarplyCallback.
            post(() -> mActivity.requestPermissions(new String[]{permission}, 3001));
        }

        @JavascriptInterface
        public void enableBluetooth() {
            post(() -> mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3002));
        }

        @JavascriptInterface
        public void enableLocation() {
            post(() -> mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3003));
        }
    }
}
