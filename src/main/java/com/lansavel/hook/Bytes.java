package com.lansavel.hook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class Bytes {

    /**
     * Reads the whole stream as UTF-8.
     */
    public static String streamToString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Copies the whole stream into the file and returns the number of bytes copied.
     */
    public static long streamToFile(InputStream in, File file, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(file, append)) {
            return in.transferTo(out);
        }
    }

    /**
     * Copies the whole file to the stream and flushes it; the stream stays open.
     */
    public static void fileToOut(File file, OutputStream out) {
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
