/*
 * Holds four fixed integer constants grouped under drawable identifiers.
 */
package app.ids;

public abstract class DrawableIds {
  public static final int first=2130837534;
  public static final int second=2130837535;
  public static final int third=2130837536;
  public static final int fourth=2130837537;
}
