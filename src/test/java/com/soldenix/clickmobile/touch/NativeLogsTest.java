/*
 * Drives NativeLogs through ExampleHost against a StandInServer serving whatever the tests place
 * in the temporary folder. HTTPS traffic goes to the server's proxy port, and the paths used show
 * files laid out as host name then path under the folder root, as for the kernel host and the S3
 * bucket. Each test builds what the plug-in should fetch, calls an action through answer(), which
 * waits for a single result, then checks the OK or ERROR answer and the files left under the
 * plug-in's files folder.
 */
package com.soldenix.clickmobile.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldenix.ClickMobileTouch.ExampleHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NativeLogsTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    ExampleHost host;
    NativeLogs plugin;
    StandInServer server;
    /**
     * The plug-in's working folder, a folder named files inside the app's files dir; every
     * expected path here starts from it.
     */
    File files;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(served.getRoot().toPath(), 0, 0, "target/tls/keystore.p12");
        host = new ExampleHost().start();
        plugin = (NativeLogs) host.plugin("NativeLogs");
        files = new File(host.activity.getFilesDir(), "files");
        // Set as system properties so the plug-in's HTTPS connections go through the server's
        // proxy; tearDown clears them so later tests connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.proxyPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop();
    }

    /** Writes a zip of name, content pairs; a name ending in / is a folder entry. */
    static void zip(Path file, String... entries) throws Exception {
        // Parent folders are made first, since zips go into nested paths such as packages/.
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
            // Entries come as name, content pairs, so their count must be even; a folder entry
            // gets empty content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    String answer(String action, String args) throws Exception {
        // Clearing first makes index 0 this action's result; the assertion fails the test when
        // none comes within 10 s.
        host.webView.results.clear();
        host.exec(plugin, action, args);
        assertTrue(host.await(1, 10000));
        return host.webView.results.get(0).toString();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadClickMobileZipUnpacksAndListsTheFiles() throws Exception {
        // The zip holds a file, a folder entry and a file inside that folder.
        zip(served.getRoot().toPath().resolve("files.zip"), "a.txt", "A", "sub/", "", "sub/b.txt", "B");
        String answer = answer("downloadClickMobileZip", "[{\"fileUrl\":\"" + server.url() + "/files.zip\",\"downloadFolder\":\"dl\",\"fileName\":\"files.zip\"}]");
        // substring(3) drops the OK prefix, leaving the JSON list of file URLs.
        JSONArray list = new JSONArray(answer.substring(3));
        // The second listed path is sub/b.txt, unpacked under downloadFolder into dl/files.
        assertEquals("file://" + files + "/dl/files/sub/b.txt", list.getString(1));
        assertEquals("B", read(new File(files, "dl/files/sub/b.txt")));

        // A URL the server has nothing for answers the generic ERROR Error.
        assertEquals("ERROR Error", answer("downloadClickMobileZip", "[{\"fileUrl\":\"" + server.url() + "/missing.zip\",\"downloadFolder\":\"dl\",\"fileName\":\"files.zip\"}]"));
    }

    @Test
    public void aZipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        // The entry's name climbs two folders up with ../.
        zip(served.getRoot().toPath().resolve("evil.zip"), "../../evil.txt", "E");
        assertEquals("ERROR Error", answer("downloadClickMobileZip", "[{\"fileUrl\":\"" + server.url() + "/evil.zip\",\"downloadFolder\":\"dl\",\"fileName\":\"evil.zip\"}]"));
        // From dl/evil the entry would reach the files folder itself, and nothing is written
        // there.
        assertFalse(new File(files, "evil.txt").exists());
    }

    @Test
    public void downloadCustomZipsSendsTheCookiesAndStopsAtAFailedPackage() throws Exception {
        zip(served.getRoot().toPath().resolve("packages/p1.zip"), "forms/", "", "forms/f.json", "{}");
        // The urls list is left open so a later call can append a second package before closing
        // it.
        String urls = "\"urls\":[{\"fileUrl\":\"" + server.url() + "/packages/p1.zip\",\"packageName\":\"p1\"}";
        String answer = answer("downloadCustomZips", "[{\"userName\":\"u@t\",\"tokenId\":\"tok\"," + urls + "]}]");
        // Android's org.json writes / as \/, so the replace restores plain paths; the package
        // unpacks under SO/api/Content/packageName.
        assertEquals("OK [\"file://" + files + "/SO/api/Content/p1/forms/f.json\"]", answer.replace("\\/", "/"));
        assertEquals("{}", read(new File(files, "SO/api/Content/p1/forms/f.json")));

        // An empty tokenId fails the whole call.
        assertEquals("ERROR Failed downloading packages", answer("downloadCustomZips", "[{\"userName\":\"u@t\",\"tokenId\":\"\"," + urls + "]}]"));
        // p2 was never served, so the call fails even though p1 downloads.
        assertEquals("ERROR Failed downloading packages", answer("downloadCustomZips", "[{\"userName\":\"u@t\",\"tokenId\":\"tok\"," + urls
                + ",{\"fileUrl\":\"" + server.url() + "/packages/p2.zip\",\"packageName\":\"p2\"}]}]"));

        // a package that can't be unpacked, here a file whose folder has no entry, fails the call
        zip(served.getRoot().toPath().resolve("packages/p3.zip"), "forms/f.json", "{}");
        assertEquals("ERROR Failed downloading packages", answer("downloadCustomZips", "[{\"userName\":\"u@t\",\"tokenId\":\"tok\","
                + "\"urls\":[{\"fileUrl\":\"" + server.url() + "/packages/p3.zip\",\"packageName\":\"p3\"}]}]"));
    }

    @Test
    public void checkKernelVersionInstallsTheBundledKernelAndReplacesItOnlyWhenNewer() throws Exception {
        File kernel = new File(files, "kernel");
        // With no kernel yet, the first call installs the bundled one under files/kernel and
        // answers its index page path.
        assertEquals("OK " + kernel + "/Mobile/PGV2index.html", answer("checkKernelVersion", "[]"));
        assertTrue(new File(kernel, "Mobile/PGV2index.html").exists());

        // Version 5 counts as newer than the bundled kernel, so the file stays as written.
        Files.write(new File(kernel, "kernel.json").toPath(), "{\"version\": 5}".getBytes());
        answer("checkKernelVersion", "[]");
        assertEquals("{\"version\": 5}", read(new File(kernel, "kernel.json")));

        // Version 0 is older, so the bundled kernel replaces it; the bundled kernel.json reads
        // version 1 with a trailing newline.
        Files.write(new File(kernel, "kernel.json").toPath(), "{\"version\": 0}".getBytes());
        answer("checkKernelVersion", "[]");
        assertEquals("{\"version\": 1}\n", read(new File(kernel, "kernel.json")));

        // Without kernel.json the call answers the generic error rather than installing again.
        new File(kernel, "kernel.json").delete();
        assertEquals("ERROR Error", answer("checkKernelVersion", "[]"));
    }

    @Test
    public void checkKernelVersionFetchesANewerKernelFromTheKernelHost() throws Exception {
        // Files in this folder answer requests to that host through the proxy.
        Path hosted = served.getRoot().toPath().resolve("static.kernelhost.example/mobiletouch");
        Files.createDirectories(hosted);
        // The hosted kernel.json offers version 2, newer than the bundled 1, so the plug-in
        // unpacks kernelUpdates.zip over files/kernel.
        Files.write(hosted.resolve("kernel.json"), "{\"version\": 2}".getBytes());
        zip(hosted.resolve("kernelUpdates.zip"), "kernel.json", "{\"version\": 2}", "Mobile/", "", "Mobile/PGV2index.html", "v2");
        answer("checkKernelVersion", "[]");
        assertEquals("v2", read(new File(files, "kernel/Mobile/PGV2index.html")));
    }

    @Test
    public void theSmallerActionsAnswer() throws Exception {
        // getRemoteConfigValues answers an empty object here.
        assertEquals("OK {}", answer("getRemoteConfigValues", "[]"));
        // setLoggedInUserNameToNative needs the user name as its first argument.
        assertEquals("ERROR Failed setting up Logged In UserName To Native", answer("setLoggedInUserNameToNative", "[]"));
        assertEquals("OK", answer("setLoggedInUserNameToNative", "[\"u@t\"]"));

        // zipLogFile fails while ClickMobileTouchLogs.txt is absent from the external files
        // folder, then writes ClickMobileTouchLogs.zip beside it.
        assertEquals("ERROR Failed zipping log file", answer("zipLogFile", "[]"));
        File logs = host.activity.getExternalFilesDir(null);
        Files.write(new File(logs, "ClickMobileTouchLogs.txt").toPath(), "log".getBytes());
        assertEquals("OK", answer("zipLogFile", "[]"));
        assertTrue(new File(logs, "ClickMobileTouchLogs.zip").length() > 0);

        File cached = new File(host.activity.getCacheDir(), "c.txt");
        Files.write(cached.toPath(), "c".getBytes());
        assertEquals("OK Application cache cleared!", answer("clearApplicationCache", "[]"));
        assertFalse(cached.exists());

        // A progress entry left from an earlier transfer; initializePlugin empties the map.
        plugin.fileTransferProgressPercentage.put("f.txt", 40);
        assertEquals("OK", answer("initializePlugin", "[]"));
        assertTrue(plugin.fileTransferProgressPercentage.isEmpty());
    }

    /**
     * The shared start of the S3 argument object, left open after a comma so each test adds
     * fileName and its other fields and closes it with }]; bucket names the host and tenant the
     * key prefix.
     */
    static final String S3 = "[{\"s3AccessKey\":\"AK\",\"s3SecretKey\":\"SK\",\"s3SessionToken\":\"ST\",\"bucket\":\"bkt\",\"tenant\":\"acme\",\"userName\":\"u1\",";

    @Test
    public void uploadFileAWSNativeStoresTheUsersFileAndTracksItsProgress() throws Exception {
        // The file to upload sits in ClickMobile/userName under files, named by fileUrl.
        File report = new File(files, "ClickMobile/u1/report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "report bytes".getBytes());
        // Called without host.exec, so no device turn runs before the test reads the transfer's
        // maps.
        plugin.execute("uploadFileAWSNative", new JSONArray(S3 + "\"fileName\":\"docs/report.txt\",\"fileUrl\":\"report.txt\"}]"),
                new org.apache.cordova.CallbackContext("upload", host.webView));
        // The id of the single tracked transfer, used to report progress to the observer
        // registered for report.txt.
        int id = plugin.uploadServerIdToFileKeyMap.keySet().iterator().next();
        // 50 of 200 bytes, which the progress query reports as 25.
        plugin.observersRefs.get("report.txt").onProgressChanged(id, 50, 200);
        host.exec(plugin, "getFileTransferProgressInPercentage", "[\"report.txt\"]");
        // The direct execute has added no result yet, so the progress answer is first.
        assertEquals("OK 25", host.webView.results.get(0).toString());

        // The upload's own result comes second, within 20 s.
        assertTrue(host.await(2, 20000));
        assertEquals("OK https://bkt.s3.amazonaws.com/acme/report.txt", host.webView.results.get(1).toString());
        // The object lands in the server's folder under bucket host, tenant and fileName.
        assertEquals("report bytes", read(served.getRoot().toPath().resolve("bkt.s3.amazonaws.com/acme/docs/report.txt").toFile()));
        // A finished upload's progress entry is removed, so the same query now reads 0.
        assertTrue(plugin.fileTransferProgressPercentage.isEmpty());
        assertEquals("OK 0", answer("getFileTransferProgressInPercentage", "[\"report.txt\"]"));

        // A fileUrl with no file in the user's folder.
        assertEquals("ERROR File not found", answer("uploadFileAWSNative", S3 + "\"fileName\":\"x.txt\",\"fileUrl\":\"missing.txt\"}]"));
    }

    @Test
    public void uploadFileAWSNativeWithZipLogUploadsTheZippedLog() throws Exception {
        Files.write(new File(host.activity.getExternalFilesDir(null), "ClickMobileTouchLogs.txt").toPath(), "log".getBytes());
        // With zipLog true and an empty fileUrl, the log is zipped and uploaded under fileName.
        assertEquals("OK https://bkt.s3.amazonaws.com/acme/logs.zip", answer("uploadFileAWSNative", S3 + "\"fileName\":\"logs.zip\",\"fileUrl\":\"\",\"zipLog\":true}]"));
        assertTrue(Files.size(served.getRoot().toPath().resolve("bkt.s3.amazonaws.com/acme/logs.zip")) > 0);
    }

    @Test
    public void downloadFileAWSNativeFetchesTheObjectIntoTheUsersFolder() throws Exception {
        Path object = served.getRoot().toPath().resolve("bkt.s3.amazonaws.com/acme/other.txt");
        Files.createDirectories(object.getParent());
        Files.write(object, "stored bytes".getBytes());
        File target = new File(files, "ClickMobile/u1/other.txt");
        // The object at tenant/fileName is saved to files/ClickMobile/userName/fileName, and the
        // answer is that path.
        assertEquals("OK " + target, answer("downloadFileAWSNative", S3 + "\"fileName\":\"other.txt\"}]"));
        assertEquals("stored bytes", read(target));

        // An object the bucket lacks answers an error beginning ERROR Failed.
        assertTrue(answer("downloadFileAWSNative", S3 + "\"fileName\":\"missing.txt\"}]").startsWith("ERROR Failed"));
    }
}
