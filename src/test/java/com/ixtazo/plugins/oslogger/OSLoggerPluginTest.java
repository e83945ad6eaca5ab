/*
 * Runs the OSLogger plugin through CordovaHost against a LocalLogServer, whose HTTP client the
 * plugin is given and whose hostname goes in as the OSLoggerHostname preference. Logged entries
 * reach the server only as flushUntil advances the main looper, and server.received keeps each
 * post as a tag id with its body. The single test follows entries from logMessage to an OTLP post.
 * It then goes through a tag id the server refuses once, and through an offline spell that holds
 * an entry back until the host is online again.
 */
package com.ixtazo.plugins.oslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.CordovaHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.logserver.LocalLogServer;

@RunWith(RobolectricTestRunner.class)
public class OSLoggerPluginTest {

    private LocalLogServer server;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        server = new LocalLogServer();
        // Gives the plugin this server's client, so its posts end up in server.received.
        OSLoggerPlugin.httpClient = server.client();
        host = new CordovaHost(RuntimeEnvironment.getApplication(), "OSLoggerHostname", server.hostname());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.shutdown();
    }

    private void log(String json) throws Exception {
        // The JSON object is wrapped in an array because Cordova actions take their arguments as a
        // JSON array.
        host.exec("OSLogger", "logMessage", "[" + json + "]");
    }

    /** Lets flush intervals pass until the condition holds or the wait is over. */
    private void flushUntil(BooleanSupplier condition, long waitMillis) throws InterruptedException {
        // The condition is checked only after a round, so at least one round runs even when it
        // already holds.
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            // Each round moves the main looper's clock 15 seconds so pending flush timers fire,
            // then sleeps so requests on other threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Thread.sleep(50);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private JsonArray records(int index) {
        // Element 0 of a received post is the tag id and element 1 the body; this walks to the log
        // records of the first scope of the first resource.
        return JsonParser.parseString(server.received.get(index)[1]).getAsJsonObject()
                .getAsJsonArray("resourceLogs").get(0).getAsJsonObject()
                .getAsJsonArray("scopeLogs").get(0).getAsJsonObject().getAsJsonArray("logRecords");
    }

    @Test
    public void logsReachTheServerAsOtlpWithTagIdRetryAndOfflineBuffering() throws Exception {
        log("{\"message\":\"Started\",\"logType\":3,\"attributes\":{\"screen\":\"home\",\"list\":[1]}}");
        log("{\"message\":\"Failed\",\"logType\":5,\"stack\":\"at A.b\"}");
        // Type 2 is not posted, so the first post holds two records.
        log("{\"message\":\"Debug\",\"logType\":2}");
        flushUntil(() -> server.received.size() == 1, 10_000);
        assertEquals("tag-1", server.received.get(0)[0]);
        JsonArray records = records(0);
        assertEquals(2, records.size());
        JsonObject info = records.get(0).getAsJsonObject();
        assertEquals(9, info.get("severityNumber").getAsInt());
        assertEquals("Information", info.get("severityText").getAsString());
        assertEquals("Started", info.getAsJsonObject("body").get("stringValue").getAsString());
        // An int visibility attribute, here 3, comes before the caller's attributes, and the list
        // attribute is dropped.
        assertEquals(JsonParser.parseString("[{\"key\":\"ixtazo.otel.access.visibility\",\"value\":{\"intValue\":3}},"
                + "{\"key\":\"screen\",\"value\":{\"stringValue\":\"home\"}}]"), info.get("attributes"));
        JsonObject error = records.get(1).getAsJsonObject();
        assertEquals(17, error.get("severityNumber").getAsInt());
        assertTrue(error.get("attributes").toString().contains("{\"key\":\"exception.stacktrace\",\"value\":{\"stringValue\":\"at A.b\"}}"));

        // The server now refuses tag-1, so the next post is refused once and then sent again with
        // tag-2.
        server.expire("tag-1");
        log("{\"message\":\"Later\",\"logType\":4}");
        flushUntil(() -> server.received.size() == 2, 10_000);
        assertEquals(1, server.refused.get());
        assertEquals("tag-2", server.received.get(1)[0]);

        // While offline nothing is posted within a second; back online, the held fatal entry is
        // posted with severity 21.
        host.setOnline(false);
        log("{\"message\":\"Offline\",\"logType\":6,\"stack\":\"at C.d\"}");
        flushUntil(() -> server.received.size() > 2, 1000);
        assertEquals(2, server.received.size());
        host.setOnline(true);
        flushUntil(() -> server.received.size() == 3, 10_000);
        assertEquals(21, records(2).get(0).getAsJsonObject().get("severityNumber").getAsInt());
    }
}
