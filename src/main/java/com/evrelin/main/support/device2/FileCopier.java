/*
 * Copies an input stream into a file, replacing any existing file, and reports success as a
 * boolean instead of throwing.
 */
package com.evrelin.main.support.device2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class FileCopier {
    private final static Pattern safeNamePattern = Pattern.compile("[\\w%+,./=_-]+");
    private final static File[] emptyFiles = new File[0];

    public static boolean copyStreamToFile(InputStream inputStream, File output) {
        try {
            if (output.exists()) {
                output.delete();
            }
            // Opening the stream creates the file; if this throws, the method returns false.
            FileOutputStream outputStream = new FileOutputStream(output);
            try {
                final byte[] buffer = new byte[4096];
                int length;
                while (true) {
                    // read returns -1 at end of stream; returning inside try still runs finally,
                    // which flushes, syncs and closes before true reaches the caller.
                    length = inputStream.read(buffer);
                    if (length < 0) {
                        return true;
                    }
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.flush();
                try {
                    // sync forces the written bytes to the storage device; if sync fails, the
                    // error is ignored and the copy still counts.
                    outputStream.getFD().sync();
                } catch (IOException ex) {
                }
                outputStream.close();
            }
        } catch (IOException e) {
        }

        // Reached only after an IOException; the input stream is left open for the caller.
        return false;
    }
}
