/*
 * A single public, non-final static int resource identifier that other code may reassign.
 */
package app.resources2;

public abstract class ResIdsR
{
	public static int resIdLa = 2132017777;
}
