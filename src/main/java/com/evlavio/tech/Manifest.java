/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.evlavio.tech;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.evlavio.tech.permission.C2D_MESSAGE";
	}
}
