/*
 * Two attribute ids given as hexadecimal literals, plus spin, which is copied from R.anim.
 */
package app.resources2;

public abstract class Attrs {

  public  static int  attrA = 0x7f01001c; //id(2130771996)

  public  static int  attrB = 0x7f01002f; //id(2130772015)

  public static int spin = com.solriria.weatherhere.free.R.anim.main_spin;
}
