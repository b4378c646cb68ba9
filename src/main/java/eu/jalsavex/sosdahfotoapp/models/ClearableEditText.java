/*
 * EditText that shows a clear icon in its right drawable slot while it is enabled and holds text.
 * Lifting a finger over that icon empties the field. A TextWatcher keeps the icon in step with the
 * text and forwards each change to an optional TextChangeListener set through
 * setTextChangedListener().
 */
package eu.jalsavex.sosdahfotoapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import eu.jalsavex.sosdahfotoapp.R;

public class ClearableEditText extends androidx.appcompat.widget.AppCompatEditText {

    TextChangeListener textChangeListener = null;
    Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Index 2 is the right drawable in the left, top, right, bottom order; the other three are
     * kept as they are.
     */
    void showClearIcon() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], clearIcon, this.getCompoundDrawables()[3]);
    }

    void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearIcon = getResources().getDrawable(R.drawable.selector_clearableedittext, getContext().getTheme());
        }
        else {
            clearIcon = getResources().getDrawable(R.drawable.selector_clearableedittext);
        }

        if (clearIcon != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so without this the icon
            // would have zero size.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        updateClearIcon();

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Runs for every touch event, not only for the release.
                ClearableEditText.this.performClick();
                EditText et = ClearableEditText.this;
                // A release over the clear icon at the right edge empties the field
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((et.getCompoundDrawables()[2] != null)) {
                        float x = event.getX();
                        int b = et.getWidth() - et.getPaddingRight();
                        int a = clearIcon.getIntrinsicWidth();
                        // Example: width 500, right padding 20 and icon width 48 give b = 480, so
                        // a release at any x above 432 clears the field.
                        if (x > b-a) {
                            // The emptied text also fires onTextChanged, which hides the icon and
                            // notifies the listener.
                            et.setText("");
                            hideClearIcon();
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, for focus and cursor
                // placement.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int textLength, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateClearIcon();
                TextChangeListener listener = textChangeListener;
                if (listener != null) {
                    listener.onTextChanged(text, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    void updateClearIcon() {
        // A disabled field never shows the icon, even when it holds text.
        if (isEnabled() && !getText().toString().equals("")) {
            showClearIcon();
        }
        else{
            hideClearIcon();
        }

    }

    void hideClearIcon() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], null, this.getCompoundDrawables()[3]);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the icon in step when the field is enabled or disabled after creation.
        updateClearIcon();
    }

    public void setTextChangedListener(TextChangeListener listener) {
        textChangeListener = listener;
    }
}
