/*
 * Each of the five constructors sets one field and leaves the other four null. There are no
 * setters, so a receiver learns the event's kind by finding the getter that returns non-null. A
 * null argument gives an event whose getters all return null.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;

/**
 * The one EventBus event of the library: it holds the model it was made with, the others are null.
 */
public class WarplyEventBusManager {

    private QuestionnaireEventModel questionnaire;
    private CouponEventModel coupon;
    private WarplyPacingEventModel pacing;
    private WarplyWebviewCallbackEventModel webviewCallback;
    private WarplyWebviewActivityCallbackEventModel webviewActivityCallback;

    public WarplyEventBusManager(QuestionnaireEventModel questionnaire) {
        this.questionnaire = questionnaire;
    }

    public WarplyEventBusManager(CouponEventModel coupon) {
        this.coupon = coupon;
    }

    public WarplyEventBusManager(WarplyPacingEventModel pacing) {
        this.pacing = pacing;
    }

    /**
     * Overload choice follows the argument's static type. A
     * WarplyWebviewActivityCallbackEventModel goes to the more specific constructor below, and
     * getWebviewCallback then returns null. A subclass instance held in a variable of this base
     * type lands here instead.
     */
    public WarplyEventBusManager(WarplyWebviewCallbackEventModel webviewCallback) {
        this.webviewCallback = webviewCallback;
    }

    public WarplyEventBusManager(WarplyWebviewActivityCallbackEventModel webviewActivityCallback) {
        this.webviewActivityCallback = webviewActivityCallback;
    }

    public QuestionnaireEventModel getQuestionnaire() {
        return questionnaire;
    }

    public CouponEventModel getCoupon() {
        return coupon;
    }

    public WarplyPacingEventModel getPacing() {
        return pacing;
    }

    public WarplyWebviewCallbackEventModel getWebviewCallback() {
        return webviewCallback;
    }

    public WarplyWebviewActivityCallbackEventModel getWebviewActivityCallback() {
        return webviewActivityCallback;
    }
}
