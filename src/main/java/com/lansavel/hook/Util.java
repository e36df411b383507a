package com.lansavel.hook;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    /**
     * Closes each in order, skipping nulls. Every one is closed even when an earlier one fails;
     * the first failure is then thrown.
     */
    public static void close(Closeable... closeables) throws IOException {
        IOException first = null;
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
