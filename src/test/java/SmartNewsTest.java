/*
 * Covers how SmartNews reads a JSON news item into getters: field mapping, defaults for absent or
 * null fields, and event-time fallback. It also checks domain lookup against a local HTTP server
 * that redirects, and that the toJsonString output parses back to the same values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;

import org.junit.jupiter.api.Test;

public class SmartNewsTest {

    /**
     * Every field has a distinct value, so a getter that reads the wrong key fails the matching
     * assertion.
     */
    private static final String JSON = "{\"category\":\"sport\",\"originalTitle\":\"Ot\",\"plainTitle\":\"pt\","
            + "\"stemTitle\":\"st\",\"plainDescription\":\"pd\",\"stemDescription\":\"sd\","
            + "\"url\":\"http://www.example.org/a\",\"publicationDate\":\"2026-12-01T10:00:00Z\"}";

    @Test
    public void readsEveryFieldUnderItsName() throws Exception {
        SmartNews news = new SmartNews(JSON);
        assertEquals("sport", news.getCategory());
        assertEquals("Ot", news.getOriginalTitle());
        assertEquals("pt", news.getPlainTitle());
        assertEquals("st", news.getStemTitle());
        assertEquals("pd", news.getPlainDescription());
        assertEquals("sd", news.getStemDescription());
        assertEquals("http://www.example.org/a", news.getUrl());
        assertEquals("2026-12-01T10:00:00Z", news.getPublicationDate());
    }

    @Test
    public void absentFieldIsEmptyNullIsTextAndMalformedJsonThrows() throws Exception {
        SmartNews news = new SmartNews("{\"category\":null}");
        // A JSON null comes back as the text "null", while an absent field like url comes back as
        // an empty string.
        assertEquals("null", news.getCategory());
        assertEquals("", news.getUrl());
        // Truncated JSON fails in the constructor with a checked Jackson exception.
        assertThrows(JsonProcessingException.class, () -> new SmartNews("{\"category\":"));
    }

    @Test
    public void eventTimeIsPublicationDateInGmtElseNow() throws Exception {
        assertEquals(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), new SmartNews(JSON).getEventTimeMillis());
        // An unparsable date must yield a time between the two clock readings, which shows the
        // current time was used.
        long before = System.currentTimeMillis();
        long eventTime = new SmartNews("{\"publicationDate\":\"yesterday\"}").getEventTimeMillis();
        assertTrue(eventTime >= before && eventTime <= System.currentTimeMillis());
    }

    @Test
    public void newsDomainFollowsRedirectElseStoredUrlWithoutWww() throws Exception {
        // Port 0 lets the OS choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/news", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + port + "/article");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/article", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("127.0.0.1", new SmartNews("{\"url\":\"http://localhost:" + port + "/news\"}").getNewsDomain());
        } finally {
            server.stop(0);
        }
        assertEquals("localhost", new SmartNews("{\"url\":\"http://www.localhost:1/news\"}").getNewsDomain());
    }

    @Test
    public void jsonStringParsesBackToSameValues() throws Exception {
        SmartNews news = new SmartNews(JSON);
        // Comparing the serialized forms catches any field that toJsonString drops or the
        // constructor fails to read back.
        assertEquals(news.toJsonString(), new SmartNews(news.toJsonString()).toJsonString());
    }
}
