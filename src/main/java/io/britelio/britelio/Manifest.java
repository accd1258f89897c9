/*
 * Holds permission names, each prefixed with this app's package, as constants so code can refer to
 * them without retyping the strings.
 */
package io.britelio.britelio;

public final class Manifest {
	public static final class permission
	{
		public final static String C2D_MESSAGE="io.britelio.britelio.permission.C2D_MESSAGE";
		public final static String RECEIVE_ADM_MESSAGE="io.britelio.britelio.permission.RECEIVE_ADM_MESSAGE";
	}
}
