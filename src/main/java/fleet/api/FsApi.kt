/*
 * Declares the file-system calls that FsApiEx wraps, each reporting failure as an IOError.
 */
package fleet.api

import fleet.rpc.Blob

interface FsApi {
  suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError>

  suspend fun delete(path: ProtocolPath): RpcResult<Unit, IOError>
}

data class IOError(val message: String)

data class ProtocolPath(val path: String)

enum class OpenMode { Existing }
