/*
 * Base activity that the app's screens extend. It keeps app settings in the SharedPreferences file
 * named after the package: strings, ints, floats, booleans and Base64-encoded serialized objects.
 * It routes between registration, login and access screens using the stored registration flag and
 * an app type taken from the package name. Its lifecycle methods keep static state that all
 * screens share: the current activity and a list of live ones, a 5-second polling loop for a
 * stored push-notification code, and a GPS listener, which onPause stops. It also draws in-layout
 * message, alert and hint overlays and holds a string key/value map that subclasses fill from
 * JSON.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAlertMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.blelck.PermissionManager;
import com.mivador.acsysmobile.data.MyLocation;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static fields below are shared by every screen that extends this class. Whichever screen
 * resumed most recently becomes currActivity, and any screen's onPause stops the shared polling
 * handler and location listener.
 */
public class AActivityBase extends AppCompatActivity implements K {
    /**
     * Defaults that stay in force until loadAppType overwrites them from the package-name suffix
     * in each onCreate.
     */
    public static String currentAppVer = "1.0";
    public static int currentAppType = MIVADOR_MOBILE_10;

    /**
     * Created lazily in onResume and set to null in any screen's onDestroy. Because it is static,
     * destroying one screen drops it for all of them until the next onResume creates a new one.
     */
    public static PermissionManager permissionManager;
    /**
     * Language index read from "LocalId" in loadLanguage. A missing value (-1) is normalised to 0
     * and written back.
     */
    private int localId = 0;

    /**
     * When set, the next screen to resume finishes itself and clears the flag. onCreate also
     * clears it, so a newly created screen never acts on a stale value.
     */
    public static boolean finishOnResume = false;

    WebServiceUtils mWebServiceConfig = null;
    JSONObject jsonObject = null;
    public Handler mBaseHandler = null;
    /**
     * One-shot switch. While it is 0, the next setAppData, setAppIntData, setAppDataAsObject or
     * getAppBoolData call skips its log line. Each of them then sets it back to 1, so suppression
     * covers exactly one call.
     */
    public int logSetAppData = 1;
    GlobalContext appContext = null;
    /**
     * Counts onResume calls on this instance. The session-expiry check in onResume runs only from
     * the second resume onward, never on first display.
     */
    public int resumeCount = 0;
    int isSessionExpired = 0;
    boolean isRunning = false;
    NotificationManager notificationManager = null;
    /**
     * On each poll, notificationCodeFreezed keeps the last code that was not -1,
     * notificationCodePrev keeps the code read on the previous poll, and notificationCode holds
     * the code just read.
     */
    int notificationCodeFreezed = -1;
    int notificationCodePrev = -1;
    public int notificationCode = -1;
    /**
     * Set to 1 by the location listener once a fix arrives. onStartLocationService resets it to 0
     * when it replaces an existing listener.
     */
    int requestLocation = 0;
    long lastMillis = 0;
    TextView txtGPS;

    View mParentView = null;
    WebServiceUtils mWSAppInfo = null;
    /**
     * Formats the current time with the default locale and time zone. For example, the pattern
     * "yyyyMMddHHmmss" gives a 14-digit stamp of year, month, day, hour, minute and second.
     */
    public String getSimpleDateFormat(String sDateFormat){
        return new SimpleDateFormat(sDateFormat).format(new Date());
    }

    public String getSimpleDateFormat(){
        return getSimpleDateFormat("yyyyMMddHHmmss");
    }

    /**
     * Requests remote configuration, but only once "user_registered" is the string "true". It
     * turns off Logger output until onRemoteConfigResponse sets it back. It then posts the stored
     * device, server, key and pin values as JSON to a URL kept Base64-encoded and decoded at run
     * time.
     */
    public void getRemoteConfig(){
        String registered = getAppData("user_registered");
         if(registered != null && registered.equals("true")) {
             Logger.dontLogIt = 1;
             // A Handler built without a Looper binds to the calling thread. When this runs on the
             // UI thread, the response callback also runs there and may touch views.
             mWebServiceConfig = new WebServiceUtils(AActivityBase.this, new Handler() {
                 public void handleMessage(Message msg) {
                     onRemoteConfigResponse(mWebServiceConfig.requestResponseString().toString());
                 }
             });

             // This local variable hides the jsonObject field. The field is assigned only when a
             // response arrives.
             JSONObject jsonObject = null;
             try {
                 jsonObject = new JSONObject();
                 JSONObject jsonData = new JSONObject();
                 jsonData.put("AppId", getPackageName());
                 jsonData.put("TimeZone", TimeZone.getDefault().getID());
                 jsonData.put("IMEI", getAppData("com.mivador.IMEI"));
                 jsonData.put("ServerId", getAppData("com.mivador.ServerId"));
                 jsonData.put("Cloud", getAppData("com.mivador.Cloud"));
                 jsonData.put("KeyId", getAppData("com.mivador.KeySerialNumber"));
                 jsonData.put("Pin", getAppData("com.mivador.Pin"));
                 jsonObject.put("DBAction", "AddData");
                 jsonObject.put("DBTable", "");
                 jsonObject.put("Data", jsonData);
             } catch (Exception e) {
             }
             mWebServiceConfig.requestWebService(WebServiceUtils.base64Decoding("aHR0cDovL3d3dy5yc21vYmFwaS5jb20vYXBwL3Jjb25maWcvR2V0Q29uZmlnLnBocA=="), jsonObject.toString(), WebServiceUtils.POST_REQUEST, 5000);
         }
    }

