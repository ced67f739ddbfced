package app.alarm;

import K1.n_2;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class VoltageParser {
    /**
     * One or two integer digits plus up to three decimals, with no boundaries, so inside "123" the
     * first match is "12".
     */
    public static final K1.f_2 voltagePattern = new K1.f_2("(\\d{1,2}(?:\\.\\d{1,3})?)");

    public static Double parseVoltage(String message) {
        Object next;
        D1.i.e(message, "message");
        String normalized = message;
        // Map Persian and Arabic-Indic digits to ASCII digits
        for (int i = 0; i < 20; i++) {
            normalized = n_2.e0(normalized, "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669".charAt(i), "01234567890123456789".charAt(i));
        }
        // Two other separator characters and the ASCII comma become '.', so "12,6" reads as 12.6;
        // Locale.ROOT keeps lowercasing independent of device locale.
        String lowerCase = n_2.e0(n_2.e0(n_2.e0(normalized, (char) 1643, '.'), (char) 1548, '.'), ',', '.').toLowerCase(Locale.ROOT);
        D1.i.d(lowerCase, "toLowerCase(...)");
        boolean hasBrand = n_2.Z(lowerCase, "\u0627\u067e\u062a\u06a9\u0633") || n_2.Z(lowerCase, "\u067e\u062a\u06a9\u0633") || n_2.Z(lowerCase, "optex");
        // The word-boundary check accepts a standalone "v" but not a v inside another word.
        boolean hasVoltage = n_2.Z(lowerCase, "\u0648\u0644\u062a\u0627\u0698") || n_2.Z(lowerCase, "\u0648\u0644\u062a") || n_2.Z(lowerCase, "voltage") || Pattern.compile("\\bv\\b").matcher(lowerCase).find();
        boolean hasBattery = n_2.Z(lowerCase, "\u0628\u0627\u062a\u0631\u06cc") || n_2.Z(lowerCase, "\u0628\u0627\u0637\u0631\u06cc") || n_2.Z(lowerCase, "battery");
        // All three keyword groups must be present; otherwise no number is parsed at all.
        if (!hasBrand || !hasVoltage || !hasBattery) {
            return null;
        }
        K1.f_2 regex = voltagePattern;
        regex.getClass();
        K1.d_2 matches = new K1.d_2(regex, lowerCase);
        K1.e_2 matchValue = K1.e_2.l;
        J1.b_2 it = new J1.b_2(new J1.c_2(new J1.c_2(new J1.c_2(matches, matchValue, 1), new J1.h_2(2), 2), new J1.h_2(1), 0));
        // First number in the plausible battery voltage range
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            double doubleValue = ((Number) next).doubleValue();
            // Values outside 0 to 30 are skipped, e.g. "45 ... 12.6" returns 12.6; null if none
            // fit.
            if (0.0d <= doubleValue && doubleValue <= 30.0d) {
                break;
            }
        }
        return (Double) next;
    }
}
