/*
 * Holds a table of int resource identifiers as public static fields. All but the last are written
 * as literal numbers; the last is copied from the generated R class. The fields come in groups
 * keyed by letters, La to Lz and then A to Z, and each group has a base field plus numbered
 * variants. The groups from La through R carry variants 0 to 5, while the groups from S to Z carry
 * only 0 to 4. Nothing in the class reads or changes the fields, so other code picks the one it
 * needs by name. Because none is final, any caller may reassign a field, and every later reader
 * then sees the new value.
 */
package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * Declared abstract, with no abstract methods and no constructor, so it cannot be created with new
 * and its static members are reached through the class name. The field initializers run once, when
 * the class is first initialized.
 */
public abstract class ResIdsN
{
	/**
	 * Read column by column, the literals strictly increase: first every base field in the order
	 * La to Lz and A to Z, then every suffix-0 field in that same order, and so on up to suffix 5.
	 * As a result, no two fields share a value, and within a group the suffixes also rise. For
	 * example, the base column runs from resIdLa at 2131361846 to resIdZ at 2131362082, and
	 * resIdLa0 follows at 2131362083.
	 */
	public static int resIdLa = 2131361846;
	public static int resIdLa0 = 2131362083;
	/**
	 * The suffix-1 column starts here at 2131362209, which is above resIdZ0 (2131362172), the last
	 * suffix-0 value. So the ordering across columns holds even though a gap of 37 lies between
	 * them.
	 */
	public static int resIdLa1 = 2131362209;
	public static int resIdLa2 = 2131362341;
	public static int resIdLa3 = 2131362443;
	public static int resIdLa4 = 2131362580;
	/**
	 * This opens the suffix-5 column, which only the groups up to R fill. Its value of 2131362818
	 * sits just above resIdZ4 (2131362814), the last suffix-4 value.
	 */
	public static int resIdLa5 = 2131362818;


	public static int resIdLb = 2131361856;
	public static int resIdLb0 = 2131362086;
	public static int resIdLb1 = 2131362210;
	public static int resIdLb2 = 2131362342;
	public static int resIdLb3 = 2131362444;
	public static int resIdLb4 = 2131362586;
	public static int resIdLb5 = 2131362830;


	public static int resIdLc = 2131361857;
	public static int resIdLc0 = 2131362087;
	public static int resIdLc1 = 2131362212;
	public static int resIdLc2 = 2131362343;
	public static int resIdLc3 = 2131362445;
	public static int resIdLc4 = 2131362587;
	public static int resIdLc5 = 2131362840;


	public static int resIdLd = 2131361860;
	public static int resIdLd0 = 2131362088;
	public static int resIdLd1 = 2131362213;
	public static int resIdLd2 = 2131362344;
	public static int resIdLd3 = 2131362446;
	public static int resIdLd4 = 2131362588;
	public static int resIdLd5 = 2131362841;


	/**
	 * The spacing between neighbours is not uniform: resIdLe minus resIdLd is 6 (2131361866 minus
	 * 2131361860), while resIdLe0 minus resIdLd0 is 2 (2131362090 minus 2131362088). So no field
	 * can be derived from another by a fixed offset; each must be read by its own name.
	 */
	public static int resIdLe = 2131361866;
	public static int resIdLe0 = 2131362090;
	public static int resIdLe1 = 2131362232;
	public static int resIdLe2 = 2131362345;
	public static int resIdLe3 = 2131362447;
	public static int resIdLe4 = 2131362589;
	public static int resIdLe5 = 2131362842;


	public static int resIdLf = 2131361871;
	public static int resIdLf0 = 2131362092;
	public static int resIdLf1 = 2131362233;
	public static int resIdLf2 = 2131362347;
	public static int resIdLf3 = 2131362448;
	public static int resIdLf4 = 2131362590;
	public static int resIdLf5 = 2131362845;


	public static int resIdLg = 2131361877;
	public static int resIdLg0 = 2131362094;
	public static int resIdLg1 = 2131362234;
	public static int resIdLg2 = 2131362348;
	public static int resIdLg3 = 2131362449;
	public static int resIdLg4 = 2131362591;
	public static int resIdLg5 = 2131362861;


	public static int resIdLh = 2131361923;
	public static int resIdLh0 = 2131362096;
	public static int resIdLh1 = 2131362235;
	public static int resIdLh2 = 2131362349;
	public static int resIdLh3 = 2131362450;
	public static int resIdLh4 = 2131362592;
	public static int resIdLh5 = 2131362864;


	public static int resIdLi = 2131361924;
	public static int resIdLi0 = 2131362098;
	public static int resIdLi1 = 2131362236;
	public static int resIdLi2 = 2131362351;
	public static int resIdLi3 = 2131362451;
	public static int resIdLi4 = 2131362593;
	public static int resIdLi5 = 2131362865;


