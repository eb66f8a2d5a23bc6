/*
 * Exercises four helpers directly under Robolectric: StorageUtil's file naming and its text write,
 * read and delete, ReadXMLFile's printed walk over an XML raw resource, ValidationUtils' watcher
 * removal, and ActivityBaseMenuManager's menu toggle and item hooks. Each test builds its own
 * objects. The only shared things are the application context and System.out, which printed swaps
 * and restores around each ReadXMLFile call. The menu test sets the landing layout and adds the
 * help views before initializeMenu, so every view the clicks target exists when the manager binds
 * them.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.ReadXMLFile;
import com.mivador.acsysmobile.utils.StorageUtil;
import com.mivador.acsysmobile.utils.ValidationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helpers nothing in the app calls, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void storageUtilNamesWritesReadsAndDeletesTheABFiles() {
        // The expected paths show the folder name resolving under external storage.
        StorageUtil storage = new StorageUtil(".mivador");
        // The stamp is set before init, and every expected name starts with it, so all files made
        // afterwards share one prefix.
        storage.setTimeStamp("20260105093000");
        storage.init();
        String prefix = Environment.getExternalStorageDirectory() + "/.mivador/20260105093000";
        // Argument 1 picks the A suffix and 0 picks B. Image names put an underscore before the
        // letter, while JSON names append the letter directly, as in prefix + "A_JSON.txt".
        assertEquals(prefix + "_A.jpg", storage.createImageFile(1).getPath());
        assertEquals(prefix + "_B.jpg", storage.createImageFile(0).getPath());
        assertEquals(prefix + "A_JSON.txt", storage.createJsonFile(1).getPath());
        assertEquals(prefix + "B_JSON.txt", storage.createJsonFile(0).getPath());

        // After the calls above, this field holds the B JSON path, which the write, read and
        // delete steps reuse.
        String json = storage.currentJsonPathB;
        storage.writeFile(json, "{\"Action\":\"BEFORE\"}\n{}");
        // readFile returns each stored line followed by a newline, so a two-line write comes back
        // with a trailing newline.
        assertEquals("{\"Action\":\"BEFORE\"}\n{}\n", storage.readFile(json));
        // A second write replaces the content rather than appending to it, because the read shows
        // only {} and a newline.
        storage.writeFile(json, "{}");
        assertEquals("{}\n", storage.readFile(json));
        // deleteFile answers true when the file existed and false on the second try. Reading the
        // missing file then yields an empty string instead of failing.
        assertTrue(storage.deleteFile(json));
        assertFalse(storage.deleteFile(json));
        assertEquals("", storage.readFile(json));
    }

    /** What ReadXMLFile prints reading the resource through the context. */
    static String printed(Context context, int id) {
        // Keeps the real stream so the finally block can restore it even if readXMLFile throws;
        // otherwise later output in the run would land in this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes sure every println has reached the buffer before toString reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            new ReadXMLFile().readXMLFile(context, id);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void readXmlFilePrintsTheStringEntriesOfARawResource() {
        // The only id the overridden openRawResource accepts. Any other id raises
        // NotFoundException, which the last assertion relies on.
        int rawId = 0x7f0f0001;
        Resources appResources = app().getResources();
        // The wrapper passes everything to the app except getResources, whose Resources object
        // serves raw_strings.xml from the test classpath.
        Context withRaw = new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                // Built from the app's own assets, metrics and configuration, so only the opening
                // of raw resources differs.
                return new Resources(appResources.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        if (id != rawId) {
                            throw new NotFoundException();
                        }
                        return HelpersTest.class.getResourceAsStream("raw_strings.xml");
                    }
                };
            }
        };
        String text = printed(withRaw, rawId);
        // The output starts with the root element's name, then prints a name line and a value line
        // for each string entry.
        assertTrue(text, text.startsWith("Root element :resources\n"));
        assertTrue(text, text.contains("String      : site_label\nString(V)   : Site ID\n"));
        assertTrue(text, text.contains("String      : upload_hint\nString(V)   : Upload the pending images now?\n"));
        // For an unknown id nothing is printed and printed still returns normally, so readXMLFile
        // does not let the NotFoundException escape.
        assertEquals("", printed(withRaw, rawId + 1));
    }

    @Test
    public void aClearedFieldNoLongerChecksWhatIsTyped() {
        EditText pin = new EditText(app());
        // The pin watcher flags a non-digit entry such as "12a4" with the invalid pincode error.
        new ValidationUtils(pin).addPinTextWatcher();
        pin.setText("12a4");
        assertEquals(app().getString(R.string.error_invalid_pincode), String.valueOf(pin.getError()));
        // Once the watcher is cleared, the same kind of bad entry leaves no error on the field.
        ValidationUtils.clearTextWatcher(pin);
        pin.setText("12b4");
        assertNull(pin.getError());
    }

    @Test
    public void menuManagerOpensAndClosesTheMenuAndSendsEachItemToItsHook() {
        // setup() takes the base screen through create, start and resume before the layout is
        // swapped in.
        AActivityBase screen = Robolectric.buildActivity(AActivityBase.class).setup().get();
        screen.setContentView(R.layout.layout_blelck_landing);
        ViewGroup menu = screen.findViewById(R.id.layBleLckMenu);
        // Views carrying both help ids are added inside the menu, so clicks on them can reach the
        // manager's help hook.
        for (int id : new int[]{R.id.imgHelp, R.id.txtHelp}) {
            TextView help = new TextView(screen);
            help.setId(id);
            menu.addView(help);
        }
        List<String> hooks = new ArrayList<>();
        // The anonymous subclass records which hook each click reaches, instead of opening
        // screens.
        ActivityBaseMenuManager manager = new ActivityBaseMenuManager(screen) {
            @Override
            public void onSettingClicked() {
                hooks.add("setting");
            }

            @Override
            public void onHelpClicked() {
                hooks.add("help");
            }

            @Override
            public void onLogoutClicked() {
                hooks.add("logout");
            }
        };
        manager.initializeMenu();
        // After initializeMenu the menu starts hidden.
        assertEquals(View.GONE, menu.getVisibility());
        // imgMenu shows the menu, and tapping the menu layout itself hides it again.
        click(screen, R.id.imgMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(screen, R.id.layBleLckMenu);
        assertEquals(View.GONE, menu.getVisibility());
        // Both help ids lead to onHelpClicked, so the four clicks give setting, help, help and
        // logout in that order.
        for (int id : new int[]{R.id.txtSetting, R.id.imgHelp, R.id.txtHelp, R.id.txtLogout}) {
            click(screen, id);
        }
        assertEquals(Arrays.asList("setting", "help", "help", "logout"), hooks);
    }
}
