package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose closed spinner shows a label above the selected item, e.g.
 * "ROW EXPAND MODE" over "One at a time". The drop-down lists the items alone. The label and
 * item colours are used when they are not -1.
 */
public class LabeledSpinnerAdapter extends ArrayAdapter<String> {

    private final String label;
    private final int labelColor;
    private final int itemColor;

    public LabeledSpinnerAdapter(Context context, int resource, String[] items, String label, int labelColor, int itemColor) {
        super(context, resource, items);
        this.label = label;
        this.labelColor = labelColor;
        this.itemColor = itemColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(label + "\n" + getItem(position));
            if (itemColor != -1) {
                text.setTextColor(itemColor);
            } else if (labelColor != -1) {
                text.setTextColor(labelColor);
            }
        }
        return view;
    }
}
