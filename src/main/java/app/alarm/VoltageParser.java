/*
 * Extracts a battery voltage from an SMS text and returns null unless the text contains all three
 * keyword groups and a number in range. Digits and decimal separators are normalised to ASCII
 * first, so one regex handles local and ASCII forms. OwnerCommandReportStore treats a non-null
 * result as proof the text is not a command.
 */
package app.alarm;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;

public abstract class VoltageParser {
    /**
     * Matches one or two digits with an optional fraction of one to three digits; longer digit
     * runs split into several matches, so "123" yields 12 and then 3.
     */
    public static final Regex voltagePattern = new Regex("(\\d{1,2}(?:\\.\\d{1,3})?)");

    public static Double parseVoltage(String message) {
        Double next;
        Intrinsics.checkNotNullParameter(message, "message");
        String normalized = message;
        // Map Persian and Arabic-Indic digits to ASCII digits
        for (int i = 0; i < 20; i++) {
            normalized = normalized.replace("\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669".charAt(i), "01234567890123456789".charAt(i));
        }
        // Two escaped separators and the ASCII comma all become '.', so "12,5" parses as 12.5.
        String lowerCase = normalized.replace('\u066b', '.').replace('\u060c', '.').replace(',', '.').toLowerCase(Locale.ROOT);
        boolean hasBrand = lowerCase.contains("\u0627\u067e\u062a\u06a9\u0633") || lowerCase.contains("\u067e\u062a\u06a9\u0633") || lowerCase.contains("optex");
        // The \bv\b check accepts a standalone "v", as in "12.4 v", but not a v inside a longer
        // word.
        boolean hasVoltage = lowerCase.contains("\u0648\u0644\u062a\u0627\u0698") || lowerCase.contains("\u0648\u0644\u062a") || lowerCase.contains("voltage") || Pattern.compile("\\bv\\b").matcher(lowerCase).find();
        boolean hasBattery = lowerCase.contains("\u0628\u0627\u062a\u0631\u06cc") || lowerCase.contains("\u0628\u0627\u0637\u0631\u06cc") || lowerCase.contains("battery");
        if (!hasBrand || !hasVoltage || !hasBattery) {
            return null;
        }
        // The sequence is lazy, so numbers are parsed only until the loop finds one from 0 to 30;
        // for a text whose numbers are 45 and then 12.6, 45 is skipped and 12.6 is returned.
        Iterator<Double> it = SequencesKt.map(voltagePattern.findAll(lowerCase, 0), match -> Double.valueOf(match.getGroupValues().get(1))).iterator();
        // First number in the plausible battery voltage range
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            double doubleValue = next;
            if (0.0d <= doubleValue && doubleValue <= 30.0d) {
                break;
            }
        }
        return next;
    }
}
