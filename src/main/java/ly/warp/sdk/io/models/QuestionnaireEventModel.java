package ly.warp.sdk.io.models;

/**
 * Sent by the page when the user has answered its questionnaire.
 */
public class QuestionnaireEventModel {
}
