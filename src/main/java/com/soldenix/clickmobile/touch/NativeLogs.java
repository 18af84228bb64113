package com.soldenix.clickmobile.touch;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeLogs extends CordovaPlugin {
    private static final String TAG = "NativeLogs";

    /**
     * Rebuilt by each S3 action in execute, so it refers to the utility of the latest transfer,
     * and that is the one whose transfers initializePlugin cancels.
     */
    TransferUtility transferUtility = null;
    // the transfer listeners run on the main thread, the actions on Cordova's
    Map<String, TransferListener> observersRefs = Collections.synchronizedMap(new HashMap<String, TransferListener>());
    /**
     * Maps the id the transfer service gives an upload onto its file key, because listener
     * callbacks receive only the id and need the key to reach the other two maps.
     */
    Map<Integer, String> uploadServerIdToFileKeyMap = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Progress per file key as a whole percent; an entry at 0 means the upload was registered or
     * asked about but has reported no progress yet.
     */
    Map<String, Integer> fileTransferProgressPercentage = Collections.synchronizedMap(new HashMap<String, Integer>());

    public NativeLogs() {
        super();
    }


    /**
     * Answers with the stored percentage for the file key in the first argument. A stored value of
     * zero, or no value, is answered as "0" and the key is then entered at 0. Asking about an
     * unknown key therefore creates an entry that stays until initializePlugin clears the maps or
     * an upload with that key ends.
     */
    public void getFileTransferProgressInPercentage(JSONArray data, CallbackContext callbackContext) {
        try {

            String fileKey = data.get(0).toString();
            Integer progressPercentage = fileTransferProgressPercentage.get(fileKey);
            // if this fileKey exist in fileTransferProgressPercentage then return current value
            if (progressPercentage != null && progressPercentage.intValue() > 0) {

                callbackContext.success(progressPercentage.toString());

            } else {

                fileTransferProgressPercentage.put(fileKey, 0);
                callbackContext.success("0");
            }

        } catch (Exception e) {
            // Reached when the argument array is empty, since data.get(0) then throws a
            // JSONException.
            callbackContext.error("Error");
        }

    }

    /**
     * Drops every record of an ended upload. The file key must be read from
     * uploadServerIdToFileKeyMap before that entry is removed, because it is the only link from
     * the id to the other two maps. For an unknown id the key is null and nothing is found.
     */
    public void removeFileFromProgressDictionaries(int serverId) {
        // removeTransferListener from dictionary
        String fileKey = uploadServerIdToFileKeyMap.get(serverId);

        if (fileTransferProgressPercentage.get(fileKey) != null) {

            // delete fileTransferProgressPercentage for this fileKey
            fileTransferProgressPercentage.remove(fileKey);
        }

        if (uploadServerIdToFileKeyMap.get(serverId) != null) {
            // delete uploadServerIdToFileKeyMap for this serverID
            uploadServerIdToFileKeyMap.remove(Integer.valueOf(serverId));
        }

        if (observersRefs.get(fileKey) != null) {
            // delete observersRefs for this id
            observersRefs.remove(fileKey);
        }

    }

    /**
     * Builds the upload listener for one file key and parks it in observersRefs under that key.
     * The caller then fetches it from there and attaches it to the transfer, so this method must
     * run first. The callback and returnURL are captured, and each end state answers the page and
     * then clears the upload's entries.
     */
    private void createTransferListener(final String fileKey, final CallbackContext callbackContext,
                                        final String returnURL) {

        TransferListener obj = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only the two end states answer; intermediate states such as in progress or
                // paused are ignored, so the callback stays open.
                if (TransferState.COMPLETED == state) {
                    callbackContext.success(returnURL);
                    removeFileFromProgressDictionaries(id);

                } else if (TransferState.FAILED == state) {
                    callbackContext.error("Failed");
                    removeFileFromProgressDictionaries(id);
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {


                // get fileKey from serverID
                String fileKey = uploadServerIdToFileKeyMap.get(id);
                // calculate percentage
                float percentageFloat = (float) current / total;

                // The fraction is truncated to a whole percent: 512 of 2048 bytes gives 0.25, then
                // 25. With a total of zero, 0/0 is NaN and the int cast yields 0.
                float percentageFloat100 = percentageFloat * 100;

                // put percentage value to dictionary
                fileTransferProgressPercentage.put(fileKey, (int) percentageFloat100);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d("ClickMobile", "Failed uploading file to aws", ex);
                // a content hash mismatch is still reported as a successful upload
                if (ex.getMessage().contains("Client calculated content hash")) {
                    callbackContext.success(returnURL);
                } else {
                    callbackContext.error("Failed uploading file to aws - Client calculated content hash not match");
                }

                // Cleared whatever the message was, so an upload that errors leaves no progress
                // entry behind.
                removeFileFromProgressDictionaries(id);

            }
        };

        observersRefs.put(fileKey, obj);
    }

    /**
     * Answers with an empty JSON object; the catch runs only if building or sending that object
     * fails.
     */
    public void getRemoteConfigValues(CallbackContext callbackContext) {
        try {


            JSONObject rcResults = new JSONObject();


                callbackContext.success(rcResults);



        } catch (Exception ex) {
            Log.e("ClickMobile", "faile in getRemoteConfigValues ", ex);
            callbackContext.error("Error");
        }
    }

/**
 * Resolves a zip entry against the target folder and refuses it unless the canonical result lies
 * below that folder. With folder /d/kernel, the entry a/b.html gives /d/kernel/a/b.html and
 * passes, while ../x.txt resolves to /d/x.txt and throws. Adding the separator to the prefix also
 * rejects a sibling such as /d/kernel2/x, which a bare startsWith on /d/kernel would accept.
 */
public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
    File destFile = new File(destinationDir, zipEntry.getName());

    String destDirPath = destinationDir.getCanonicalPath();
    String destFilePath = destFile.getCanonicalPath();

    if (!destFilePath.startsWith(destDirPath + File.separator)) {
        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
    }

    return destFile;
}

