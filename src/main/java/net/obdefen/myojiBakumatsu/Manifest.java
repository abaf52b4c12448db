/*
 * Holds this package's custom C2D_MESSAGE permission name as a string constant.
 */
package net.obdefen.myojiBakumatsu;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "net.obdefen.myojiBakumatsu.permission.C2D_MESSAGE";
	}
}
