package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.example.bits_conductor.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shared helpers for the navigation drawer's shell chrome:
 *
 * <ul>
 *   <li>Copyright footer — the year is taken from the device clock at call
 *       time, and the application version is appended.
 *   <li>Collapsible drawer sections — each section label tagged
 *       {@link #SECTION_TAG} becomes a tap-to-collapse header. Expansion state
 *       is remembered per host.
 * </ul>
 */
public final class NavDrawerUi {

    /**
     * One preferences file serves every host. Keys are namespaced by persistKey.
     */
    private static final String PREFS_NAME = "bits_nav_sections";

    /**
     * Tag carried by every drawer section-label {@link TextView}. Collapsing
     * keys on this tag.
     */
    public static final String SECTION_TAG = "nav_section";

    private NavDrawerUi() {
    }

    /** App name on the first footer line. */
    public static final String APP_NAME = "PERJODA PAO";

    /**
     * Version + year line shown under the drawer navigation. No side effects.
     */
    public static String footerText(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Unreachable for our own package; omit the version rather than crash.
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return APP_NAME + (versionName != null ? "  v" + versionName : "")
                + "\nCopyright © " + year + ". All rights reserved.";
    }

    /**
     * Turn the drawer's section {@code TextView}s into tap-to-collapse headers.
     * Call once the content view is inflated; labels are found by
     * {@link #SECTION_TAG}.
     *
     * @param root       the view tree holding the drawer (the navigation view)
     * @param persistKey a namespace for stored state, so each host
     *                   remembers its own expansions
     */
    public static void bindCollapsibleSections(ViewGroup root, String persistKey) {
        // Labels are gathered before any wrapping, so moving children into bodies cannot change
        // which labels get processed.
        List<TextView> labels = new ArrayList<>();
        collectLabels(root, labels);
        SharedPreferences prefs = root.getContext().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        for (TextView label : labels) {
            ViewGroup parent = (ViewGroup) label.getParent();
            LinearLayout body = wrapSectionBody(parent, label);
            if (body == null) {
                continue; // nothing follows this label before the next section/leaf
            }

            // The key uses the label text, e.g. "main:Tickets". Renaming a label loses its saved
            // state, and two labels with the same text share one state.
            String stateKey = persistKey + ":" + label.getText();
            // Default expanded (false = "not collapsed").
            boolean collapsed = prefs.getBoolean(stateKey, false);
            setExpanded(label, body, !collapsed, false);

            label.setOnClickListener(v -> {
                // The new state comes from the body's current visibility, not from the stored
                // preference.
                boolean willCollapse = body.getVisibility() == View.VISIBLE;
                prefs.edit().putBoolean(stateKey, willCollapse).apply();
                setExpanded(label, body, !willCollapse, true);
            });
        }
    }

    /** Collects every drawer section label under {@code group} in document order. */
    private static void collectLabels(ViewGroup group, List<TextView> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The tag is compared with equals, so it must be exactly this string.
            if (child instanceof TextView && SECTION_TAG.equals(child.getTag())) {
                out.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collectLabels((ViewGroup) child, out);
            }
        }
    }

    /** {@code true} if {@code view} is a subtree containing a section label. */
    private static boolean containsLabel(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        List<TextView> nested = new ArrayList<>();
        collectLabels((ViewGroup) view, nested);
        return !nested.isEmpty();
    }

    /**
     * Moves the children that follow {@code label} (up to the next section label
     * or a subtree containing one) into a fresh {@link LinearLayout}, inserted
     * right after {@code label}, then restyles the label as a tappable row.
     * Returns the body, or {@code null} to leave the section untouched. Child
     * order is preserved by re-adding in sequence.
     */
    private static LinearLayout wrapSectionBody(ViewGroup parent, TextView label) {
        if (!(parent instanceof LinearLayout)) {
            return null; // only LinearLayout parents are wrapped
        }

        int labelIndex = parent.indexOfChild(label);
        List<View> section = new ArrayList<>();
        for (int i = labelIndex + 1; i < parent.getChildCount(); i++) {
            View next = parent.getChildAt(i);
            // Stops at the next label, or at a subtree that contains one, so nested sections stay
            // separate.
            if (SECTION_TAG.equals(next.getTag()) || containsLabel(next)) {
                break; // next section begins; leave the remaining label tree intact
            }
            section.add(next);
        }
        if (section.isEmpty()) {
            return null;
        }

        LinearLayout body = new LinearLayout(parent.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        for (View child : section) {
            // Layout params are taken before removal so each child keeps its sizing inside the
            // body. The body is also a LinearLayout, so the params still fit.
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A view can have only one parent, so it must be removed before addView.
            parent.removeView(child);
            body.addView(child, lp);
        }
        // Only children after the label were removed, so labelIndex still points at the label. The
        // body lands directly below it.
        parent.addView(body, labelIndex + 1,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // Style the label as a tap-friendly header row.
        Context ctx = label.getContext();
        // 36 dp converted to pixels, e.g. 72 px at density 2.0.
        label.setMinHeight(Math.round(36 * ctx.getResources().getDisplayMetrics().density));
        label.setGravity(android.view.Gravity.CENTER_VERTICAL);
        label.setClickable(true);
        label.setFocusable(true);
        TypedValue ripple = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        label.setBackgroundResource(ripple.resourceId);
        ViewCompat.setAccessibilityHeading(label, true);
        return body;
    }

    /**
     * Applies expanded/collapsed state: body visibility, a trailing chevron
     * drawable, the TalkBack state description, and (optionally) an animated
     * reflow. {@code animate} uses a short {@link AutoTransition}; the initial
     * bind passes {@code false} so drawers don't animate open on screen entry.
     */
    private static void setExpanded(TextView label, LinearLayout body, boolean expanded,
                                    boolean animate) {
        if (animate) {
            // Must start before the visibility change so the change is captured. Using the root
            // view animates the siblings that reflow below as well.
            TransitionManager.beginDelayedTransition(
                    (ViewGroup) label.getRootView(),
                    new AutoTransition().setDuration(180));
        }
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);

        // Trailing chevron: down when expanded, right when collapsed.
        Drawable chevron = ContextCompat.getDrawable(label.getContext(),
                expanded ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_right);
        if (chevron != null) {
            chevron.setTint(ContextCompat.getColor(label.getContext(), R.color.nav_text_muted));
        }
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, chevron, null);

        // Gives TalkBack the expanded or collapsed state, since the chevron alone is only visual.
        ViewCompat.setStateDescription(label, expanded ? "Expanded" : "Collapsed");
    }
}
