package com.garvonor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvonor.tasks.ui.FancyItemRenderer;
import com.garvonor.tasks.ui.FancyListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Touches a custom-drawn list (tasks, drawer) as a finger would, and reads what it draws. */
public class Finger {
    private final FancyListView mList;
    private final View mSurface;

    public Finger(FancyListView list) {
        mList = list;
        View child = list.getChildAt(0);
        mSurface = child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(0) : child;
    }

    /** The rows in the order they are drawn, top to bottom. */
    public List<FancyItemRenderer> rows() {
        settle();
        List<FancyItemRenderer> rows = new ArrayList<>();
        for (int i = 0; i < mList.getRenderer().getRendererCount(); i++) rows.add(mList.getRenderer().getRenderer(i));
        rows.sort(Comparator.comparingInt(FancyItemRenderer::getRenderY));
        return rows;
    }

    private int centerY(int row) {
        FancyItemRenderer r = rows().get(row);
        return r.getRenderY() + r.getRowHeight() / 2;
    }

    private void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        mSurface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A horizontal swipe across the row from one fraction of its width to another. */
    public void swipe(int row, float from, float to) {
        int y = centerY(row);
        int w = mSurface.getWidth();
        send(MotionEvent.ACTION_DOWN, w * from, y);
        for (int i = 1; i <= 10; i++) send(MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 10), y);
        send(MotionEvent.ACTION_UP, w * to, y);
        settle();
    }

    public void tap(int row) {
        tapAt(centerY(row));
    }

    public void tapAt(int y) {
        send(MotionEvent.ACTION_DOWN, mSurface.getWidth() / 3f, y);
        send(MotionEvent.ACTION_UP, mSurface.getWidth() / 3f, y);
        settle();
    }

    public void longPress(int row) {
        int y = centerY(row);
        send(MotionEvent.ACTION_DOWN, mSurface.getWidth() / 3f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        send(MotionEvent.ACTION_UP, mSurface.getWidth() / 3f, y);
        settle();
    }

    /** Drags the row by its handle (at the right edge) onto another row's place. */
    public void drag(int row, int toRow) {
        int y = centerY(row);
        int to = centerY(toRow);
        float x = mSurface.getWidth() - 5;
        send(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) send(MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10f);
        send(MotionEvent.ACTION_UP, x, to);
        settle();
    }

    /** Runs the main thread and lets the row animations end, drawing frames as a screen would. */
    public void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            texts(mList);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screen run for a while, drawing its frames (which moves drawers and scrollers). */
    public static void frames(View root, int millis) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** The first text each row draws, top to bottom. */
    public List<String> rowTexts() {
        List<String> out = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mSurface.getWidth()), Math.max(1, mSurface.getHeight()), Bitmap.Config.ARGB_8888);
        for (FancyItemRenderer row : rows()) {
            List<String> texts = new ArrayList<>();
            row.draw(recorder(bitmap, texts));
            if (!texts.isEmpty()) out.add(texts.get(0));
        }
        return out;
    }

    /** The texts a view draws, in drawing order, custom-drawn ones included. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(recorder(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888), texts));
        return texts;
    }

    private static Canvas recorder(Bitmap bitmap, final List<String> texts) {
        return new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
    }
}
