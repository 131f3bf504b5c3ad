package ly.warp.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.lang.ref.WeakReference;

/**
 * Preferences Utilities.
 */
public class PrefsUtils {

    /**
     * Held weakly so this class never keeps the Application alive; initialize must run before any
     * no-argument call, or sContext.get() dereferences null.
     */
    private static WeakReference<Application> sContext  = null;
    public static void initialize(Application context){
        sContext = new WeakReference<>(context);
    }

    //Preferences file name and key names
    private static final String FILE_SECURE_SHARED_PREFS    = "com.gr.gapp.obfuscatepreferences";
    private static SharedPreferences mSecurePref            = null;
    private static final String KEY_ACC_TOKEN               = "key_acc_token";
    private static final String KEY_REF_TOKEN               = "key_ref_token";
    private static final String KEY_CL_SECRET               = "key_cl_secret";
    private static final String KEY_CID                     = "key_cid";

    /**
     * Obtains the Default Shared Preferences Instance regarding your context.
     *
     * @return Returns the default Default Shared Preferences Instance.
     */
    private static SharedPreferences getPrefs(){
        // Reads the plain default file, not the encrypted one, so values written through
        // getPrefs(context) are not cleared by clearPrefs when encryption succeeded.
        return PreferenceManager.getDefaultSharedPreferences(sContext.get());
    }

    /**
     * Obtains the Encrypted Shared Preferences Instance regarding the specified context.
     * Falls back to the Default Shared Preferences Instance if the encrypted one cannot be created.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance.
     * @return Returns the Encrypted Shared Preferences Instance, or the Default one on failure.
     */
    @SuppressWarnings("deprecation")
    private static SharedPreferences getPrefs(Context context){
        try {
            // The builder reuses the key stored under this alias if it already exists, so renaming
            // the alias makes previously encrypted values unreadable.
            MasterKey masterKey =
                    new MasterKey.Builder(context, "_androidx_security_master_key_")
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            // Uses the same file name as the default preferences; if encryption works on one call
            // and fails on the next, reads can come back from the plain copy and return the empty
            // default.
            return EncryptedSharedPreferences.create( context,
                            context.getPackageName() + "_preferences",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception ex) {
            // Any failure, including keystore errors on some devices, is logged and downgrades
            // storage to the unencrypted file instead of throwing to the caller.
            WarpUtils.log("PrefUtils Get Encrypted Shared Preferences Error", ex);
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Clears saved Preferences.
     */
    public static void clearPrefs(){
        // apply writes asynchronously, so a read right after clearing in another process may still
        // see the old values.
        getPrefs().edit().clear().apply();
    }

    //[BEGIN] Access Token

    /**
     * Obtains the Access Token saved Stored in the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to retrieve the
     *                Access Token.
     * @return Returns the Access Token key value.
     */
    public static String getAccToken(Context context){
        // Returns an empty string, never null, when no token has been stored; callers should test
        // for emptiness.
        return getPrefs(context).getString(KEY_ACC_TOKEN,"");
    }

    /**
     * Sets/saves the Access Token on the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to save the
     *                Access Token.
     * @param at The Access Token itself to save on the Preferences Instance.
     */
    public static void setAccToken(Context context, String at){
        // A null value makes SharedPreferences remove the key, so a later get returns the empty
        // default.
        getPrefs(context).edit().putString(KEY_ACC_TOKEN,at).apply();
    }

    //[END] Access Token

    //[BEGIN] Refresh Token

    /**
     * Obtains the Refresh Token saved Stored in the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to retrieve the
     *                Refresh Token.
     * @return Returns the Refresh Token key value.
     */
    public static String getRefToken(Context context){
        // Empty string when absent, same as the access token.
        return getPrefs(context).getString(KEY_REF_TOKEN,"");
    }

    /**
     * Sets/saves the Refresh Token on the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to save the
     *                Refresh Token.
     * @param rt The Refresh Token itself to save on the Preferences Instance.
     */
    public static void setRefToken(Context context, String rt){
        getPrefs(context).edit().putString(KEY_REF_TOKEN,rt).apply();
    }

    //[END] Refresh Token

    //[BEGIN] Client Secret

    /**
     * Obtains the Client Secret Key saved Stored in the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to retrieve the
     *                Client Secret Key.
     * @return Returns the Client Secret Key.
     */
    public static String getClSecret(Context context){
        // Empty string when no secret has been stored.
        return getPrefs(context).getString(KEY_CL_SECRET,"");
    }

    /**
     * Sets/saves the Client Secret Key on the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to save the
     *                Client Secret Key.
     * @param cs The Client Secret Key itself to save on the Preferences Instance.
     */
    public static void setClSecret(Context context, String cs){
        getPrefs(context).edit().putString(KEY_CL_SECRET,cs).apply();
    }

    //[END] Client Secret

    //[BEGIN] Client ID

    /**
     * Obtains the Client ID Key saved Stored in the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to retrieve the
     *                Client ID Key.
     * @return Returns the Client ID Key.
     */
    public static String getCid(Context context){
        // Empty string when no id has been stored.
        return getPrefs(context).getString(KEY_CID,"");
    }

    /**
     * Sets/saves the Client ID Key on the Preferences Instance.
     *
     * @param context Interface to global information about an application environment with the
     *                intent to obtain the Shared Preferences Instance to save the
     *                Client ID Key.
     * @param cid The Client ID Key itself to save on the Preferences Instance.
     */
    public static void setCid(Context context, String cid){
        getPrefs(context).edit().putString(KEY_CID,cid).apply();
    }

    //[END] Client ID

}
