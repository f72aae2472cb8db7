/*
 * Deletes each file named on the command line through FsApiEx, printing the returned hash or the
 * error, while a counter and a value recorder, both labelled ok or error, record each deletion and
 * its time. An IntervalMetricReader exports them every 100 ms to FileMetricExporter. metricsSubdir
 * is set before the reader starts, so exports go under that subdirectory. After the loop the
 * reader is shut down and the written files are listed.
 */
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.workspace.document.FsApiEx
import fleet.util.tracing.FileMetricExporter
import fleet.util.tracing.metricsSubdir
import io.opentelemetry.api.metrics.common.Labels
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.export.IntervalMetricReader
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// Usage: --metrics DIR [--subdir SUB] FILE...
fun main(args: Array<String>) = runBlocking {
  // Leading pairs whose first item starts with "--" are options. For example, "--metrics m a.txt
  // b.txt" yields one option, so two arguments are skipped and a.txt and b.txt are deleted.
  val options = args.toList().chunked(2).takeWhile { it[0].startsWith("--") }.associate { it[0] to it[1] }
  // getValue throws when --metrics is absent, so that option is required.
  val dir = options.getValue("--metrics")
  metricsSubdir.set(options["--subdir"])
  val provider = SdkMeterProvider.builder().build()
  val reader = IntervalMetricReader.builder()
    .setMetricProducers(listOf(provider))
    .setMetricExporter(FileMetricExporter(dir))
    .setExportIntervalMillis(100)
    .buildAndStart()
  val meter = provider.get("example")
  val deleted = meter.longCounterBuilder("files.deleted").build()
  val millis = meter.doubleValueRecorderBuilder("delete.millis").build()
  val fs = FsApiEx.wrap(LocalFsApi())
  for (file in args.drop(options.size * 2)) {
    val start = System.nanoTime()
    val result = fs.deleteFile(ProtocolPath(file))
    val labels = Labels.of("result", if (result is RpcResult.Success) "ok" else "error")
    deleted.add(1, labels)
    // Nanoseconds divided by 1e6 give milliseconds: 1_500_000 ns records 1.5.
    millis.record((System.nanoTime() - start) / 1e6, labels)
    when (result) {
      is RpcResult.Success -> println("$file: ${result.value.bytes.joinToString("") { "%02x".format(it) }}")
      is RpcResult.Failure -> println("$file: error ${result.error.message}")
    }
    // The pause spans more than two 100 ms export intervals between deletions.
    delay(250)
  }
  // Shutdown runs before the directory is listed, and the join waits at most 5 seconds.
  reader.shutdown().join(5, java.util.concurrent.TimeUnit.SECONDS)
  File(dir).walk().filter { it.isFile }.forEach { println("metrics: $it") }
}