	public static int resIdLj = 2131361925;
	public static int resIdLj0 = 2131362101;
	public static int resIdLj1 = 2131362237;
	public static int resIdLj2 = 2131362352;
	public static int resIdLj3 = 2131362452;
	public static int resIdLj4 = 2131362594;
	public static int resIdLj5 = 2131362866;


	public static int resIdLk = 2131361926;
	public static int resIdLk0 = 2131362103;
	public static int resIdLk1 = 2131362238;
	public static int resIdLk2 = 2131362353;
	public static int resIdLk3 = 2131362453;
	public static int resIdLk4 = 2131362596;
	public static int resIdLk5 = 2131362876;


	public static int resIdLl = 2131361927;
	public static int resIdLl0 = 2131362104;
	public static int resIdLl1 = 2131362239;
	public static int resIdLl2 = 2131362354;
	public static int resIdLl3 = 2131362455;
	public static int resIdLl4 = 2131362632;
	public static int resIdLl5 = 2131362877;


	public static int resIdLm = 2131361929;
	public static int resIdLm0 = 2131362105;
	public static int resIdLm1 = 2131362240;
	public static int resIdLm2 = 2131362355;
	public static int resIdLm3 = 2131362456;
	public static int resIdLm4 = 2131362633;
	public static int resIdLm5 = 2131362883;


	public static int resIdLn = 2131361930;
	public static int resIdLn0 = 2131362106;
	public static int resIdLn1 = 2131362241;
	public static int resIdLn2 = 2131362356;
	public static int resIdLn3 = 2131362458;
	public static int resIdLn4 = 2131362634;
	public static int resIdLn5 = 2131362884;


	public static int resIdLo = 2131361931;
	public static int resIdLo0 = 2131362107;
	public static int resIdLo1 = 2131362242;
	public static int resIdLo2 = 2131362357;
	public static int resIdLo3 = 2131362485;
	public static int resIdLo4 = 2131362647;
	public static int resIdLo5 = 2131362885;


	public static int resIdLp = 2131361932;
	public static int resIdLp0 = 2131362108;
	public static int resIdLp1 = 2131362243;
	public static int resIdLp2 = 2131362358;
	public static int resIdLp3 = 2131362486;
	public static int resIdLp4 = 2131362651;
	public static int resIdLp5 = 2131362886;


	public static int resIdLq = 2131361933;
	public static int resIdLq0 = 2131362109;
	public static int resIdLq1 = 2131362244;
	public static int resIdLq2 = 2131362359;
	public static int resIdLq3 = 2131362487;
	public static int resIdLq4 = 2131362653;
	public static int resIdLq5 = 2131362887;


	public static int resIdLr = 2131361934;
	public static int resIdLr0 = 2131362110;
	public static int resIdLr1 = 2131362245;
	public static int resIdLr2 = 2131362360;
	public static int resIdLr3 = 2131362488;
	public static int resIdLr4 = 2131362654;
	public static int resIdLr5 = 2131362889;


	public static int resIdLs = 2131361935;
	public static int resIdLs0 = 2131362111;
	public static int resIdLs1 = 2131362286;
	public static int resIdLs2 = 2131362361;
	public static int resIdLs3 = 2131362489;
	public static int resIdLs4 = 2131362660;
	public static int resIdLs5 = 2131362893;


	public static int resIdLt = 2131361936;
	public static int resIdLt0 = 2131362112;
	public static int resIdLt1 = 2131362287;
	public static int resIdLt2 = 2131362362;
	public static int resIdLt3 = 2131362490;
	public static int resIdLt4 = 2131362691;
	public static int resIdLt5 = 2131362897;


	public static int resIdLu = 2131361937;
	public static int resIdLu0 = 2131362113;
	public static int resIdLu1 = 2131362299;
	public static int resIdLu2 = 2131362363;
	public static int resIdLu3 = 2131362491;
	public static int resIdLu4 = 2131362707;
	public static int resIdLu5 = 2131362898;


	public static int resIdLv = 2131361939;
	public static int resIdLv0 = 2131362114;
	public static int resIdLv1 = 2131362300;
	public static int resIdLv2 = 2131362364;
	public static int resIdLv3 = 2131362492;
	public static int resIdLv4 = 2131362708;
	public static int resIdLv5 = 2131362899;


	public static int resIdLw = 2131361940;
	public static int resIdLw0 = 2131362119;
	public static int resIdLw1 = 2131362301;
	public static int resIdLw2 = 2131362392;
	public static int resIdLw3 = 2131362493;
	public static int resIdLw4 = 2131362709;
	public static int resIdLw5 = 2131362901;


