// Stands in for net.bohush.geometricprogressview.GeometricProgressView (not served): a plain progress
// view that layouts can inflate.
package net.bohush.geometricprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GeometricProgressView extends View {
    public GeometricProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
