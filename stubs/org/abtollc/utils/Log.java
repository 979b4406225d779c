/*
 * Stand-in for the SIP SDK's native log settings (org.abtollc.utils). With no native engine here,
 * it only keeps the settings.
 */
package org.abtollc.utils;

public class Log {

    private static int logLevel;
    private static boolean useFile;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setUseFile(boolean use) {
        useFile = use;
    }
}
