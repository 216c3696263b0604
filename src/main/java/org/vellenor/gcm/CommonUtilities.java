/*
 * Keeps this device's push registration in step with the app's server. registerInBackground runs
 * on an AsyncTask: it asks GoogleCloudMessaging for an ID, substitutes a prefixed random ID when
 * that fails, posts it through sendRegister, and on a status of "1" saves it with
 * storeRegistrationId. getRegistrationId reads the saved ID back and reports empty when it is
 * missing, is a fallback ID, or was saved under another app version code, so callers re-register
 * in those cases. The shared state is the pair of default SharedPreferences entries PREF_GCM_REGID
 * and PREF_APP_VERSION_FOR_GCM, which are always written together.
 */
package org.vellenor.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.managers.TokenManager;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;
import org.vellenor.utils.Utils;

/**
 * Helper methods for GCM registration with the server.
 */
public final class CommonUtilities {

    public static final String SERVER_URL = "http://api.example/android_push";

    /**
     * Sender ID passed to gcm.register; the ID that GoogleCloudMessaging returns is tied to it.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMService";

    public static final String DISPLAY_MESSAGE_ACTION =
            "org.vellenor.DISPLAY_MESSAGE";

    /**
     * Marks a locally made ID used when GCM registration fails; such IDs are sent with enabled=0,
     * and getRegistrationId treats them as no registration.
     */
    public static final String NO_REG_ID_PREFIX = "no_device_token_";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * key stored in shared preference file
     */
    public static final String PREF_GCM_REGID = "pref-gcm-regid";
    public static final String PREF_APP_VERSION_FOR_GCM = "pref-app-version-for-gcm";

    /**
     * Notifies UI to display a message.
     *
     * @param context context
     * @param message message
     */
    static void displayMessage(Context context, String message) {
        // Sends a broadcast with DISPLAY_MESSAGE_ACTION that carries the text under EXTRA_MESSAGE,
        // so any receiver registered for that action gets it.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * get Registration id.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String regID = mPrefs.getString(PREF_GCM_REGID, "");
        if (regID.isEmpty()) {
            Logger.v(TAG, "Registration not found.");
            return "";
        }
        // A fallback ID is saved once the server accepts it, so it must be filtered here to make
        // the next start try GCM again.
        if(regID.startsWith(NO_REG_ID_PREFIX)) {
            Logger.v(TAG, "Registration not found. Id get Error.");
            return "";
        }
        // MIN_VALUE as the default means an ID saved without a version never matches; for example,
        // saved version 12 against current 13 returns empty and forces a new registration after an
        // update.
        int regVer = mPrefs.getInt(PREF_APP_VERSION_FOR_GCM, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (regVer != currentVersion) {
            Logger.v(TAG, "App version changed.." + regVer + "==" + currentVersion);
            return "";
        }
        return regID;
    }

    /**
     * get app version code
     */
    public static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so NameNotFoundException is not expected; it is
            // rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void storeRegistrationId(Context c, String regId) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The version code is saved beside the ID so getRegistrationId can tell when an older
        // build made it; commit writes synchronously before returning.
        int appVersion = getAppVersion(c);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_GCM_REGID, regId);
        editor.putInt(PREF_APP_VERSION_FOR_GCM, appVersion);
        editor.commit();
    }

    public static void registerInBackground(final Context c) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                    // Read before registering so the server can be told which earlier ID this one
                    // replaces.
                    String oldRegId = mPrefs.getString(PREF_GCM_REGID, "");
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                    String regId = "";
                    try {
                        // On IOException regId stays empty and the fallback below is used, so a
                        // server record is still made.
                        regId = gcm.register(SENDER_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(regId.isEmpty()) {
                        regId = NO_REG_ID_PREFIX + UUID.randomUUID().toString();
                    }

                    // When GCM hands back the same ID, old_device_token is sent empty so the
                    // server does not see a replacement.
                    if(oldRegId.equals(regId)) oldRegId = "";

                    String json_data = sendRegister(c, regId, oldRegId);
                    if ((json_data != null) && (!json_data.equals("")))
                    {
                        JSONObject o = new JSONObject(json_data);
                        //ステータスコード
                        String status = o.getString("status");
                        // Only status "1" saves the ID; any other reply leaves the stored ID
                        // unchanged, so getRegistrationId keeps reporting the old state.
                        if(status.equals("1")) {
                            // register.
                            storeRegistrationId(c, regId);
                        }  else {
                            //エラー
                            String code = o.getString("code");
                            Logger.v("test", "code:" + code);
                            String reason = o.getString("reason");
                            Logger.v("test", "reason:" + reason);
                            // A 401 means the stored token has expired: a fresh one is fetched
                            // with the saved ucode, the same request is sent once more, and the ID
                            // is saved only if that retry returns "1".
                            if(code.equals("401")) {
                                //トークン期限切れ
                                Logger.v("test", "putViewEvent:トークン期限切れ");

                                //トークンの再取得
                                TokenManager vm = new TokenManager(c.getApplicationContext());
                                String ucode = Preferences.getString(c.getApplicationContext(), "ucode", "");
                                Logger.v("test", "ucode:" + (ucode.isEmpty() ? "empty" : "set"));
                                vm.refresh_token(ucode);

                                //Register retry.
                                String json_data2 = sendRegister(c, regId, oldRegId);
                                if ((json_data2 != null) && (!json_data2.equals(""))) {
                                    JSONObject o2 = new JSONObject(json_data2);
                                    //ステータスコード
                                    String status2 = o2.getString("status");
                                    if (status2.equals("1")) {
                                        // register.
                                        storeRegistrationId(c, regId);
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                     // A malformed reply or a missing key ends the task here without saving, which
                     // leaves a later call to retry.
                     e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Posts the device record synchronously through ConnectServer and returns the raw reply text,
     * so it must run off the main thread, as registerInBackground does. The token is read fresh
     * from Preferences on each call, so a retry after refresh_token sends the new one.
     */
    public static String sendRegister(final Context c, String regId, String oldRegId) {
        //TOKENの取得
        String token = Preferences.getString(c.getApplicationContext(),"token","");

        //サーバ接続用class
        ConnectServer con = new ConnectServer("api.example",
                "/api/android/save_device_info/",
                c);
        //Get private info.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("token", token));
        nameValuePair.add(new BasicNameValuePair("device_token", regId));
        nameValuePair.add(new BasicNameValuePair("old_device_token", oldRegId));
        nameValuePair.add(new BasicNameValuePair("system_name", "Android " + Build.VERSION.RELEASE));
        nameValuePair.add(new BasicNameValuePair("system_version", String.valueOf(Build.VERSION.SDK_INT)));
        nameValuePair.add(new BasicNameValuePair("model", Build.MODEL));
        nameValuePair.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        nameValuePair.add(new BasicNameValuePair("carrier", Utils.getCarrier(c)));
        nameValuePair.add(new BasicNameValuePair("app_version", String.valueOf(getAppVersion(c))));
        nameValuePair.add(new BasicNameValuePair("is_debug", "0"));
        // enabled is 0 for a fallback ID, telling the server the device has no working push ID,
        // and 1 for a real GCM ID.
        if(regId.startsWith(CommonUtilities.NO_REG_ID_PREFIX)) {
            nameValuePair.add(new BasicNameValuePair("enabled", "0"));
        } else {
            nameValuePair.add(new BasicNameValuePair("enabled", "1"));
        }

        return con.sendPostData(nameValuePair);
    }
}
