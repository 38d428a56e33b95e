package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a titled text with an OK button. Length 0 is a short message; a longer text (1 or more)
 * goes into a scrolling, selectable view whose web links open.
 */
public class TextDialogFragment extends DialogFragment {

    /**
     * Keeps title, text and length in the arguments so they survive fragment recreation. Returns
     * this so it can be chained after the constructor. A null title shows no title.
     */
    public TextDialogFragment configure(String title, String text, int length) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putInt("length", length);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        }
        if (args.getInt("length") == 0) {
            builder.setMessage(args.getString("text"));
        } else {
            int padding = (int) (16 * getActivity().getResources().getDisplayMetrics().density);
            TextView textView = new TextView(getActivity());
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(args.getString("text"));
            textView.setTextIsSelectable(true);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(textView);
            builder.setView(scrollView);
        }
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
