/*
 * Shows an optional screen explaining why permissions are needed, then asks the system for them
 * and reports the outcome through intents the caller supplied. Callers use the static
 * requestPermissions or Companion.requestPermissions, which pack the permissions, rationale text,
 * a result intent and an optional cancel intent into extras and start this activity. onCreate
 * reads those extras to decide between the rationale layout and a direct request. The allow button
 * restarts the activity without rationale extras, so the second instance requests directly.
 * onRequestPermissionsResult sorts permissions into granted and denied, attaches both lists to the
 * result intent and fires it through createPendingIntent; request code 42 is used throughout.
 */
package com.solriria.weatherhere.util;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collection;

import resources.Ids;
import resources.Layouts;
import resources.Styles;

/**
 * Shows information dialogs on why certain permissions are needed
 * before requesting them.
 */
public final class PermissionRequestActivity extends FragmentActivity {
    /**
     * The Companion constructor is private, so this is the only instance and every static entry
     * point routes through it.
     */
    public static final Companion companion = new Companion();
    
    /**
     * Picks the PendingIntent kind from the target component: no component gives a broadcast;
     * otherwise the class is loaded by name and a Service subclass gives a service, a
     * BroadcastReceiver subclass a broadcast, anything else an activity. An unknown class name or
     * a null intent yields null, which both callers check before sending. FLAG_UPDATE_CURRENT lets
     * a later intent matching an earlier one replace its extras.
     */
    private final PendingIntent createPendingIntent(Intent intent, Context context) {
        PendingIntent activity;
        try {
            // FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE from API 23
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (intent.getComponent() == null) {
                return PendingIntent.getBroadcast(context, 42, intent, Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
            }
            ComponentName component = intent.getComponent();
            Class cls = Class.forName(component.getClassName());
            if (Service.class.isAssignableFrom(cls)) {
                return PendingIntent.getService(context, 42, intent, Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
            }
            if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                return PendingIntent.getBroadcast(context, 42, intent, Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
            }
            activity = PendingIntent.getActivity(context, 42, intent, Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            activity = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            activity = null;
        }
        return activity;
    }
    
    /**
     * A single EXTRA_RATIONALE forces the screen regardless of system state. A per-permission list
     * counts only when both arrays have equal length and a non-blank entry belongs to a permission
     * the system flags for rationale. Example: permissions [A, B], rationales ["", "why B"]; if
     * only A is flagged the result is false, because A's text is blank.
     */
    private final boolean shouldShowRationale() {
        boolean needRational = false;
        if (this.getIntent().hasExtra("EXTRA_RATIONALE")) {
            return true;
        } else if (getIntent().hasExtra("EXTRA_RATIONALES")) {
            String[] permissions = getIntent().getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED");
            String[] rationals = getIntent().getStringArrayExtra("EXTRA_RATIONALES");
            
            // On a length mismatch the result stays false, so onCreate skips the screen and
            // requests the permissions at once.
            if ((permissions != null) && (rationals != null)
                    && permissions.length == rationals.length) {
                for (int i = 0, size = rationals.length; i < size; i++) {
                    if (!rationals[i].trim().isEmpty() &&
                            (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, permissions[i]
                            ))) {
                        needRational = true;
                        break;
                    }
                }
            }
        }
        return needRational;
    }
    
    /**
     * Passes null for both rationale arguments, so the new instance's shouldShowRationale returns
     * false and it calls the system request directly. The cancel intent is not forwarded. No
     * NEW_TASK flag is needed because the context is an activity.
     */
    private static final void onAllowClicked(PermissionRequestActivity activity, String[] neededPermissions,
                                           View it) {
        activity.finish();
        Intent resultIntent = activity.getIntent().getParcelableExtra("EXTRA_RESULT_INTENT");
        companion.requestPermissions(activity, resultIntent, null, neededPermissions, null, null, false);
    }
    
    /**
     * Finishes without sending the result intent; only the optional cancel intent is fired. A
     * CanceledException is rethrown unchecked through sneakyThrow.
     */
    private static final void onCancelClicked(PermissionRequestActivity activity, View view) {
        try {
            activity.finish();
            if (activity.getIntent().hasExtra("EXTRA_CANCEL_INTENT")) {
                Intent cancelIntent = activity.getIntent().getParcelableExtra("EXTRA_CANCEL_INTENT");
                PendingIntent pendingIntent = activity.createPendingIntent(cancelIntent, activity);
                if (pendingIntent != null) {
                    pendingIntent.send();
                }
            }
        } catch (PendingIntent.CanceledException e) {
            throw sneakyThrow(e);
        }

    }
    
    /**
     * Separates successive rationales with a blank line; the first one sets the text alone.
     */
    private final void addRationale(String rational) {
        TextView content = this.findViewById(Ids.rationaleText);
        CharSequence currentText = content.getText();
        if (currentText.length() == 0) {
            content.setText(rational);
        } else {
            content.setText(content.getText() + "\n\n" + rational);
        }
    }

    /**
     * Uses the same non-blank and system-flag filter as shouldShowRationale, so only the entries
     * that caused the screen are shown. That check guarantees both arrays have equal length before
     * this runs.
     */
    private final void showRationales(String[] permissions, String[] rationales) {
        for (int i = 0, size = rationales.length; i < size; i++) {
            if (!rationales[i].trim().isEmpty() &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permissions[i]
                    ))) {
                addRationale(rationales[i]);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final PermissionRequestActivity activity = this;
        // Computed before super.onCreate because setTheme must precede window and view creation to
        // take effect.
        final boolean needRationale = this.shouldShowRationale();
        if (needRationale) {
            this.setTitle("Reason for permissions");
            this.setTheme(Styles.rationaleTheme);
        }

        super.onCreate(savedInstanceState);
        String[] neededPermssions = this.getIntent().getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED");
        if (neededPermssions != null) {
            for (String permission : neededPermssions) {
                Log.d("PermissionReqActivity", "onCreate: requested permission: " + permission);
            }
        }

        // Three outcomes: show the rationale and wait for a button, request directly, or finish at
        // once when there is nothing to request.
        if (needRationale) {
            this.setContentView(Layouts.permissionRationale);
            this.findViewById(Ids.okButton).setOnClickListener(
                    (v) -> onAllowClicked(activity, neededPermssions, v)
            );
            this.findViewById(Ids.cancelButton).setOnClickListener(
                    (v) -> onCancelClicked(activity, v)
            );
            // When both extras are present, the single rationale wins and the per-permission list
            // is ignored.
            if (this.getIntent().hasExtra("EXTRA_RATIONALE")) {
                String rational = this.getIntent().getStringExtra("EXTRA_RATIONALE");
                this.addRationale(rational);
            } else if (this.getIntent().hasExtra("EXTRA_RATIONALES")) {
                String[] rationales = this.getIntent().getStringArrayExtra("EXTRA_RATIONALES");
                this.showRationales(neededPermssions, rationales);
            }
        } else if (neededPermssions != null && neededPermssions.length != 0) {
            Log.d("PermissionReqActivity", "Requesting permissions");
            // The answer arrives in onRequestPermissionsResult with this same code 42.
            ActivityCompat.requestPermissions(this, neededPermssions, 42);
        } else {
            Log.d("PermissionReqActivity", "No permissions requested");
            this.finish();
        }
    }
    
    /**
     * Pairs results with permissions by index, sized by grantResults. Example: permissions [A, B]
     * with results [GRANTED, DENIED] gives granted [A] and denied [B]. An empty result array still
     * sends the result intent, with two empty lists. Finishing without a transition avoids
     * animating this invisible step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Collection grantedPermissionList = new ArrayList();
            Collection deniedPermissionList = new ArrayList();
            int i = 0;

            for(int size = grantResults.length; i < size; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissionList.add(permissions[i]);
                } else {
                    deniedPermissionList.add(permissions[i]);
                }
            }

            Intent resultIntent = this.getIntent().getParcelableExtra("EXTRA_RESULT_INTENT");
            if (resultIntent == null) {
                Log.d("PermissionReqActivity", "No callback");
            } else {
                // Extras go on the intent before it is wrapped; on API 23+ the PendingIntent is
                // immutable, and send() supplies no fill-in intent.
                resultIntent.putExtra("EXTRA_PERMISSIONS_GRANTED", (String[])grantedPermissionList.toArray(new String[0]));
                resultIntent.putExtra("EXTRA_PERMISSIONS_DENIED", (String[])deniedPermissionList.toArray(new String[0]));
                PendingIntent pendingIntent = this.createPendingIntent(resultIntent, this);
                if (pendingIntent != null) {
                    pendingIntent.send();
                }
            }

            this.finish();
            this.overridePendingTransition(0, 0);
        } catch (PendingIntent.CanceledException e) {
            throw sneakyThrow(e);
        }
    }

    // Static form of Companion.requestPermissions, as Kotlin's @JvmStatic gives it, for the callers
    public static final void requestPermissions(Context context, Intent resultIntent, Intent cancelIntent,
                                                String[] neededPermissions, String rational,
                                                String[] rationals, boolean isFromOutsideActivityContext) {
        // Gives Java callers a static entry point; the behaviour is entirely the companion's.
        companion.requestPermissions(context, resultIntent, cancelIntent, neededPermissions, rational,
                rationals, isFromOutsideActivityContext);
    }

    // Rethrows a checked exception without declaring it, as Kotlin code does
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op, so the original checked exception propagates
        // undeclared. The RuntimeException return type lets callers write "throw sneakyThrow(e)"
        // to satisfy flow analysis.
        throw (T) thrown;
    }
    
    public static final class Companion {
        private Companion() {}

        // Applies Kotlin default arguments; set bits of mask mark parameters left out
        public static void requestPermissionsWithDefaults(Companion companion, Context context, Intent resultIntent,
                                                          Intent cancelIntent, String[] neededPermissions,
                                                          String rational, String[] rationals,
                                                          boolean isFromOutsideActivityContext, int mask,
                                                          Object marker) {
            // Bit 4 clears cancelIntent, 0x10 clears rational and 0x20 clears rationals; other
            // arguments pass through unchanged. Example: mask 0x34 nulls all three.
            companion.requestPermissions(context, resultIntent, (mask & 4) != 0 ? null : cancelIntent,
                    neededPermissions, (mask & 0x10) != 0 ? null : rational,
                    (mask & 0x20) != 0 ? null : rationals, isFromOutsideActivityContext);
        }

        /**
         * Packs the arguments into an explicit intent for this activity; onCreate and
         * onRequestPermissionsResult read them back under the same extra keys.
         */
        public final void requestPermissions(Context context, Intent resultIntent, Intent cancelIntent,
                                             String[] neededPermissions, String rational,
                                             String[] rationals, boolean isFromOutsideActivityContext) {
            Log.d("PermissionReqActivity", "requestPermissions: neededPermissions =  [" + neededPermissions + "], isFromOutsideActivityContext = [" + isFromOutsideActivityContext + "], rational = [" + rational + "], rationals = [" + rationals + "]");
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.putExtra("EXTRA_PERMISSIONS_NEEDED", neededPermissions);
            if (isFromOutsideActivityContext) {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (rational != null) {
                intent.putExtra("EXTRA_RATIONALE", rational);
            }

            if (rationals != null) {
                intent.putExtra("EXTRA_RATIONALES", rationals);
            }

            // Stored even when null; onRequestPermissionsResult then logs "No callback" and sends
            // nothing.
            intent.putExtra("EXTRA_RESULT_INTENT", resultIntent);
            if (cancelIntent != null) {
                intent.putExtra("EXTRA_CANCEL_INTENT", cancelIntent);
            }

            context.startActivity(intent);
        }
    }
}
