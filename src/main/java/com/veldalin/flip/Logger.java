/*
 * Logging hook with a fixed tag whose info method discards every message.
 */
package com.veldalin.flip;

public class Logger {
    public static final String TAG = "FLIP";

    public static void i(String msg) {
    }
}