/**
 * Removes a file or a whole tree depth first. listFiles gives null for a plain file or a missing
 * path, so the recursion stops there. Only the result of deleting the top entry is returned;
 * failures inside the tree are not reported.
 */
boolean deleteDirectory(File directoryToBeDeleted) {
    File[] allContents = directoryToBeDeleted.listFiles();
    if (allContents != null) {
        for (File file : allContents) {
            deleteDirectory(file);
        }
    }
    return directoryToBeDeleted.delete();
}

    /**
     * Reads the whole stream as text, closes it, and keeps only the ASCII digits, which turns a
     * small JSON version file into a comparable number: {"version": "12"} becomes 12. Every digit
     * anywhere in the text is kept, so 1.2.3 becomes 123. On a read error it logs and returns an
     * empty string, and Integer.parseInt on that result then throws.
     */
    private String getNumberFromStr(BufferedInputStream BIS) {
        try {
            int c;

            byte[] bIn = new byte[1024];
            String jsonStr = "";
            while ((c = BIS.read(bIn)) != -1) {
                jsonStr += new String(bIn, 0, c);
            }
            BIS.close();

            String newJsonStr = "";
            for (int i = 0; i < jsonStr.length(); i++) {
                if (jsonStr.charAt(i) >= '0' && jsonStr.charAt(i) <= '9') {
                    newJsonStr += jsonStr.charAt(i);
                }
            }
            return newJsonStr;
        } catch (Exception ex) {
            Log.e("ClickMobile", "Error in parsing", ex);
        }
        return "";
    }

    /**
     * Makes sure an unpacked kernel exists in app storage and answers with the path of its
     * Mobile/PGV2index.html page. On first run the bundled kernel.zip is extracted. Otherwise the
     * version in the bundled kernel.json is compared with the installed copy, and a newer bundle
     * wipes the folder and restarts the method, which then takes the first-run branch. When a
     * network is up, the remote version is compared in the same way, and a newer one brings an
     * update zip that is unpacked over the installed files.
     */
    public void checkKernelVersion(CallbackContext callbackContext) {
        try {
            // getFilesDir already ends in files, so the folder is files/files/kernel;
            // extractZipFile builds its URLs from the same prefix, and the two must stay in step.
            String destinationPath = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/kernel";
            File Destination = new File(destinationPath);
            if (!Destination.exists()) {
                Destination.mkdirs();
                    InputStream is = cordova.getContext().getAssets().open("www/kernel.zip");
                ZipInputStream zis = new ZipInputStream(is);
                JSONArray jsArray = new JSONArray();
                // The URL list is thrown away here because only the files on disk matter. Folder
                // entries are created because extractZipFile does not make parent folders for
                // files.
                extractZipFile(zis, Destination, jsArray , "kernel", true);
            }else{
                    InputStream is = cordova.getContext().getAssets().open("www/kernel.json");
                    if (is != null) {
                        BufferedInputStream BISLocalVersion = new BufferedInputStream(is);
                        String jsonStr = getNumberFromStr(BISLocalVersion);

                        BufferedInputStream BIS = new BufferedInputStream(new FileInputStream(destinationPath + "/kernel.json"));
                        String jsonStr2 = getNumberFromStr(BIS);

                        // Only the digits are compared, so bundled 13 against installed 12
                        // reinstalls, while an equal or lower bundled version keeps the installed
                        // kernel. A version text without digits makes parseInt throw, and the
                        // outer catch answers with an error.
                        if (Integer.parseInt(jsonStr) > Integer.parseInt(jsonStr2)) {
                            deleteDirectory(Destination);
                            // the call installs the bundled kernel, looks for a newer one and answers
                            checkKernelVersion(callbackContext);
                            // Returning here keeps the callback from being answered a second time
                            // after the recursive call has answered it.
                            return;
                        }
                    }
            }

            // when online, fetch a newer kernel if one is available
            ConnectivityManager cm = (ConnectivityManager)cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Without an active connection the installed kernel is used as it is.
            if (networkInfo != null && networkInfo.isConnected()) {
                    // This inner catch keeps network or parse failures from failing the whole
                    // call: they are logged and the page still gets the local index path.
                    try {
                        URL url = new URL("https://static.kernelhost.example/mobiletouch/kernel.json");

                        BufferedInputStream BISInternetVersion = new BufferedInputStream(url.openStream());
                        String jsonStrInternet = getNumberFromStr(BISInternetVersion);

                        BufferedInputStream BIS = new BufferedInputStream(new FileInputStream(destinationPath + "/kernel.json"));
                        String jsonStrLocal = getNumberFromStr(BIS);

                        if (Integer.parseInt(jsonStrInternet) > Integer.parseInt(jsonStrLocal)) {
                            try {
                                String fileUrl = "https://static.kernelhost.example/mobiletouch/kernelUpdates.zip";
                                // The update zip is saved inside the kernel folder itself and
                                // stays there after extraction.
                                String zipPath= destinationPath + "/kernelUpdates.zip";
                                File file = new File(zipPath);
                                BufferedInputStream in = new BufferedInputStream(new URL(fileUrl).openStream());
                                FileOutputStream fout = new FileOutputStream(file);
                                final byte data[] = new byte[1024];
                                int count;
                                while ((count = in.read(data, 0, 1024)) != -1) {
                                    fout.write(data, 0, count);
                                }
                                in.close();
                                fout.close();

                                //unzip kernelUpdates
                                extractZipFile(new ZipInputStream(new FileInputStream(zipPath)), Destination, new JSONArray(), "kernel", true);

                            } catch (Exception ex) {
                                Log.e("ClickMobile", "Error in downloading kernel.zip", ex);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("ClickMobile", "Error in getting kernel version", ex);
                    }
            }

            // Reached on every path except the reinstall branch, including after a failed
            // download.
            callbackContext.success(destinationPath + "/Mobile/PGV2index.html");
        } catch (Exception ex) {
            Log.e("ClickMobile", "Error", ex);
            callbackContext.error("Error");
        }
    }

    public void extractZipFile(ZipInputStream zis, File DestinationFolder, JSONArray jsArray , String destPath, boolean createFolders) throws IOException {
        try{
            byte[] buffer = new byte[1024];

            String pathToAppend = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/";

            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if(zipEntry.getName().indexOf("_MACOS")==-1){

                    // Called for folder entries too, so a folder name that escapes the target also
                    // stops the extraction.
                    File file = newFile(DestinationFolder, zipEntry);
                if (!zipEntry.getName().endsWith("/")) {
                    FileOutputStream fos = new FileOutputStream(file);

                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies one entry only.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();

                    jsArray.put("file://" + pathToAppend + destPath + "/" + zipEntry.getName());
                }else{
                    if(createFolders){
                        if (!file.exists() && !file.mkdirs()) {
                            throw new IllegalStateException("Couldn't create dir: " + file);
                        }
                    }
                }
                }
                zipEntry = zis.getNextEntry();

            }
            zis.closeEntry();
            zis.close();
        }catch(Exception ex){
            Log.e("ClickMobile", "Error in extracting zip file ", ex);
            throw ex;
        }
    }

    /**
     * Downloads one zip named in the first argument and unpacks it into its own folder, answering
     * with the URLs of the files written. The whole downloadFolder is deleted first, so only the
     * latest download lives there. For fileName app.zip, the zip is saved as
     * downloadFolder/app/app.zip and its entries are extracted beside it.
     */
    private void downloadClickMobileZip(JSONArray data, CallbackContext callbackContext) throws JSONException {

        try {
            JSONObject fileInfo = (JSONObject)data.get(0);
            String fileUrl = fileInfo.getString("fileUrl");
            String destFolder = fileInfo.getString("downloadFolder");
            String filesDest = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/";
            String zipName = fileInfo.getString("fileName");
            // A name without a dot makes lastIndexOf return -1, so substring throws and the catch
            // answers with an error.
            String fileName = zipName.substring(0, zipName.lastIndexOf('.'));


            deleteDirectory(new File(filesDest+destFolder));

            String zipPath= filesDest+destFolder+"/"+fileName;
            File destination = new File(zipPath);
            destination.mkdirs();

            String destinationPath = filesDest+destFolder+"/"+fileName +"/"+ fileInfo.getString("fileName");

            BufferedInputStream in = new BufferedInputStream(new URL(fileUrl).openStream());
            FileOutputStream fout = new FileOutputStream(destinationPath);

            final byte data1[] = new byte[1024];
            int count1;
            while ((count1 = in.read(data1, 0, 1024)) != -1) {
                fout.write(data1, 0, count1);
            }
            in.close();
            fout.close();

            JSONArray jsArray = new JSONArray();
            byte[] buffer = new byte[1024];

            ZipInputStream zis = new ZipInputStream(new FileInputStream(destinationPath));
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                // folders come from their files' paths
                if(zipEntry.getName().indexOf("_MACOS")==-1 && !zipEntry.isDirectory()){
                    File newFile = newFile(destination, zipEntry);
                    File parent = newFile.getParentFile();
                    // Parent folders are created per file here, unlike in extractZipFile, so
                    // archives without folder entries still unpack.
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IllegalStateException("Couldn't create dir: " + parent);
                    }
                    FileOutputStream fos = new FileOutputStream(newFile);

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();

                    jsArray.put("file://"+filesDest+destFolder+"/"+fileName+ "/"+ zipEntry.getName());

                }

                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();


            // The downloaded zip itself stays in the folder and is not listed.
            callbackContext.success(jsArray);
        } catch(Exception ex){
            // Any failure, including a missing key in the argument, a network error or an entry
            // that escapes the folder, ends in the same generic error.
            callbackContext.error("Error");
        }
    }


    /**
     * Packs ClickMobileTouchLogs.txt from the app's external files folder into
     * ClickMobileTouchLogs.zip beside it, as a single entry named after the text file, and
     * replaces any earlier zip. Returns false after logging when either file cannot be opened, for
     * example when no log has been written yet or external storage is unavailable.
     */
    private boolean zipLogFile() {
        try {
            // prepare zip
            String sourceFile = cordova.getActivity().getExternalFilesDir(null).toString() + "/ClickMobileTouchLogs.txt";
            String zipFile = cordova.getActivity().getExternalFilesDir(null).toString() + "/ClickMobileTouchLogs.zip";

            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            File fileToZip = new File(sourceFile);
            FileInputStream fis = new FileInputStream(fileToZip);
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            zipOut.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }

            // Closing the zip stream finishes the entry and writes the archive's directory, so the
            // zip is complete only after this call.
            zipOut.close();
            fis.close();
            fos.close();
        } catch (Exception ex) {
            Log.e("ClickMobile", "Failed zipping file ", ex);
            return false;
        }

        return true;
    }

    /**
     * Succeeds when the first argument exists and can be read; the value is converted to text and
     * then dropped, and nothing is stored.
     */
    private boolean setLoggedInUserNameToNative(JSONArray data) {
        try {
            data.get(0).toString();

        } catch (Exception ex) {
            Log.e("ClickMobile", "Failed zipping file ", ex);
            return false;
        }

        return true;
    }

    /**
     * Fetches every package listed in urls of the first argument, sending the user name and token
     * as cookies, and unpacks each into SO/api/Content/ plus its packageName. It answers with the
     * URLs of all files from all packages in one array. The SO folder is emptied first. The loop
     * stops at the first status other than 200 and answers with an error, and packages fetched
     * before it remain on disk.
     */
    private void downloadCustomZips(JSONArray data, CallbackContext callbackContext){

        try{
            JSONObject mainObj = (JSONObject)data.get(0);
            JSONArray urls = mainObj.getJSONArray("urls");

            String filesDest = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/";
            File packagesZipPath = new File(filesDest+"SO");

            deleteDirectory(packagesZipPath);
            packagesZipPath.mkdirs();


            JSONArray jsArray = new JSONArray();
            for(int i = 0; i< urls.length(); i++){
                JSONObject curObj =  urls.getJSONObject(i);
                String fileUrl = curObj.getString("fileUrl");

                URL url = new URL(fileUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // The user name is URL-encoded so that spaces or semicolons cannot break the
                // cookie string; tokenId is inserted as given.
                con.setRequestProperty("Cookie", "username=" + URLEncoder.encode(mainObj.getString("userName"), "UTF-8") + "; tokenId=" + mainObj.getString("tokenId"));

                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(inputStream);

                    // Each zip is kept in SO next to the extracted Content tree.
                    String destinationPath = filesDest+"SO"+"/"+ curObj.getString("packageName") +".zip";

                    FileOutputStream fout = new FileOutputStream(destinationPath);

                    final byte data1[] = new byte[1024];
                    int count1;
                    while ((count1 = in.read(data1, 0, 1024)) != -1) {
                        fout.write(data1, 0, count1);
                    }
                    fout.close();
                    in.close();

                    ZipInputStream zis = new ZipInputStream(new FileInputStream(destinationPath));
                    File packagesPath = new File(filesDest+"SO/api/Content/"+curObj.getString("packageName"));
                    packagesPath.mkdirs();
                    extractZipFile(zis, packagesPath , jsArray , "SO/api/Content/"+curObj.getString("packageName"), true);

                } else {
                    Log.e("ClickMobile", "Error while downloading package" + fileUrl);
                    callbackContext.error("Failed downloading packages");
                    return;
                }

            }
            callbackContext.success(jsArray);

        }catch(Exception ex){
            Log.e("ClickMobile", "Error while downloading packages",ex);
            callbackContext.error("Failed downloading packages");

        }
    }

    /**
     * Deletes the cache folder and then asks Android to clear all of the app's user data, which
     * also removes the kernel, packages and downloads kept in app storage; the data argument is
     * not read.
     */
    private void clearApplicationCache(JSONArray data, CallbackContext callbackContext){

        try{
            Context context = cordova.getContext();

            File dir = context.getCacheDir();
            deleteDir(dir);

            // Clear any application-specific data.
            ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            Log.i("ClickMobile", "Application cache cleared successfully (NativeLogs plugin");
            callbackContext.success("Application cache cleared!");
        }
        catch (Exception ex) {
            Log.e("ClickMobile", "Error. Failed to clear application cache. ",ex);
            callbackContext.error("Error. Failed to clear application cache.");

        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, leaving the rest in
     * place. Returns false for null or for a path that is neither a directory nor a file, such as
     * one that does not exist.
     */
    private boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()){
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }

            return dir.delete();
        }
        else if(dir!= null && dir.isFile()){
            return dir.delete();
        }
        else {
            return false;
        }
    }

    /**
     * Maps the action name sent from the page to its handler, and each named action returns true.
     * Every unrecognized name is handled as an S3 transfer, so a mistyped action reaches the S3
     * branch and throws a JSONException when the keys that branch expects are missing.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {


         if (action.equals("getRemoteConfigValues")) {

            getRemoteConfigValues(callbackContext);
            return true;
        }
        else if (action.equals("downloadClickMobileZip")) {

            downloadClickMobileZip(data, callbackContext);
            return true;
        }
        else if (action.equals("checkKernelVersion")) {
            checkKernelVersion(callbackContext);
            return true;
        }
        else if (action.equals("downloadCustomZips")) {
            downloadCustomZips(data, callbackContext);
            return true;
        }
        else if(action.equals("clearApplicationCache")){
            clearApplicationCache(data,callbackContext);
            return true;
        }
        else if (action.equals("initializePlugin")) {
            try {

                // clean the previous transferUtility before creating new one
                if (transferUtility != null) {
                    // Cancels the transfers of the last-built utility before initializePlugin
                    // drops their listeners and progress entries.
                    transferUtility.cancelAllWithType(TransferType.ANY);
                }


                initializePlugin(callbackContext);

            } catch (Exception ex) {
                Log.i("ClickMobile", "error while cleanning transfer utility",ex);
            }
            return true;
        }
        else if (action.equals("zipLogFile")) {
            if(zipLogFile()){
                callbackContext.success();
            }else {
                callbackContext.error("Failed zipping log file");
            }

            return true;
        }

        else if (action.equals("setLoggedInUserNameToNative")) {
            if(setLoggedInUserNameToNative(data)){
                callbackContext.success();
            }else {
                callbackContext.error("Failed setting up Logged In UserName To Native");
            }

            return true;
        }

        else if (action.equals("getFileTransferProgressInPercentage")) {
            getFileTransferProgressInPercentage(data, callbackContext);

            return true;
        }

        else {
            // Every S3 transfer needs an object with s3AccessKey, s3SecretKey, s3SessionToken,
            // bucket, tenant and fileName; a missing key throws a JSONException out of execute.
            JSONObject mainObject = (JSONObject) data.get(0);
            final String accessKey = mainObject.getString("s3AccessKey");
            final String secretKey = mainObject.getString("s3SecretKey");
            final String sessionToken = mainObject.getString("s3SessionToken");
            final String bucket = mainObject.getString("bucket");
            final String tenant = mainObject.getString("tenant");

            AmazonS3Client s3;
            BasicSessionCredentials credentials = new BasicSessionCredentials(
                    accessKey,
                    secretKey,
                    sessionToken);

            final Context context = cordova.getContext();

            // The object key is tenant/fileName, while the progress maps use only the last path
            // segment: for tenant t, the fileName docs/a.zip gives the object key t/docs/a.zip and
            // the file key a.zip.
            String dest = tenant+"/"+mainObject.getString("fileName");

            String tempFileName = mainObject.getString("fileName");
            if(tempFileName.indexOf('/')>-1){
                tempFileName = tempFileName.substring(tempFileName.lastIndexOf('/') + 1);
            }
            //service
            s3 = new AmazonS3Client(credentials);
            final String uploadFileKey = tempFileName;
            // The answer for an upload is built from the bucket, the tenant and the last segment
            // only.
            final String returnURL = String.format("https://%s.s3.amazonaws.com/%s/%s", mainObject.getString("bucket"), mainObject.getString("tenant"), uploadFileKey);


            // A new utility is built per call, bound to the session credentials and to the bucket
            // as its default.
            transferUtility = TransferUtility.builder().context(context).defaultBucket(bucket).s3Client(s3).build();

            if (action.equals("uploadFileAWSNative")) {
                String fileName;
                // Initiate the upload
                try {
                    //if the action come to ask to zip the log file and send to server
                    if (!mainObject.isNull("zipLog") && mainObject.getBoolean("zipLog")) {
                        if(zipLogFile()){
                            fileName = cordova.getActivity().getExternalFilesDir(null).toString() + "/ClickMobileTouchLogs.zip";
                        }
                        else{
                            fileName = "";
                        }
                    }
                    else{
                        // Otherwise the file is read from files/ClickMobile, then the userName
                        // folder, then fileUrl in app storage, so fileUrl is a path relative to
                        // that folder here.
                        String filesDest = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/ClickMobile/"+mainObject.getString("userName");
                        fileName = filesDest + "/" + mainObject.getString("fileUrl");
                        Log.d("ClickMobile", "uploading File="+fileName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Failed to find file");
                    return false;
                }


                final File tempFile = new File(fileName);
                if (tempFile.exists()) {
                    // Uploads to the object key dest in the default bucket given to the builder.
                    TransferObserver observer = transferUtility.upload(
                            dest,
                            tempFile
                    );

                    // The id is registered before the listener is attached, so the first progress
                    // callback already finds it.
                    Integer id = observer.getId();
                    if (uploadFileKey != null) {
                        uploadServerIdToFileKeyMap.put(id, uploadFileKey);
                        // intialize fileTransferProgressPercentage for this key
                        fileTransferProgressPercentage.put(uploadFileKey, 0);
                    }

                    // Must run before setTransferListener, which looks the listener up by the same
                    // key.
                    createTransferListener(uploadFileKey, callbackContext, returnURL);
                    // get TransferListener object related with this fileKey

                    observer.setTransferListener(observersRefs.get(uploadFileKey));


                } else {
                    callbackContext.error("File not found");
                    return false;
                }


            } else if (action.equals("downloadFileAWSNative")) {
                String filesDest;
                try {
                    final String userName = mainObject.getString("userName");
                    filesDest = cordova.getActivity().getFilesDir().getAbsolutePath() + "/files/ClickMobile/"+userName;
                } catch(Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("Failed to find file");
                    return false;
                }

                // The local copy goes to files/ClickMobile, then the userName folder, then
                // fileName, and that path is the success answer.
                final String returnURLNative = filesDest + "/" + mainObject.getString("fileName");
                final File newFile = new File(returnURLNative);
                TransferObserver observer = transferUtility.download(
                        dest,
                        newFile
                );

                // Download listeners are not stored in observersRefs and report no progress, so
                // getFileTransferProgressInPercentage knows nothing of downloads.
                observer.setTransferListener(new TransferListener() {

                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (TransferState.COMPLETED == state) {
                            callbackContext.success(returnURLNative);
                        } else if (TransferState.FAILED == state) {
                            callbackContext.error("Failed");
                        }

                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        Log.e("ClickMobile", "Failed downloading file from aws",ex);
                        // As for uploads, a content hash mismatch is answered as success.
                        if (ex.getMessage().contains("Client calculated content hash")) {
                            callbackContext.success(returnURLNative);
                        } else {
                            callbackContext.error("Failed downloading file from aws - Client calculated content hash not match");
                        }
                    }

                });
            }
        }

        // Reached once a transfer has started; its callback is answered later from the listener.
        return true;
    }

    /**
     * Empties the upload records and answers; the caller in execute cancels transfers first.
     */
    private void initializePlugin(CallbackContext callbackContext) {
        // the transfers were cancelled, so their listeners and progress go too
        observersRefs.clear();
        uploadServerIdToFileKeyMap.clear();
        fileTransferProgressPercentage.clear();
        callbackContext.success();
    }
}
