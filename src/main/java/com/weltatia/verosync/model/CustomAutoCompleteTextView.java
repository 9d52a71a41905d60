/*
 * An AutoCompleteTextView that tells a Refreshable listener when the user presses backspace on a
 * field that is already empty. It wraps the keyboard's input connection and watches both ways a
 * keyboard can delete, a deleteSurroundingText call and a DEL key event; in either case the
 * listener runs first and the delete is still passed on.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView
{
    /**
     * Optional; while it is null, backspace on an empty field does nothing beyond the normal
     * delete.
     */
    Refreshable listener = null;
    Context context;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        this.context = context;
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Wrapping with mutable true allows the wrapper's target to be replaced later; every call
        // the wrapper does not override goes straight to the original connection.
        return new FilteredInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public void setOnFilteredKeyListener(Refreshable listener) {
        this.listener = listener;
    }

    private class FilteredInputConnection extends InputConnectionWrapper
    {
        public FilteredInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }


        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {

            // getText here is the enclosing view's text, read before the delete runs, so a
            // one-character backward delete on an empty field counts as backspace on empty.
            String text = getText().toString();
            if (text == null)
                text = "";

            if ((beforeLength == 1) && (afterLength == 0) && (text.length() == 0))
            {
                if (listener != null)
                    listener.refresh();
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {

            // Only the key press is checked, not the release, so one DEL keystroke triggers at
            // most one refresh.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_DEL))
            {

                String text = getText().toString();

                if (text == null)
                    text = "";

                if (text.length() == 0)
                {
                    if (listener != null)
                        listener.refresh();
                }
            }

            return super.sendKeyEvent(event);
        }
    }

}
