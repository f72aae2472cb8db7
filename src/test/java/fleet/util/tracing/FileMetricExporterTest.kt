/*
 * Exports OpenTelemetry metric data through FileMetricExporter into a temp directory and reads the
 * files back. Each metric name gets one JSON file: the preamble, then point entries appended on
 * every export and separated by commas. A metric with no points leaves no file. Histogram and
 * summary points keep their own fields. An append that fails makes the export result unsuccessful.
 */
package fleet.util.tracing

import io.opentelemetry.api.metrics.common.Labels
import io.opentelemetry.sdk.common.InstrumentationLibraryInfo
import io.opentelemetry.sdk.metrics.data.AggregationTemporality.CUMULATIVE
import io.opentelemetry.sdk.metrics.data.DoubleHistogramData
import io.opentelemetry.sdk.metrics.data.DoubleHistogramPointData
import io.opentelemetry.sdk.metrics.data.DoubleSummaryData
import io.opentelemetry.sdk.metrics.data.DoubleSummaryPointData
import io.opentelemetry.sdk.metrics.data.LongPointData
import io.opentelemetry.sdk.metrics.data.LongSumData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.ValueAtPercentile
import io.opentelemetry.sdk.resources.Resource
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileMetricExporterTest {
    private val dir = Files.createTempDirectory("metrics")
    private val exporter = FileMetricExporter(dir.toString())
    private val resource = Resource.empty()
    private val library = InstrumentationLibraryInfo.empty()
    /**
     * Every file begins with this text before its first entry.
     */
    private val preamble = "{\n\"data\": [\n"

    /**
     * Builds a cumulative monotonic long sum with an empty description and unit "1"; calling it
     * with no points gives a metric with nothing to write.
     */
    private fun sum(name: String, vararg points: LongPointData) = MetricData.createLongSum(
        resource, library, name, "", "1", LongSumData.create(true, CUMULATIVE, points.toList()))

    @Test
    fun `exports append to one file per name under the subdirectory`() {
        // The finally block resets the subdirectory so that later tests write at the top of dir.
        metricsSubdir.set("sub")
        try {
            val counter = sum("counter", LongPointData.create(0, 1, Labels.of("k", "v"), 5))
            // The metric named "empty" has no points, so no file is created for it.
            assertTrue(exporter.export(listOf(counter, sum("empty"))).isSuccess)
            assertTrue(exporter.export(listOf(counter)).isSuccess)
        } finally {
            metricsSubdir.set(null)
        }
        val text = Files.readString(dir.resolve("sub/counter.json"))
        // Takes the first entry by cutting off the preamble and everything from the ",\n{"
        // separator. The file must then be exactly preamble, entry, separator and the same entry.
        val entry = text.removePrefix(preamble).substringBefore(",\n{")
        assertEquals(preamble + entry + ",\n" + entry, text)
        // Labels must appear as a JSON object. The regex rejects any letter, digit or underscore
        // directly before "{".
        assertTrue("\"labels\":{\"k\":\"v\"}" in entry && Regex("\\w\\{") !in entry)
        assertFalse(Files.exists(dir.resolve("sub/empty.json")))
    }

    @Test
    fun `histogram and summary are written as their points`() {
        val histogram = DoubleHistogramData.create(CUMULATIVE, listOf(
            DoubleHistogramPointData.create(0, 1, Labels.empty(), 3.0, listOf(1.0), listOf(1L, 2L))))
        val summary = DoubleSummaryData.create(listOf(
            DoubleSummaryPointData.create(0, 1, Labels.empty(), 2, 3.0, listOf(ValueAtPercentile.create(50.0, 1.5)))))
        assertTrue(exporter.export(listOf(
            MetricData.createDoubleHistogram(resource, library, "h", "", "1", histogram),
            MetricData.createDoubleSummary(resource, library, "s", "", "1", summary))).isSuccess)
        // count 3 is the sum of the bucket counts 1 and 2, and the single boundary 1.0 gives those
        // two buckets.
        assertEquals(preamble + "{\"startEpochNanos\":0, \"epochNanos\":1, \"labels\":{}, \"sum\":3.0, \"count\":3, " +
            "\"boundaries\":[1.0], \"counts\":[1, 2]}", Files.readString(dir.resolve("h.json")))
        // In a summary, count comes before sum, and each percentile becomes an object.
        assertEquals(preamble + "{\"startEpochNanos\":0, \"epochNanos\":1, \"labels\":{}, \"count\":2, \"sum\":3.0, " +
            "\"percentileValues\":[{\"percentile\":50.0, \"value\":1.5}]}", Files.readString(dir.resolve("s.json")))
    }

    @Test
    fun `failed append fails the result`() {
        // A directory named counter.json blocks the append, and export must report failure instead
        // of throwing.
        Files.createDirectory(dir.resolve("counter.json"))
        assertFalse(exporter.export(listOf(sum("counter", LongPointData.create(0, 1, Labels.empty(), 1)))).isSuccess)
    }
}
