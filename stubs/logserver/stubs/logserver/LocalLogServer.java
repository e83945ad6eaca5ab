package stubs.logserver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the log server, which can't be had here: HTTPS on localhost with a certificate made
 * at start. GET /<app>/moduleservices/clientsettingsinfo hands out a new tag id; POST
 * /<app>/v2/logs answers 401 to a tag id it did not hand out or was told to expire, and prints and
 * keeps each payload it accepts.
 */
public class LocalLogServer {

    private final MockWebServer server = new MockWebServer();
    private final HandshakeCertificates clientCertificates;
    private final Set<String> tagIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger issued = new AtomicInteger();
    /** The accepted payloads, each with the tag id it came with. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger refused = new AtomicInteger();

    public LocalLogServer() throws IOException {
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (request.getMethod().equals("GET") && path.endsWith("/moduleservices/clientsettingsinfo")) {
                    String tagId = "tag-" + issued.incrementAndGet();
                    tagIds.add(tagId);
                    return new MockResponse().setBody("{\"clientSettings\":{\"LoggingTagID\":\"" + tagId + "\"}}");
                }
                if (request.getMethod().equals("POST") && path.endsWith("/v2/logs")) {
                    String tagId = request.getHeader("tag-id");
                    if (tagId == null || !tagIds.contains(tagId)) {
                        refused.incrementAndGet();
                        System.out.println("  [log server] 401 for tag id " + tagId);
                        return new MockResponse().setResponseCode(401);
                    }
                    String payload = request.getBody().readUtf8();
                    received.add(new String[] {tagId, payload});
                    System.out.println("  [log server] tag id " + tagId + ": " + payload);
                    return new MockResponse();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    /** host:port, for the logger's hostname setting. */
    public String hostname() {
        return server.getHostName() + ":" + server.getPort();
    }

    /** A client that trusts this server's certificate. */
    public OkHttpClient client() {
        return new OkHttpClient.Builder()
                .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager())
                .build();
    }

    public void expire(String tagId) {
        tagIds.remove(tagId);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
