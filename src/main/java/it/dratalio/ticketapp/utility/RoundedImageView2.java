/*
 * Clips the picture to a rounded rectangle the size of the view before ImageView draws it, so its
 * corners are cut off. The corner radius is fixed when the view is constructed.
 */
package it.dratalio.ticketapp.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn with rounded corners (the offer thumbnail of a list row).
 */
public class RoundedImageView2 extends ImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundedImageView2(Context context) {
        this(context, null);
    }

    public RoundedImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 8 dp converted to pixels: at density 2.0 the corners get a 16 px radius.
        radius = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip path is rebuilt on every draw from the current width and height, so it follows
        // any resize.
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
