/*
 * Three non-final static int resource identifiers, La to Lc, increasing in declaration order.
 */
package app.resources2;

public abstract class ResIdsQ
{
	public static int resIdLa = 2131951698;
	public static int resIdLb = 2131951905;
	public static int resIdLc = 2131952043;
}
