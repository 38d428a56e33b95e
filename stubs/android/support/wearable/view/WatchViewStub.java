package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the wearable support library's WatchViewStub (com.google.android.support:wearable
 * is not served): a FrameLayout whose content is the layout's own children, with no choice between
 * round and square screens. Like the real stub, it reports its content to the listener one time,
 * when the content is in place: when the stub is first attached to a window, or at once if it
 * already is.
 */
public class WatchViewStub extends FrameLayout {

    private OnLayoutInflatedListener listener;
    private boolean reported;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (isAttachedToWindow()) {
            report();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        report();
    }

    private void report() {
        if (listener != null && !reported) {
            reported = true;
            listener.onLayoutInflated(this);
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
