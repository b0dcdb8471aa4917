package com.torsavo.pass.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * The float button's icon, with a red badge dot at its top-right corner while the badge is visible.
 */
public class FloatIconView extends ImageView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean badgeVisible;

    public FloatIconView(Context context) {
        super(context);
        badgePaint.setColor(Color.RED);
    }

    /**
     * Shows or hides the badge dot; the icon itself stays.
     */
    public void setBadgeVisible(boolean visible) {
        badgeVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeVisible) {
            float radius = getWidth() / 8f;
            canvas.drawCircle(getWidth() - radius, radius, radius, badgePaint);
        }
    }
}
