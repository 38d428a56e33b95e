/*
 * Three colour ids given as consecutive hexadecimal literals, 0x7f050006 to 0x7f050008.
 */
package app.resources2;

public abstract class Colors {

  public  static int  colorA = 0x7f050006; //id(2131034118)

  public  static int  colorB = 0x7f050007; //id(2131034119)

  public  static int  colorC = 0x7f050008; //id(2131034120)

}
