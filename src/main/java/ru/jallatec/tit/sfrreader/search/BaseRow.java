/*
 * SearchProvider.buildCursor sets item before reading each matched row's title and id, and sends
 * type for a row with an id and stop for one without.
 */
package ru.jallatec.tit.sfrreader.search;

/**
 * One kind of suggestion row: the query a picked row sends (type, by which the screen tells the
 * kind apart), the stop query sent instead for an item without an id, the row's icon (0 for none)
 * and the item being written.
 */
public class BaseRow {
    final String type;
    final String stop;
    final int icon;
    protected Object item;

    protected BaseRow(String type, String stop, int icon) {
        this.type = type;
        this.stop = stop;
        this.icon = icon;
    }
}