	public static int resIdLx = 2131361942;
	public static int resIdLx0 = 2131362120;
	public static int resIdLx1 = 2131362302;
	public static int resIdLx2 = 2131362393;
	public static int resIdLx3 = 2131362494;
	public static int resIdLx4 = 2131362718;
	public static int resIdLx5 = 2131362903;


	public static int resIdLy = 2131361943;
	public static int resIdLy0 = 2131362121;
	public static int resIdLy1 = 2131362303;
	public static int resIdLy2 = 2131362394;
	public static int resIdLy3 = 2131362495;
	public static int resIdLy4 = 2131362719;
	public static int resIdLy5 = 2131362904;


	public static int resIdLz = 2131361944;
	public static int resIdLz0 = 2131362122;
	public static int resIdLz1 = 2131362307;
	public static int resIdLz2 = 2131362410;
	public static int resIdLz3 = 2131362496;
	public static int resIdLz4 = 2131362732;
	public static int resIdLz5 = 2131362905;


	/**
	 * The single-letter groups continue the same rising sequence straight after Lz. resIdLz is
	 * 2131361944 and resIdA is 2131361945; likewise resIdLz0 is 2131362122 and resIdA0 is
	 * 2131362123.
	 */
	public static int resIdA = 2131361945;
	public static int resIdA0 = 2131362123;
	public static int resIdA1 = 2131362312;
	public static int resIdA2 = 2131362411;
	public static int resIdA3 = 2131362497;
	public static int resIdA4 = 2131362736;
	public static int resIdA5 = 2131362906;


	public static int resIdB = 2131361946;
	public static int resIdB0 = 2131362124;
	public static int resIdB1 = 2131362313;
	public static int resIdB2 = 2131362412;
	public static int resIdB3 = 2131362498;
	public static int resIdB4 = 2131362737;
	public static int resIdB5 = 2131362908;


	public static int resIdC = 2131361947;
	public static int resIdC0 = 2131362125;
	public static int resIdC1 = 2131362314;
	public static int resIdC2 = 2131362413;
	public static int resIdC3 = 2131362499;
	public static int resIdC4 = 2131362738;
	public static int resIdC5 = 2131362909;


	public static int resIdD = 2131361949;
	public static int resIdD0 = 2131362126;
	public static int resIdD1 = 2131362316;
	public static int resIdD2 = 2131362415;
	public static int resIdD3 = 2131362500;
	public static int resIdD4 = 2131362739;
	public static int resIdD5 = 2131362911;


	public static int resIdE = 2131361950;
	public static int resIdE0 = 2131362127;
	public static int resIdE1 = 2131362318;
	public static int resIdE2 = 2131362416;
	public static int resIdE3 = 2131362501;
	public static int resIdE4 = 2131362740;
	public static int resIdE5 = 2131362913;


	public static int resIdF = 2131361951;
	public static int resIdF0 = 2131362128;
	public static int resIdF1 = 2131362319;
	public static int resIdF2 = 2131362417;
	public static int resIdF3 = 2131362502;
	public static int resIdF4 = 2131362758;
	public static int resIdF5 = 2131362914;


	public static int resIdG = 2131361952;
	public static int resIdG0 = 2131362129;
	public static int resIdG1 = 2131362320;
	public static int resIdG2 = 2131362418;
	public static int resIdG3 = 2131362503;
	public static int resIdG4 = 2131362760;
	public static int resIdG5 = 2131362916;


	public static int resIdH = 2131361953;
	public static int resIdH0 = 2131362130;
	public static int resIdH1 = 2131362321;
	public static int resIdH2 = 2131362419;
	public static int resIdH3 = 2131362504;
	public static int resIdH4 = 2131362762;
	public static int resIdH5 = 2131362917;


	public static int resIdI = 2131361965;
	public static int resIdI0 = 2131362131;
	public static int resIdI1 = 2131362322;
	public static int resIdI2 = 2131362421;
	public static int resIdI3 = 2131362505;
	public static int resIdI4 = 2131362764;
	public static int resIdI5 = 2131362918;


	public static int resIdJ = 2131361967;
	public static int resIdJ0 = 2131362132;
	public static int resIdJ1 = 2131362323;
	public static int resIdJ2 = 2131362422;
	public static int resIdJ3 = 2131362517;
	public static int resIdJ4 = 2131362765;
	public static int resIdJ5 = 2131362920;


	public static int resIdK = 2131362021;
	public static int resIdK0 = 2131362133;
	public static int resIdK1 = 2131362324;
	public static int resIdK2 = 2131362423;
	public static int resIdK3 = 2131362549;
	public static int resIdK4 = 2131362766;
	public static int resIdK5 = 2131362921;


	public static int resIdL = 2131362025;
	public static int resIdL0 = 2131362134;
	public static int resIdL1 = 2131362325;
	public static int resIdL2 = 2131362427;
	public static int resIdL3 = 2131362550;
	public static int resIdL4 = 2131362767;
	public static int resIdL5 = 2131362923;


