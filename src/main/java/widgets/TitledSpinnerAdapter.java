package widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solriria.weatherhere.free.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Spinner adapter whose closed view shows a fixed title above the selected item. The drop-down
 * rows show the items only. A colour of -1 keeps the layout's text colour.
 */
public class TitledSpinnerAdapter extends ArrayAdapter<String>
{
	private final int layout;
	private final String title;
	private final int titleColor;
	private final int itemColor;

	public TitledSpinnerAdapter(Context context, int layout, String[] items, String title, int titleColor, int itemColor)
	{
		super(context, layout, new ArrayList<>(Arrays.asList(items)));
		this.layout = layout;
		this.title = title;
		this.titleColor = titleColor;
		this.itemColor = itemColor;
	}

	/**
	 * Replaces every item and redraws the spinner.
	 */
	public void setItems(String[] items)
	{
		setNotifyOnChange(false);
		clear();
		addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		TextView titleView = view.findViewById(R.id.spinnerTitle);
		TextView itemView = view.findViewById(R.id.spinnerValue);
		titleView.setText(title);
		itemView.setText(getItem(position));
		if (titleColor != -1) titleView.setTextColor(ContextCompat.getColor(getContext(), titleColor));
		if (itemColor != -1) itemView.setTextColor(ContextCompat.getColor(getContext(), itemColor));
		return view;
	}
}
