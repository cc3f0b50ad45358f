/*
 * SearchProvider.buildCursor calls formatRow on each item to test the terms, and reads the other
 * three only for items that matched.
 */
package suggestion;

/**
 * Writes one kind of item as a search suggestion row. getTitle, getSubtitle and getId read the
 * item the row is currently set to.
 */
public interface SuggestionRow {
    /** The upper-case text the typed search terms are matched against. */
    String formatRow(Object row);

    String getTitle();

    String getSubtitle();

    /** Null for an item that is not stored yet. */
    Long getId();
}
