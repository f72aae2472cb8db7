/*
 * Exports OpenTelemetry metrics by appending them to one file per metric name, inside dirPath or a
 * subdirectory of it named by metricsSubdir. Each export groups non-empty metrics by name. For a
 * new file it first writes a preamble that opens a data array. It then appends that name's
 * entries, separated by commas. Histogram and summary points are rendered by hand and other types
 * by toString, then reshaped toward JSON.
 */
package fleet.util.tracing

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.MetricDataType
import io.opentelemetry.sdk.metrics.export.MetricExporter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

internal class FileMetricExporter(val dirPath: String): MetricExporter {
    override fun export(metrics: Collection<MetricData>): CompletableResultCode {
        // A null from metricsSubdir falls back to dirPath itself.
        val subDirAwarePath = metricsSubdir
            .get()
            ?.let { Paths.get(dirPath, it) }
            ?: Paths.get(dirPath)

        Files.createDirectories(subDirAwarePath)
        val result = CompletableResultCode()

        metrics
            .filterNot { it.isEmpty }
            .groupBy { it.name }
            .forEach { (name, metricData) ->
                if (metricData.isEmpty()) return@forEach
                val metricPath = subDirAwarePath.resolve("$name.json")
                // Whether the file exists decides if a leading comma is needed, so entries from
                // later calls continue the same array.
                val isFirstEntry = !Files.exists(metricPath)
                if (isFirstEntry) {
                    try {
                        Files.writeString(metricPath, getPreamble(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    }
                    catch (e: Exception) {
                    }
                }
                try {
                    // Points within one metric and metrics sharing a name are all joined with
                    // ",\n".
                    val metricsText = (if (!isFirstEntry) ",\n" else "") +
                                      metricData.joinToString(",\n") { it.toJson().addQuotesToKeys().removeStructNames() }
                    Files.writeString(metricPath, metricsText, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
                }
                catch (e: IOException) {
                    result.fail()
                }
            }
        return result.succeed()
    }

    private fun MetricData.toJson(): String {

        return when (type) {
            MetricDataType.HISTOGRAM -> doubleHistogramData.points.joinToString(",\n") {
                "{startEpochNanos=${it.startEpochNanos}, epochNanos=${it.epochNanos}, labels=${it.labels}, sum=${it.sum}, count=${it.count}, boundaries=${it.boundaries}, counts=${it.counts}}"
            }
            MetricDataType.SUMMARY -> doubleSummaryData.points.joinToString(",\n") {
                "{startEpochNanos=${it.startEpochNanos}, epochNanos=${it.epochNanos}, labels=${it.labels}, count=${it.count}, sum=${it.sum}, percentileValues=${it.percentileValues}}"
            }
            else -> toString()
        }
    }

    private fun getPreamble(): String {
        return """{
"data": [
"""
    }

    // Turns `key=` after `{` or `,` into `"key":`
    private fun String.addQuotesToKeys(): String {
        return Regex("[{,]\\s*([\\w.]+)=").replace(this) { matchResult ->
            val range = IntRange(matchResult.groups[1]!!.range.start - matchResult.range.start, matchResult.groups[1]!!.range.endInclusive - matchResult.range.start)
            val value = matchResult.value
            buildString {
                append(value.substring(0, range.start))
                append('"')
                append(value.substring(range))
                append('"')
                append(':')
                // Skips the '=' after the key, so ", sum=" becomes `, "sum":`.
                append(value.substring(range.endInclusive + 2))
            }
        }
    }

    private fun String.removeStructNames(): String {
        // Drops a word directly before an opening brace, so `Point{` becomes `{`.
        return this.replace(Regex("\\w+\\{"), "{")
    }

    /**
     * Each export writes synchronously, so nothing is buffered to flush.
     */
    override fun flush(): CompletableResultCode {
        return CompletableResultCode.ofSuccess()
    }

    override fun shutdown(): CompletableResultCode {
        flush()
        return CompletableResultCode.ofSuccess()
    }
}
