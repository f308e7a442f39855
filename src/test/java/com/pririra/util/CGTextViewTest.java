/*
 * Robolectric tests of CGTextView paging. Each view is laid out 400 pixels wide with a height
 * given in line heights, drawn into RecordingCanvas, which keeps each drawText string instead of
 * rendering it, and the main looper clock is advanced to make pages turn. The tests check which
 * lines make up a page, when a page turns, wrap-around, re-layout, and line spacing.
 */
package com.pririra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CGTextViewTest {

    /** Keeps the lines that a draw writes. */
    static class RecordingCanvas extends Canvas {
        /**
         * Strings in the order they were drawn; the view's own draw fills this list.
         */
        final List<String> lines = new ArrayList<String>();
        /**
         * The y of the last recorded line, used to check that text stays inside the view.
         */
        float lastBaseline;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only this String overload with x and y is recorded.
            lines.add(text);
            lastBaseline = y;
        }
    }

    private static List<String> draw(CGTextView view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.lines;
    }

    private static void size(CGTextView view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, height);
    }

    @Test
    public void pagesTextToItsHeightAndTurnsOnlyAfterTheInterval() {
        CGTextView view = new CGTextView(RuntimeEnvironment.getApplication());
        view.setText("line 1\nline 2\nline 3\nline 4\nline 5\nline 6\nline 7");
        // Exactly three line heights, so seven lines fill pages of 3, 3 and 1.
        int height = 3 * view.getLineHeight();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, height);
        // With an interval of 2 the page turns every 2000 ms of looper time.
        view.setAutoPageScroll(true, 2);

        assertEquals(List.of("line 1", "line 2", "line 3"), draw(view));
        // After 1900 ms the first page is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(List.of("line 1", "line 2", "line 3"), draw(view));

        // The clock is now at 3900 ms, past the 2000 ms turn. The later steps reach 5900 ms and
        // 7900 ms, showing the third page and then the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("line 4", "line 5", "line 6"), draw(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("line 7"), draw(view));
        // Three pages: the next turn wraps to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("line 1", "line 2", "line 3"), draw(view));
    }

    @Test
    public void shortHeightsFewerPagesAndLineSpacingKeepTheTextDrawable() {
        CGTextView view = new CGTextView(RuntimeEnvironment.getApplication());
        view.setText("line 1\nline 2\nline 3\nline 4");
        // Less than one line high: a line a page.
        size(view, view.getLineHeight() / 2);
        view.setAutoPageScroll(true, 1);
        assertEquals(List.of("line 1"), draw(view));
        for (int turn = 0; turn < 3; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            draw(view);
        }
        assertEquals(List.of("line 4"), draw(view));
        // Taller now: one page, shown from the start.
        size(view, 8 * view.getLineHeight());
        assertEquals(List.of("line 1", "line 2", "line 3", "line 4"), draw(view));

        // Extra line spacing is in the line height once: three lines fit three line heights.
        view.setAutoPageScroll(false, 0);
        // This adds 20 pixels to each line, with the spacing multiplier left at 1.
        view.setLineSpacing(20, 1);
        view.setText("line 1\nline 2\nline 3");
        size(view, 3 * view.getLineHeight());
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        assertEquals(List.of("line 1", "line 2", "line 3"), canvas.lines);
        // The third baseline must lie within three line heights, so the last line is not pushed
        // below the view.
        assertTrue(canvas.lastBaseline <= 3 * view.getLineHeight());
    }
}
