package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

/**
 * Records that the user answered the page's questionnaire and sends the queued events.
 */
public class EventQuestionnaireService extends Worker {

    public EventQuestionnaireService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * WorkManager runs doWork on a background thread, so blocking work is allowed here.
     */
    @NonNull
    @Override
    public Result doWork() {
        // A retry sends again what the first attempt queued.
        if (getRunAttemptCount() == 0)
            WarplyAnalyticsManager.logEvent(getApplicationContext(), "questionnaire_answered", null);
        // Success once the queue is accepted, retry otherwise. Events queued elsewhere go along
        // too.
        return PushEventsClickedWorkerService.sendEvents(getApplicationContext());
    }
}
