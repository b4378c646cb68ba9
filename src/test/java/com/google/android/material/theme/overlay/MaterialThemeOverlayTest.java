/*
 * Checks wrap on a Material light theme with no attribute set. A style that names an overlay
 * yields a new wrapper on that overlay. Wrapping that wrapper again gives it back, and a button
 * style returns the original context.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {

    @Test
    public void wrapsInTheOverlayThatTheStyleNamesOnce() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        Context wrapped = MaterialThemeOverlay.wrap(context, null, 0, R.style.Widget_Design_TextInputLayout);
        assertNotSame(context, wrapped);
        assertEquals(R.style.ThemeOverlay_Design_TextInputEditText, ((ContextThemeWrapper) wrapped).getThemeResId());

        // The wrapper's theme id already equals the resolved overlay id, so wrap hands the same
        // object back instead of nesting another wrapper.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, null, 0, R.style.Widget_Design_TextInputLayout));
        assertSame(context, MaterialThemeOverlay.wrap(context, null, 0, R.style.Widget_MaterialComponents_Button));
    }
}
