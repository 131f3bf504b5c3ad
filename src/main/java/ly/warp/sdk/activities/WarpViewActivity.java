/*
 * Hosts a full-screen WarpView web page that loads a campaign session by UUID or a plain URL from
 * the launching intent. A pulsing logo and a thin progress bar are shown until loading reaches
 * 100. Lifecycle calls are forwarded to WarplySessionManager, and the activity stays registered
 * with EventBus from onStart to onStop. While registered, bus events can enqueue background
 * workers or close the screen. Permission and activity results for fixed request codes are posted
 * back on the bus. When opened from a notification status, it stores auth params for the web view
 * and schedules a delayed push-click worker; on destroy it sends the step counter and clears those
 * params.
 */
package ly.warp.sdk.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;
import ly.warp.sdk.io.request.PacingCalculateRequest;
import ly.warp.sdk.services.EventCampaignCouponService;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.sdk.views.WarpView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WarpViewActivity extends WarpBaseActivity {
    /**
     * Created in initViews, so it must exist before setPageAccordingToIntent or onKeyDown touch
     * it.
     */
    private WarpView mWarpView;

    /**
     * Static so getMetersHandler can hand it out without an activity reference; each onCreate
     * replaces it with a new handler on the main thread's looper.
     */
    private static Handler metersHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metersHandler = new Handler();
        WarplySessionManager.onCreateActivity(this);
        initViews();
        // initViews runs before setPageAccordingToIntent because the latter loads content into
        // mWarpView.
        Warply.getInitializer(this).init();
        setPageAccordingToIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes setPageAccordingToIntent read the new extras instead
        // of the ones from creation.
        setIntent(intent);
        setPageAccordingToIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        WarplySessionManager.onStartActivity(this);
        // Registering here and unregistering in onStop means onMessageEvent only receives events
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        WarplySessionManager.onStopActivity(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops every pending callback and message so none runs after the activity is gone.
        if (metersHandler != null) {
            metersHandler.removeCallbacksAndMessages(null);
        }

        sendSteps();

        // An empty object overwrites the params stored by setPageAccordingToIntent, so the next
        // page does not see old tokens.
        WarpUtils.setWebviewParams(this, new JSONObject());
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

        // Back first walks the web view's history; only when there is none does the default
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWarpView.canGoBack()) {
            mWarpView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3001 becomes a WarplyWebviewCallbackEventModel carrying the code and an
        // allow/deny answer.
        if (requestCode == 3001) {
            WarplyWebviewCallbackEventModel webviewCallbackEventModel = new WarplyWebviewCallbackEventModel();
            webviewCallbackEventModel.setRequestId(requestCode);
            // Only the first grant result is read, so this request code is treated as a
            // single-permission request; an empty result array (an interrupted request) counts as
            // "deny".
            webviewCallbackEventModel.setResponseCode(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "allow" : "deny");
            EventBus.getDefault().post(new WarplyEventBusManager(webviewCallbackEventModel));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes share one handler; listeners tell them apart only by the request id in the
        // event.
        if (requestCode == 3002 || requestCode == 3003) {
            WarplyWebviewActivityCallbackEventModel webviewCallbackEventModel = new WarplyWebviewActivityCallbackEventModel();
            webviewCallbackEventModel.setRequestId(requestCode);
            // Any result other than RESULT_OK, including RESULT_CANCELED when the user backs out, is
            // reported as "disabled".
            webviewCallbackEventModel.setResponseCode(resultCode == RESULT_OK ? "enabled" : "disabled");
            EventBus.getDefault().post(new WarplyEventBusManager(webviewCallbackEventModel));
        }
    }

    /**
     * Without a thread mode, EventBus delivers this on the posting thread. The three checks are
     * independent, so one event with both a questionnaire and a coupon enqueues both workers.
     */
    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {

        if (event.getQuestionnaire() != null) {
            OneTimeWorkRequest mywork =
                    new OneTimeWorkRequest.Builder(EventQuestionnaireService.class)
                            .build();

            WorkManager.getInstance(this).enqueue(mywork);

            // A caller that started this screen for a result receives RESULT_OK before it closes.
            setResult(RESULT_OK, new Intent());
            finish();

        }

        if (event.getCoupon() != null) {
            OneTimeWorkRequest mywork =
                    new OneTimeWorkRequest.Builder(EventCampaignCouponService.class)
                            .build();

            WorkManager.getInstance(this).enqueue(mywork);

        }

        if (event.getPacing() != null) {
            // A pacing event closes the screen only when it is marked not visible.
            if (!event.getPacing().isVisible()) {
                finish();
            }
        }

    }

    /**
     * Builds the layout in code. RelativeLayout draws later children on top, so the web view
     * covers the logo and the progress bar, added last, lies across the top of the web view.
     */
    private void initViews() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.WHITE);

        ImageView ivLogo = new ImageView(this);
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ivLogoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(ivLogo, ivLogoParams);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(this));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        mWarpView = new WarpView(this, this,true);
        RelativeLayout.LayoutParams warpViewParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        root.setFitsSystemWindows(true);
        root.addView(mWarpView, warpViewParams);

        final int progressHeightDp = 7;
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(WarpUtils.getHorizontalProgressDrawable(WarplyProperty.getProgressColor(this)));
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(MATCH_PARENT,
                (int)(progressHeightDp * getResources().getDisplayMetrics().density + 0.5f)); // 7dp to pixels
        root.addView(progressBar, progressBarParams);

        mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                // At 100 both the logo and the bar fade out; any lower value shows them again, so
                // a new page load brings them back.
                if (progressBar.getProgress() == 100) {
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.INVISIBLE);
                } else {
                    WarpUtils.animateVisibility(ivLogo, View.VISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.VISIBLE);
                }
            }
        });

        setContentView(root);
    }

    /**
     * A non-empty sessionUUID takes precedence; a null or empty one falls back to the sessionUrl
     * extra.
     */
    private void setPageAccordingToIntent() {
        Intent intent = getIntent();
        String sessionUUID = intent.getStringExtra("sessionUUID");


        if (intent.hasExtra("source")) {
            // The source match ignores case.
            if (intent.getStringExtra("source").equalsIgnoreCase("from_notification_status")) {
                JSONObject params = new JSONObject();
                try {
                    // putOpt skips null values, so a missing token or id leaves its key out
                    // instead of failing.
                    params.putOpt("web_id", WarpUtils.getWebId(Warply.getWarplyContext()));
                    params.putOpt("app_uuid", WarplyProperty.getAppUuid(Warply.getWarplyContext()));
                    params.putOpt("api_key", WarpUtils.getApiKey(Warply.getWarplyContext()));
                    params.putOpt("session_uuid", sessionUUID);
                    params.putOpt("access_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token"));
                    params.putOpt("refresh_token", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("refresh_token"));
                    params.putOpt("client_id", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_id"));
                    params.putOpt("client_secret", WarplyDBHelper.getInstance(Warply.getWarplyContext()).getClientValue("client_secret"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stored against the application context and cleared again in onDestroy.
                WarpUtils.setWebviewParams(Warply.getWarplyContext(), params);


                setUpPushEvents(sessionUUID);

            }
        }

        if (Warply.INSTANCE.getLastReceivedCampaigns() != null) {
            // The inbox cache timestamps are cleared only when the opened session is among the
            // last received campaigns.
            if (Warply.INSTANCE.getLastReceivedCampaigns().containsUuid(sessionUUID))
                new WarplyPreferences(this).clearInboxLastCachedTimeStamps();
        }


        if (!TextUtils.isEmpty(sessionUUID)) {
            mWarpView.loadWarpSessionUUID(sessionUUID);
        } else {
            mWarpView.loadWarpUrl(getIntent().getStringExtra("sessionUrl"));
        }
    }

    /**
     * Logs the engaged-push event at once, then defers the click worker to a random delay.
     */
    private void setUpPushEvents(String sessionUUID) {

        //Create json object with session_uuid to log event user engaged push
        WarplyAnalyticsManager.logUserEngagedPush(WarpJSONParser.createJSONObjectFromString("session_uuid", sessionUUID));

        //Set the constraint to send event only if internet connection is available
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        //Create the worker instance and randomize delay time to send events
        OneTimeWorkRequest sendEvent = new OneTimeWorkRequest.Builder(PushEventsClickedWorkerService.class)
                .setConstraints(constraints)
                .setInitialDelay(defineRandomStart(), TimeUnit.MINUTES)
                .build();

        //Enqueue work
        WorkManager.getInstance(this).enqueue(sendEvent);
    }

    /**
     * Both branches return 20 to 60 minutes inclusive: nextInt(20, 61) excludes 61, and
     * nextInt(41) gives 0 to 40, which plus 20 is 20 to 60.
     */
    private int defineRandomStart() {
        //Define random delay time to reach
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(20, 60 + 1);
        } else {
            SecureRandom rand = new SecureRandom();
            return rand.nextInt((60 - 20) + 1) + 20;
        }

    }

    /**
     * source is added only when non-empty, so the hasExtra check in setPageAccordingToIntent sees
     * only a real value.
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra("sessionUUID", sessionUUID);
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("source", source);
        }

        return intent;
    }

    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID) {
        return createIntentFromSessionUUID(context, sessionUUID, null);
    }

    /**
     * No sessionUUID extra is set, so setPageAccordingToIntent reads a null UUID and loads this
     * URL.
     */
    public static Intent createIntentFromURL(Context context, String url) {
        return new Intent(context, WarpViewActivity.class).putExtra("sessionUrl", url);
    }

    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>() {

        @Override
        public void onSuccess(CouponList result) {
        }

        @Override
        public void onFailure(int errorCode) {
        }
    };

    /**
     * Returns null until some instance has run onCreate.
     */
    public static Handler getMetersHandler() {
        return metersHandler;
    }

    /**
     * Sends the stored step count with the current local time as the date, and only when the count
     * is above zero.
     */
    private void sendSteps() {
        // "HH" is the 24-hour clock, so 14:05 is not sent as 02:05. The default locale can change
        // the digits used.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = dateTimeFormat.format(new Date());

        WarpUtils.log("SEND_STEPS: " + WarpUtils.getStepsCounter(this));

        if (WarpUtils.getStepsCounter(this) > 0) {
            WarplyManager.setPacingDetails(new PacingCalculateRequest().setCounter(WarpUtils.getStepsCounter(this)).setDate(date),
                    new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {

                            // A missing status defaults to 2, so the counter is kept. Only status
                            // 1 resets both the in-memory and the stored count; for example, a
                            // response of {"status":0} leaves 120 steps to be sent again next
                            // time.
                            int status = result.optInt("status", 2);

                            if (status == 1) {
                                WarplyManagerHelper.mSteps = 0;
                                WarpUtils.setStepsCounter(WarpViewActivity.this, 0);
                            }

                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // On failure the counter is left unchanged, so the same steps are sent
                            // again on a later destroy.
                            WarpUtils.log("Warply Health Service error: " + errorCode);
                        }
                    });
        }
    }


}
