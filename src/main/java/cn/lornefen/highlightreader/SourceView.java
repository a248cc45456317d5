/*
 * Shows a photo scaled to the view's width with its aspect ratio kept, then outlines one polygon
 * on it. The polygon's points are given in source-image pixels and are mapped onto the view.
 */
package cn.lornefen.highlightreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;

final class SourceView extends View {
    private final Bitmap bitmap; private final JSONArray polygon; private final int sourceWidth;
    private final int sourceHeight; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    SourceView(Context context, Bitmap bitmap, JSONArray polygon, int sourceWidth, int sourceHeight) {
        super(context); this.bitmap = bitmap; this.polygon = polygon; this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight; setContentDescription("来源照片及该单词的高亮位置");
    }
    /**
     * Height follows the bitmap's aspect ratio; for example, a 4000×3000 bitmap at width 1080 gets
     * 810, never less than 1.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec); setMeasuredDimension(width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()));
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        // Scale polygon points from source image coordinates to view coordinates
        Path path = new Path();
        for (int i = 0; i < polygon.length(); i++) {
            JSONArray point = polygon.optJSONArray(i);
            // Points are scaled by sourceWidth and sourceHeight rather than the bitmap's size, so
            // x = 2000 with sourceWidth 4000 in a 1080-wide view lands at 540.
            float x = (float) point.optDouble(0) * getWidth() / sourceWidth;
            float y = (float) point.optDouble(1) * getHeight() / sourceHeight;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        // close joins the last point back to the first, and the outline is 3 dp wide whatever the
        // screen density.
        path.close(); paint.setColor(Color.rgb(113, 53, 192)); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density); canvas.drawPath(path, paint);
        // Resets the shared paint to fill so the next onDraw starts with the style it began with.
        paint.setStyle(Paint.Style.FILL);
    }
}
