/*
 * Holds permission name strings as constants under a nested permission class.
 */
package ez.see;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="ez.see.permission.C2D_MESSAGE";
		public static final java.lang.String MAPS_RECEIVE="ez.see.permission.MAPS_RECEIVE";
	}
}
