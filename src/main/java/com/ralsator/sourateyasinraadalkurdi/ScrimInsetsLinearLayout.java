/*
 * LinearLayout that paints a scrim drawable, read from its styled attributes, over the system
 * window insets. fitSystemWindows stores the insets, enables drawing only when a drawable exists
 * and requests a redraw; draw then renders the children and paints the drawable as four strips
 * along the top, bottom, left and right edges. The drawable's callback points at the view only
 * while it is attached to a window.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A {@link LinearLayout} that draws a scrim drawable over the system window inset areas. */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the ScrimInsetsFrameLayout styleable, so both scrim layouts take the same
        // attribute; setWillNotDraw(true) skips the view's own draw pass until fitSystemWindows
        // enables it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }
        this.scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!(this.insets == null || this.scrimDrawable == null)) {
            // Translating by the scroll offset keeps the strips on the visible edges when content
            // scrolls. Example: width 1080, height 1920, insets top 63, bottom 126, left and right
            // 0 give a top strip of rows 0 to 63 and a bottom strip of rows 1794 to 1920, with
            // zero-wide side strips.
            int save = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);//top inset
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);//bottom inset
            // Side strips run only between the top and bottom strips, so the corners are not
            // painted twice.
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);//left inset
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);//right inset
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        this.insets = new Rect(rect);
        // Drawing is turned on only when there is a drawable to paint; returning true marks the
        // insets as consumed.
        setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Lets an animated or changing drawable request redraws of this view; cleared on
            // detach so the drawable keeps no reference to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
