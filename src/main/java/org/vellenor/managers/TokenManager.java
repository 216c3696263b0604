/*
 * Obtains the API token that ConnectServer requests carry, creating or renewing it as needed.
 * get_token is the entry point: with both ucode and token in Preferences it calls check_token,
 * which renews through refresh_token once the stored expiry has passed. Otherwise it recovers the
 * ucode from the devdata file via get_savedata and, failing that, registers a new user with
 * add_user. add_user and refresh_token save the token and expiry to Preferences, and the devdata
 * file keeps the ucode so a new user is not needed when Preferences are empty. Server or file
 * failures end in an empty string rather than an exception.
 */
package org.vellenor.managers;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.vellenor.utils.ConnectServer;
import org.vellenor.utils.Logger;
import org.vellenor.utils.Preferences;

public class TokenManager {
    /**
     * Context used for Preferences, the files directory and ConnectServer.
     */
    Context mContext;

    public TokenManager(Context c) {
        mContext = c;
    }

    public String get_token() {
        //ucodeがあるか確認
        String ucode = Preferences.getString(mContext, "ucode","");
        Logger.v("test", "ucode:" + (ucode.isEmpty() ? "empty" : "set"));

        String token = "";

        //tokenがあるか確認
        token = Preferences.getString(mContext, "token","");
        Logger.v("test","token:" + (token.isEmpty() ? "empty" : "set"));

        // If either value is missing, the flow goes through the file and the server; the stored
        // expiry is consulted only when both are present.
        if(ucode.isEmpty() || token.isEmpty()) {
            //ファイルが存在するか確認
            token = get_savedata();

            //念のためtokenが取得できているか確認
            if(token.isEmpty()) {
                //add_user
                token = add_user();
            }
        } else {
            //期限を確認
            token = check_token(ucode);
        }

        return token;
    }


    public String get_savedata() {
        Logger.v("test","get_savedata実行開始");
        String ucode ="";
        String token = "";

        // 一応存在したら中身も確認
        String filePath = mContext.getFilesDir().getPath() + "/phantom/devdata";
        // Kept under the app's internal files directory at phantom/devdata, the same path that
        // add_user and check_token write.
        File file = new File(filePath);
        if(file.exists())
        {
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
                BufferedReader br = new BufferedReader(isr);
                // Only the first line is read, and it must be 40 to 50 ASCII letters or digits;
                // otherwise an empty token is returned and get_token falls back to add_user. An
                // empty file gives a null line, which ends in the catch and also returns empty.
                ucode = br.readLine();
                br.close();

                if (!ucode.matches("^[0-9a-zA-Z]{40,50}$")){
                    return (token);
                }

                //ucodeの保存
                Preferences.saveString(mContext, ucode, "ucode");
                Logger.v("test","ucode saved");

                //tokenの取得（トークン再取得）
                token = refresh_token(ucode);

                // Returns whatever refresh_token gives, which is the previously stored token when
                // the server refuses.
                return(token);
            }
            catch ( Exception e ) {
                Logger.v("test","保存情報取得失敗:" + e);
            }
        }

