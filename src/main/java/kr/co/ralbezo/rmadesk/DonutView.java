package kr.co.ralbezo.rmadesk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 값 목록을 COLORS 순서의 도넛(링) 차트로 그린다. */
class DonutView extends View {
    static final int[] COLORS = {0xFF3B5BDB, 0xFFF08C00, 0xFF2F9E44, 0xFFE03131, 0xFF7048E8,
            0xFF1098AD, 0xFFD6336C, 0xFF868E96};

    private final List<Integer> values = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    DonutView(Context c) {
        super(c);
        paint.setStyle(Paint.Style.STROKE);
    }

    void setValues(List<Integer> v) {
        values.clear();
        values.addAll(v);
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        int size = Ui.dp(getContext(), 110);
        setMeasuredDimension(size, size);
    }

    @Override protected void onDraw(Canvas canvas) {
        float stroke = Ui.dp(getContext(), 18);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        int total = 0;
        for (int v : values) total += v;
        if (total == 0) {   // 값이 없으면 회색 링
            paint.setColor(0xFFE9ECEF);
            canvas.drawArc(oval, 0, 360, false, paint);
            return;
        }
        float start = -90;
        for (int i = 0; i < values.size(); i++) {
            float sweep = values.get(i) * 360f / total;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
