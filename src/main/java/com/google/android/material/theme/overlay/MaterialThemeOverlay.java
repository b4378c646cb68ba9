package com.google.android.material.theme.overlay;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    /**
     * Reads android:theme, then theme. Returns the first resource id, or the second
     * when the first is 0. Returns 0 when neither is set.
     */
    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, ANDROID_THEME_OVERLAY_ATTRS);
        int i = typedArray.getResourceId(0, 0);
        int j = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        if (i == 0) {
            i = j;
        }
        return i;
    }

    /**
     * Resolves materialThemeOverlay through the given default style attribute and resource.
     * Returns 0 when nothing supplies it.
     */
    private static int obtainMaterialThemeOverlayId(
            Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        defStyleAttr = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return defStyleAttr;
    }

    // Wraps the context with the overlay style resolved from the attributes,
    // unless it is already wrapped with that style, and reapplies the view's own theme.
    public static Context wrap(
            Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int i = obtainMaterialThemeOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        boolean isWrapper = context instanceof ContextThemeWrapper;
        boolean alreadyWrapped = false;
        if ((isWrapper) && (((ContextThemeWrapper) context).getThemeResId() == i)) {
            alreadyWrapped = true;
        }
        // An id of 0 means no overlay was found, so the context is returned unchanged.
        if ((i != 0) && (!alreadyWrapped)) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, i);
            // This reads from the original context, not the new one. Applying with force true lets
            // the view's own theme override the overlay's values.
            defStyleAttr = obtainAndroidThemeOverlayId(context, attributeSet);
            if (defStyleAttr != 0) {
                contextThemeWrapper.getTheme().applyStyle(defStyleAttr, true);
            }
            return contextThemeWrapper;
        }
        return context;
    }
}
