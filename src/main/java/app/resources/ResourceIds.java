package app.resources;

/**
 * Android resource id used by the app.
 */
public abstract class ResourceIds {

	/**
	 * Compile-time constant, so classes using it copy the value in and must be rebuilt when it
	 * changes.
	 */
	public static final int resourceId = 2131886127;
}
