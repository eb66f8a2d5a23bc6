package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.blelck.BluetoothLeServiceOk;
import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckResult;
import com.mivador.acsysmobile.blelck.ActivityBleLckSetPassword;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.server.AccessServer;

/**
 * Plays the phone and its user for the tests: taps, typing, the screens that open, and the way
 * from a new install to a logged-in landing screen against the access server stand-in.
 */
public final class AppDriver {

    public static final String ADMIN_IMEI = "358240051111110";
    public static final String FIELD_IMEI = "358240052222220";
    public static final String OTP_IMEI = "358240053333330";
    public static final String PASSWORD = "Aa,1234";

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's device id, as the registration screen reads it. */
    public static void setDeviceId(String imei) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    public static String pref(String key) {
        return app().getSharedPreferences(app().getPackageName(), 0).getString(key, null);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, letting real time pass for request threads, until the condition holds
     * (about ten seconds of real time at most; the app's clock moves 50 ms a round).
     */
    public static void await(String what, BooleanSupplier condition) {
        for (int round = 0; ; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (round == 500) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(50);
        }
    }

    /** The next screen the activity started (permission requests aside), or null. */
    public static Intent nextIntent(Activity from) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the activity to start the screen of the class, then opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        await(screen.getSimpleName(), () -> (started[0] = nextIntent(from)) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return open(screen, started[0]);
    }

    /** Waits for the activity to start the message screen; the message it is given. */
    public static String messageOpened(Activity from) {
        Intent[] started = new Intent[1];
        await("a message", () -> (started[0] = nextIntent(from)) != null);
        assertEquals(ActivityBleLckMessage.class.getName(), started[0].getComponent().getClassName());
        return started[0].getStringExtra("key@msg");
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(200);
        return activity;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
        idle(200);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the screen shows, one line each. */
    public static String shownTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A new install on the phone with the IMEI: the registration screen, server field filled. */
    public static ActivityBleLckURegister registrationScreen(AccessServer server, String imei) {
        setDeviceId(imei);
        ActivityBleLckURegister register = open(ActivityBleLckURegister.class, null);
        type(register, R.id.rm_et_server, server.address());
        return register;
    }

    /** Registers the phone and sets the app password: the success screen. */
    public static ActivityBleLckResult register(AccessServer server, String imei) {
        ActivityBleLckURegister register = registrationScreen(server, imei);
        click(register, R.id.rm_tv_register);
        ActivityBleLckSetPassword setPassword = next(register, ActivityBleLckSetPassword.class);
        type(setPassword, R.id.sp_et_password, PASSWORD);
        type(setPassword, R.id.sp_et_password_again, PASSWORD);
        click(setPassword, R.id.sp_tv_next);
        return next(setPassword, ActivityBleLckResult.class);
    }

    /** A new user from the start: registered, password set, on the landing screen. */
    public static ActivityBLELanding landing(AccessServer server, String imei) {
        ActivityBleLckResult result = register(server, imei);
        click(result, R.id.btNext);
        return next(result, ActivityBLELanding.class);
    }

    /** A registered phone's login screen, logged in: the landing screen. */
    public static ActivityBLELanding login(ActivityBaseLogin login) {
        type(login, R.id.l_et_password, PASSWORD);
        click(login, R.id.l_ll_login1);
        return next(login, ActivityBLELanding.class);
    }

    /**
     * The phone's side of binding BluetoothLeServiceOk. Android calls onServiceConnected once for
     * each context a connection is bound from (LoadedApk's ServiceDispatcher), so the service's
     * own bindService of the same connection is answered once; Robolectric would answer each call.
     */
    public static class PhoneGattService extends BluetoothLeServiceOk {
        final Set<ServiceConnection> bound = new HashSet<>();

        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return !bound.add(connection) || super.bindService(service, connection, flags);
        }
    }

    /** The phone binds the app's GATT service as Android does. */
    public static void bindGattService() {
        BluetoothLeServiceOk service = Robolectric.buildService(PhoneGattService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeServiceOk.class), service.onBind(null));
    }
}
