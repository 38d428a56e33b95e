/*
 * Six public, non-final static int resource identifiers named La to Lf, increasing in declaration
 * order.
 */
package app.resources2;

public abstract class ResIdsP
{
	public static int resIdLa = 2131689475;
	public static int resIdLb = 2131689476;
	public static int resIdLc = 2131689477;
	public static int resIdLd = 2131689479;
	public static int resIdLe = 2131689480;
	public static int resIdLf = 2131689481;
}
