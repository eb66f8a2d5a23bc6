/*
 * Runs the app's start path once on the host and reports the first screen that ActivityMain hands
 * over to. It fakes the device id and the permission answers, then steps the main looper in 500 ms
 * slices until ActivityMain has started an activity of the app's own package. It builds that
 * screen from the started intent and prints its visible texts; the PNG step runs only in native
 * graphics mode. The finally block stops the server on every path, including the early return.
 */
package com.mivador.acsysmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.server.AccessServer;

/**
 * The start (README): the host's part only. It starts the access server stand-in, plays the
 * phone (its device id, the user granting the permissions ActivityMain asks for), starts
 * ActivityMain, lets it run until the next screen opens, prints that screen's visible texts and,
 * with Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE, which Robolectric has for
 * x86_64 only), writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AccessServer server = AccessServer.start(8731);
        try {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
            Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            // Granted after setup, as a user answering the permission request ActivityMain has
            // just raised.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
            Intent next = null;
            // At most 20 rounds of 500 ms, ten seconds of looper time; intents for other packages
            // are passed over, and the loop stops at the first one for the app.
            for (int i = 0; i < 20 && (next == null || !app.getPackageName().equals(next.getComponent().getPackageName())); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                next = shadowOf(main).getNextStartedActivity();
            }
            // The class is loaded by name, so whichever screen ActivityMain chose is built with
            // its own intent extras.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (server at " + server.address() + ")");
            printTexts(root);
            if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                System.out.println("PNG: needs -Drobolectric.graphicsMode=NATIVE (x86_64)");
                return;
            }
            // The decor view's size follows the @Config qualifiers, 360 by 640 dp at xhdpi's two
            // pixels per dp.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG: target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint in brackets instead, for example [Password] for a
            // hint of Password; blank results are not printed, and newlines become spaces so each
            // view gives one line.
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty()) {
                System.out.println("  " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
