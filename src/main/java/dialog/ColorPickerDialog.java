/*
 * Setters write into the fragment's arguments bundle, and onCreateDialog reads it back, falling
 * back to opaque black and a hidden alpha slider. The dialog is a vertical layout holding a
 * preview panel and four label-and-slider pairs. One shared listener rebuilds the panel colour
 * from all four slider positions on every change. Pressing OK casts the host activity to
 * ColorPickerListener and hands it the panel's colour, so the panel is the one place the chosen
 * value is kept.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;

/**
 * Picks a colour with one slider per channel (alpha, red, green, blue) and a panel showing the
 * result. The host activity must implement ColorPickerListener; it is told the colour on OK.
 * The setters must be called before the dialog is shown.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface ColorPickerListener {
        void onColorChanged(int color);
    }

    /**
     * Creates the bundle on first use so each setter can add its key without dropping the other
     * one; values kept in the arguments come back when the fragment is recreated.
     */
    private Bundle getOrCreateArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public void setInitialColor(int color) {
        getOrCreateArguments().putInt("initialColor", color);
    }

    public void setAlphaSliderVisible(boolean visible) {
        getOrCreateArguments().putBoolean("alphaSliderVisible", visible);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getOrCreateArguments();
        int initialColor = args.getInt("initialColor", Color.BLACK);
        boolean alphaSliderVisible = args.getBoolean("alphaSliderVisible", false);

        // 16 dp in pixels, for example 32 at density 2.0; the panel below is three times that
        // tall, 96 pixels.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final ColorPickerPanelView panel = new ColorPickerPanelView(getActivity());
        panel.setColor(initialColor);
        layout.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));

        final SeekBar alpha = addSlider(layout, "Alpha", Color.alpha(initialColor));
        final SeekBar red = addSlider(layout, "Red", Color.red(initialColor));
        final SeekBar green = addSlider(layout, "Green", Color.green(initialColor));
        final SeekBar blue = addSlider(layout, "Blue", Color.blue(initialColor));
        if (!alphaSliderVisible) {
            // The label and the slider are hidden together; the initial alpha is kept.
            layout.getChildAt(1).setVisibility(View.GONE);
            alpha.setVisibility(View.GONE);
        }

        // The sliders' starting positions are set before this listener is attached, so the panel
        // keeps initialColor until the user moves a slider; a hidden alpha slider still feeds its
        // initial value into Color.argb.
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                panel.setColor(Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        alpha.setOnSeekBarChangeListener(onChange);
        red.setOnSeekBarChangeListener(onChange);
        green.setOnSeekBarChangeListener(onChange);
        blue.setOnSeekBarChangeListener(onChange);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Colour");
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ColorPickerListener) getActivity()).onColorChanged(panel.getColor());
            }
        });
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }

    /**
     * Adds a label and a 0 to 255 slider for one channel.
     */
    private SeekBar addSlider(LinearLayout layout, String label, int value) {
        TextView title = new TextView(getActivity());
        title.setText(label);
        layout.addView(title);
        SeekBar slider = new SeekBar(getActivity());
        // 0 to 255 matches one 8-bit channel, so progress goes straight into Color.argb without
        // scaling.
        slider.setMax(255);
        slider.setProgress(value);
        layout.addView(slider);
        return slider;
    }
}
