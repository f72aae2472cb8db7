/*
 * Checks that writeFileStoreContents called without expectedHash and openMode receives null and
 * OpenMode.Existing. Kotlin overrides cannot declare default values, so these must come from
 * FsApiWithHistory.
 */
package fleet.api.workspace.document

import LocalFsApi
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.rpc.Blob
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking

class FsApiWithHistoryTest {
  @Test
  fun `leaving out expectedHash and openMode passes null and Existing`() = runBlocking {
    var received: Pair<Blob?, OpenMode>? = null
    // FsApiEx members are delegated to a wrapped LocalFsApi, so only these two overrides need
    // bodies.
    val api = object : FsApiWithHistory, FsApiEx by FsApiEx.wrap(LocalFsApi()) {
      override suspend fun deleteFileStoreContent(path: ProtocolPath) = TODO()

      override suspend fun writeFileStoreContents(
        path: ProtocolPath,
        byteStream: ReceiveChannel<Blob>,
        expectedHash: Blob?,
        openMode: OpenMode,
        completion: SendChannel<RpcResult<ContentChange, IOError>>,
      ) {
        // The override stores its arguments and writes nothing.
        received = expectedHash to openMode
      }
    }
    // completion is passed by name because the defaulted parameters come before it.
    api.writeFileStoreContents(ProtocolPath("f"), Channel(), completion = Channel())
    assertEquals(null to OpenMode.Existing, received)
  }
}
