/*
 * Sets up logging once in pluginInitialize and then accepts logs through execute. Initialization
 * reads the server settings from preferences and initializes the shared device and application
 * info. It builds a PureeLogger whose output shares the static HTTP client and one Gson with its
 * tag id manager. It also turns default-network changes into local broadcasts for the buffered
 * output.
 */
package com.ixtazo.plugins.oslogger;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.PureeLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtazo.plugins.applicationinfo.OSApplicationInfo;
import com.ixtazo.plugins.oslogger.engines.puree.OSPureeOTLPFilter;
import com.ixtazo.plugins.oslogger.engines.puree.OSPureeOTLPOutput;
import com.ixtazo.plugins.oslogger.engines.puree.OSPureeServerOutput;
import com.ixtazo.plugins.oslogger.engines.tagid.OSOTLPTagIdManager;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The logging plugin: each log from the app goes through the OTLP filter to the OTLP output, which
 * sends batches to the log server named by the OSLogger* preferences of config.xml.
 */
public class OSLoggerPlugin extends CordovaPlugin {

    /** The HTTP client of the tag id manager and the output. */
    public static OkHttpClient httpClient = new OkHttpClient();

    private PureeLogger logger;
    /**
     * SimpleDateFormat isn't thread-safe, so execute formats under a lock on this instance.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);

    @Override
    protected void pluginInitialize() {
        Context context = cordova.getContext();
        // The pattern prints a literal 'Z', so the zone must be UTC before any execute formats;
        // the default zone would put local time behind a UTC marker.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Gson gson = new Gson();
        String hostname = preferences.getString("OSLoggerHostname", null);
        String applicationName = preferences.getString("OSLoggerApplicationName", null);
        OSDeviceInfo.init(context);
        try {
            // A failure is rethrown unchecked, so the plugin fails to initialize rather than run
            // without application info.
            OSApplicationInfo.init(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The same broadcaster sends the connectivity intents below and is handed to the output,
        // so sender and listener share one instance.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        OSPureeOTLPOutput output = new OSPureeOTLPOutput(
                new OSOTLPTagIdManager(context, httpClient, gson, hostname, applicationName),
                httpClient, broadcaster, gson, hostname, applicationName,
                preferences.getString("OSLoggerApplicationKey", null),
                preferences.getString("OSLoggerEnvironmentKey", null),
                preferences.getString("OSLoggerTenantKey", null),
                System.getProperty("http.agent"));
        logger = new PureeLogger(new OSPureeOTLPFilter(gson), output);

        // Only the default network is watched: onAvailable sends connected as true and onLost as
        // false, and OSPureeServerOutput's receiver ignores a repeat of its current state.
        context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                broadcaster.sendBroadcast(new Intent(OSPureeServerOutput.ACTION_CONNECTIVITY_CHANGED).putExtra(OSPureeServerOutput.EXTRA_CONNECTED, true));
            }

            @Override
            public void onLost(@NonNull Network network) {
                broadcaster.sendBroadcast(new Intent(OSPureeServerOutput.ACTION_CONNECTIVITY_CHANGED).putExtra(OSPureeServerOutput.EXTRA_CONNECTED, false));
            }
        });
    }

    /**
     * logMessage: [{"message", "logType" (the index of an OSLogType), "attributes"?, "stack"?}];
     * the log is stamped with the current instant.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"logMessage".equals(action)) {
            return false;
        }
        // The logger works on Gson objects, so the org.json argument is re-parsed from its text; a
        // missing or non-object first argument throws JSONException.
        JsonObject log = JsonParser.parseString(args.getJSONObject(0).toString()).getAsJsonObject();
        synchronized (sdf) {
            // addProperty replaces an existing key, so an "instant" sent by the app is overwritten
            // with the arrival time.
            log.addProperty("instant", sdf.format(new Date()));
        }
        logger.send(log);
        callbackContext.success();
        return true;
    }
}
