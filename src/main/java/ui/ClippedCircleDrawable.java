/*
 * Draws a wrapped drawable clipped to a circle of the given diameter, centered on the current
 * bounds. Bounds, alpha and color filter are forwarded to the wrapped drawable.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class ClippedCircleDrawable extends Drawable {
    public final Path clipPath;
    public final Drawable drawable;
    private float offsetX;
    private float offsetY;

    public ClippedCircleDrawable(Drawable drawable, float diameter) {
        Intrinsics.checkNotNullParameter(drawable, "drawable");
        this.drawable = drawable;
        Path path = new Path();
        // The circle starts at the origin with radius diameter / 2, and onBoundsChange moves it
        // into place.
        path.addCircle(0.0f, 0.0f, diameter / 2.0f, Path.Direction.CW);
        this.clipPath = path;
    }

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        canvas.clipPath(this.clipPath);
        this.drawable.draw(canvas);
    }

    @Override
    public final int getOpacity() {
        return this.drawable.getOpacity();
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        Intrinsics.checkNotNullParameter(rect, "bounds");
        super.onBoundsChange(rect);
        this.drawable.setBounds(rect);
        // Move the circle from its previous center to the new bounds center
        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();
        // offsetX and offsetY hold the last center, starting at 0, so the path shifts by the
        // difference. Bounds 0,0,100,100 move it by 50,50, then 20,0,120,100 move it by 20,0.
        this.clipPath.offset(centerX - this.offsetX, centerY - this.offsetY);
        this.offsetX = centerX;
        this.offsetY = centerY;
    }

    @Override
    public final void setAlpha(int alpha) {
        this.drawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.drawable.setColorFilter(colorFilter);
    }
}
