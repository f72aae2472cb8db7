/*
 * Declares empty interfaces; ContentChange types the results of write completions.
 */
package fleet.api.workspace.document

interface ContentStorageApi {
  interface BlobObjectHandle
}

interface ContentChange
