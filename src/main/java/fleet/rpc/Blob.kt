/*
 * Holds raw bytes, used for file hashes and content streams.
 */
package fleet.rpc

class Blob(val bytes: ByteArray)
