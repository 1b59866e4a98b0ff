/*
 * Finds stored asset files by name as a File or path, sizes one by path, and creates files by
 * saving a stream or downloading a URL, both resuming a Continuation with the File.
 */
package io.tormera.sdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.coroutines.Continuation;

public interface AssetStorage {

    File getFile(String fileName) throws FileNotFoundException;

    String getPath(String fileName) throws FileNotFoundException;

    /**
     * Takes a path, while the other lookups take a file name.
     */
    int getSize(String path) throws FileNotFoundException;

    Object save(InputStream inputStream, String fileName, Continuation<? super File> continuation) throws IOException;

    Object download(String url, Continuation<? super File> continuation);
}
