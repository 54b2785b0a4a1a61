/*
 * Robolectric tests that drive the openpdfviewer plugin's getFile action through a real
 * MainActivity and its Cordova web view. Each test builds a fresh activity and calls execute with
 * JSON arguments. It then inspects the PluginResult caught by a stub callback, the viewer intent
 * that was started and the file copied under OpenPDFViewer on external storage. Permission is
 * either granted up front through the shadow application or answered later by replaying the
 * activity's last permission request, so a result may arrive only after that answer.
 */
package cordova.plugin.openpdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import be.vellator.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class openpdfviewerTest {

    private MainActivity activity;
    private SystemWebView view;
    private CordovaWebView webView;
    private openpdfviewer plugin;
    private PluginResult result;
    private CallbackContext callback;

    @Before
    public void launch() throws Exception {
        // Robolectric gives each test a new external storage folder; FileProvider caches the first one it saw
        Field pathStrategies = FileProvider.class.getDeclaredField("sCache");
        pathStrategies.setAccessible(true);
        ((Map<?, ?>) pathStrategies.get(null)).clear();
        // setup() runs onCreate, so the launch URL is loaded and the plugin manager exists before
        // the plugin is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(100);
        webView = view.getCordovaWebView();
        plugin = (openpdfviewer) webView.getPluginManager().getPlugin("openpdfviewer");
        // Keeps only the latest result in the field, which stays null until the plugin reports
        // something, letting tests tell a pending request from a finished one.
        callback = new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
    }

    /**
     * The varargs become the JSON argument array, so calling this with no arguments sends an empty
     * array.
     */
    private boolean getFile(Object... args) throws JSONException {
        return plugin.execute("getFile", new JSONArray(args), callback);
    }

    private void grantStoragePermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Expected copy location: getFile("sample") and getFile("sample.pdf") both lead to
     * OpenPDFViewer/sample.pdf.
     */
    private File opened(String name) {
        return new File(Environment.getExternalStorageDirectory(), "OpenPDFViewer/" + name);
    }

    /**
     * The check goes beyond OK status: the copy must match the bundled asset byte for byte, and
     * the same bytes must be readable back through the intent's URI.
     */
    private void assertViewerStartedFor(File file) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        byte[] copied = Files.readAllBytes(file.toPath());
        try (InputStream asset = activity.getAssets().open("www/sample.pdf")) {
            assertArrayEquals(asset.readAllBytes(), copied);
        }
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // A content URI that the viewer is allowed to read, as a file URI fails on Android 7 and newer
        assertEquals("content", viewer.getData().getScheme());
        // Equality, not a bit test, so the read grant must be the only flag on the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
        try (InputStream shared = activity.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(copied, shared.readAllBytes());
        }
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void startsTheAppWithItsStartPageAndThePlugin() {
        assertEquals("file:///android_asset/www/index.html",
                shadowOf(view).getLastLoadedUrl());
        assertNotNull(plugin);
    }

    @Test
    public void opensABundledPdfWhenPermissionIsGranted() throws Exception {
        grantStoragePermission();
        assertTrue(getFile("sample"));
        assertViewerStartedFor(opened("sample.pdf"));
    }

    /**
     * Reuses the request code of the plugin's own request so the answer is routed back to the
     * pending getFile call.
     */
    private void answerPermissionRequest(int grant) {
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {grant});
    }

    @Test
    public void asksForStoragePermissionAndOpensThePdfWhenGranted() throws Exception {
        // Reading alone is not enough: the copy writes to external storage
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(getFile("sample.pdf"));
        // execute returned true but nothing was sent yet, because the call waits on the permission
        // answer.
        assertNull(result);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertViewerStartedFor(opened("sample.pdf"));
    }

    @Test
    public void endsInAnErrorWhenPermissionIsDenied() throws Exception {
        // No permission was granted, so this call only raises the request that the next line
        // answers.
        getFile("sample");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission Not Granted", result.getStrMessage());
        // A denial must leave no copy behind.
        assertFalse(opened("sample.pdf").exists());
    }

    @Test
    public void rejectsANameThatLeadsOutOfItsFolder() throws Exception {
        grantStoragePermission();
        // Resolved naively, this name would land as sample.pdf directly in the storage root, which
        // is what the next checks rule out.
        getFile("../sample");
        assertEquals("Invalid file name", result.getStrMessage());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sample.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reportsAMissingAssetWithAToast() throws Exception {
        grantStoragePermission();
        getFile("missing");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The error payload is a JSON object whose message field carries the failure text.
        assertTrue(new JSONObject(result.getMessage()).getString("message").startsWith("Activity not found: "));
        assertEquals("No Application to view the Pdf file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void handlesNoOtherActionAndNeedsAnArgument() throws Exception {
        // An unknown action is refused by returning false rather than by sending an error result.
        assertFalse(plugin.execute("open", new JSONArray("[\"sample\"]"), callback));
        // With an empty argument array the JSONException escapes execute instead of becoming a
        // plugin result.
        try {
            getFile();
            throw new AssertionError("expected JSONException");
        } catch (JSONException expected) {
        }
    }
}
