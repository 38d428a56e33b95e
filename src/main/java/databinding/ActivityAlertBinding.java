/*
 * Wraps the views of the alert detail screen: each binding looks up its views by id once, in its
 * constructor, and keeps them in final fields. inflate builds the layout and passes the root to
 * bind; the included details are bound by a nested ContentAlertBinding on the view with id
 * content, so their lookups search only that subtree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solriria.weatherhere.free.R;

/**
 * Views of the alert detail screen (layout alerts_activity_alert), with the included details as
 * content.
 */
public final class ActivityAlertBinding {
    private final View root;
    public final View appBar;
    public final Toolbar toolbar;
    public final TextView statusText;
    public final ContentAlertBinding content;
    public final View mapButton;

    /**
     * Reachable only through bind or inflate. An id missing from the layout leaves its field null,
     * because findViewById returns null.
     */
    private ActivityAlertBinding(View root) {
        this.root = root;
        appBar = root.findViewById(R.id.appBar);
        toolbar = root.findViewById(R.id.toolbar);
        statusText = root.findViewById(R.id.statusText);
        // If the layout has no view with id content, the nested constructor receives null and
        // throws NullPointerException at its first lookup.
        content = ContentAlertBinding.bind(root.findViewById(R.id.content));
        mapButton = root.findViewById(R.id.mapButton);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityAlertBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout params are not applied until the caller
        // attaches getRoot, for example through setContentView.
        return bind(inflater.inflate(R.layout.alerts_activity_alert, null, false));
    }

    public static ActivityAlertBinding bind(View root) {
        return new ActivityAlertBinding(root);
    }

    /**
     * Views of the alert details (layout alerts_content_alert).
     */
    public static final class ContentAlertBinding {
        private final View root;
        public final View detailsGroup;
        public final TextView titleLabel;
        public final TextView titleText;
        public final TextView areaDesc;
        public final TextView severityText;
        public final TextView urgencyText;
        public final TextView effectiveText;
        public final TextView endingLabel;
        public final TextView endingText;
        public final TextView description;
        public final TextView instructionLabel;
        public final TextView instructionText;

        /**
         * Uses the same lookup-once pattern as the outer binding, limited to the included root and
         * the views below it.
         */
        private ContentAlertBinding(View root) {
            this.root = root;
            detailsGroup = root.findViewById(R.id.detailsGroup);
            titleLabel = root.findViewById(R.id.titleLabel);
            titleText = root.findViewById(R.id.titleText);
            areaDesc = root.findViewById(R.id.areaDesc);
            severityText = root.findViewById(R.id.severityText);
            urgencyText = root.findViewById(R.id.urgencyText);
            effectiveText = root.findViewById(R.id.effectiveText);
            endingLabel = root.findViewById(R.id.endingLabel);
            endingText = root.findViewById(R.id.endingText);
            description = root.findViewById(R.id.description);
            instructionLabel = root.findViewById(R.id.instructionLabel);
            instructionText = root.findViewById(R.id.instructionText);
        }

        public View getRoot() {
            return root;
        }

        public static ContentAlertBinding bind(View root) {
            return new ContentAlertBinding(root);
        }
    }
}
