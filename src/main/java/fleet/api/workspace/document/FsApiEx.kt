/*
 * Adds to a file-system API a delete that reports the hash of the removed content; wrap adapts any
 * FsApi by delegating all its members to it and implementing only that operation.
 */
package fleet.api.workspace.document

import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.RpcResult.Companion.failure
import fleet.api.toRpcResult
import fleet.rpc.Blob

interface FsApiEx : FsApi {
  suspend fun deleteFile(
    path: ProtocolPath,
  ): RpcResult<Blob, IOError>

  companion object {
    fun wrap(fsApi: FsApi): FsApiEx =
      object : FsApiEx, FsApi by fsApi {
        // Hashes the file first, then deletes it and returns the hash of the removed content.
        override suspend fun deleteFile(
          path: ProtocolPath,
        ): RpcResult<Blob, IOError> {
          // If hashing fails, the error is returned at once and delete is never called, so the
          // file stays in place.
          fileHash(path).let { actualHash ->
            when (actualHash) {
              is RpcResult.Failure -> return failure(actualHash.error)
              is RpcResult.Success -> return@let actualHash.value
            }
          }.also {
            // A delete failure discards the hash computed above and passes on only the delete
            // error.
            return when (val deleteResult = delete(path)) {
              is RpcResult.Failure -> failure(deleteResult.error)
              is RpcResult.Success -> it.toRpcResult()
            }
          }
        }
      }
  }
}
