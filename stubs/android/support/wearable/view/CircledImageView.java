// Stand-in for the wearable support library (android.support.wearable.view): an image drawn on
// a filled circle of a settable colour. Only the members that this project calls.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(Context context) {
        super(context);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        _circlePaint.setColor(color);
        invalidate();
    }

    public int getCircleColor() {
        return _circlePaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, _circlePaint);
        super.onDraw(canvas);
    }
}
