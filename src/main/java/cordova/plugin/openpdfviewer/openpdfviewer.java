/*
 * Copies a bundled PDF from the app's www assets into an OpenPDFViewer folder on external storage
 * and opens it in an outside viewer through a FileProvider content URI. execute handles the
 * "getFile" action: with write permission it calls getFile at once, otherwise it requests the
 * permission and onRequestPermissionResult repeats getFile when granted. The file name and
 * callback sit in fields between those two calls, and each outcome is reported through the
 * callback, not the return value.
 */
package cordova.plugin.openpdfviewer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class openpdfviewer extends CordovaPlugin {

    private static String TAG = "openpdfviewer";
    /**
     * Hold the latest call's argument and callback so the permission result handler can reuse
     * them.
     */
    private String params;
    private CallbackContext callbackContext;
    public static final int SAVE_TO_FILE_SEC=1;
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Runs outside the try, so a missing first argument throws JSONException out of execute.
        params = args.getString(0);
        if (action.equals("getFile")) {
            try {
                if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    getFile(params);
                } else {
                    PermissionHelper.requestPermission(this,SAVE_TO_FILE_SEC, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

            } catch (Exception e) {
                Log.e("PDF INTENT ", "Exception");
                JSONObject res = new JSONObject();

                    res.put("status", e.getMessage());
                    res.put("message", "Activity not found: " + e.getMessage());
                callbackContext.error(res);
                e.printStackTrace();
            }

            // True only means the action was recognised; success or failure arrives later through
            // the callback.
            return true;
        }
        return false;
    }

    public void getFile(String mediaFile) {
        // The check is on "pdf" without a dot: "report" becomes "report.pdf", while "reportpdf"
        // stays unchanged.
        if (!mediaFile.endsWith("pdf")){
            mediaFile = mediaFile  + ".pdf";
        }

        String fileDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/OpenPDFViewer/";
        String filePath=fileDirectory+mediaFile;

        // Canonical paths resolve "..", so a name such as "../x.pdf" lands outside the folder and
        // is rejected here.
        if (!isInsideDirectory(new File(fileDirectory), new File(filePath))) {
            Log.e(TAG, "Invalid file name");
            callbackContext.error("Invalid file name");
            return;
        }

        File directory = new File(filePath);
        if(!directory.exists()){
            directory.mkdirs();
        }

        File mediaFileTo = new File(filePath);
        AssetManager assetManager = cordova.getActivity().getAssets();
        try {
            if (mediaFileTo.exists()) {
                //Delete old file
                mediaFileTo.delete();
            }

            mediaFileTo.createNewFile();
            // The same name is looked up under www/ in the assets; try-with-resources closes both
            // streams even if copying fails.
            try (InputStream in=assetManager.open("www/"+mediaFile);
                 OutputStream out = new FileOutputStream(mediaFileTo)) {
                Log.d(TAG, "In");
                Log.d(TAG, "Out");
                Log.d(TAG, "Copy file");
                copyFile(in, out);
                Log.d(TAG, "Close");
                out.flush();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the catch below runs.
            intent.setDataAndType(FileProvider.getUriForFile(cordova.getActivity(),
                    cordova.getActivity().getPackageName() + ".provider", mediaFileTo),"application/pdf");
            // Lets the receiving viewer read the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            cordova.getActivity().startActivity(intent);
            callbackContext.success();


        } catch(Exception e) {

            Log.e(TAG, e.getMessage());
            try {
                JSONObject res = new JSONObject();
                res.put("status", e.getMessage());
                res.put("message", "Activity not found: " + e.getMessage());

                callbackContext.error(res);


            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Shown for any exception in the block, including a missing asset, not only a missing
            // viewer.
            Toast.makeText(cordova.getActivity(), "No Application to view the Pdf file", Toast.LENGTH_SHORT).show();
        }
    }
    private static boolean isInsideDirectory(File base, File file) {
        try {
            // Appending the separator stops a sibling such as OpenPDFViewerX from passing the
            // prefix test.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void copyFile(InputStream in, OutputStream out)  throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Writes only the bytes each read returned, in chunks of up to 1024, until read returns -1
        // at end of stream.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Matches the request code passed to requestPermission in execute.
        if (requestCode == SAVE_TO_FILE_SEC) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Get file
                try {
                    getFile(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                    callbackContext.error("Permission Not Granted");
            }
        }
    }
}
