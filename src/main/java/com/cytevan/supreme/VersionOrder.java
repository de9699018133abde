/*
 * Orders version labels in a semantic-versioning style: optional v prefix, dotted numeric core,
 * optional hyphenated pre-release, and ignored plus-suffixed build data. compare returns -1, 0 or
 * 1; available reads a candidate and an installed version by reflection and returns their
 * comparison, or 0 when anything fails.
 */
package com.cytevan.supreme;

import android.content.Context;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionOrder {
    private static final Pattern VERSION = Pattern.compile(
            "^[vV]?\\s*([0-9]+(?:\\.[0-9]+)*)"
                    + "(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?$");

    private VersionOrder() { }

    public static double current(String installedVersion) {
        return 0d;
    }

    public static double available(Context context, Object updateInfo) {
        try {
            Class<?> helper = Class.forName("com.fenvozo.livestore.helper.UpdateInfoHelper");
            String candidate = String.valueOf(helper.getMethod(
                    "getDisplayVersion", Context.class, Object.class)
                    .invoke(null, context, updateInfo));
            String installed = String.valueOf(Class.forName(
                    "com.fenvozo.livestore.apps.LTVApp").getField("version_name").get(null));
            return compare(candidate, installed);
        } catch (Exception ignored) {
            return 0d;
        }
    }

    static Matcher parse(String version) {
        // Null labels, labels over 256 characters, and any label not matching the pattern after
        // trimming throw IllegalArgumentException.
        if (version == null || version.length() > 256)
            throw new IllegalArgumentException("Invalid version label");
        Matcher match = VERSION.matcher(version.trim());
        if (!match.matches()) throw new IllegalArgumentException("Invalid version label");
        return match;
    }

    public static int compare(String left, String right) {
        Matcher a = parse(left);
        Matcher b = parse(right);
        String[] coreA = a.group(1).split("\\.");
        String[] coreB = b.group(1).split("\\.");
        // Core parts compare as BigInteger so long numbers never overflow, and missing parts count
        // as 0: "1.2" equals "1.2.0", and "1.10" beats "1.9".
        for (int i = 0; i < Math.max(coreA.length, coreB.length); i++) {
            BigInteger x = new BigInteger(i < coreA.length ? coreA[i] : "0");
            BigInteger y = new BigInteger(i < coreB.length ? coreB[i] : "0");
            int result = x.compareTo(y);
            if (result != 0) return result < 0 ? -1 : 1;
        }

        String preA = a.group(2);
        String preB = b.group(2);
        // Reached only with equal cores. A release outranks its pre-release ("1.0.0" >
        // "1.0.0-rc.1"); == is true here only when both are null.
        if (preA == null || preB == null) return preA == preB ? 0 : preA == null ? 1 : -1;

        String[] itemsA = preA.split("\\.");
        String[] itemsB = preB.split("\\.");
        for (int i = 0; i < Math.max(itemsA.length, itemsB.length); i++) {
            // When all shared identifiers match, the shorter list is lower: "alpha" < "alpha.1".
            // Numeric identifiers sort below alphanumeric ones, numbers compare by value ("2" <
            // "10") and text by String.compareTo.
            if (i >= itemsA.length || i >= itemsB.length) return i >= itemsA.length ? -1 : 1;
            boolean numericA = itemsA[i].matches("[0-9]+");
            boolean numericB = itemsB[i].matches("[0-9]+");
            int result;
            if (numericA && numericB) {
                result = new BigInteger(itemsA[i]).compareTo(new BigInteger(itemsB[i]));
            } else if (numericA != numericB) {
                result = numericA ? -1 : 1;
            } else {
                result = itemsA[i].compareTo(itemsB[i]);
            }
            if (result != 0) return result < 0 ? -1 : 1;
        }
        return 0;
    }
}
