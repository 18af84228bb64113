/*
 * Runs the app and its Cordova plug-ins inside Robolectric, both as a command-line tool through
 * main() and as the fixture the plug-in tests build with new ExampleHost().start(). start() must
 * come first: it registers the two services for binding, builds MainActivity and the Cordova
 * objects that plugin() hands to each plug-in. exec() and each step of await() end in idle(),
 * which plays the device: it delivers started services, runs the main looper, reports
 * notifications and started activities, and answers dialogs and permission requests as press and
 * answer say. Callback results collect in webView.results, which await() counts and run() prints.
 */
package com.soldenix.ClickMobileTouch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.soldenix.clickmobile.touch.AboutPlugin;
import com.soldenix.clickmobile.touch.NativeLogs;
import com.soldenix.clickmobile.touch.isAlivePlugin;
import com.taltetra.foreground.ForegroundPlugin;
import com.taltetra.foreground.ForegroundService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.geolocation.Geolocation;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example Cordova host: under Robolectric it starts the app's activity, creates the plug-in
 * named on the command line, initializes it and executes each action with its JSON arguments,
 * then prints each callback result as it arrives. Services that the plug-ins start or bind are
 * created, started and bound as Android would. It asserts nothing.
 *
 * Usage: PLUGIN ACTION JSON [ACTION JSON ...] [options]
 *   --permissions=all|foreground|none  location permissions the device has (default none)
 *   --location=LAT,LNG                 the device's last known GPS fix
 *   --press=positive|negative          the dialog button to press when a dialog opens
 *   --answer=grant|deny                the system's answer to a permission request
 *   --rationale                        the system asks for a rationale before its prompt
 *   --proxy=HOST:PORT                  the HTTPS proxy that reaches the fixed hosts
 *   --files=DIR                        the app's files folder: copied from DIR before the run, back after
 *   --external-files=DIR               the app's external files folder, copied as --files is
 *   --seconds=N                        run N seconds after each action; without it, until its result arrives (at most 30)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The three location permissions, granted together by --permissions=all and by tests that need
     * every location right; --rationale flags each of them.
     */
    public static final String[] ALL_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers keyed by class name, filled by bindable(); idle() looks up started
     * services here, so a started service must be one registered here.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The intents registered for binding; idle() tells a bind from a real start by comparing
     * against them with filterEquals.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts starts across all services; each onStartCommand gets the next value, the first being
     * 1.
     */
    private int startId = 0;
    public MainActivity activity;
    public CordovaInterfaceImpl cordova;
    public CordovaWebViewImpl webView;
    /** What the host does when a dialog opens or the system is asked for permissions: null leaves them open. */
    public String press, answer;
    /**
     * The last activity intent idle() saw, kept for callers to inspect.
     */
    public Intent startedActivity;
    /**
     * The dialog last handled; a dialog is handled only when it differs from this, so it is
     * printed and pressed once although idle() runs many times.
     */
    private AlertDialog shownDialog;
    /**
     * Compared by identity, so a notification is printed when it first appears, when it is
     * replaced, and as removed when it turns null.
     */
    private Notification shownNotification;
    /**
     * Robolectric keeps returning the latest request, so this stops the same request being
     * answered twice.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Index of the first result in webView.results that printResults() has not yet written.
     */
    private int printed = 0;

    /** Starts the app as the launcher would. */
    public ExampleHost start() {
        // Registered before the activity is built, because MainActivity.onCreate binds
        // BackgroundService and that bind must find this controller's binder.
        bindable(BackgroundService.class, null);
        // The registered intent carries the action getLowConnectivityMode, so idle() also treats a
        // start carrying that same intent as a bind.
        bindable(ForegroundService.class, "getLowConnectivityMode");
        // setup() runs the launch lifecycle from onCreate to resume, so the activity's bind is
        // requested here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(activity);
        // Delivers the bind and anything the launch posted, so BackgroundService already holds the
        // web view when start() returns.
        idle();
        return this;
    }

    /** Creates the service, so that each start and each bind of the same intent reach that instance. */
    private void bindable(Class<? extends Service> type, String action) {
        // create() runs onCreate now, once; later starts reach this same instance through
        // onStartCommand.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(app, type).setAction(action);
        bindIntents.add(intent);
        // onBind runs once here with the registered intent, and the binder it returns is what a
        // matching bindService call receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
    }

    public <T extends Service> T service(Class<T> type) {
        // Only BackgroundService and ForegroundService are registered, by start(); any other class
        // finds no controller.
        return type.cast(services.get(type.getName()).get());
    }

    public CordovaPlugin plugin(String service) {
        CordovaPlugin plugin;
        // Each call builds a new instance, so two calls with the same name give plug-ins with
        // separate state, all sharing this host's cordova and webView.
        switch (service) {
            case "AboutPlugin": plugin = new AboutPlugin(); break;
            case "NativeLogs": plugin = new NativeLogs(); break;
            case "isAlivePlugin": plugin = new isAlivePlugin(); break;
            case "ForegroundPlugin": plugin = new ForegroundPlugin(); break;
            case "Geolocation": plugin = new Geolocation(); break;
            default: throw new IllegalArgumentException("No plug-in named " + service);
        }
        plugin.initialize(cordova, webView);
        return plugin;
    }

    public boolean exec(CordovaPlugin plugin, String action, String args) throws Exception {
        // The callback id is the action name and each call gets its own CallbackContext; the
        // plug-in's answers land in webView.results.
        boolean handled = plugin.execute(action, new JSONArray(args), new CallbackContext(action, webView));
        // One device turn, so services the action started, dialogs it opened and work it posted to
        // the main looper happen before the caller looks; results from background threads can come
        // later, which await() covers.
        idle();
        return handled;
    }

    public void grant(String... permissions) {
        // Granted in the shadow application, so later permission checks by the app and the
        // plug-ins see these as held.
        shadowOf(app).grantPermissions(permissions);
    }

    public void setLocation(double latitude, double longitude) {
        // A GPS fix set as that provider's last known location, stamped with the current time
        // rather than left at 0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** One turn of the device: services started, dialogs and permission requests answered, main looper run. */
    public void idle() {
        // Drains the queue of started services; each entry is taken once, so a service started
        // twice is delivered twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists each bind among the started services too; a bind starts nothing
            if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                // Runs on this thread with flags 0; the component's class name must be a key of
                // services.
                services.get(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
            }
        }
        // Runs everything due on the main looper, including service connections and handler posts
        // from the plug-ins.
        shadowOf(Looper.getMainLooper()).idle();
        // ForegroundService's controller exists from start(), so this can be read before any
        // plug-in started it; null prints as removed.
        Notification notification = shadowOf(service(ForegroundService.class)).getLastForegroundNotification();
        if (notification != shownNotification) {
            shownNotification = notification;
            System.out.println("notification: " + (notification == null ? "removed"
                    : notification.extras.get(Notification.EXTRA_TITLE) + " | " + notification.extras.get(Notification.EXTRA_TEXT)));
        }
        // Every activity started since the last turn is printed; startedActivity ends as the last
        // of them.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            startedActivity = intent;
            System.out.println("activity started: " + intent);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts once: it must be the newest, not yet handled and still showing, so a
        // dismissed dialog is not reported again.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            // The dialog is expected to have a message view and both a positive and a negative
            // button.
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " | [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
            if (press != null) {
                System.out.println("pressed: " + press);
                // Any value other than positive presses the negative button.
                dialog.getButton(press.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                // Another turn delivers what the click started; it does not handle the same dialog
                // again because shownDialog now matches.
                idle();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With answer unset, requests stay pending for a test to answer itself.
        if (answer != null && request != null && request != answeredRequest) {
            answeredRequest = request;
            // Every requested permission gets the same result; any answer other than grant denies,
            // so a grant of two permissions gives GRANTED, GRANTED.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (answer.equals("grant")) {
                // Granting in the shadow too keeps later permission checks in line with the result
                // the plug-in receives.
                grant(request.requestedPermissions);
            }
            System.out.println("permission request " + Arrays.toString(request.requestedPermissions) + ": " + answer);
            try {
                // Delivered through Cordova so it reaches the plug-in that made the request,
                // matched by request code.
                cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
            } catch (Exception e) {
                // Wrapped unchecked because idle() declares no exceptions.
                throw new IllegalStateException(e);
            }
            // Another turn delivers what the plug-in did with the answer; answeredRequest now
            // matches, so it is not answered again.
            idle();
        }
    }

    /** Runs the device until the results number at least count, or ms have passed. */
    public boolean await(int count, long ms) throws InterruptedException {
        // Polls every 50 ms with a device turn each time; when the count is already met it returns
        // at once without a turn, as await(1, 10000) does after a result has come.
        for (long end = System.currentTimeMillis() + ms; webView.results.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
        }
        // False means the time ran out first; the caller decides whether that fails.
        return webView.results.size() >= count;
    }

    private void printResults() {
        while (printed < webView.results.size()) {
            System.out.println("result: " + webView.results.get(printed++));
        }
    }

    @Test
    public void run() throws Exception {
        // main() joins the arguments with newlines because JUnit passes the test method none, so
        // the property must be set as main() sets it.
        String[] args = System.getProperty("example.args").split("\n");
        Map<String, String> options = new HashMap<>();
        int positional = 0;
        // One pass splits options from positionals; positionals are packed to the front of args in
        // order and positional counts them.
        for (String arg : args) {
            if (arg.startsWith("--")) {
                String[] option = arg.substring(2).split("=", 2);
                // A bare flag such as --rationale is stored as true; the limit of 2 keeps any
                // further = inside the value.
                options.put(option[0], option.length > 1 ? option[1] : "true");
            } else {
                args[positional++] = arg;
            }
        }
        if (options.containsKey("proxy")) {
            // Splits on every colon, so the host part must contain none.
            String[] proxy = options.get("proxy").split(":");
            System.setProperty("https.proxyHost", proxy[0]);
            System.setProperty("https.proxyPort", proxy[1]);
        }
        press = options.get("press");
        answer = options.get("answer");
        // Started after press and answer are set, because start() already runs idle() and a dialog
        // or request raised during launch is answered then.
        start();
        String permissions = options.getOrDefault("permissions", "none");
        if (permissions.equals("all")) {
            grant(ALL_LOCATION);
        } else if (permissions.equals("foreground")) {
            grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (options.containsKey("rationale")) {
            for (String permission : ALL_LOCATION) {
                // Set for all three permissions, whatever --permissions says.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
        }
        if (options.containsKey("location")) {
            String[] latLng = options.get("location").split(",");
            setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
        // The two app folders and their option names; a folder is copied only when its option is
        // given.
        Map<String, Path> folders = Map.of("files", activity.getFilesDir().toPath(), "external-files", activity.getExternalFilesDir(null).toPath());
        for (Map.Entry<String, Path> folder : folders.entrySet()) {
            if (options.containsKey(folder.getKey())) {
                // Files of the same name are overwritten; files already in the app folder stay.
                copy(Paths.get(options.get(folder.getKey())), folder.getValue());
            }
        }
        CordovaPlugin plugin = plugin(args[0]);
        // Positionals after the plug-in name are read as ACTION, JSON pairs: with positional 5 the
        // loop runs for i=1 and i=3, and an action left without its JSON is skipped.
        for (int i = 1; i + 1 < positional; i += 2) {
            // Counted before exec, so waiting looks for a result newer than those already there.
            int before = webView.results.size();
            System.out.println("execute " + args[i] + " " + args[i + 1] + ": " + (exec(plugin, args[i], args[i + 1]) ? "handled" : "not handled"));
            if (options.containsKey("seconds")) {
                // With --seconds the host turns and prints for the whole time, so results that
                // keep arriving after the first also appear.
                for (long end = System.currentTimeMillis() + 1000L * Integer.parseInt(options.get("seconds")); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    idle();
                    printResults();
                }
            } else {
                // Waits for one new result for at most 30 s; a timeout is not an error and the run
                // goes on to the next action.
                await(before + 1, 30000);
            }
            // Prints whatever is left; printed keeps each result from being written twice.
            printResults();
        }
        for (Map.Entry<String, Path> folder : folders.entrySet()) {
            if (options.containsKey(folder.getKey())) {
                // Copied back only after every action has run; an exception on the way leaves DIR
                // as it was.
                copy(folder.getValue(), Paths.get(options.get(folder.getKey())));
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk lists the start folder first and each folder before its contents, so every
        // folder is created before files go into it.
        try (Stream<Path> tree = Files.walk(from)) {
            for (Path source : (Iterable<Path>) tree::iterator) {
                // Resolving the relative path's string rather than the Path lets from and to lie
                // on different file systems; for the root it is empty, giving to itself.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        // Runs run() under the Robolectric runner named in @RunWith, as a test run would.
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 when run() failed, after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
