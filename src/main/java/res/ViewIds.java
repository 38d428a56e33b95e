package res;

import com.solriria.weatherhere.free.R;

/**
 * View ids the code reads from this holder.
 */
public abstract class ViewIds {

    public static int refreshButton = R.id.widget_refresh;

    public static int widgetContent = R.id.widget_content;
}
