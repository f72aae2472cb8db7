/*
 * A result is either a Success value or a Failure error; Nothing lets each case fit any RpcResult.
 */
package fleet.api

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()

  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  companion object {
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

fun <T> T.toRpcResult(): RpcResult<T, Nothing> = RpcResult.Success(this)
