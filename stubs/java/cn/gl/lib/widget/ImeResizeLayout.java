package cn.gl.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for cn.gl.lib.widget.ImeResizeLayout (served nowhere): a LinearLayout that tells its
 * listener each time its height changes, as when the soft keyboard (adjustResize) hides or shows:
 * OnResize(BIGGER) when it grew, OnResize(SMALLER) when it shrank. The status flag is the
 * callers' own: it starts false and only setStatus changes it.
 */
public class ImeResizeLayout extends LinearLayout {

    public interface OnResizeListener {
        void OnResize(int resize);
    }

    private static final int BIGGER = 1;
    private static final int SMALLER = 2;

    private OnResizeListener onResizeListener;
    private boolean status;

    public ImeResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // requestFocus() takes the focus off the text fields.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        onResizeListener = listener;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onResizeListener != null && h != oldh) {
            onResizeListener.OnResize(h > oldh ? BIGGER : SMALLER);
        }
    }
}
