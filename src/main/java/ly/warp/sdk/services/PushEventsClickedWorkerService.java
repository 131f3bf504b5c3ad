package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Sends the queued analytics events, among them the push engagement of a notification session;
 * WorkManager retries it while the server does not accept them.
 */
public class PushEventsClickedWorkerService extends Worker {

    public PushEventsClickedWorkerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Runs on WorkManager's background thread, so the send may block.
        return sendEvents(getApplicationContext());
    }

    /**
     * Shared by the event workers: a false send result becomes a retry under WorkManager's
     * backoff.
     */
    static Result sendEvents(Context context) {
        return WarplyManager.sendEvents(context) ? Result.success() : Result.retry();
    }
}
