// Stand-in for CustomGauge of the customgauge library, which is not served. Only the members the
// app uses: a View that draws the value given to setValue, on a 0..1000 scale, as an arc.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int value;

    public CustomGauge(Context context)
    {
        super(context);
    }

    public CustomGauge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setValue(int value)
    {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        rect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);

        paint.setColor(Color.LTGRAY);
        canvas.drawArc(rect, 135, 270, false, paint);
        paint.setColor(Color.rgb(0x90, 0xC7, 0x40));
        canvas.drawArc(rect, 135, 270 * Math.max(0, Math.min(value, 1000)) / 1000f, false, paint);
    }
}
