/*
 * Carries one immutable root path string that is set at construction.
 */
package io.tormera.sdk

internal class StoragePaths(val rootPath: String)
