package com.cytevan.supreme;

/**
 * Decides whether a finished load holds the whole catalogue before it replaces the saved library.
 */
public final class CatalogueAcceptance {
    private static final String[] NAMES = {"Live TV", "Movies", "Series"};

    private CatalogueAcceptance() {
    }

    /** Thrown for a catalogue that came back smaller than expected; the message is shown to the user. */
    public static final class Incomplete extends Exception {
        public Incomplete(String message) {
            super(message);
        }
    }

    /**
     * limits and actual hold live, movie and series counts. A limit below 0 is unknown and accepts
     * any count; otherwise a category with fewer items than its limit makes the catalogue
     * incomplete.
     */
    public static void validate(int[] limits, int[] actual) throws Incomplete {
        StringBuilder missing = new StringBuilder();
        for (int category = 0; category < NAMES.length; category++) {
            int limit = limits != null && category < limits.length ? limits[category] : -1;
            int count = actual != null && category < actual.length ? actual[category] : 0;
            if (limit < 0 || count >= limit) continue;
            if (missing.length() > 0) missing.append(", ");
            missing.append(NAMES[category]).append(' ').append(count).append(" of ").append(limit);
        }
        if (missing.length() > 0) {
            throw new Incomplete("The server returned an incomplete catalogue (" + missing
                    + "). Your saved library is still available. Try again later.");
        }
    }
}
