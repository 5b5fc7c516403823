package net.dorrilin.common.model;

/**
 * An item of a social stream.
 */
public class StreamItem {

    /**
     * Stores a stream item in the background.
     */
    public static class CreateOrUpdateTask {
    }
}
