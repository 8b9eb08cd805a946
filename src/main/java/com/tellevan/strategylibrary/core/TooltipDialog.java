/*
 * Shows a content view in a dialog without a title, placed at a screen point, and closes it on a
 * touch outside. Callers set the location and gravity before show(), which measures the content at
 * its natural size and places the window from the top-left corner. Gravity 0 puts the content's
 * bottom edge at the point; any other value puts its top edge there.
 */
package com.tellevan.strategylibrary.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** a small window holding a layout, shown above (gravity 0) or below (gravity 1) a screen point */
public class TooltipDialog extends Dialog {
    private final View content;
    private int gravity = 0;
    private int[] location = {0, 0};

    public TooltipDialog(Context context, View content) {
        super(context);
        this.content = content;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }

    public static TooltipDialog getToolTipCommon(Context context, View content) {
        return new TooltipDialog(context, content);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setLocation(int[] location) {
        this.location = location;
    }

    public void setBackgroundColor(int color) {
        content.setBackgroundColor(color);
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the content's own background visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = location[0];
            // With gravity 0, a point at y 300 and content 120 high give y 180; a point at y 50 is
            // clamped to 0.
            lp.y = gravity == 0 ? Math.max(0, location[1] - content.getMeasuredHeight()) : location[1];
            window.setAttributes(lp);
        }
        super.show();
    }
}
