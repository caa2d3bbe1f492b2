/*
 * Small file helpers that take paths as strings.
 */
package com.privotec.publishingsdk.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PublishingSDKFileUtils
{
    public boolean isFileExist(String filename)
    {
        // False for a directory or for a path that does not exist.
        return new File(filename).isFile();
    }

    /** The file's text, or null when it can't be read. */
    public String getStringFromFile(String filename)
    {
        try {
            // Reads the whole file as UTF-8; any IOException, such as a missing file, returns
            // null.
            return new String(Files.readAllBytes(new File(filename).toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public boolean removeFile(String filename)
    {
        // False when nothing was deleted.
        return new File(filename).delete();
    }
}
