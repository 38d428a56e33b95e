package adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
            SpannableString styled = new SpannableString(label + "\n" + getItem(position));
            int labelEnd = String.valueOf(label).length();
            if (labelColor != -1) {
                styled.setSpan(new ForegroundColorSpan(labelColor), 0, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (itemColor != -1) {
                styled.setSpan(new ForegroundColorSpan(itemColor), labelEnd + 1, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setText(styled);
        }
        return view;
    }
}
