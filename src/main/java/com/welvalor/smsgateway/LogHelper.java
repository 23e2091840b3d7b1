/*
 * Keeps a rolling text log in the GatewayLogs preferences as one newline-joined string, newest
 * line first, never more than MAX_LINES lines.
 */
package com.welvalor.smsgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogHelper {

    private static final int MAX_LINES = 100;

    private final SharedPreferences logPref;

    public LogHelper(Context context) {
        logPref = context.getSharedPreferences("GatewayLogs", Context.MODE_PRIVATE);
    }

    // Puts "> HH:mm:ss message" at the top of the stored history and keeps the newest 100 lines.
    public void addLog(String message) {
        String line = "> " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + message;
        String old = getAllLogs();
        // Splitting after prepending counts the new line: 100 stored plus one gives 101, and
        // copyOf below keeps the first 100, dropping the oldest; a message with newlines counts as
        // several lines.
        String[] lines = (old.isEmpty() ? line : line + "\n" + old).split("\n");
        logPref.edit().putString("logs", String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, MAX_LINES)))).apply();
    }

    // The whole history, newest first, or "" when nothing is stored.
    public String getAllLogs() {
        return logPref.getString("logs", "");
    }
}
