/*
 * Draws a green rounded bar whose width is the view width scaled by the stored percentage. The
 * percentage starts at 50 until setBatteryPercentage stores a new value and invalidates the view
 * to redraw it.
 */
package app.eldatro.teswear.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.eldatro.teswear.R;

public class BatteryView extends View {

    private Paint mChargePaint;

    private int mBatteryPercentage = 50;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mChargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mChargePaint.setColor(getContext().getColor(R.color.green));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 200 px wide view at 75 gives a bar 150 px wide; dividing by 100f keeps
        // the fraction from truncating to 0.
        canvas.drawRoundRect(0, 0, getWidth() * (mBatteryPercentage / 100f), getHeight(),
                5f, 5f, mChargePaint);
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.mBatteryPercentage = batteryPercentage;
        invalidate();
    }
}