	public static int resIdM = 2131362029;
	public static int resIdM0 = 2131362135;
	public static int resIdM1 = 2131362326;
	public static int resIdM2 = 2131362428;
	public static int resIdM3 = 2131362551;
	public static int resIdM4 = 2131362768;
	public static int resIdM5 = 2131362924;


	public static int resIdN = 2131362039;
	public static int resIdN0 = 2131362138;
	public static int resIdN1 = 2131362327;
	public static int resIdN2 = 2131362429;
	public static int resIdN3 = 2131362562;
	public static int resIdN4 = 2131362769;
	public static int resIdN5 = 2131362925;


	public static int resIdO = 2131362045;
	public static int resIdO0 = 2131362139;
	public static int resIdO1 = 2131362328;
	public static int resIdO2 = 2131362430;
	public static int resIdO3 = 2131362563;
	public static int resIdO4 = 2131362771;
	public static int resIdO5 = 2131362926;


	public static int resIdP = 2131362046;
	public static int resIdP0 = 2131362140;
	public static int resIdP1 = 2131362329;
	public static int resIdP2 = 2131362432;
	public static int resIdP3 = 2131362564;
	public static int resIdP4 = 2131362773;
	public static int resIdP5 = 2131362928;


	public static int resIdQ = 2131362052;
	public static int resIdQ0 = 2131362141;
	public static int resIdQ1 = 2131362330;
	public static int resIdQ2 = 2131362433;
	public static int resIdQ3 = 2131362565;
	public static int resIdQ4 = 2131362774;
	public static int resIdQ5 = 2131362931;


	public static int resIdR = 2131362059;
	public static int resIdR0 = 2131362142;
	public static int resIdR1 = 2131362331;
	public static int resIdR2 = 2131362434;
	public static int resIdR3 = 2131362568;
	public static int resIdR4 = 2131362775;
	public static int resIdR5 = 2131362932;


	/**
	 * From this group to Z the variants stop at suffix 4. No fields named resIdS5 through resIdZ5
	 * exist, so any code that refers to one of those names fails to compile.
	 */
	public static int resIdS = 2131362069;
	public static int resIdS0 = 2131362155;
	public static int resIdS1 = 2131362332;
	public static int resIdS2 = 2131362435;
	public static int resIdS3 = 2131362569;
	public static int resIdS4 = 2131362776;


	public static int resIdT = 2131362071;
	public static int resIdT0 = 2131362156;
	public static int resIdT1 = 2131362333;
	public static int resIdT2 = 2131362436;
	public static int resIdT3 = 2131362570;
	public static int resIdT4 = 2131362787;


	public static int resIdU = 2131362072;
	public static int resIdU0 = 2131362166;
	public static int resIdU1 = 2131362334;
	public static int resIdU2 = 2131362437;
	public static int resIdU3 = 2131362571;
	public static int resIdU4 = 2131362788;


	public static int resIdV = 2131362073;
	public static int resIdV0 = 2131362167;
	public static int resIdV1 = 2131362335;
	public static int resIdV2 = 2131362438;
	public static int resIdV3 = 2131362572;
	public static int resIdV4 = 2131362805;


	public static int resIdW = 2131362075;
	public static int resIdW0 = 2131362169;
	public static int resIdW1 = 2131362336;
	public static int resIdW2 = 2131362439;
	public static int resIdW3 = 2131362573;
	public static int resIdW4 = 2131362807;


	public static int resIdX = 2131362078;
	public static int resIdX0 = 2131362170;
	public static int resIdX1 = 2131362337;
	public static int resIdX2 = 2131362440;
	public static int resIdX3 = 2131362574;
	public static int resIdX4 = 2131362808;


	public static int resIdY = 2131362081;
	public static int resIdY0 = 2131362171;
	public static int resIdY1 = 2131362338;
	public static int resIdY2 = 2131362441;
	public static int resIdY3 = 2131362575;
	public static int resIdY4 = 2131362809;


	/**
	 * resIdZ closes the base column at 2131362082, exactly one below resIdLa0.
	 */
	public static int resIdZ = 2131362082;
	public static int resIdZ0 = 2131362172;
	public static int resIdZ1 = 2131362340;
	public static int resIdZ2 = 2131362442;
	public static int resIdZ3 = 2131362576;
	/**
	 * resIdZ4, at 2131362814, is the largest suffix-4 value and the last literal in the class.
	 */
	public static int resIdZ4 = 2131362814;
    /**
     * Unlike every field above, this one takes whatever value R.id.debugStatus holds when this
     * class is initialized. It therefore follows the generated R class, while the literals keep
     * their written values regardless of what R holds.
     */
    public static int debugStatus = R.id.debugStatus;
}
