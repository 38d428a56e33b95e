/*
 * Holds thirty-eight int resource identifiers as public, non-final static fields with no numbered
 * variants, named La to Lz and then A to L. As written, the literals strictly increase in
 * declaration order, from resIdLa at 2131558428 to resIdL at 2131558665, so none repeat. The blank
 * lines between groups have no effect on the code.
 */
package app.resources2;

/**
 * Abstract with only static members, so it cannot be created with new.
 */
public abstract class ResIdsO
{
	public static int resIdLa = 2131558428;
	public static int resIdLb = 2131558429;
	public static int resIdLc = 2131558430;
	public static int resIdLd = 2131558431;
	public static int resIdLe = 2131558432;
	public static int resIdLf = 2131558436;
	public static int resIdLg = 2131558456;
	public static int resIdLh = 2131558463;
	public static int resIdLi = 2131558465;
	public static int resIdLj = 2131558467;
	public static int resIdLk = 2131558468;
	public static int resIdLl = 2131558473;
	public static int resIdLm = 2131558482;
	public static int resIdLn = 2131558484;
	public static int resIdLo = 2131558485;
	public static int resIdLp = 2131558503;
	public static int resIdLq = 2131558504;
	public static int resIdLr = 2131558505;
	public static int resIdLs = 2131558511;
	public static int resIdLt = 2131558512;
	public static int resIdLu = 2131558513;
	public static int resIdLv = 2131558532;
	public static int resIdLw = 2131558533;
	public static int resIdLx = 2131558534;
	public static int resIdLy = 2131558535;
	public static int resIdLz = 2131558536;

	public static int resIdA = 2131558540;
	public static int resIdB = 2131558542;
	public static int resIdC = 2131558545;
	public static int resIdD = 2131558552;
	public static int resIdE = 2131558553;

	public static int resIdF = 2131558620;
	public static int resIdG = 2131558637;
	public static int resIdH = 2131558658;
	public static int resIdI = 2131558659;
	public static int resIdJ = 2131558660;

	public static int resIdK = 2131558661;
	public static int resIdL = 2131558665;
}
