// Stand-in for the workspace's file-system server, which implements FsApi behind the RPC layer:
// a local-disk FsApi with only the members that FsApiEx calls.
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.toRpcResult
import fleet.rpc.Blob
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest

class LocalFsApi : FsApi {
  override suspend fun fileHash(path: ProtocolPath) = io {
    Blob(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path.path))))
  }

  override suspend fun delete(path: ProtocolPath) = io { Files.delete(Paths.get(path.path)) }

  private fun <T> io(block: () -> T): RpcResult<T, IOError> =
    try {
      block().toRpcResult()
    } catch (e: IOException) {
      RpcResult.failure(IOError(e.toString()))
    }
}
