/*
 * An EditText that offers each key event to an optional listener before the input method receives
 * it. If the listener returns true, the event stops there. Otherwise, or when no listener is set,
 * the normal EditText pre-IME handling runs.
 */
package org.vellenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class ImeInterceptEditText extends EditText {

    private View.OnKeyListener preImeListener;/**< キーイベントリスナ */
    
    public ImeInterceptEditText(Context context) {
        super(context);
    }

    public ImeInterceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeInterceptEditText(Context context, AttributeSet attrs,
            int defStyle) { 
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event ) {
        boolean consumed = false;

        if ( this.preImeListener != null ) {
            consumed = this.preImeListener.onKey( this, keyCode, event );
        }

        // The super call is skipped only when the listener consumed the event.
        return consumed ? true : super.onKeyPreIme( keyCode, event );
    }

    /**
     * Passing null removes the listener and restores plain EditText behaviour.
     */
    public void setOnKeyPreImeListener( View.OnKeyListener listener ) {
        this.preImeListener = listener;
    }
}
