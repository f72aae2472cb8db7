package fleet.util.tracing

import java.util.concurrent.atomic.AtomicReference

// Subdirectory of FileMetricExporter's dirPath; null writes directly under dirPath.
internal val metricsSubdir = AtomicReference<String?>(null)
