package res;

import com.solriria.weatherhere.free.R;

/**
 * Array resource ids the code reads from this holder.
 */
public abstract class Arrays {

    public static int update_intervals = R.array.update_intervals;
}
