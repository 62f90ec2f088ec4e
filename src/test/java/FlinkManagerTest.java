/*
 * Checks the FlinkManager job from start to finish through Kafka. The test starts the job on a
 * background thread, writes news items to the "news" topic, and reads what the job writes to
 * "categoryCounters". It keeps only the counters whose category carries this run's id. It then
 * checks how many counts arrive per category and how large they get, including for malformed input
 * and an unparsable date.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/** Runs the job against the broker that kafka/start runs on localhost:9092. */
public class FlinkManagerTest {

    /**
     * The job and the test's own producer and consumer all use this one address, so a single
     * broker serves every side.
     */
    private static final String BROKER = "localhost:9092";

    @Test
    public void countsNewsPerCategoryInSlidingWindows() throws Exception {
        // The job runs on its own thread so this test can produce and consume while it runs; any
        // exception it throws is only printed, so a failed job shows up as missing counts, not a
        // thrown error.
        Thread job = new Thread(() -> {
            try {
                FlinkManager.main(new String[]{BROKER});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon thread, the job does not keep the JVM alive after the test ends.
        job.setDaemon(true);
        job.start();

        // The random id is added to each category name and used as the consumer group, so counters
        // left by earlier runs on the same topics are ignored.
        String run = UUID.randomUUID().toString();
        String first = "first-" + run, second = "second-" + run, badDate = "badDate-" + run;
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", BROKER);
        try (KafkaProducer<String, String> producer =
                     new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer())) {
            // A malformed item comes first; it is skipped and the job goes on
            producer.send(new ProducerRecord<>("news", "not json {"));
            // The two items for first are two minutes apart, so some windows hold both; that is
            // why the highest count for first is 2.
            producer.send(new ProducerRecord<>("news", item(first, now.minus(Duration.ofMinutes(4)).toString())));
            producer.send(new ProducerRecord<>("news", item(first, now.minus(Duration.ofMinutes(2)).toString())));
            producer.send(new ProducerRecord<>("news", item(second, now.minus(Duration.ofMinutes(3)).toString())));
            // Per SmartNewsTest, an unparsable date falls back to the current time, so this item
            // is still counted, not dropped.
            producer.send(new ProducerRecord<>("news", item(badDate, "not a date")));
        }

        // Every item lies in 12 windows (1 hour / 5 minutes), and each emits its running count.
        Map<String, List<Integer>> counts = new HashMap<>();
        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", BROKER);
        // A fresh group with no committed offsets, combined with earliest below, reads counters
        // the job wrote before this consumer subscribed.
        consumerProps.put("group.id", run);
        consumerProps.put("auto.offset.reset", "earliest");
        ObjectMapper mapper = new ObjectMapper();
        try (KafkaConsumer<String, String> consumer =
                     new KafkaConsumer<>(consumerProps, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("categoryCounters"));
            long deadline = System.currentTimeMillis() + 180_000;
            // The loop stops at 48 counts, which is 24 for first plus 12 each for second and
            // badDate, or after 180 seconds, whichever comes first.
            while (counts.values().stream().mapToInt(List::size).sum() < 48 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    JsonNode counter = mapper.readTree(record.value());
                    // The filter skips counters from other runs or other writers on the shared
                    // topic.
                    if (counter.get("category").asText().endsWith(run)) {
                        counts.computeIfAbsent(counter.get("category").asText(), c -> new ArrayList<>())
                                .add(counter.get("count").asInt());
                    }
                }
            }
        }
        // Two items in 12 windows each give 24 counts.
        assertEquals(24, counts.get(first).size());
        assertEquals(2, counts.get(first).stream().mapToInt(Integer::intValue).max().getAsInt());
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), counts.get(second));
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), counts.get(badDate));
    }

    /**
     * The values are pasted in without JSON escaping, so category and date must not contain quotes
     * or backslashes.
     */
    private static String item(String category, String publicationDate) {
        return "{\"category\":\"" + category + "\",\"url\":\"http://localhost/\",\"publicationDate\":\""
                + publicationDate + "\"}";
    }
}
