/*
 * Stands up a Cordova plugin host without a device. The constructor builds proxy web view and
 * Cordova interfaces through fake and hands them to a PluginManager, and every sendPluginResult
 * lands in results under its callback id. start assigns an id and calls exec, and await polls
 * results while idling the main looper, since plugin code posts work there. answerPermissions,
 * fireAlarm and setOnline act out device events on Robolectric's shadows; answerPermissions needs
 * a recorded startActivityForResult, which it replays into the plugin's onActivityResult. close
 * ends the pool that getThreadPool hands out.
 */
package example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

import stubs.healthconnect.LocalHealthConnectClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Cordova's activity and web view do for the plugins, under Robolectric: config.xml is
 * parsed, PluginManager creates the plugins, and results come back by callback id. The host
 * events play what the device would do.
 */
public class CordovaHost {

    public final Application app;
    public final PluginManager pluginManager;
    /**
     * Filled from whatever thread sends a plugin result and drained by await on the caller's
     * thread, hence the concurrent map; a second result for an id not yet awaited overwrites the
     * first.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Notifications fireAlarm has already returned, so each call reports only the ones that are
     * new since the previous call.
     */
    private final List<Notification> shownNotifications = new ArrayList<>();
    /**
     * Counter behind the ids cb1, cb2 and so on; start increments it before use, so the first id
     * is cb1.
     */
    private int callbackId;

    /** The last startActivityForResult call. */
    public CordovaPlugin resultPlugin;
    public Intent resultIntent;
    public int resultRequestCode;

    /** preferences: name, value pairs that stand in config.xml's place. */
    public CordovaHost(Application app, String... preferences) {
        this.app = app;
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        // Pairs are read two at a time, so an odd count leaves the last name without a value and
        // index i + 1 out of range; they are set after parsing, so a config.xml value of the same
        // name is replaced.
        for (int i = 0; i < preferences.length; i += 2) {
            parser.getPreferences().set(preferences[i], preferences[i + 1]);
        }
        CordovaWebView webView = fake(CordovaWebView.class, (name, a) -> {
            switch (name) {
                // Cordova's sendPluginResult takes the result first and the callback id second,
                // hence a[1] as the key.
                case "sendPluginResult": results.put((String) a[1], (PluginResult) a[0]); return null;
                case "getPreferences": return parser.getPreferences();
                case "getContext": return app;
                // Every other web view call does nothing; fake turns the null into false or 0
                // where the return type is primitive.
                default: return null;
            }
        });
        CordovaInterface cordova = fake(CordovaInterface.class, (name, a) -> {
            switch (name) {
                case "getContext": return app;
                case "getThreadPool": return pool;
                // Nothing is launched: the call is only recorded, and answerPermissions later
                // plays the answer back.
                case "startActivityForResult":
                    resultPlugin = (CordovaPlugin) a[0];
                    resultIntent = (Intent) a[1];
                    resultRequestCode = (Integer) a[2];
                    return null;
                default: return null;
            }
        });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        // Runs once here, so the manager is ready before start calls exec.
        pluginManager.init();
    }

    /** Runs the action and returns its callback id without waiting. */
    public String start(String service, String action, String jsonArgs) {
        // Ids are unique per host, so the results of overlapping calls never mix in the map.
        String id = "cb" + (++callbackId);
        pluginManager.exec(service, action, id, jsonArgs);
        return id;
    }

    public PluginResult exec(String service, String action, String jsonArgs) throws InterruptedException {
        // Blocks until the result arrives or the 20-second limit passes, whichever comes first.
        return await(start(service, action, jsonArgs));
    }

    public PluginResult await(String id) throws InterruptedException {
        // Waits at most 20 seconds of wall time; on timeout remove finds nothing and null is
        // returned, which ExampleHost prints as no answer.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!results.containsKey(id) && System.currentTimeMillis() < deadline) {
            // Runs tasks already posted to the paused main looper, then sleeps 5 ms so pool and
            // coroutine threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Removing hands each result out once; awaiting the same id again waits out the limit and
        // returns null.
        return results.remove(id);
    }

    /** Health Connect's permission screen answers the last request, granting all it asked or nothing. */
    public void answerPermissions(LocalHealthConnectClient healthConnect, boolean grant) {
        if (grant) {
            // The permission contract's intent carries the asked permissions under this extra, and
            // all of them are granted at once, so a partial grant cannot be played here.
            String[] asked = resultIntent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS);
            healthConnect.getPermissions().grantPermissions(new HashSet<>(Arrays.asList(asked)));
        }
        // Uses the recorded request code so the plugin's own check matches; the plugin then reads
        // what is actually granted, so on deny the outcome rests on any grants made earlier.
        resultPlugin.onActivityResult(resultRequestCode, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    /**
     * The alarm that is set fires: its broadcast reaches the receiver, the service it starts runs
     * until it stops itself. Returns the notifications posted meanwhile, or null with no alarm.
     */
    public List<Notification> fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the earliest scheduled alarm is fired; peeking leaves it scheduled, so a later call
        // can fire it again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        if (alarm == null) {
            return null;
        }
        // Sending the PendingIntent queues the broadcast; idling the main looper delivers it, and
        // the receiver's startForegroundService is recorded rather than run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The started service intent is taken off the shadow's list, and the service is built by
        // hand from its class name; onStartCommand gets flags 0 and startId 1.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(
                Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent)
                .create().startCommand(0, 1).get();
        long deadline = System.currentTimeMillis() + 20_000;
        // The service stops itself from a background coroutine, so the looper is idled while
        // polling; after 20 seconds the notifications are collected anyway.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        // Diffs against shownNotifications so notifications from earlier alarms are not returned
        // twice; for example, one old and one new notification give a one-element list.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (!shownNotifications.contains(notification)) {
                shownNotifications.add(notification);
                posted.add(notification);
            }
        }
        return posted;
    }

    /** The device's default network comes or goes. */
    public void setOnline(boolean online) {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // Each call makes a new Network with id 1 and passes the same object to every registered
        // callback; the connectivity manager's own state is left as it is.
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        // Runs whatever the callbacks posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        // Interrupts running pool tasks; the executor then rejects any new work handed to it
        // through getThreadPool.
        pool.shutdownNow();
    }

    /**
     * Builds a dynamic proxy of an interface whose calls go to handler by method name and
     * arguments, so overloads with the same name share one case.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object's own methods are answered here, so the proxy can sit in hash maps and prints
            // as its interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName();
                }
            }
            // args is null for methods with no parameters, since java.lang.reflect.Proxy passes it
            // that way.
            Object value = handler.apply(method.getName(), args);
            // A proxy may not return null for a primitive type, because unboxing throws
            // NullPointerException, so null becomes false for boolean and a boxed int 0 otherwise.
            if (value != null || !method.getReturnType().isPrimitive()) {
                return value;
            }
            return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
        });
    }
}
