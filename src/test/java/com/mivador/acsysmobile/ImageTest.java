/*
 * Drives the photo step of an access end to end against the test access server, and checks
 * ImageProcessing's rules directly. Before each test a MediaScanner provider is registered for the
 * platform's scan call. It records each file path in scanned and returns a content address whose
 * id is that path's index; takePhoto reverses this to find where the camera should write.
 * takePhoto then writes a white JPEG with a chosen EXIF orientation and delivers RESULT_OK. The
 * tests read the uploaded records from the server state or from ImageProcessing's getters, and
 * decode PhotoString back to a bitmap. Pending uploads are the _JSON files in the .mivador folder.
 * scanned, the stored preferences and AActivityBase.currentAppType are shared static state that
 * the tests reset or restore.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckSuccess;
import com.mivador.acsysmobile.blelck.AssetListTest;
import com.mivador.acsysmobile.utils.ImageProcessing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.server.AccessServer;

/** The photos taken before and after an access, their upload, and ImageProcessing's rules. */
public class ImageTest extends ServerTest {

    /** Files the phone's media store was asked to scan; a file's content address ends in its index. */
    static final List<String> scanned = new ArrayList<>();

    /**
     * The phone's media store: for an app below targetSdk 30 the platform swaps a file:// camera
     * output for the content address the store's scan gives.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * The path is appended first, so its index, size minus one, becomes the id of the returned
         * address. The first scanned file gets id 0.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            scanned.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), scanned.size() - 1));
            return out;
        }
        /**
         * Answering true lets the provider count as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The other provider operations do nothing and answer null or 0.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void mediaScanner() {
        // scanned is static, so it is emptied before each test; indices left from an earlier test
        // would point takePhoto at the wrong file.
        scanned.clear();
        // Registers the provider under the media store's authority, so scan calls made by the
        // platform land in MediaScanner.call.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), ".mivador");
    }

    static String[] pending() {
        // Keeps names containing _JSON. File.list returns null when the folder is missing.
        return folder().list((dir, name) -> name.contains("_JSON"));
    }

    /** Plays the camera app: a white photo of the size, with the EXIF turn, in the app's file. */
    static void takePhoto(Activity screen, int width, int height, int orientation) throws Exception {
        // The camera intent the screen started for result. Its EXTRA_OUTPUT id indexes scanned,
        // which gives the file path where the app expects the photo.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String output = scanned.get((int) ContentUris.parseId(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        jpeg(output, width, height, orientation);
        // RESULT_OK comes with no data intent, so the screen must read the photo from the file
        // just written.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    static void jpeg(String path, int width, int height, int orientation) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90. The orientation goes in afterwards as an EXIF tag only, so the pixels
            // themselves stay unturned.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    static Bitmap photo(JSONObject record) throws Exception {
        // PhotoString holds the JPEG as Base64 without line breaks.
        byte[] jpeg = Base64.decode(record.getString("PhotoString"), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Waits for the screen to open the message screen; its text. */
    static String message(Activity screen) {
        // A one-slot array lets the lambda hand the text out.
        String[] text = new String[1];
        await("a message", () -> {
            // Drains every started intent and keeps the text of the last message screen, since
            // other screens may be started before it.
            for (Intent intent; (intent = nextIntent(screen)) != null; ) {
                if (intent.getComponent() != null
                        && ActivityBleLckMessage.class.getName().equals(intent.getComponent().getClassName())) {
                    text[0] = intent.getStringExtra("key@msg");
                }
            }
            return text[0] != null;
        });
        return text[0];
    }

    /** What the site check-in and the lock's code answer leave stored. */
    static void access(String operation, String reference) {
        // Stores the site, asset, lock, the operation under both operation keys, and the reference
        // id and time. commit writes synchronously, so the values are in place before any screen
        // reads them.
        app().getSharedPreferences(app().getPackageName(), 0).edit()
                .putString("com.mivador.SiteId", "S1001").putString("com.mivador.AssetName", "Gate A")
                .putString("com.mivador.LockId", "EFGH5678").putString("com.mivador.Operation", operation)
                .putString("com.mivador.LOperation", operation).putString("key@referenceid", reference)
                .putString("key@referencedatetime", "20260105093000").commit();
    }

    /** A CK user (codes on screen) allowed image processing. */
    static final String CAMERA_IMEI = "358240055555550";

    /** The reference the server gave with the last code. */
    JSONObject issued() throws Exception {
        // The server appends one reference per code it issues, so the last entry belongs to the
        // latest code.
        JSONArray references = server.state.getJSONArray("references");
        return references.getJSONObject(references.length() - 1);
    }

    @Test
    public void photosOfAnAccessAreUploadedAndThePendingOnesFromTheMenu() throws Exception {
        ActivityBLELanding landing = landing(server, CAMERA_IMEI);
        ActivityBleLckAssetList assets = AssetListTest.checkIn(landing, "S1001", "1234");
        // Consumes the message the check-in shows before the lock is tapped.
        message(assets);
        AssetListTest.tap(assets, "EFGH5678");
        await("the open code", () -> assets.findViewById(R.id.layoutCGSCode).isShown());
        // The issued reference and time, with O for the open, must be what the app stored.
        assertEquals(issued().getString("ReferenceId") + " " + issued().getString("ReferenceDateTime") + " O",
                pref("key@referenceid") + " " + pref("key@referencedatetime") + " " + pref("com.mivador.LOperation"));
        // The code button starts the camera that takePhoto answers.
        click(assets, R.id.btCGSCode);
        takePhoto(assets, 2400, 1800, ExifInterface.ORIENTATION_NORMAL);
        assertEquals("Image uploaded successfully !", message(assets));
        // The pre step is sent without the photo; only the record stored afterwards carries
        // PhotoString.
        assertFalse(server.lastRequest("PreImageProcessing").getString("Data").contains("PhotoString"));
        JSONObject before = server.state.getJSONArray("images").getJSONObject(0);
        assertEquals(issued().getString("ReferenceId") + " BEFORE Gate A S1001 " + CAMERA_IMEI, before.getString("ReferenceId") + " " + before.getString("Action")
                + " " + before.getString("AssetId") + " " + before.getString("SiteId") + " " + before.getString("UserId"));
        // 2400x1800 is cut by 3 to 800x600, and its normal EXIF turn keeps it upright
        Bitmap photo = photo(before);
        assertEquals("800x600", photo.getWidth() + "x" + photo.getHeight());
        // A successful upload leaves no pending JSON file behind.
        assertEquals(0, pending().length);

        // the close, while the server can't be reached: the pre step fails and the file stays
        idle(20000);
        await("the close code button", () -> "Close Code".equals(((TextView) AssetListTest.lockButton(assets, "EFGH5678")).getText().toString()));
        AssetListTest.tap(assets, "EFGH5678");
        await("the close code", () -> assets.findViewById(R.id.layoutCGSCode).isShown());
        String closed = issued().getString("ReferenceId");
        // Keeps the port so the server can restart at the address the app already uses.
        int port = Uri.parse(server.address()).getPort();
        server.stop();
        click(assets, R.id.btCGSCode);
        takePhoto(assets, 1280, 720, ExifInterface.ORIENTATION_NORMAL);
        assertEquals("Failed to upload image!", message(assets));
        // The failed upload leaves exactly one pending JSON file.
        assertEquals(1, pending().length);
        server = AccessServer.start(port);
        // Adds a second pending file whose content is cut short and not valid JSON, so the menu
        // upload finds two files but can send only one.
        new ImageProcessing(assets).writeFile(new File(folder(), "R3_cut_JSON.txt").getPath(), "{\"ReferenceId\":");

        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess home = next(landing, ActivityBleLckAccess.class);
        click(home, R.id.imgMenu);
        // The access screen's menu offers the image upload entry.
        assertTrue(home.findViewById(R.id.pm_image_upload).isShown());
        click(home, R.id.pm_image_upload);
        click(home, R.id.btOk);
        // One of the two files uploads. pending() is empty afterwards, so the unreadable file is
        // removed as well.
        assertEquals("1/2 image(s) uploaded successfully", message(home));
        JSONObject after = server.state.getJSONArray("images").getJSONObject(0);
        // The record uploaded from the menu carries the close's reference, the AFTER action and
        // operation C.
        assertEquals(closed + " AFTER C", after.getString("ReferenceId") + " " + after.getString("Action") + " " + after.getString("Operation"));
        // This photo keeps its 1280x720 size, unlike the 2400x1800 one.
        assertEquals("1280x720", photo(after).getWidth() + "x" + photo(after).getHeight());
        assertEquals(0, pending().length);
        // A second upload with nothing pending shows the no-image message.
        click(home, R.id.pm_image_upload);
        click(home, R.id.btOk);
        assertEquals(home.getString(R.string.str_noimage), message(home));
    }

    /** App type 30: the BLE lock's access reported, the photo is asked for; the camera is cancelled. */
    @Test
    public void aCancelledPhotoLeavesNoLoadingDialog() throws Exception {
        ActivityBLELanding landing = landing(server, CAMERA_IMEI);
        access("O", "R7");
        // The lock type is stored through the landing screen as an int.
        landing.setAppIntData("com.mivador.LockType", 7);
        ActivityBleLckSuccess success = open(ActivityBleLckSuccess.class, null);
        // The app type is static, so the finally block reloads it from the landing screen and
        // later tests see the stored type.
        AActivityBase.currentAppType = K.MIVADOR_MOBILE_BLELCK;
        try {
            // Reporting the access leads the screen to ask for the photo.
            click(success, R.id.btn01);
            // the screens started before it may come first
            Intent[] camera = new Intent[1];
            await("the camera", () -> {
                for (ShadowActivity.IntentForResult started; (started = shadowOf(success).getNextStartedActivityForResult()) != null; ) {
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                        camera[0] = started.intent;
                    }
                }
                return camera[0] != null;
            });
            // Cancelling the camera must leave the latest dialog closed.
            shadowOf(success).receiveResult(camera[0], Activity.RESULT_CANCELED, null);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AActivityBase.loadAppType(landing);
        }
    }

    /** A screen to hold ImageProcessing, with what an access leaves stored. */
    static AActivityBase host() {
        // The access values are stored before the screen starts, and the admin IMEI becomes the
        // user.
        access("O", "R7");
        AActivityBase host = Robolectric.buildActivity(AActivityBase.class).setup().get();
        host.setAppData("com.mivador.IMEI", ADMIN_IMEI);
        return host;
    }

    @Test
    public void aPhotoNoDivisorFitsKeepsItsSizeAndTheExifTurnIsTaken() throws Exception {
        AActivityBase host = host();
        ImageProcessing images = new ImageProcessing(host);
        // startCapturing launches the camera intent that takePhoto answers.
        images.startCapturing();
        takePhoto(host, 1280, 720, ExifInterface.ORIENTATION_ROTATE_180);
        // onCaptureResult reports true for its own request code with RESULT_OK and builds the post
        // record.
        assertTrue(images.onCaptureResult(ImageProcessing.REQUEST_IMAGE, Activity.RESULT_OK, null));
        Bitmap photo = photo(images.getPostImageJson());
        // The size is kept, and a 180 turn leaves width and height in place.
        assertEquals("1280x720", photo.getWidth() + "x" + photo.getHeight());
        // The JSON file holds the post record plus a newline, the format readFile returns.
        assertEquals(images.getPostImageJson().toString() + "\n", images.readFile(images.getJsonFile().getPath()));
        // The pre record never carries the photo.
        assertFalse(images.getPreImageJson().has("PhotoString"));

        String path = new File(folder(), "turned.jpg").getPath();
        // Each row pairs an EXIF orientation with the degrees getDirection must return. Normal and
        // undefined both give 0.
        int[][] turns = {{ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_ROTATE_90, 90},
                {ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_UNDEFINED, 0}};
        for (int[] turn : turns) {
            jpeg(path, 16, 8, turn[0]);
            assertEquals(turn[1], images.getDirection(path));
        }
        // A file that doesn't exist gives -1.
        assertEquals(-1, images.getDirection(new File(folder(), "none.jpg").getPath()));
    }

    @Test
    public void theRecordFollowsTheOperationAndTheAppType() throws Exception {
        AActivityBase host = host();
        ImageProcessing images = new ImageProcessing(host);
        // The test changes the static app type, so the finally block restores it even when an
        // assertion fails.
        try {
            // With the default app type and LOperation O, the record is BEFORE with the stored
            // reference, time, asset, site and IMEI, and has no LockId.
            images.generateJson();
            JSONObject record = images.getPostImageJson();
            assertEquals("BEFORE O R7 20260105093000 Gate A S1001 " + ADMIN_IMEI, record.getString("Action") + " "
                    + record.getString("Operation") + " " + record.getString("ReferenceId") + " "
                    + record.getString("ReferenceDateTime") + " " + record.getString("AssetId") + " "
                    + record.getString("SiteId") + " " + record.getString("UserId"));
            assertFalse(record.has("LockId"));
            // Operation C turns the action into AFTER, and the BLE lock app type adds the stored
            // LockId.
            host.setAppData("com.mivador.LOperation", "C");
            AActivityBase.currentAppType = K.MIVADOR_MOBILE_BLELCK;
            images.generateJson();
            record = images.getPostImageJson();
            assertEquals("AFTER C EFGH5678", record.getString("Action") + " " + record.getString("Operation") + " " + record.getString("LockId"));
            AActivityBase.currentAppType = K.MIVADOR_MOBILE_151;
            // In the 151 app type, the asset selected for ImageProcessing is trimmed into AssetId.
            // With none stored, AssetId is empty.
            host.setAppData("key@selectedAssets@ImageProcessing", " Cabinet B ");
            images.generateJson();
            assertEquals("Cabinet B", images.getPostImageJson().getString("AssetId"));
            host.setAppData("key@selectedAssets@ImageProcessing", null);
            images.generateJson();
            assertEquals("", images.getPostImageJson().getString("AssetId"));
            // With WorkFlow B, AssetId becomes Front Gate instead of the selected asset, and still
            // no LockId is added.
            host.setAppData("WorkFlow", "B");
            images.generateJson();
            assertEquals("Front Gate", images.getPostImageJson().getString("AssetId"));
            assertFalse(images.getPostImageJson().has("LockId"));
        } finally {
            AActivityBase.loadAppType(host);
        }
    }

    @Test
    public void thePendingListHoldsTheJsonFilesOnly() throws Exception {
        ImageProcessing images = new ImageProcessing(host());
        // Of three files, only the one whose name holds _JSON counts as pending, and it is
        // returned as a full path.
        for (String name : new String[]{"R1_1_JSON.txt", "R1_1_IMAGE.jpg", "notes.txt"}) {
            images.writeFile(new File(folder(), name).getPath(), "{}");
        }
        assertArrayEquals(new String[]{new File(folder(), "R1_1_JSON.txt").getPath()}, images.getPendingImageList());
        // Deleting the folder shows that a missing folder gives an empty array.
        for (File file : folder().listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(folder().delete());
        assertEquals(0, images.getPendingImageList().length);
    }
}
