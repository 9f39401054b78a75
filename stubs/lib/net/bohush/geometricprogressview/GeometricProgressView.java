// Stands in for net.bohush.geometricprogressview.GeometricProgressView (not served): a plain progress
// view that layouts can inflate. It draws one filled circle in the theme's primary colour, not animated.
package net.bohush.geometricprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GeometricProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GeometricProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue primary = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        paint.setColor(primary.data);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
