package net.dorrilin.common;

/**
 * Filtering of list rows by their text.
 */
public class PLFilter {

    /**
     * A row that can be filtered: its filter text and its ID.
     */
    public interface PLFilterable {

        String getFilterString();

        int getId();
    }
}