        return(token);
    }


    public String add_user(){
        Logger.v("test","add_user実行開始");
        String ucode ="";
        String token = "";

        //サーバ接続用class
        ConnectServer con = new ConnectServer("api.example",
                "/api/android/add_user/",
                mContext);

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // The request carries an empty token. A status "1" reply must hold ucode, token and
        // expired; a missing key jumps to the JSONException catch after any earlier values have
        // already been saved.
        nameValuePair.add(new BasicNameValuePair("token", token));


        String json_data = con.sendPostData(nameValuePair);

        try{
            if( !json_data.equals("") )
            {
                JSONObject o = new JSONObject(json_data);
                //ステータスコード
                String status = o.getString("status");
                if(status.equals("1")) {
                    //ucodeの処理
                    //ucode
                    ucode = o.getString("ucode");
                    Preferences.saveString(mContext,ucode,"ucode");
                    Logger.v("test","ucode saved");

                    //TOKEN
                    token = o.getString("token");
                    Preferences.saveString(mContext,token,"token");
                    Logger.v("test","token saved");

                    //期限切れ日時
                    String expired = o.getString("expired");
                    Time time_expired = new Time();
                    time_expired.switchTimezone("UTC");
                    // expired is parsed as RFC 3339 in UTC, turned into epoch milliseconds, then
                    // formatted in the device's default time zone as yyyy-MM-dd kk:mm:ss;
                    // check_token later parses that text back in the default zone.
                    time_expired.parse3339(expired);
                    long long_expired= time_expired.normalize(false);
                    expired = DateFormat.format("yyyy-MM-dd kk:mm:ss" , long_expired).toString();
                    Preferences.saveString(mContext,expired,"expired");
                    Logger.v("test","expired:" + Preferences.getString(mContext,"expired",""));

                    // 初回だけアプリ専用領域にuser情報を保存
                    String filePath = mContext.getFilesDir().getPath() + "/phantom/devdata";
                    File file = new File(filePath);
                    // 親ディレクトリまで作ってくれる
                    file.getParentFile().mkdir();

                    try {
                        // Passing false overwrites any previous devdata, so the file holds only
                        // the newest ucode.
                        FileOutputStream fos = new FileOutputStream(file,false);
                        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                        BufferedWriter bw = new BufferedWriter(osw);
                        bw.write(ucode);
                        bw.close();
                        Logger.v("test","ユーザー情報保存成功");
                    }
                    catch ( Exception e ) {
                        Logger.v("test","ユーザー情報保存失敗:"+e);
                    }

                } else {
                    //エラー
                    String code = o.getString("code");
                    Logger.v("test","code:" + code);
                    String reason = o.getString("reason");
                    Logger.v("test","reason:" + reason);
                }
            }
        } catch (JSONException e) {
            Logger.v("test", "JSONException:" + e);
        }

        // Stays empty unless a status "1" reply contained a token.
        return token;
    }

    /**
     * Starts from the stored token so that a failed, empty or refused reply returns the old value
     * unchanged; only status "1" replaces the token and expiry in Preferences.
     */
    public String refresh_token(String ucode) {
        Logger.v("test","refresh_token実行開始");
        //tokenの保存
        String token = Preferences.getString(mContext,"token","");

        //サーバ接続用class
        ConnectServer con = new ConnectServer("api.example",
                "/api/android/refresh_token/",
                mContext);

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("ucode", ucode));

        // Posts only the ucode; a status "1" reply must carry token and expired.
        String json_data = con.sendPostData(nameValuePair);

        try{
            if( !json_data.equals("") )
            {
                JSONObject o = new JSONObject(json_data);
                //ステータスコード
                String status = o.getString("status");
                if(status.equals("1")) {

                    //TOKEN
                    token = o.getString("token");
                    Preferences.saveString(mContext,token,"token");
                    Logger.v("test","token saved");

                    //期限切れ日時
                    String expired = o.getString("expired");
                    Time time_expired = new Time();
                    time_expired.switchTimezone("UTC");
                    time_expired.parse3339(expired);
                    long long_expired= time_expired.normalize(false);
                    expired = DateFormat.format("yyyy-MM-dd kk:mm:ss" , long_expired).toString();
                    Preferences.saveString(mContext,expired,"expired");
                    Logger.v("test","expired:" + Preferences.getString(mContext,"expired",""));

                } else {
                    //エラー
                    String code = o.getString("code");
                    Logger.v("test","code:" + code);
                    String reason = o.getString("reason");
                    Logger.v("test","reason:" + reason);
                }
            }
        } catch (JSONException e) {
            Logger.v("test", "JSONException:" + e);
        }

        return (token);
    }

    public String check_token(String ucode) {
        Logger.v("test","check_token実行開始");
        String token = Preferences.getString(mContext,"token","");

        //期限確認
        try {
            //現在日時
            Date currentTime = new Date(System.currentTimeMillis());
            long currentTimeLong = currentTime.getTime();
            Logger.v("test","現在時刻:" + currentTimeLong);

            //期限日時
            String expired = Preferences.getString(mContext, "expired", "");
            Logger.v("test","expired:" + expired);
            // Parses the text written by add_user or refresh_token; an empty or unreadable expiry
            // throws, and the outer catch then returns the stored token without renewing or
            // writing the file.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expiredTime = simpleDateFormat.parse(expired);
            long expiredTimeLong = expiredTime.getTime();
            Logger.v("test","期限時刻:" + expiredTimeLong);

            // An expiry strictly before now triggers renewal; otherwise the stored token is
            // returned as is.
            if(expiredTimeLong < currentTimeLong) {
                token = refresh_token(ucode);
            }else{
                token = Preferences.getString(mContext,"token","");
            }

            // ファイルが無ければuser情報を保存
            String filePath = mContext.getFilesDir().getPath() + "/phantom/devdata";
            File file = new File(filePath);
            // Writes the devdata file when it is missing, so get_savedata can recover the ucode if
            // Preferences are later cleared.
            if (!file.exists()) {
                if(!ucode.isEmpty()) {
                    file.getParentFile().mkdir();

                    try {
                        FileOutputStream fos = new FileOutputStream(file, false);
                        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                        BufferedWriter bw = new BufferedWriter(osw);
                        bw.write(ucode);
                        bw.close();
                        Logger.v("test", "ユーザー情報保存成功");
                    } catch (Exception e) {
                        Logger.v("test", "ユーザー情報保存失敗:" + e);
                    }
                }
            }

        } catch(Exception e) {
            Logger.v("test","期限確認失敗:" + e);
        }
        return (token);
    }
}
