/*
 * Checks FsApiEx.deleteFile against a fake FsApi that returns fixed results and logs each call.
 * The file must be hashed before it is deleted. A failed hash is returned without any delete. A
 * successful delete returns the hash.
 */
package fleet.api.workspace.document

import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.toRpcResult
import fleet.rpc.Blob
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class FsApiExTest {
  private val hash = Blob(byteArrayOf(1, 2))
  /**
   * Records which FsApi methods ran, in order, during one deleteFile call.
   */
  private val calls = mutableListOf<String>()

  private fun deleteFile(hashResult: RpcResult<Blob, IOError>, deleteResult: RpcResult<Unit, IOError>) = runBlocking {
    FsApiEx.wrap(object : FsApi {
      override suspend fun fileHash(path: ProtocolPath) = hashResult.also { calls += "hash" }
      override suspend fun delete(path: ProtocolPath) = deleteResult.also { calls += "delete" }
    }).deleteFile(ProtocolPath("f"))
  }

  @Test
  fun `returns the hash of the deleted file`() {
    assertEquals(hash.toRpcResult(), deleteFile(hash.toRpcResult(), Unit.toRpcResult()))
    assertEquals(listOf("hash", "delete"), calls)
  }

  @Test
  fun `failed hash is returned and nothing is deleted`() {
    assertEquals(RpcResult.failure(IOError("hash")), deleteFile(RpcResult.failure(IOError("hash")), Unit.toRpcResult()))
    // Only "hash" is logged, so delete never ran after the hash failed.
    assertEquals(listOf("hash"), calls)
  }

  @Test
  fun `failed delete returns only the delete error`() {
    // The hash succeeds here, yet only the delete's failure comes back.
    assertEquals(RpcResult.failure(IOError("delete")), deleteFile(hash.toRpcResult(), RpcResult.failure(IOError("delete"))))
  }
}
