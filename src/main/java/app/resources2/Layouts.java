/*
 * Holds layout ids: layoutA as a hexadecimal literal, and two fields copied from R.layout when the
 * class is initialized.
 */
package app.resources2;

public abstract class Layouts {

  public  static int  layoutA = 0x7f030015; //id(2130903061)

  public  static int  weatherNote = com.solriria.weatherhere.free.R.layout.widget_note;

  public  static int  widget_configuration = com.solriria.weatherhere.free.R.layout.widget_configuration;

}
