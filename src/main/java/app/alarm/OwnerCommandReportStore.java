/*
 * Recognises SMS texts shaped like owner command confirmations and keeps them as a capped JSON
 * list in shared preferences. isOwnerCommand first normalises digits, letter forms and whitespace,
 * then runs keyword and pattern checks, and it rejects any text from which VoltageParser reads a
 * voltage, so voltage reports are not taken as commands. storeReport reads the list through
 * loadPendingReports, appends one entry and writes back the newest 100. Calls through the same
 * instance are serialized, so one read-modify-write cannot interleave with another.
 */
package app.alarm;

import android.content.Context;
import android.util.Log;

import app.battery.BatteryTestHelpers;

import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnerCommandReportStore {
    public static final OwnerCommandReportStore INSTANCE = new OwnerCommandReportStore();
    /**
     * Needs an escaped word, then one of two escaped phrases, then a single digit 1-9 at the end
     * of the text or before a non-digit; "12" fails because 1 is followed by a digit and 2 has no
     * whitespace before it.
     */
    public static final Regex ownerCommandPattern = new Regex("\u0628\u0627\\s+(?:\u0634\u0645\u0627\u0631\u0647\\s+\u062d\u0627\u0641\u0638\u0647|\u0631\u06cc\u0645\u0648\u062a)\\s+[1-9](?=$|\\D)");

    public static boolean isOwnerCommand(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        String digits = message;
        // Map Persian and Arabic-Indic digits to ASCII digits
        for (int i = 0; i < 20; i++) {
            // Index i pairs the i-th source digit with the i-th character of a string that repeats
            // 0-9 twice, so both digit sets land on the same ASCII digit.
            digits = digits.replace("\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669".charAt(i), "01234567890123456789".charAt(i));
        }
        // Unify Arabic yeh/kaf with Persian forms and turn zero-width non-joiners into spaces
        String unified = digits.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200c", " ");
        // Whitespace runs collapse to one space before the phrase checks, so extra spaces and the
        // converted joiners still match; the root locale keeps lowercasing independent of the
        // device language.
        String lowerCase = Pattern.compile("\\s+").matcher(unified).replaceAll(" ").toLowerCase(Locale.ROOT);
        // Four conditions must all hold: one of three keywords (one is ASCII), one of several
        // escaped status phrases, the command pattern, and no voltage read from the raw message,
        // which VoltageParser normalises in its own way.
        return (lowerCase.contains("\u0627\u067e\u062a\u06a9\u0633") || lowerCase.contains("\u067e\u062a\u06a9\u0633") || lowerCase.contains("optex")) && (lowerCase.contains("\u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u063a\u064a\u0631\u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u0628\u06cc \u0635\u062f\u0627 \u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u0628\u064a \u0635\u062f\u0627 \u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u0646\u06cc\u0645\u0647 \u0641\u0639\u0627\u0644 \u0634\u062f") || lowerCase.contains("\u0646\u064a\u0645\u0647 \u0641\u0639\u0627\u0644 \u0634\u062f")) && ownerCommandPattern.toPattern().matcher(lowerCase).find() && VoltageParser.parseVoltage(message) == null;
    }

    public final synchronized void storeReport(Context context, String sender, String message, long receivedAtMillis) throws JSONException {
        JSONArray loadPendingReports = loadPendingReports(context);
        // Sender is normalised and the message trimmed before saving, and the caller's timestamp
        // is kept as given.
        loadPendingReports.put(new JSONObject().put("sender", BatteryTestHelpers.normalizePhone(sender)).put("message", StringsKt.trim((CharSequence) message).toString()).put("receivedAtMillis", receivedAtMillis));
        JSONArray trimmed = new JSONArray();
        // Keep only the most recent 100 reports
        int start = loadPendingReports.length() - 100;
        if (start < 0) {
            start = 0;
        }
        int length = loadPendingReports.length();
        for (; start < length; start++) {
            trimmed.put(loadPendingReports.getJSONObject(start));
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // loadPendingReports already sees this list.
        context.getApplicationContext().getSharedPreferences("owner_command_report_prefs", 0).edit().putString("pending_owner_command_reports", trimmed.toString()).apply();
        Log.d("OwnerCommandReport", "Stored owner report SMS from " + sender);
    }

    public static JSONArray loadPendingReports(Context context) {
        String stored = context.getApplicationContext().getSharedPreferences("owner_command_report_prefs", 0).getString("pending_owner_command_reports", null);
        // Missing, blank or unparsable text all yield an empty array, so storeReport starts a
        // fresh list instead of failing, and a corrupt value is replaced on the next store.
        if (stored != null && !StringsKt.isBlank(stored)) {
            try {
                return new JSONArray(stored);
            } catch (Exception unused) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }
}
