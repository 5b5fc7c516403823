package net.dorrilin.common.util;

/**
 * Joins values into one text with a separator between them.
 */
public class Joiner {

    private final String separator;
    private final boolean skipNulls;

    private Joiner(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator, false);
    }

    /**
     * A joiner that leaves nulls out instead of writing "null".
     */
    public Joiner skipNulls() {
        return new Joiner(separator, true);
    }

    public String join(Iterable<?> values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (value == null && skipNulls) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
