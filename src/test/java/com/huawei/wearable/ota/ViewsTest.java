/*
 * Tests CircularBeadProgressBar's drawing and MyTextView's line wrapping. laidOut gives a view an
 * exact size by measuring with EXACTLY specs and laying it out at the origin. drawnProgressEnd
 * draws the bar on a 200 by 20 bitmap and reads back the round rects recorded by Robolectric's
 * legacy canvas shadow: first the track, then the progress shape, whose right edge it returns.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.wearable.ota.util.CircularBeadProgressBar;
import com.huawei.wearable.ota.util.MyTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The two views. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Returns the same view so the call can wrap a constructor.
     */
    private static <T extends View> T laidOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Draws the bar; gives the right edge of its progress shape over the 200-wide track. */
    private static float drawnProgressEnd(CircularBeadProgressBar bar) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Exactly two round rects, in this order: track first, then progress.
        assertEquals(2, drawn.getRoundRectPaintHistoryCount());
        ShadowCanvas.RoundRectPaintHistoryEvent track = drawn.getDrawnRoundRect(0);
        assertEquals(new RectF(0, 0, 200, 20), track.rect);
        // A corner radius of 10, half the bar's 20-pixel height.
        assertEquals(10f, track.rx, 0f);
        ShadowCanvas.RoundRectPaintHistoryEvent progress = drawn.getDrawnRoundRect(1);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.progress_bar_color),
                progress.paint.getColor());
        // The progress shape is always the full 200 wide; progress moves its right edge, so 25
        // gives 50, 150 is clamped to 200 and -5 to 0.
        assertEquals(200f, progress.rect.width(), 0f);
        return progress.rect.right;
    }

    @Test
    public void progressBarClampsAndDrawsItsProgress() {
        CircularBeadProgressBar bar = laidOut(new CircularBeadProgressBar(RuntimeEnvironment.getApplication()), 200,
                20);
        bar.setProgress(25);
        assertEquals(50f, drawnProgressEnd(bar), 0f);
        bar.setProgress(150);
        assertEquals(200f, drawnProgressEnd(bar), 0f);
        bar.setProgress(-5);
        assertEquals(0f, drawnProgressEnd(bar), 0f);
    }

    @Test
    public void adaptiveTextWrapsToTheWidthAndKeepsLineBreaks() {
        MyTextView view = new MyTextView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setPadding(0, 0, 0, 0);
        // With no padding the width is 4.5 times the width of "m", truncated to int, so four m fit
        // on a line and nine wrap into 4, 4 and 1.
        float charWidth = view.getPaint().measureText("m");
        laidOut(view, (int) (charWidth * 4.5f), 100);
        view.setAdaptiveText("mmmmmmmmm");
        assertEquals("mmmm\nmmmm\nm", view.getText().toString());

        laidOut(view, 1000, 100);
        // In a 1000-pixel-wide view both lines fit, and the existing line break is kept rather
        // than doubled or removed.
        view.setAdaptiveText("a\nb");
        assertEquals("a\nb", view.getText().toString());
    }
}
