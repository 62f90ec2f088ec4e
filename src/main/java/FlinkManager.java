import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.Date;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.connector.base.DeliveryGuarantee;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaSink;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.assigners.SlidingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.api.windowing.triggers.Trigger;
import org.apache.flink.streaming.api.windowing.triggers.TriggerResult;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;
import org.apache.flink.util.Collector;

/*
Sliding windows, 1-hour long, 5-minutes apart. Count number of news per category.
    Final results might be received out-of-order.
 */

/*
Events are out-of-order: in order to compute statistics over news within 1-hour window (event-time), I must wait the
    specified out-of-order bound for late events (5 minutes).
 */

public class FlinkManager {

    /**
     * Static so the lambdas below capture no mapper and stay serializable; each JVM builds its own
     * instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Kafka broker address: the first argument, else the deployment's broker
        final String bootstrapServers = args.length > 0 ? args[0] : "broker1:9092";

        // Source = "news" topic in Kafka
        DeserializationSchema<String> sourceSchema = new SimpleStringSchema();
        KafkaRecordDeserializationSchema<String> sourceDeserializer = KafkaRecordDeserializationSchema.valueOnly(sourceSchema);
        // earliest() starts from the first offset of the topic rather than from offsets committed
        // by the group, unless restored from a checkpoint.
        KafkaSource<String> source = KafkaSource.<String>builder()
                .setBootstrapServers(bootstrapServers)
                .setTopics("news")
                .setGroupId("flink-group")
                .setStartingOffsets(OffsetsInitializer.earliest())
                .setDeserializer(sourceDeserializer)
                .build();

        // Event time = publicationDate, out-of-orderness bound of 5 min
        WatermarkStrategy<String> watermarkStrategy = WatermarkStrategy
                .<String>forBoundedOutOfOrderness(Duration.ofMinutes(5))
                .withTimestampAssigner((smartNewsJson, recordTimestamp) -> {
                    try {
                        // Each record is parsed here for its timestamp and parsed again by the flatMap
                        // below. A bad publicationDate already yields wall-clock time inside
                        // getEventTimeMillis, so this fallback only covers unparseable JSON.
                        return new SmartNews(smartNewsJson).getEventTimeMillis();
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                        return new Date().toInstant().toEpochMilli();
                    }
                });

        DataStream<SmartNews> news = env
                .fromSource(source, watermarkStrategy, "Kafka Source")
                .flatMap((String smartNewsJson, Collector<SmartNews> out) -> {
                    try {
                        out.collect(new SmartNews(smartNewsJson));
                    } catch (JsonProcessingException e) {
                        // Malformed JSON is skipped, so one bad record does not fail the job
                        e.printStackTrace();
                    }
                })
                .returns(SmartNews.class);

        // With a 1-hour size and 5-minute slide, every item falls in 12 windows (60 / 5), so each
        // item emits 12 count records for its category.
        DataStream<String> lastHourNewsStream = news
                // New stream with Tuple2(category, 1), to sum with in the following step
                .map(item -> Tuple2.of(item.getCategory(), 1), Types.TUPLE(Types.STRING, Types.INT))
                // Key by the first field ('category') of the tuple
                .keyBy(item -> item.f0)
                // New window every 5 min, 1-hour long
                .window(SlidingEventTimeWindows.of(Time.hours(1), Time.minutes(5)))
                .trigger(new Trigger<Tuple2<String, Integer>, TimeWindow>() {
                    // Fires on every element without purging, so each firing emits the running
                    // count so far; one window reports 1, 2, 3... as items arrive.
                    @Override
                    public TriggerResult onElement(Tuple2<String, Integer> element, long timestamp, TimeWindow window,
                                                   TriggerContext ctx) throws Exception {
                        return TriggerResult.FIRE;
                    }
                    // Reached only through a processing-time timer, and this trigger registers
                    // none.
                    @Override
                    public TriggerResult onProcessingTime(long time, TimeWindow window, TriggerContext ctx) throws Exception {
                        return TriggerResult.FIRE;
                    }
                    // Watermarks never fire the window; they only bound its lifetime. If the
                    // newest timestamp seen is 11:07, the watermark is near 11:02, so the window
                    // ending 11:00 is gone and a 10:58 item arriving then counts only in later
                    // windows.
                    @Override
                    public TriggerResult onEventTime(long time, TimeWindow window, TriggerContext ctx) throws Exception {
                        return TriggerResult.CONTINUE;
                    }
                    // Nothing is registered by this trigger, so there is nothing to remove.
                    @Override
                    public void clear(TimeWindow window, TriggerContext ctx) throws Exception {}
                })
                // For each stream in window, returns Tuple2(category, sum(1))
                .sum(1)
                // Tuple2 to JSON String
                .map(item -> {
                    // Output holds only category and count, e.g. {"category":"x","count":3}, with
                    // no window bounds to tell the 12 overlapping windows apart.
                    ObjectNode catCounter = MAPPER.getNodeFactory().objectNode();
                    catCounter.put("category", item.f0);
                    catCounter.put("count", item.f1);
                    return catCounter.toString();
                });

        // Input to Sink = "categoryCounters" topic in Kafka
        SerializationSchema<String> sinkSchema = new SimpleStringSchema();
        KafkaRecordSerializationSchema<String> sinkSerializer = KafkaRecordSerializationSchema
                .<String>builder()
                .setTopic("categoryCounters")
                .setValueSerializationSchema(sinkSchema)
                .build();
        // At-least-once delivery may write the same counter record more than once after a retry or
        // restart.
        KafkaSink<String> sink = KafkaSink.<String>builder()
                .setBootstrapServers(bootstrapServers)
                .setRecordSerializer(sinkSerializer)
                .setDeliverGuarantee(DeliveryGuarantee.AT_LEAST_ONCE)
                .build();
        lastHourNewsStream.sinkTo(sink);

        env.execute();
    }
}
