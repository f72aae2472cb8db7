/*
 * Combines the delete-with-hash API with content storage, declaring file operations that also keep
 * the affected contents.
 */
package fleet.api.workspace.document

import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.rpc.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface FsApiWithHistory : FsApiEx, ContentStorageApi {
  suspend fun deleteFileStoreContent(
    path: ProtocolPath,
  ): RpcResult<ContentStorageApi.BlobObjectHandle, IOError>

  /**
   * The result is not returned but sent to the completion channel, either as a content change or
   * as an IO error.
   */
  suspend fun writeFileStoreContents(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>,
    expectedHash: Blob? = null,
    openMode: OpenMode = OpenMode.Existing,
    completion: SendChannel<RpcResult<ContentChange, IOError>>,
  )
}