    /**
     * Uses the parsed jsonResponse held by mWebServiceConfig; the string argument only has to be
     * non-null. Any Result other than -1 is saved under key@remoteconfig. Only 100 leads to saving
     * the Data entries, each through setAppDataByType, so the JSON type of Value picks the
     * preference type. For example, {"Result":100,"Data":[{"Key":"a","Value":3}]} stores int 3
     * under "a". One bad entry ends the loop, because the whole loop sits inside a single try.
     */
    public void onRemoteConfigResponse(String result){
        if(result != null && mWebServiceConfig != null) {
            jsonObject = mWebServiceConfig.jsonResponse;
            if(jsonObject != null) {
                if(jsonObject.has("Result")) {
                    int resultInt = jsonObject.optInt("Result", -1);
                    if(resultInt != -1){
                        setAppIntData("key@remoteconfig", resultInt); //100 OK
                        if(resultInt == 100){
                            // store the returned key value pairs
                            try {
                                JSONArray dataArr = jsonObject.getJSONArray("Data");
                                if (dataArr != null) {
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        JSONObject dataObject = dataArr.getJSONObject(i);
                                        setAppDataByType(dataObject.getString("Key"), dataObject.get("Value"));
                                    }
                                }
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }
        // Runs whether or not the response was usable, so logging always comes back on after a
        // remote-config round trip.
        Logger.dontLogIt = 0;
    }

    /**
     * Every startActivity call in these screens passes through here. A null Intent, or an
     * exception during launch such as a missing activity, is written to the log file instead of
     * being thrown, so callers never see the failure.
     */
    @Override
    public void startActivity(Intent intent) {
        if(intent != null) {
            try {
                super.startActivity(intent);
            } catch (Exception e) {
                Logger.writeToSDFile(e.toString());
            }
        }else{
            Logger.writeToSDFile("startActivity:Intent:Null");
        }
    }

    /**
     * Defers finish() by 750 ms instead of finishing at once. The 300 ms ticks are ignored.
     * CountDownTimer needs a thread with a Looper, such as the UI thread.
     */
    public void closeActivity(){
        CountDownTimer finishTimer = new CountDownTimer(750, 300) {
            public void onTick(long millisUntilFinished) {
                // not used
            }
            @Override
            public void onFinish() {
                finish();
            }
        };
        finishTimer.start();
    }

    /**
     * A registered user is sent to ActivityBaseLogin with the "session" extra. This screen
     * finishes only when openSession is false, so a session re-login returns to it afterwards. An
     * unregistered user is sent to ActivityBleLckURegister and this screen always finishes. Both
     * app-type branches currently pick the same class.
     */
    public void openLandingActivity(Activity activity, boolean openSession){
        try {
            Intent intent = new Intent();
            String registered = getAppData("user_registered");
            if (registered != null && registered.equals("true")) {
                if(currentAppType != MIVADOR_MOBILE_BLELCK && currentAppType != MIVADOR_MOBILE_IAMS2) {
                    intent.setClass(activity, ActivityBaseLogin.class);
                }else{
                    intent.setClass(activity, ActivityBaseLogin.class);
                }
                intent.putExtra("session", openSession);
                startActivity(intent);
                if(!openSession) {
                    closeActivity();
                }
            } else {
                if(currentAppType != MIVADOR_MOBILE_BLELCK && currentAppType != MIVADOR_MOBILE_IAMS2) {
                    intent.setClass(activity, ActivityBleLckURegister.class);
                }else{
                    intent.setClass(activity, ActivityBleLckURegister.class);
                }
                startActivity(intent);
                closeActivity();
            }
        }
        catch (Exception e) {
            ViewUtils.showLongToastMessage(AActivityBase.this, e.toString());
        }
    }

    /**
     * After a successful login, the app type picks the next screen: BLE opens ActivityBLELanding,
     * BLELCK and IAMS2 open ActivityBleLckAccess, and every other type opens
     * ActivityBaseSiteAccessFootprintAccess. The current screen then closes after the 750 ms
     * delay.
     */
    public void openLandingActivityLoginSuccess(Activity activity){
        try {
            if(currentAppType == MIVADOR_MOBILE_BLE) {
                startActivity(new Intent(activity, ActivityBLELanding.class));
            }else if(currentAppType == MIVADOR_MOBILE_BLELCK || currentAppType == MIVADOR_MOBILE_IAMS2){
                startActivity(new Intent(activity, ActivityBleLckAccess.class));
            }else if(currentAppType == MIVADOR_MOBILE_151){
                startActivity(new Intent(activity, ActivityBaseSiteAccessFootprintAccess.class));
            }else {
                startActivity(new Intent(activity, ActivityBaseSiteAccessFootprintAccess.class));
            }
            closeActivity();
        }catch (Exception e){
            ViewUtils.showLongToastMessage(AActivityBase.this, e.toString());
        }
    }

    /**
     * Sets the static type and version from the end of the package name. For example, a package
     * ending in "acsysmobileblelck" gives MIVADOR_MOBILE_BLELCK and "AM_BLELCK". The suffixes
     * cannot match each other, because "acsysmobile151" does not end with "acsysmobile15". A null
     * context or an unknown suffix leaves the previous values and still logs and returns them.
     */
    public static int loadAppType(Context context){
        // Update based on Project
        if(context != null) {
            String packageName = context.getPackageName();
            if (packageName.endsWith("acsysmobile10")) {
                currentAppType = MIVADOR_MOBILE_10;
                currentAppVer = "AM_1.0";
            } else if (packageName.endsWith("acsysmobile15")) {
                currentAppType = MIVADOR_MOBILE_15;
                currentAppVer = "AM_1.5";
            } else if (packageName.endsWith("acsysmobile151")) {
                currentAppType = MIVADOR_MOBILE_151;
                currentAppVer = "AM_1.5.1";
            } else if (packageName.endsWith("acsysmobileble")) {
                currentAppType = MIVADOR_MOBILE_BLE;
                currentAppVer = "AM_BLE";
            } else if (packageName.endsWith("acsysmobileblelck")) {
                currentAppType = MIVADOR_MOBILE_BLELCK;
                currentAppVer = "AM_BLELCK";
            } else if (packageName.endsWith("acsysmobileiams2")) {
                currentAppType = MIVADOR_MOBILE_IAMS2;
                currentAppVer = "AM_IAMS_SME";
            }
        }
        Logger.writeToSDFile(currentAppVer + ":" + currentAppType);
        return currentAppType;
    }
    /**
     * Order matters: finishOnResume is cleared first, then the stored server address is migrated
     * before anything reads it. The handler and currActivity are set before loadAppType, and the
     * static app type must be set before the routing methods are called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnResume = false;
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.writeToSDFile(getLocalClassName() + " ::: onCreate");

        String serverId = getAppData("com.mivador.ServerId");
        if(serverId != null){
            // Compares the trimmed, lower-cased stored server address with one specific old value
            // and replaces it with its successor. Any other value is left unchanged. The check
            // repeats on every screen creation but only rewrites once.
            if(serverId.trim().toLowerCase().equals("http://203.0.113.1:8731/")) {
                setAppData("com.mivador.ServerId", "http://203.0.113.2:8731/");
                Logger.writeToSDFile("ServerID Changed");
            }
        }

        mBaseHandler = new Handler();

        // Clears the shared image-processing flag each time a screen is created.
        GlobalContext.isImageProcessing = false;
        currActivity = this;
        loadAppType(this);
        loadLanguage();
        initFirebaseDB();
    }

    /**
     * Returns true for null, empty or whitespace-only text. It behaves the same as isNullCheck.
     */
    public boolean isNull(String inputText) {
        if(inputText == null){
            return true;
        }
        return inputText.trim().length() == 0;
    }

    public void initFirebaseDB(){

    }

    /**
     * Returns null when the id is not in the current layout or the view has another type, so
     * callers must check for null.
     */
    public EditText findEditText(int id){
        View view = findViewById(id);
        if(view instanceof EditText) {
            return (EditText) view;
        }
        return null;
    }

    public Button findButton(int id){
        View view = findViewById(id);
        if(view instanceof Button) {
            return (Button) view;
        }
        return null;
    }

    /**
     * Button and EditText extend TextView, so this also returns those views.
     */
    public TextView findTextView(int id){
        View view = findViewById(id);
        if(view instanceof TextView) {
            return (TextView) view;
        }
        return null;
    }

    public View findView(int id){
        return findViewById(id);
    }

    /**
     * Returns the trimmed text, or null when the EditText is null.
     */
    public String getValueFromEditText(EditText et){
        if(et != null){
            CharSequence sq = et.getText();
            if(sq != null){
                return sq.toString().trim();
            }
        }
        return null;
    }

    public boolean isNullCheck(String value){
        return (value == null || value.trim().length() == 0);
    }
    /**
     * Writes into the title-bar view inside the given parent. A null title or parent, or a missing
     * title bar, does nothing.
     */
    public void setTitle(View parentView, String title){
        if(title != null && parentView != null){
            View view = parentView.findViewById(R.id.txtTitlebar);
            if(view != null){
                ((TextView)view).setText(title);
            }
        }
    }

    public void setTitle(String title){
        if(title != null){
            View view = this.findViewById(R.id.txtTitlebar);
            if(view != null){
                ((TextView)view).setText(title);
            }
        }
    }

    /**
     * Overrides the Activity title setter to fill the layout's own title bar instead. An unknown
     * resource id makes getString throw rather than return null, so the fallback text is used only
     * for a null string.
     */
    @Override
    public void setTitle(int resId) {
        View view = this.findViewById(R.id.txtTitlebar);
        if(view != null){
            TextView tvTitle = ((TextView)view);
            String titleText = getString(resId);
            if(titleText != null){
                tvTitle.setText(titleText);
            }else{
                tvTitle.setText("Mivador");
            }
        }
    }

    /**
     * getAppIntData returns -1 both for a missing key and for a stored non-int value. Either case
     * becomes 0 and is saved before the locale is applied.
     */
    void loadLanguage(){
        try {
            localId = getAppIntData("LocalId");
        }catch (Exception e){
            localId = 0;
        }
        if(localId == -1){
            localId = 0;
            setAppIntData("LocalId", localId);
        }
        loadAppLanguage();
    }

    /**
     * Takes the language code from the stored Language key, defaulting to "en". It sets the JVM
     * default locale and updates the base context's resources, so strings loaded afterwards come
     * from that language. Views inflated earlier keep their old text.
     */
    public void loadAppLanguage(){
        String lang = getAppData("com.mivador.Language", null);
        if(lang == null){
            lang = "en";
        }

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Chooses the SharedPreferences setter from the value's runtime type. A Double is stored as a
     * float through its string form, so precision can drop. A Long or any other type writes
     * nothing. Each put is committed synchronously.
     */
    public void setAppDataByType(String key, Object value) {
        if (key != null) {
            Logger.writeToSDFile(key + ":::" + value.toString());
            if (value instanceof String) {
                getSharedPreferences(getPackageName(), 0).edit().putString(key, (String) value).commit();
            } else if (value instanceof Integer) {
                getSharedPreferences(getPackageName(), 0).edit().putInt(key, (Integer) value).commit();
            } else if (value instanceof Double || value instanceof Float) {
                getSharedPreferences(getPackageName(), 0).edit().putFloat(key, Float.parseFloat(String.valueOf(value))).commit();
            } else if (value instanceof Boolean) {
                getSharedPreferences(getPackageName(), 0).edit().putBoolean(key, (Boolean) value).commit();
            }
        }
    }

    /**
     * The type of defValue chooses the getter. When the stored value has a different type, the
     * getter throws ClassCastException, the exception is caught, and defValue is returned. A Float
     * or Double default always yields a Float, and a null default returns null.
     */
    public Object getAppDataByType(String key, Object defValue){
        if(key != null) {
            try {
                if (defValue instanceof String) {
                    return getSharedPreferences(getPackageName(), 0).getString(key, (String) defValue);
                }
            } catch (Exception e) {
            }

            try {
                if (defValue instanceof Integer) {
                    return getSharedPreferences(getPackageName(), 0).getInt(key, (Integer) defValue);
                }
            } catch (Exception e) {
            }

            try {
                if(defValue instanceof Double || defValue instanceof Float){
                    return getSharedPreferences(getPackageName(), 0).getFloat(key, ((Number) defValue).floatValue());
                }
            } catch (Exception e) {
            }

            try {
                if(defValue instanceof Boolean){
                    return getSharedPreferences(getPackageName(), 0).getBoolean(key, (Boolean) defValue);
                }
            } catch (Exception e) {
            }
        }
        return defValue;
    }

    /**
     * Java-serializes the value and stores it as a Base64 string in the same encoding that
     * getAppObject decodes. A null value stores null, which SharedPreferences treats as removing
     * the key. If serialization fails, the method returns without writing anything.
     */
    public void setAppDataAsObject(String key, Object value) {
        if (key != null) {
            if (logSetAppData == 1) {
                if(value != null) {
                    Logger.writeToSDFile(key + ":::" + value);
                }
            }
            logSetAppData = 1;
            String result = null;
            if(value != null){
                try {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    ObjectOutputStream so = new ObjectOutputStream(bo);
                    so.writeObject(value);
                    so.flush();
                    result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
                }catch (Exception e){
                    return;
                }
            }
            getSharedPreferences(getPackageName(), 0).edit().putString(key, result).commit();
        }
    }

    /**
     * Given a code object, serialize it into a byte array.
     */
    public byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(boas);
        oos.writeObject(value);
        return boas.toByteArray();
    }

    /**
     * Given a byte array, deserialize it into a code object.
     */
    public Object deserialize(byte[] buffer) throws IOException, ClassNotFoundException {
        // Reading needs the same classes on the classpath as when the object was written,
        // otherwise ClassNotFoundException is thrown.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }

    /**
     * Stores through setAppData, so logging follows the logSetAppData switch. If serialization
     * fails, the error is logged and null is stored, which removes the key.
     */
    public void setAppObject(String key, Object value) {
        if (key != null) {
            if (value != null) {
                Logger.writeToSDFile(key + ":::" + value);
            }
            String result = null;
            if (value != null) {
                try {
                    result = Base64.encodeToString(serialize(value), Base64.DEFAULT);
                } catch (Exception e) {
                    Logger.writeToSDFile(e.toString());
                }
            }
            setAppData(key, result);
        }
    }

    /**
     * Reverses setAppObject. A missing key, bad Base64 or failed deserialization all return null.
     */
    public Object getAppObject(String key) {
        Object result = null;
        if (key != null) {
            try {
                String data = getAppData(key, null);
                if (data != null) {
                    result = deserialize(Base64.decode(data, Base64.DEFAULT));
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Same as getAppObject, but returns defvalue when the key is missing or decoding fails.
     */
    public Object getAppObject(String key, Object defvalue) {
        if (key != null) {
            try {
                String data = getAppData(key, null);
                if (data != null) {
                    defvalue = deserialize(Base64.decode(data, Base64.DEFAULT));
                }
            } catch (Exception e) {

            }
        }
        return defvalue;
    }


    /**
     * commit() writes to disk synchronously on the calling thread. A null value removes the key.
     */
    public void setAppData(String key, String value) {
        if (key != null) {
            if (logSetAppData == 1) {
                Logger.writeToSDFile(key + ":::" + value);
            }
            logSetAppData = 1;
            getSharedPreferences(getPackageName(), 0).edit().putString(key, value).commit();
        }
    }

    /**
     * Returns null when the key is missing or when a non-string value is stored under it, because
     * the ClassCastException is caught.
     */
    public String getAppData(String key) {
        if (key != null) {
            try {
                return getSharedPreferences(getPackageName(), 0).getString(key, null);
            }catch (Exception e){
            }
        }
        return null;
    }

    public String getAppData(String key, String defValue) {
        if (key != null) {
            try {
                return getSharedPreferences(getPackageName(), 0).getString(key, defValue);
            }catch (Exception e){
            }
        }
        return defValue;
    }

    public void setAppIntData(String key, int value) {
        if (key != null) {
            if (logSetAppData == 1) {
                Logger.log(key + ":::" + String.valueOf(value));
            }
            logSetAppData = 1;
            getSharedPreferences(getPackageName(), 0).edit().putInt(key, value).commit();
        }
    }

    /**
     * -1 means missing or not an int, so a stored -1 cannot be told apart from a missing key.
     */
    public int getAppIntData(String key) {
        if (key != null) {
            try {
                return getSharedPreferences(getPackageName(), 0).getInt(key, -1);
            }catch (Exception e){
            }
        }
        return -1;
    }

    /**
     * Returns defVal only when the key is missing. A null key or a stored non-int value returns -1
     * whatever defVal is.
     */
    public int getAppIntData(String key, int defVal) {
        if (key != null) {
            try {
                return getSharedPreferences(getPackageName(), 0).getInt(key, defVal);
            }catch (Exception e){
            }
        }
        return -1;
    }

    /**
     * Unlike the other setters, this writes without logging and leaves logSetAppData unchanged.
     */
    public void setAppBoolData(String key, boolean value) {
        if (key != null) {
            getSharedPreferences(getPackageName(), 0).edit().putBoolean(key, value).commit();
        }
    }

    public boolean getAppBoolData(String key) {
        return getAppBoolData(key, false);
    }

    /**
     * Logs the key and the default, not the stored value, and uses up the one-shot logSetAppData
     * switch. A stored non-boolean value throws ClassCastException, because nothing here catches
     * it.
     */
    public boolean getAppBoolData(String key, boolean defValue) {
        boolean result = false;
        if (key != null) {
            if (logSetAppData == 1) {
                Logger.log(key + ":::" + String.valueOf(defValue));
            }
            logSetAppData = 1;
            result = getSharedPreferences(getPackageName(), 0).getBoolean(key, defValue);
        }
        return result;
    }

    /**
     * Saves the last operation code. "O" and "CI" also start a new group id, taken from the
     * current yyyyMMddHHmmss stamp.
     */
    public void setLastOperation(String op){
        if(op != null){
            setAppData("com.mivador.LOperation", op);
            if(op.equals("O") || op.equals("CI")){
                setAppData("key@groupid", getDateFormat("yyyyMMddHHmmss"));
            }
        }
    }

    public String getDateFormat(String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public boolean getUseGps() {
        // registration stores the server's CheckGPS as a boolean
        return isGPSNeed();
    }

    /**
     * False until registration has stored the UseGps flag.
     */
    public boolean isGPSNeed(){
        return getAppBoolData("com.mivador.UseGps", false);
    }
    /**
     * Returns false only when GPS is required, location services are off and no location dialog is
     * showing; in that case it shows the dialog. Any dialog already open is dismissed before the
     * check.
     */
    public static boolean hasHardwareRequirementForGPS(AActivityBase activityBase){
        if (activityBase.getUseGps()) {
            LocationServiceUtils.dismiss();
            if (!LocationServiceUtils.isLocationServiceOn(activityBase) && !LocationServiceUtils.isShowing()) {
                LocationServiceUtils.showAlertDialog(activityBase);
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * A null activity returns true. The GPS check runs only when isGpsAccess is set and the stored
     * flag needs GPS. The internet check always runs, and a missing connection shows its dialog
     * and returns false.
     */
    public static boolean hasHardwareRequirement(AActivityBase activityBase, boolean isGpsAccess) {
        if(activityBase != null) {
            if (isGpsAccess) {
                boolean useGps = activityBase.getUseGps();
                if (useGps) {
                    LocationServiceUtils.dismiss();
                    if (!LocationServiceUtils.isLocationServiceOn(activityBase) && !LocationServiceUtils.isShowing()) {
                        LocationServiceUtils.showAlertDialog(activityBase);
                        return false;
                    }
                }
            }
            InternetUtils.dismiss();
            if (!InternetUtils.isConnected(activityBase) && !InternetUtils.isShowing()) {
                InternetUtils.showAlertDialog(activityBase);
                return false;
            }
        }
        return true;
    }

    /**
     * On each resume, this screen becomes currActivity and joins the live list. Then come the
     * keyboard-hiding and back-button wiring, the session check and the notification polling.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
        // finish() only schedules the finish, so the rest of this method still runs for the
        // finishing screen.
        if(finishOnResume) {
            finishOnResume = false;
            finish();
        }
        if(mBaseHandler==null) {
            mBaseHandler = new Handler();
        }
        if(permissionManager == null){
            permissionManager = new PermissionManager(this);
        }
        resumeCount++;
        currActivity = this;
        // Created on first use. The contains check stops repeated resumes from adding the same
        // screen twice.
        if(currActivityList == null){
            currActivityList = new ArrayList<AActivityBase>();
        }
        if(currActivityList != null){
            if(!currActivityList.contains(currActivity)){
                currActivityList.add(currActivity);
            }
        }
        setKeyboardHideListener();
        Logger.writeToSDFile(getLocalClassName() + ":: OnResume :: " + resumeCount);
        if(appContext == null){
            appContext = GlobalContext.getInstance();
        }
        // From the second resume of a site-access or BLE access screen, an expired session in
        // GlobalContext sets isSessionExpired and opens login with session=true. This screen stays
        // underneath.
        if(resumeCount > 1 && (this instanceof ActivityBaseSiteAccessFootprintAccess || this instanceof ActivityBleLckAccess)) {
            Logger.log("this instanceof ActivitySiteAccess | ActivityCheckIn");
            if (!appContext.getSession()) {
                isSessionExpired = 1;
                openLandingActivity(this, true);
            }
        }
        setBackButtonAction();
        // The main and login screens mark the stored session as "false" every time they resume.
        if(this instanceof ActivityMain || this instanceof ActivityBaseLogin){
            setAppData("key@session", "false");
        }


        if(mNotificationHandler != null){
            // drop the pending polling messages of the previous handler
            mNotificationHandler.removeCallbacksAndMessages(null);
            mNotificationHandler = null;
        }

        // Only the BLE access and asset-list screens poll. The first check runs 1500 ms after
        // resume, then every 5000 ms.
        if(currActivity instanceof ActivityBleLckAccess || currActivity instanceof ActivityBleLckAssetList) {
            if (mNotificationHandler == null) {
                mNotificationHandler = new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        checkPushNotification();
                        // Each handled message schedules the next one, so the loop runs until
                        // onPause or the next onResume removes the handler's messages.
                        sendEmptyMessageDelayed(-1, 5000);
                    }
                };
                mNotificationHandler.sendEmptyMessageDelayed(-1, 1500);
            }
        }
    }

    /**
     * Both back controls, imgBack and btBack, call onBackClicked, so overriding that one method
     * changes both. Views missing from the layout are skipped.
     */
    void setBackButtonAction(){
        View view = findViewById(R.id.imgBack);
        if(view != null){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackClicked();
                }
            });
        }
        view = findViewById(R.id.btBack);
        if(view != null){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackClicked();
                }
            });
        }
    }

    /**
     * Polls only while the screen in front is the BLE access or asset-list screen.
     */
    void checkPushNotification(){
        if(currActivity != null){
            if(currActivity instanceof ActivityBleLckAccess || currActivity instanceof ActivityBleLckAssetList) {
                checkForAuthorisationNotification();
            }
        }
    }

    /**
     * One static handler means only one polling loop exists in the process, owned by the last
     * qualifying screen to resume.
     */
    static Handler mNotificationHandler = null;
    static CountDownTimer notificationTimer = null;
    public static ArrayList<AActivityBase> currActivityList = null;
    public static AActivityBase currActivity = null;
    /**
     * These static fields are overwritten on every checkApplicationAtFront call. They act as
     * scratch space, not as a cache.
     */
    static ActivityManager activityManager;
    static List<ActivityManager.RunningTaskInfo> runningTaskList;
    static ActivityManager.RunningTaskInfo taskInfo;

    /**
     * Compares the package of the top activity in the most recent task with this app's package. An
     * empty task list returns false.
     */
    static boolean checkApplicationAtFront(Context context) {
        boolean isAppAtFront = false;
        activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        runningTaskList = activityManager.getRunningTasks(1);
        if (null != runningTaskList && runningTaskList.size() > 0) {
            taskInfo = runningTaskList.get(0);
            String packageName = taskInfo.topActivity.getPackageName();
            if (packageName.equals(context.getPackageName()))
                isAppAtFront = true;
        }
        return isAppAtFront;
    }


    /**
     * Checks the stored push notification code and shows the alert screen for code 204.
     */
    void checkForAuthorisationNotification(){
        // Example: the previous poll read the authentication code and this poll reads -1.
        // notificationCodeFreezed and notificationCodePrev then hold the old code and
        // notificationCode is -1. The change is logged and all shown notifications are cancelled.
        if(notificationCode != -1) {
            notificationCodeFreezed = notificationCode;
        }
        notificationCodePrev = notificationCode;
        notificationCode = getAppIntData("key@pnotification@code", -1);
        if(notificationCodePrev != notificationCode){
            Logger.writeToSDFile("checkForAuthorisationNotification..."+ notificationCode);
        }
        // Looked up once per screen from the application context and reused on later polls.
        if(notificationManager == null){
            notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(notificationCode == -1){
            notificationManager.cancelAll();
        }
        // Every poll that still reads this code starts the alert screen again, so the stored code
        // has to change for the alert to stop reopening.
        if (notificationCode == NCODE_AUTHENTICATION_REQ){
            if(currActivity instanceof ActivityBleLckAccess || currActivity instanceof ActivityBleLckAssetList) {
                startActivity(new Intent(this, ActivityBleLckAlertMessage.class));
            }
        }
    }

    /**
     * Keeps a JSON array of authorisation requests under key@authorise@jsonarr. The new object is
     * appended only if no stored entry has the same ReferenceId. A missing id counts as "-1", so
     * two objects without ids are treated as duplicates. If the stored string is not a valid
     * array, the exception is caught and nothing is saved.
     */
    public void updateAuthoriseJson(JSONObject jsonObjectNew){
        Logger.writeToSDFile("updateAuthoriseJson");
        try {
            Logger.writeToSDFile(jsonObjectNew.toString(1));
        }catch (Exception e){

        }

        String jsonArrStr = getAppData("key@authorise@jsonarr", "[]");
        try {
            String refIdNew = jsonObjectNew.optString("ReferenceId", "-1");
            JSONArray jsonArray = new JSONArray(jsonArrStr);

            try {
                Logger.writeToSDFile(jsonArray.toString(1));
            } catch (Exception e) {

            }

            boolean isAlreadyExist = false;
            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String refId = jsonObject.optString("ReferenceId", "-1");
                    if (refIdNew.equals(refId)) {
                        isAlreadyExist = true;
                        break;
                    }
                }
                if (isAlreadyExist == false) {
                    jsonArray.put(jsonObjectNew);
                    try {
                        Logger.writeToSDFile(jsonArray.toString(1));
                    } catch (Exception e) {

                    }
                    setAppData("key@authorise@jsonarr", jsonArray.toString());
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns the first stored entry whose ReferenceId equals the argument. It returns null when
     * none match, when the stored array cannot be parsed, or when the argument is null. Passing
     * "-1" matches entries that have no ReferenceId.
     */
    public JSONObject getAuthoriseJson(String refIdToFind){
        Logger.writeToSDFile("getAuthoriseJson");
        String jsonArrStr = getAppData("key@authorise@jsonarr", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonArrStr);
            String refId = null;
            JSONObject jsonObject = null;
            for(int i=0; i< jsonArray.length();i++){
                jsonObject = jsonArray.getJSONObject(i);
                refId = jsonObject.optString("ReferenceId", "-1");
                if(refIdToFind.equals(refId)){
                    return jsonObject;
                }
            }
            return null;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Rebuilds the array without every entry that matches, so duplicates are removed too, and
     * writes it back even when nothing matched. A null id with a non-empty list throws, the
     * exception is caught, and the stored array is left unchanged.
     */
    public void removeAuthoriseJson(String refIdToFind){
        Logger.writeToSDFile("removeAuthoriseJson");
        String jsonArrStr = getAppData("key@authorise@jsonarr", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonArrStr);
            try {
                Logger.writeToSDFile(jsonArray.toString(1));
            } catch (Exception e) {

            }
            JSONArray jsonArrayNew = new JSONArray();
            JSONObject jObject = null;
            for(int i=0; i< jsonArray.length(); i++) {
                jObject = jsonArray.getJSONObject(i);
                String refId = jObject.optString("ReferenceId", "-1");
                if (!refIdToFind.equals(refId)) {
                    jsonArrayNew.put(jObject);
                }
            }
            try {
                Logger.writeToSDFile(jsonArrayNew.toString(1));
            } catch (Exception e) {

            }
            setAppData("key@authorise@jsonarr", jsonArrayNew.toString());

        }catch (Exception e){

        }
    }

    /**
     * Default back action, reached from the imgBack and btBack controls.
     */
    public void onBackClicked(){
        finish();
    }

    /**
     * Static, so starting location updates on one screen replaces the listener that another screen
     * registered.
     */
    static LocationManager locationManager;
    static LocationListener locationListener;
    /**
     * Drops any existing listener, clears the GPS label and requests GPS fixes no more often than
     * every 100 ms or 1 m. Each fix is merged into RequestGPSServ.MY_LOCATION and stored by
     * updateLocation. The getLastKnownLocation result is discarded. A missing location permission
     * throws SecurityException, which is ignored, so no fixes arrive.
     */
    public void onStartLocationService(){
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            requestLocation = 0;
        }
        txtGPS = findViewById(R.id.txtGPS);
        if(txtGPS != null)txtGPS.setText("");
        Logger.writeToSDFile("onStartLocationService");
        lastMillis = System.currentTimeMillis();
        if(locationManager == null){
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                // Time of this listener's most recent fix. It starts at 0 for each new listener.
                long locLastMillis = 0;
                @Override
                public void onLocationChanged(Location location) {
                    RequestGPSServ.MY_LOCATION = MyLocation.updateMyLocation(RequestGPSServ.MY_LOCATION, location);
                    updateLocation("R");
                    requestLocation = 1;
                    locLastMillis = System.currentTimeMillis();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
            try{
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }catch (SecurityException e){

            }
        }
    }

    /**
     * When a fix exists, stores it as JSON with "lat", "long" and "acc" under the GPSLocation key
     * and sets GPSLocationFlag to "1". Both are string preferences. It also shows "Location
     * Detected" if the screen has a txtGPS label.
     */
    public void updateLocation(String source){
        if(RequestGPSServ.MY_LOCATION != null){
            long diff = 60;
            try{
                diff = (System.currentTimeMillis()-lastMillis)/1000000/1000;
            }catch (Exception e){

            }
            lastMillis = System.currentTimeMillis();
            JSONObject locJsonObject = null;
            try{
                locJsonObject = new JSONObject();
                locJsonObject.put("lat", RequestGPSServ.MY_LOCATION.mLat);
                locJsonObject.put("long", RequestGPSServ.MY_LOCATION.mLon);
                locJsonObject.put("acc", RequestGPSServ.MY_LOCATION.mAcc);
            }catch (Exception e){

            }
            if(locJsonObject != null){
                if(txtGPS != null)txtGPS.setText("Location Detected");
                setAppData("com.mivador.GPSLocationFlag", "1");
                setAppData("com.mivador.GPSLocation", locJsonObject.toString());
            }
        }
    }

    /**
     * Looks up layoutParent once per screen and caches it. Calling this again on every resume
     * reinstalls the touch listeners on the whole view tree.
     */
    public void setKeyboardHideListener() {
        if(mParentView == null) {
            mParentView = findViewById(R.id.layoutParent);
        }
        if(mParentView != null){
            setupUI(mParentView);
        }
    }

    /**
     * Hiding needs the focused view's window token. With no focused view, or while the screen is
     * finishing, nothing happens.
     */
    public void hideSoftKeyboard() {
        if(!this.isFinishing()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null) {
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Walks the view tree recursively. Every view except EditText gets a listener that hides the
     * keyboard on touch, so tapping a field still keeps it open. The listener returns false so the
     * normal touch and click handling still runs. It replaces any touch listener the view already
     * had.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(!AActivityBase.this.isFinishing()) {
                        hideSoftKeyboard();
                    }
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * helpId is a string resource shown in txtHelpText, faded in after 100 ms over 500 ms.
     * Tap-to-close listeners are attached only when the layout has a helpswaplock view. Errors
     * such as a missing text view appear as a toast.
     */
    public void onHelpShowPressed(int helpId){
        ViewGroup helpLayout = null;
        if(findViewById(R.id.layoutHelp) != null) {
            helpLayout = findViewById(R.id.layoutHelp);
        }
        if(helpLayout != null) {
            try {
                ((TextView) helpLayout.findViewById(R.id.txtHelpText)).setText(helpId);
                fadeInAnimation(helpLayout, 100, 500);
                if (findViewById(R.id.helpswaplock) != null) {
                    final ViewGroup layoutHelp = helpLayout;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fadeOutAnimation(layoutHelp, 100, 500);
                        }
                    };
                    if (findViewById(R.id.txtHelpText) != null) {
                        findViewById(R.id.txtHelpText).setOnClickListener(listener);
                    }
                    if (findViewById(R.id.btHelpBack) != null) {
                        findViewById(R.id.btHelpBack).setOnClickListener(listener);
                    }
                }
            } catch (Exception e) {
                ViewUtils.showToastMessage(this, e.getMessage());
            }
        }
    }

    public void onHelpBackPressed(View view){

    }

    /**
     * Makes the view visible first, then animates alpha from 0 to 1 after the offset.
     */
    public void fadeInAnimation(View view, int offset, int duration){
        if(view != null) {
            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(duration);
            fadeInAnimation.setStartOffset(offset);
            fadeInAnimation.setFillEnabled(true);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Hides the view with GONE at once, then starts the 1-to-0 alpha animation on it.
     */
    public void fadeOutAnimation(View view, int offset, int duration){
        if(view != null) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(duration);
            animation.setStartOffset(offset);
            animation.setFillEnabled(false);
            view.setVisibility(View.GONE);
            view.startAnimation(animation);
        }
    }
    /**
     * Because the handler and location manager are static, pausing any screen stops polling and
     * GPS updates for the whole app.
     */
    @Override
    public void onPause(){
        super.onPause();
        Logger.writeToSDFile(getLocalClassName() + " :::onPause");
        // onResume starts the push polling again, and the site access screen the location updates
        if(mNotificationHandler != null){
            mNotificationHandler.removeCallbacksAndMessages(null);
            mNotificationHandler = null;
        }
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }
    /**
     * Clears currActivity only if it still points here, since another screen may have resumed in
     * the meantime. permissionManager is cleared regardless of which screens are still alive.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        permissionManager = null;
        if(currActivityList != null){
            currActivityList.remove(this);
        }
        if(currActivity == this){
            currActivity = null;
        }
        Logger.writeToSDFile(getLocalClassName() + " :::Destroy");
    }
    @Override
    public void onStop(){
        super.onStop();
        isRunning = false;
        Logger.writeToSDFile(getLocalClassName() + " :::onStop");
    }
    ViewGroup layoutBLEONHint = null;
    View.OnClickListener layoutBLEONHintClicked = null;
    /**
     * Blocks the calling thread. Called on the UI thread, it freezes the screen for that time. An
     * interruption is swallowed.
     */
    public void sleep(long timeMillis){
        try{
            Thread.sleep(timeMillis);
        }catch (Exception e){

        }
    }
    /**
     * The response string is passed to onAppInfoResponseTest, which does nothing here. Exceptions
     * thrown in the callback are swallowed.
     */
    public void sendAppInfoTest(){
        mWSAppInfo = new WebServiceUtils(this, new Handler(){
            public void handleMessage(Message message){
                try {
                onAppInfoResponseTest(mWSAppInfo.requestResponseString().toString());
                }catch (Exception e){

                }
            }
        });
        mWSAppInfo.setSleepTime(5000);
        mWSAppInfo.sendAppInfo(getPackageName());
    }

    public void onAppInfoResponseTest(String responseString){
    }

    /**
     * Shows "last org" only when both strings are non-null. Otherwise the text is left as it was.
     */
    public void setLastAccessed(TextView textView, String last, String org){
        if(textView != null){
            if(last != null && org != null) {
                textView.setText(last + " " + org);
            }
        }
    }

    /**
     * These fields are shared by the overlay methods below. Their runnables read the fields when
     * they run, about 100 ms later, so a second call in that window replaces the first call's
     * text.
     */
    String messageTitleText = null;
    String messageText = null;
    String messageText1 = null;
    boolean exitOnDismiss = false;
    public void showMessageActivity(String message){
        showMessageActivity(message, false);
    }
    /**
     * Opens ActivityBleLckMessage with the message under key@msg and the close behaviour under
     * key@exit. The startActivity override already catches launch errors, so this fallback toast
     * only covers failures before that call.
     */
    public void showMessageActivity(String message, boolean finishOnClose){
        try {
            Intent intent = new Intent(this, ActivityBleLckMessage.class);
            intent.putExtra("key@msg", message);
            intent.putExtra("key@exit", finishOnClose);
            startActivity(intent);
        }catch (Exception e){
            Logger.writeToSDFile(e.toString());
            ViewUtils.showLongToastMessage(this, message);
        }
    }
    /**
     * A null message makes the hint show its default turn-on text.
     */
    public void showTurnOnBLEHint(View.OnClickListener messageClicked){
        showTurnOnBLEHintForce(null, messageClicked, false);
    }
    boolean modalMessage = false;
    public void showTurnOnBLEHint(View.OnClickListener messageClicked, boolean modal){
        showTurnOnBLEHintForce(null, messageClicked, modal);
    }
    /**
     * Fills and shows layoutUserHint. If the layout lacks it, nothing happens. In modal mode,
     * tapping the background does not dismiss the hint. The OK button always hides it and then
     * calls the stored callback with a null view. A later call replaces the stored callback.
     */
    public void showTurnOnBLEHintForce(String message, View.OnClickListener messageClicked, boolean modal){
        messageText = message;
        modalMessage = modal;
        layoutBLEONHint = findViewById(R.id.layoutUserHint);
        layoutBLEONHintClicked = messageClicked;
        if(layoutBLEONHint != null){
            layoutBLEONHint.setVisibility(View.VISIBLE);
            if(messageText != null){
                ((TextView)layoutBLEONHint.findViewById(R.id.txtMessage)).setText(messageText);
            }else{
                ((TextView)layoutBLEONHint.findViewById(R.id.txtMessage)).setText(getString(R.string.str_pls_turn_on_blelck));
            }
            layoutBLEONHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!modal) {
                        layoutBLEONHint.setVisibility(View.GONE);
                    }
                }
            });
            layoutBLEONHint.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutBLEONHint.setVisibility(View.GONE);
                    if(layoutBLEONHintClicked != null) {
                        layoutBLEONHintClicked.onClick(null);
                    }
                }
            });
        }
    }

    /**
     * Fills layoutAlert after a 100 ms post on mBaseHandler. Each of the three buttons is shown
     * with its optional label only when it has a callback, and becomes INVISIBLE otherwise,
     * keeping its space. Each wired button hides the alert before calling its callback. A null
     * title or description hides that line. With no alert layout or no handler, a long toast shows
     * the message instead.
     */
    public void showAlertMessage(String titleText, String message, String messageDesc, String okButtonText, View.OnClickListener okButtonClicked, String yesButtonText, View.OnClickListener yesButtonClicked, String noButtonText, View.OnClickListener noButtonClicked){
        messageText = message;
        messageText1 = messageDesc;
        messageTitleText = titleText;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (messageText != null) {
                    final View layoutAlert = findViewById(R.id.layoutAlert);
                    if(layoutAlert == null) {
                        Toast.makeText(AActivityBase.this, messageText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    layoutAlert.setVisibility(View.VISIBLE);
                    ((TextView) layoutAlert.findViewById(R.id.txtMessage)).setText(messageText);
                    ((TextView) layoutAlert.findViewById(R.id.txtMessage1)).setText(messageText1);
                    ((TextView) layoutAlert.findViewById(R.id.txtTitle)).setText(messageTitleText);
                    if (messageText1 == null){
                        layoutAlert.findViewById(R.id.txtMessage1).setVisibility(View.GONE);
                    }
                    if (messageTitleText == null){
                        layoutAlert.findViewById(R.id.txtTitle).setVisibility(View.GONE);
                    }
                    if(yesButtonClicked != null) {
                        if(yesButtonText != null) {
                            ((Button) layoutAlert.findViewById(R.id.btYes)).setText(yesButtonText);
                        }
                        layoutAlert.findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                layoutAlert.setVisibility(View.GONE);
                                yesButtonClicked.onClick(view);
                            }
                        });
                    }else{
                        layoutAlert.findViewById(R.id.btYes).setVisibility(View.INVISIBLE);
                    }

                    if(noButtonClicked != null) {
                        if(noButtonText != null) {
                            ((Button) layoutAlert.findViewById(R.id.btNo)).setText(noButtonText);
                        }
                        layoutAlert.findViewById(R.id.btNo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                layoutAlert.setVisibility(View.GONE);
                                noButtonClicked.onClick(view);
                            }
                        });
                    }else{
                        layoutAlert.findViewById(R.id.btNo).setVisibility(View.INVISIBLE);
                    }

                    if(okButtonClicked != null) {
                        if(okButtonText != null) {
                            ((Button) layoutAlert.findViewById(R.id.btOk)).setText(okButtonText);
                        }
                        layoutAlert.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                layoutAlert.setVisibility(View.GONE);
                                okButtonClicked.onClick(view);
                            }
                        });
                    }else{
                        layoutAlert.findViewById(R.id.btOk).setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        if(mBaseHandler != null){
            mBaseHandler.postDelayed(runnable, 100);
        }else{
            if(messageText != null) {
                Toast.makeText(AActivityBase.this, messageText, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each call inflates a new view_message and appends it to layoutParent. Without that parent,
     * the text goes to a long toast.
     */
    ViewGroup mToastParentView = null;
    public View mToastMessageView = null;
    public void showMessageToast(String message){
        mToastParentView = findViewById(R.id.layoutParent);
        if(mToastParentView == null){
            if(message != null) {
                ViewUtils.showLongToastMessage(this, message);
            }
            return;
        }
        mToastMessageView = View.inflate(AActivityBase.this, R.layout.view_message, null);
        if(mToastParentView != null){
            mToastParentView.addView(mToastMessageView);
        }
        if(mToastMessageView != null){
            if(message != null) {
                ((TextView) mToastMessageView.findViewById(R.id.txtMessage)).setText(message);
            }
            mToastMessageView.findViewById(R.id.btCloseMsg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the view that mToastMessageView refers to when the button is tapped.
                    if(mToastParentView != null){
                        mToastParentView.removeView(mToastMessageView);
                        mToastParentView.invalidate();
                    }
                }
            });
            mToastMessageView.setVisibility(View.VISIBLE);
        }
        if(mToastParentView != null){
            mToastParentView.invalidate();
        }
    }

    /**
     * Uses the base handler, so the text appears after 100 ms and closing does not finish the
     * screen.
     */
    public void showMessage(String message){
        showMessage(mBaseHandler, message, false);
    }

    /**
     * Shows layoutMessage with the text after a 100 ms post on the given handler. The close button
     * hides it and finishes the screen when exitOnDismiss is set. A null handler, or a layout
     * without layoutMessage, shows the text in a snackbar instead.
     */
    public void showMessage(Handler handler, String message, boolean exitOnDismiss){
        messageText = message;
        this.exitOnDismiss = exitOnDismiss;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TextView txtMessage = findViewById(R.id.txtMessage);
                if (messageText != null) {
                    if(findViewById(R.id.layoutMessage) == null){
                        ViewUtils.showMessageInSnackBar(AActivityBase.this, messageText);
                        return;
                    }
                    findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
                    txtMessage.setText(messageText);
                    txtMessage.invalidate();
                    findViewById(R.id.btCloseMsg).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(R.id.layoutMessage).setVisibility(View.GONE);
                            if(AActivityBase.this.exitOnDismiss){
                                finish();
                            }
                        }
                    });
                }
            }
        };
        if(handler != null){
            handler.postDelayed(runnable, 100);
        }else{
            if(messageText != null){
                ViewUtils.showMessageInSnackBar(this, messageText);
            }
        }
    }

    /**
     * Reads prefKey from the JSON, decrypts it with EncryptDecrypt and stores the result under
     * configKey. The literal text "null" is blanked before decryption. A missing key stores ""
     * without decrypting. An exception stores nothing and returns "".
     */
    public String fetchAndStoreFromJson(JSONObject jObject, String prefKey, String configKey){
        String resultData = "";
        if(jObject != null){
            try{
                String value;
                if(jObject.has(prefKey)) {
                    value = jObject.optString(prefKey, "");
                    if(value.equals("null")){
                        value = "";
                    }
                    value = EncryptDecrypt.decryptText(value);
                } else {
                    value = "";
                }
                setAppData(configKey, value);
                resultData = value;
            }catch (Exception e){

            }
        }
        Logger.writeToSDFile(prefKey + ":" + resultData);
        return resultData;
    }

    /**
     * Stores the site id and the operation code as the footprint. A null site id stores nothing.
     */
    public void setFootPrint(int operation, String siteId){
        if(siteId != null){
            try {
                setAppData("com.mivador.FootPrintId", siteId);
                setAppIntData("com.mivador.FootPrint", operation);
            }catch (Exception e){

            }
        }
    }

    /**
     * Records the restart choice as 1 or 0 under key@restart, then finishes only this screen.
     */
    public void killProcess(boolean restart){
        Logger.writeToSDFile("killProcess");
        if(restart){
            setAppIntData("key@restart", 1);
        }else{
            setAppIntData("key@restart", 0);
        }
        finish();
    }

    /**
     * Shared by both validators: it holds the accepted text or null.
     */
    String fieldValue = null;
    /**
     * Returns the raw, untrimmed text and saves it under the SiteId key. Empty input puts the hint
     * on the field as an error, focuses it and returns null. A null EditText also returns null.
     */
    public String isValidSiteId (EditText siteIdEditText){
        fieldValue = null;
        if(siteIdEditText != null) {
            fieldValue = siteIdEditText.getText().toString();
            if (TextUtils.isEmpty(fieldValue)) {
                siteIdEditText.setError(getString(R.string.hint_input_siteid));
                siteIdEditText.requestFocus();
                fieldValue = null;
            }
        }
        if(fieldValue != null) {
            setAppData("com.mivador.SiteId", fieldValue);
        }
        return fieldValue;
    }

    /**
     * An empty pin or one rejected by ValidationUtils.isPincodeFormat marks the field with an
     * error and returns null. Only a valid pin is saved.
     */
    public String isValidPinCode(EditText pincodeEditText){
        fieldValue = null;
        if(pincodeEditText != null) {
            fieldValue = pincodeEditText.getText().toString();
            if (TextUtils.isEmpty(fieldValue)) {
                pincodeEditText.setError(getString(R.string.hint_input_pincode));
                pincodeEditText.requestFocus();
                fieldValue = null;
            } else if (!ValidationUtils.isPincodeFormat(fieldValue)) {
                pincodeEditText.setError(getString(R.string.error_invalid_pincode));
                pincodeEditText.requestFocus();
                fieldValue = null;
            }
        }
        if(fieldValue != null) {
            // keep the pin out of the log file
            logSetAppData = 0;
            setAppData("com.mivador.Pin", fieldValue);
        }
        return fieldValue;
    }

    //Setting Key value data pairs for further processing
    HashMap<String, String> baseData = null;
    /**
     * Clears the map, then copies every key of the object with its value's toString.
     * JSONObject.NULL becomes the text "null", and a nested object becomes its JSON text.
     */
    public void setData(JSONObject data){
        if(data != null){
            if(baseData == null){
                baseData = new HashMap<>();
            }
            clearData();
            Iterator<String> iterator = data.keys();
            while(iterator.hasNext()){
                try{
                    String key = iterator.next();
                    setData(key, data.get(key).toString());
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Expects a JSON array of {"Key","Value"} objects and skips entries missing either field. The
     * map is cleared before parsing, so invalid JSON leaves it empty.
     */
    public void setData(String data){
        if(data != null){
            try {
                if(baseData == null){
                    baseData = new HashMap<>();
                }
                clearData();
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsObj = jsonArray.getJSONObject(i);
                    try {
                        setData(jsObj.getString("Key"), jsObj.getString("Value"));
                    } catch (Exception e) {

                    }
                }
            }catch (Exception e){
            }

        }
    }

    public void clearData(){
        if(baseData != null) {
            baseData.clear();
        }
    }

    /**
     * A null key or value is ignored. A repeated key overwrites the earlier value.
     */
    public void setData(String key, String value){
        if(baseData == null){
            baseData = new HashMap<>();
        }
        if(key != null && value != null) {
            if (baseData != null){
                baseData.put(key, value);
            }
        }
    }

    //Get value based on key
    public String getData(String key){
        // Returns null when the map was never filled, when the key is null, or when the key is
        // absent.
        if(baseData != null) {
            if (key != null) {
                if (baseData.containsKey(key)) {
                    return baseData.get(key);
                }
            }
        }
        return null;
    }
}
