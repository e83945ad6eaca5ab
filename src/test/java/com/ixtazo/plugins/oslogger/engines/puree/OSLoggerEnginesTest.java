/*
 * Tests three pieces. OSPureeOTLPFilter turns a log entry into an OTLP log record or drops it,
 * OSOTLPTagIdManager fetches and caches the tag id, and OSPureeOTLPOutput posts records with that
 * tag id. The network parts talk HTTPS to a MockWebServer on localhost, where queued responses
 * decide each outcome and getRequestCount and takeRequest show what was sent. Callbacks may arrive
 * on other threads, so answers are collected in thread-safe collections and waited on with
 * deadlines.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtazo.plugins.applicationinfo.interfaces.ApplicationInfo;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;
import com.ixtazo.plugins.oslogger.engines.tagid.OSOTLPTagIdManager;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OSLoggerEnginesTest {

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        // The certificate names the canonical host name of localhost, the same name hostname()
        // hands to the client, so the TLS host name check passes.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // The client's trust list holds just this self-signed certificate, which is what lets it
        // accept the server.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        client = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        // Port 0 lets the system pick a free port, which hostname() reads back.
        server.start(InetAddress.getByName("localhost"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String hostname() {
        return server.getHostName() + ":" + server.getPort();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void filterMapsEachLogType() {
        OSPureeOTLPFilter filter = new OSPureeOTLPFilter(gson);
        // Indexed by log type: types 0 to 2 are dropped, and types 3 to 6 map to the OTLP severity
        // numbers 9, 13, 17 and 21 with their texts.
        int[] severities = {-1, -1, -1, 9, 13, 17, 21};
        String[] texts = {null, null, null, "Information", "Warning", "Error", "Critical"};
        for (int type = 0; type < severities.length; type++) {
            JsonObject record = filter.apply(json("{\"message\":\"m\",\"logType\":" + type
                    + ",\"stack\":\"s\",\"instant\":\"2026-01-02T03:04:05.678Z\"}"));
            if (severities[type] < 0) {
                assertNull(record);
                continue;
            }
            assertEquals(severities[type], record.get("severityNumber").getAsInt());
            assertEquals(texts[type], record.get("severityText").getAsString());
            // timeUnixNano is the given instant's epoch milliseconds times one million.
            assertEquals(1767323045678L * 1_000_000, record.get("timeUnixNano").getAsLong());
            // Every entry here carries a stack, but only types 5 and up keep it as
            // exception.stacktrace.
            assertEquals(type >= 5, record.get("attributes").toString().contains("exception.stacktrace"));
        }
        JsonObject fatal = filter.apply(json("{\"message\":\"m\",\"logType\":6}"));
        // A fatal entry without a stack still gets an exception.message attribute.
        assertTrue(fatal.get("attributes").toString().contains("exception.message"));
        // An entry with no logType, or with an instant that does not parse, is dropped.
        assertNull(filter.apply(json("{\"message\":\"m\"}")));
        assertNull(filter.apply(json("{\"message\":\"m\",\"logType\":3,\"instant\":\"yesterday\"}")));
        // With no instant, the record is stamped with the current time, so it must fall between
        // the clock readings taken just before and just after.
        long before = System.currentTimeMillis() * 1_000_000;
        long stamped = filter.apply(json("{\"message\":\"m\",\"logType\":3}")).get("timeUnixNano").getAsLong();
        assertTrue(stamped >= before && stamped <= System.currentTimeMillis() * 1_000_000);
    }

    @Test
    public void filterKeepsOnlyPrimitiveAttributesAndLetsTheLogsOverride() {
        // Arrays, objects and nulls are dropped. The caller's visibility of 1 is kept as an
        // intValue, true becomes a boolValue and 0.5 a doubleValue.
        JsonObject record = new OSPureeOTLPFilter(gson).apply(json("{\"message\":\"m\",\"logType\":3,\"attributes\":"
                + "{\"ixtazo.otel.access.visibility\":1,\"ok\":true,\"ratio\":0.5,\"arr\":[1],\"obj\":{\"a\":1},\"nothing\":null}}"));
        assertEquals(JsonParser.parseString("[{\"key\":\"ixtazo.otel.access.visibility\",\"value\":{\"intValue\":1}},"
                + "{\"key\":\"ok\",\"value\":{\"boolValue\":true}},{\"key\":\"ratio\",\"value\":{\"doubleValue\":0.5}}]"),
                record.get("attributes"));
    }

    @Test
    public void tagIdManagerSharesOneRequestCachesAndRejectsAnEmptyId() throws Exception {
        OSOTLPTagIdManager manager = new OSOTLPTagIdManager(RuntimeEnvironment.getApplication(), client, gson, hostname(), "app");
        // The 200 ms body delay keeps the first request open while the second call arrives, so
        // both calls wait on the same fetch.
        server.enqueue(new MockResponse().setBody("{\"clientSettings\":{\"LoggingTagID\":\"t1\"}}").setBodyDelay(200, TimeUnit.MILLISECONDS));
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        OSTagIdManager.TagIdCallback callback = new OSTagIdManager.TagIdCallback() {
            @Override
            public void onSuccess(String tagId, boolean isNewTagId) {
                answers.add(tagId + " " + isNewTagId);
            }

            @Override
            public void onError(Exception exception) {
                answers.add("error " + exception.getMessage());
            }
        };
        manager.getTagId(callback);
        manager.getTagId(callback);
        // Both callers get t1 flagged as new, from a single request.
        assertEquals("t1 true", answers.poll(5, TimeUnit.SECONDS));
        assertEquals("t1 true", answers.poll(5, TimeUnit.SECONDS));
        assertEquals(1, server.getRequestCount());
        // The settings path is built under the application name given to the manager.
        assertEquals("/app/moduleservices/clientsettingsinfo", server.takeRequest().getPath());
        manager.getTagId(callback);
        // The third call is answered from the cache, with the new flag now false and no request
        // sent.
        assertEquals("t1 false", answers.poll(5, TimeUnit.SECONDS));

        manager.invalidateTagId();
        // After invalidation the next call fetches again, and an empty tag id comes back as an
        // error rather than as success.
        server.enqueue(new MockResponse().setBody("{\"clientSettings\":{\"LoggingTagID\":\"\"}}"));
        manager.getTagId(callback);
        assertEquals("error An unexpected error has occurred", answers.poll(5, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
    }

    /**
     * Emits two records through an OSPureeOTLPOutput whose tag id manager always answers "tag"
     * with the given new flag and counts invalidations, against two queued 401 answers. It waits
     * up to five seconds for the AsyncResult and returns what that reported. The server and the
     * counter are shared, so calls add up.
     */
    private List<String> emitAgainst401(boolean isNewTagId, AtomicInteger invalidated) throws Exception {
        OSDeviceInfo.init(RuntimeEnvironment.getApplication());
        OSTagIdManager tagIds = new OSTagIdManager() {
            @Override
            public void getTagId(OSTagIdManager.TagIdCallback callback) {
                callback.onSuccess("tag", isNewTagId);
            }

            @Override
            public void invalidateTagId() {
                invalidated.incrementAndGet();
            }
        };
        ApplicationInfo info = new ApplicationInfo() {
            public String getAppVersion() { return "1.0"; }
            public String getAppVersionNumber() { return "1"; }
            public String getNativeShellVersion() { return "14"; }
            public String getOSApplicationVersion() { return "1.0"; }
        };
        OSPureeOTLPOutput output = new OSPureeOTLPOutput(tagIds, client,
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), gson, hostname(), "app",
                "a", "e", "t", null, info);
        List<String> outcome = new CopyOnWriteArrayList<>();
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        // The first record has a name field and no observedTimeUnixNano; the second has both
        // timestamps.
        JsonArray logs = JsonParser.parseString("[{\"name\":\"old\",\"timeUnixNano\":5},{\"timeUnixNano\":6,\"observedTimeUnixNano\":7}]").getAsJsonArray();
        output.emit(logs, new AsyncResult(success -> outcome.add(success ? "success" : "fail")));
        long deadline = System.currentTimeMillis() + 5_000;
        while (outcome.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The output's kept payload shows the first record rewritten, with its name dropped and
        // observedTimeUnixNano copied from timeUnixNano (5), while the second record is unchanged.
        JsonArray migrated = output.getPayload().getAsJsonArray("resourceLogs").get(0).getAsJsonObject()
                .getAsJsonArray("scopeLogs").get(0).getAsJsonObject().getAsJsonArray("logRecords");
        assertEquals(JsonParser.parseString("[{\"timeUnixNano\":5,\"observedTimeUnixNano\":5},{\"timeUnixNano\":6,\"observedTimeUnixNano\":7}]"), migrated);
        return outcome;
    }

    @Test
    public void outputRetriesOnlyAnExpiredTagIdThatWasNotNew() throws Exception {
        AtomicInteger invalidated = new AtomicInteger();
        // A tag id that was not new is invalidated and retried once: both queued 401s are used,
        // giving two requests, two invalidations and a failed emit.
        assertEquals(List.of("fail"), emitAgainst401(false, invalidated));
        assertEquals(2, server.getRequestCount());
        assertEquals(2, invalidated.get());
        // The first request carried the tag id in a tag-id header.
        assertEquals("tag", server.takeRequest().getHeader("tag-id"));

        // One more request and one more invalidation on top of the first call's counts: a new tag
        // id is invalidated but not retried.
        assertEquals(List.of("fail"), emitAgainst401(true, invalidated));
        assertEquals(3, server.getRequestCount());
        assertEquals(3, invalidated.get());
        // Only checks that a further request was recorded.
        assertFalse(server.takeRequest().getPath().isEmpty());
    }
}
