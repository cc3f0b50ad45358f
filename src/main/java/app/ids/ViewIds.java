/*
 * Holds three fixed integer constants grouped under view identifiers.
 */
package app.ids;

public abstract class ViewIds {
  public static final int first=2131361794;
  public static final int second=2131361830;
  public static final int third=2131361842;
}
