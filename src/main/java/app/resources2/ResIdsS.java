/*
 * Holds one public static int resource identifier, resIdLa, set from a literal and not final.
 */
package app.resources2;

public abstract class ResIdsS
{
	public static int resIdLa = 2132148233;
}
