import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SmartNews {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String category;
    private final String originalTitle;
    private final String plainTitle;
    private final String stemTitle;
    private final String plainDescription;
    private final String stemDescription;
    private final String url;
    private final String publicationDate; // yyyy-MM-dd'T'HH:mm:ss'Z', GMT

    /**
     * readTree throws JsonProcessingException on malformed text; path() yields a missing node
     * whose asText() is the empty string, so absent keys become "" and never null, while a numeric
     * value such as 5 becomes "5".
     */
    public SmartNews(String jsonString) throws JsonProcessingException {
        JsonNode jsonMessage = MAPPER.readTree(jsonString);
        category = jsonMessage.path("category").asText();
        originalTitle = jsonMessage.path("originalTitle").asText();
        plainTitle = jsonMessage.path("plainTitle").asText();
        stemTitle = jsonMessage.path("stemTitle").asText();
        plainDescription = jsonMessage.path("plainDescription").asText();
        stemDescription = jsonMessage.path("stemDescription").asText();
        url = jsonMessage.path("url").asText();
        publicationDate = jsonMessage.path("publicationDate").asText();

    }

    public String getCategory() {
        return category;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getPlainTitle() {
        return plainTitle;
    }

    public String getStemTitle() {
        return stemTitle;
    }

    public String getPlainDescription() {
        return plainDescription;
    }

    public String getStemDescription() {
        return stemDescription;
    }

    public String getUrl() {
        return url;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public long getEventTimeMillis() {
        Date pubDate = null;
        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; the quoted 'T'
            // and 'Z' are literals, so an offset like "+01:00" in place of "Z" fails to parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            pubDate = sdf.parse(getPublicationDate());
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("HEY THERE");
            System.out.println(getPublicationDate());
            // Falling back to the current time places an undated record in the windows around
            // "now" rather than dropping it.
            return new Date().toInstant().toEpochMilli();
        }
        return pubDate.toInstant().toEpochMilli();
    }

    public String getNewsDomain() throws URISyntaxException {
        String url;
        try {
            // A network failure here is not fatal: the stored URL is used instead, while a
            // URISyntaxException from the URI constructor still propagates.
            url = getRedirectUrl();
        } catch (IOException e) {
            e.printStackTrace();
            url = getUrl();
        }
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public String getRedirectUrl() throws IOException {
        URLConnection con = new URL(this.getUrl()).openConnection();
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.connect();
        // Opening the input stream performs the request, so getURL() afterwards reflects any
        // redirect followed; the body is never read.
        InputStream is = con.getInputStream();
        String redirectUrl = con.getURL().toString();
        is.close();
        return redirectUrl;
    }

    /**
     * Uses the constructor's keys, so new SmartNews(toJsonString()) reproduces every field.
     */
    public String toJsonString() {
        ObjectNode smartNews = MAPPER.getNodeFactory().objectNode();
        smartNews.put("category", this.getCategory());
        smartNews.put("originalTitle", this.getOriginalTitle());
        smartNews.put("plainTitle", this.getPlainTitle());
        smartNews.put("stemTitle", this.getStemTitle());
        smartNews.put("plainDescription", this.getPlainDescription());
        smartNews.put("stemDescription", this.getStemDescription());
        smartNews.put("url", this.getUrl());
        smartNews.put("publicationDate", this.getPublicationDate());
        return smartNews.toString();
    }
}
