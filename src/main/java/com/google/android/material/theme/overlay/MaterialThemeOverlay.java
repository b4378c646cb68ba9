package com.google.android.material.theme.a;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class a_2 {
    private static final int[] a = {android.R.attr.theme, R.attr.theme};
    private static final int[] b_4 = {R.attr.materialThemeOverlay};

    /**
     * Reads two attributes in the order of array a. Returns the first resource id, or the second
     * when the first is 0. Returns 0 when neither is set.
     */
    private static int a(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, a);
        int i = typedArray.getResourceId(0, 0);
        int j = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        if (i == 0) {
            i = j;
        }
        return i;
    }

    /**
     * Resolves the single attribute in b_4 through the given default style attribute and resource.
     * Returns 0 when nothing supplies it.
     */
    private static int b(
            Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, b_4, defStyleAttr, defStyleRes);
        defStyleAttr = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return defStyleAttr;
    }

    // Wraps the context with the overlay style resolved from the attributes,
    // unless it is already wrapped with that style, and reapplies the view's own theme.
    public static Context c(
            Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int i = b(context, attributeSet, defStyleAttr, defStyleRes);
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
            defStyleAttr = a(context, attributeSet);
            if (defStyleAttr != 0) {
                contextThemeWrapper.getTheme().applyStyle(defStyleAttr, true);
            }
            return contextThemeWrapper;
        }
        return context;
    }
}
