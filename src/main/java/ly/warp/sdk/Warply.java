/*
 * A single enum constant holds the library's state: the application context, an initialized flag
 * and the last campaign list. getInitializer must run before init, because init and registration
 * read mContext. init sets the flag and, while the stored web id is empty, registers the device.
 * The collector builds the parameters asynchronously, and they are posted to the app's register
 * endpoint. A reply carrying a "context" object supplies the api key and web id to store.
 */
package ly.warp.sdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * The library's entry point: {@code Warply.getInitializer(context).init()} keeps the application
 * context and registers the device with the server while it has no web id.
 */
public enum Warply {
    INSTANCE;

    public Context mContext;
    private boolean mInitialized = false;
    private CampaignList mLastReceivedCampaigns;

    public static Warply getInitializer(Context context) {
        // Only the application context is kept, so the long-lived enum never holds an Activity.
        INSTANCE.mContext = context.getApplicationContext();
        return INSTANCE;
    }

    public void init() {
        // Set before registering and independent of its outcome.
        mInitialized = true;
        // getWebId falls back to "" when nothing is stored, so a first run and a reset both take
        // this branch.
        if (TextUtils.isEmpty(WarpUtils.getWebId(mContext)))
            registerDevice(mContext);
    }

    public static Context getWarplyContext() {
        return INSTANCE.mContext;
    }

    public static boolean isInitialized() {
        return INSTANCE.mInitialized;
    }

    /**
     * Forgets the web id that the server no longer knows, so the next init registers again.
     */
    public static void resetWarplyWebId() {
        WarpUtils.setWebId(INSTANCE.mContext, "");
    }

    /**
     * The campaigns last received from the server, or null.
     */
    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    public void setLastReceivedCampaigns(CampaignList campaigns) {
        mLastReceivedCampaigns = campaigns;
    }

    private static void registerDevice(final Context context) {
        new WarplyDeviceInfoCollector(context).getRegistrationParams(params ->
                WarplyManager.post(context, "/api/mobile/v2/" + WarplyProperty.getAppUuid(context) + "/register/",
                        params, null, new CallbackReceiver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                JSONObject device = result.optJSONObject("context");
                                if (device != null) {
                                    // optString gives "" for a missing key, so a reply without
                                    // web_id leaves the id empty and the next init registers
                                    // again.
                                    WarpUtils.setApiKey(context, device.optString("api_key"));
                                    WarpUtils.setWebId(context, device.optString("web_id"));
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                // Only logged; with no web id stored, the next init tries again.
                                WarpUtils.log("[WARP Trace] Device registration failed: " + errorCode);
                            }
                        }));
    }
}
