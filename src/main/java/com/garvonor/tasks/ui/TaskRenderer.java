/*
 * Draws one task row in a hand-drawn list and turns swipes and presses on it into changes to the
 * task. The owner sets the public fields (title, dueDate, depth, completed and so on) and then
 * calls notifyUpdate, which reads preferences and the theme, picks icons, formats the due text,
 * splits the title into one or two lines and sets the target row height. onDrawItem paints each
 * frame only from those cached values and from the RenderAnimation values. Swipes reach
 * onActionSlide and onCancelAction, which move those animations. onLeftAction, onRightAction and
 * onSinglePress read or change the task under the account's dataSync lock and then notify the list
 * renderer.
 */
package com.garvonor.tasks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.Snackbar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garvonor.tasks.App;
import com.garvonor.tasks.IguanaData;
import com.garvonor.tasks.PersistentNotificationManager;
import com.garvonor.tasks.R;
import com.garvonor.tasks.ReminderManager;
import com.garvonor.tasks.TaskData;
import com.garvonor.tasks.TaskEditActivity;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.themes.Theme;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

public class TaskRenderer extends FancyItemRenderer {

    /**
     * Grey overlay for completed rows, drawn over the themed background with its alpha scaled by
     * mCompletedTransition.
     */
    private final Drawable mCompletedBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFFBDBDBD, 0xFFABABAB });
    private final Drawable mCompleteBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFF22C12A, 0xFF129D19 });
    private final Drawable mDeleteBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFFC92121, 0xFF8C1A1A });

    /**
     * Sizes come from each drawable's intrinsic width, and the half sizes centre an icon on the
     * row's middle line.
     */
    private Drawable mCompleteDrawable;
    private int mCompleteSize;
    private int mCompleteHalfSize;

    private Drawable mDeleteDrawable;
    private int mDeleteSize;
    private int mDeleteHalfSize;

    /**
     * The due and reminder icons are drawn 2dp smaller than their intrinsic width.
     */
    private Drawable mDueDrawable;
    private int mDueSize;
    private int mDueHalfSize;

    private Drawable mReminderDrawable;
    private int mReminderSize;
    private int mReminderHalfSize;

    private Drawable mRepeatDrawable;
    private int mRepeatSize;
    private int mRepeatHalfSize;

    private Paint mNotesIndicatorPaint;

    private Paint m3DEffectTopPaint;
    private Paint m3DEffectBottomPaint;
    private Paint mCompleteBackgroundPaint;
    private Paint mDeleteBackgroundPaint;
    private Paint mInsetPaint;

    private TextPaint mSubTextPaint;

    /**
     * These hold the current swipe fraction on each side; onDrawItem only tests them for being
     * above zero before it fills the strip the swipe uncovers.
     */
    private RenderAnimation mCompleteTransition;
    private RenderAnimation mDeleteTransition;

    /**
     * Icon alphas run from 0 to 255, and onDrawItem caps them at 255 before use.
     */
    private RenderAnimation mCompleteIconAlpha;
    private RenderAnimation mDeleteIconAlpha;

    /**
     * Runs to 1 when the task is completed and to 0 otherwise; it fades in the grey overlay and
     * grows the strike-through line.
     */
    private RenderAnimation mCompletedTransition;

    /**
     * Animated indent width, equal to depth times 15dp, which shifts the text and icons right and
     * sets the width of the inset bar.
     */
    private RenderAnimation mInsetX;

    public String id;
    public String listId;

    public boolean completed;

    public int depth;

    public Calendar dueDate;
    public boolean dueTimeSet;
    public int dueHour;
    public int dueMinute;

    public boolean hasNotes;

    public boolean reminder;
    public boolean repeats;

    /**
     * -1 means no override, so getLogicalPosition falls back to mPosition; the result picks the
     * theme background.
     */
    public int logicalPositionOverride = -1;

    private boolean mOptShowDueDates;
    private boolean mOptShowNotesIndicator;

    public String firstLine = "";
    public String secondLine = "";
    public boolean hasSecondLine = false;
    /**
     * Stays false until the first title layout, so the first row-height change is applied at once
     * instead of animated.
     */
    public boolean hasUpdatedYet = false;

    /**
     * The due text is cached with its width, measured with mSubTextPaint, and the width advances
     * the x position of the reminder icon.
     */
    public String dueDateText = "";
    public int dueDateTextWidth = 0;

    public String repeatText = "";
    public int repeatTextWidth = 0;

    public String title;

    private Preferences mPrefs;

    public TaskRenderer(FancyListSurface listSurface, FancyListRenderer listRenderer) {
        super(listSurface, listRenderer);

        mPrefs = new Preferences(mListSurface.getContext());

        Resources res = App.singleton.getResources();

        mCompleteDrawable = res.getDrawable(R.drawable.task_complete);
        mCompleteSize = mCompleteDrawable.getIntrinsicWidth();
        mCompleteHalfSize = mCompleteSize / 2;

        mDeleteDrawable = res.getDrawable(R.drawable.task_delete);
        mDeleteSize = mDeleteDrawable.getIntrinsicWidth();
        mDeleteHalfSize = mDeleteSize / 2;

        mDueDrawable = res.getDrawable(R.drawable.ic_due);
        mDueSize = mDueDrawable.getIntrinsicWidth() - Utils.dp(2);
        mDueHalfSize = mDueSize / 2;

        mReminderDrawable = res.getDrawable(R.drawable.ic_reminder);
        mReminderSize = mReminderDrawable.getIntrinsicWidth() - Utils.dp(2);
        mReminderHalfSize = mReminderSize / 2;

        mRepeatDrawable = res.getDrawable(R.drawable.ic_repeat);
        mRepeatSize = mDueDrawable.getIntrinsicWidth();
        mRepeatHalfSize = mDueSize / 2;

        mNotesIndicatorPaint = new Paint();
        mNotesIndicatorPaint.setColor(0x99FFFFFF);
        mNotesIndicatorPaint.setStyle(Paint.Style.FILL);

        m3DEffectTopPaint = new Paint();
        m3DEffectTopPaint.setColor(0x33FFFFFF);
        m3DEffectTopPaint.setStyle(Paint.Style.STROKE);
        m3DEffectTopPaint.setStrokeWidth(Utils.dp(1));

        m3DEffectBottomPaint = new Paint();
        m3DEffectBottomPaint.setColor(0x33000000);
        m3DEffectBottomPaint.setStyle(Paint.Style.STROKE);
        m3DEffectBottomPaint.setStrokeWidth(Utils.dp(1));

        mCompleteBackgroundPaint = new Paint();
        mCompleteBackgroundPaint.setColor(0xFF35CD5C);
        mCompleteBackgroundPaint.setStyle(Paint.Style.FILL);

        mDeleteBackgroundPaint = new Paint();
        mDeleteBackgroundPaint.setColor(0xFFCB2D2D);
        mDeleteBackgroundPaint.setStyle(Paint.Style.FILL);

        mInsetPaint = new Paint();
        mInsetPaint.setColor(0x33000000);
        mInsetPaint.setStyle(Paint.Style.FILL);

        // The sub-text paint copies mTextPaint and is 4dp smaller; notifyUpdate keeps the same 4dp
        // gap when the font size preference changes.
        mSubTextPaint = new TextPaint(mTextPaint);
        mSubTextPaint.setTextSize(mSubTextPaint.getTextSize() - Utils.dp(4));

        // The animations share mRenderCallback, and setTo gives them targets later, from the swipe
        // handlers and notifyUpdate.
        mCompleteTransition = new RenderAnimation(mRenderCallback, 0, 0, 0);
        mDeleteTransition = new RenderAnimation(mRenderCallback, 0, 0, 0);

        mCompleteIconAlpha =  new RenderAnimation(mRenderCallback, 0, 0, 0);
        mDeleteIconAlpha = new RenderAnimation(mRenderCallback, 0, 0, 0);

        mCompletedTransition = new RenderAnimation(mRenderCallback, 0, 0, 0);

        mInsetX = new RenderAnimation(mRenderCallback, 0, 0, 0);
    }

    /**
     * Paints in layers inside a clip to the row: the swipe strips, the themed background, the
     * completed overlay, the touch highlight, edge lines, the inset bar, the text with its
     * strike-through, then the icons. Example: at containerX = 120 the row body spans 120 to
     * 120+mWidth, the clip hides whatever lies past mWidth, and the green strip fills 0 to 120.
     */
    @Override
    protected void onDrawItem(Canvas c) {
        Theme theme = App.singleton.theme;

        int padding = Utils.dp(15);
        int h = getRowHeight();

        Drawable bg = theme.getTaskBG(getLogicalPosition(), mListSurface.getRendererCount(), h);

        int hh = h / 2;

        int containerX = (int) mSlideDelta.getValue();

        float completeTransition = mCompleteTransition.getValue();
        float completedTransition = mCompletedTransition.getValue();
        float deleteTransition = mDeleteTransition.getValue();

        int completeIconAlpha = (int) mCompleteIconAlpha.getValue();
        int deleteIconAlpha = (int) mDeleteIconAlpha.getValue();

        int inset = (int) mInsetX.getValue();

        int x1 = containerX;
        int x2 = x1 + mWidth;

        // This returns before c.save(), so there is no restore to balance.
        if(mWidth == 0) {
            Log.e("TaskRenderer", "mWidth is 0, skipping draw.");
            return;
        }

        c.save();

        c.clipRect(0, 0, mWidth, h);

        // When sliding right, x1 is the left edge of the shifted row, so the strip fills only the
        // space that has been uncovered.
        if(completeTransition > 0) {
            c.drawRect(0, 0, x1, h, mCompleteBackgroundPaint);
        }

        // When sliding left, x2 = containerX + mWidth falls short of mWidth, and the delete strip
        // fills the gap.
        if(deleteTransition > 0) {
            c.drawRect(x2, 0, mWidth, h, mDeleteBackgroundPaint);
        }

        bg.setBounds(x1, 0, x2 - 1, h);
        bg.setBounds(x1, 0, x2, h);
        bg.setAlpha(255);
        bg.draw(c);

        // The transition background is skipped while a right swipe is in progress.
        if(completeTransition == 0) {
            drawTransitionBackground(c, x1, 0, x2, h);
        }

        if(completedTransition > 0) {
            Drawable d = mCompletedBg;
            bg = d;
            bg.setBounds(x1, 0, x2 - 1, h);
            bg.setBounds(x1, 0, x2, h);
            // Example: at progress 0.5, floor(127.5) gives an alpha of 127.
            bg.setAlpha((int) Math.floor(255 * completedTransition));
            bg.draw(c);
        }

        drawTouchBackground(c, x1, 0, x2, h);

        // 3D edge effect at top and bottom.
        c.drawLine(0, 0, mWidth, 0, m3DEffectTopPaint);
        c.drawLine(0, h, mWidth, h, m3DEffectBottomPaint);

        // inH equals h, so the bar spans the full height for even h; for an odd h such as 55, it
        // runs from 0 to 54 because of integer halving.
        int inH = h;

        int inY1 = (h / 2) - (inH / 2);
        int inY2 = (h / 2) + (inH / 2);

        // Inset bar on the left, as wide as the indent.
        c.drawRect(x1, inY1, x1 + inset, inY2, mInsetPaint);

        // ascent is negative, so th is the positive height of the text from its top to the bottom
        // of its descent.
        int th = -(int) (mTextPaint.descent() + mTextPaint.ascent());

        // t2 is the centre line of the first line of text and t1 that of the second. Example with
        // hh = 55, th = 20 and 4dp = 4px: t1 = 69 and t2 = 55, and with a second line t2 moves to
        // 41; the baselines then sit at t + 10.
        int t1 = hh + (th/2)  + Utils.dp(4);
        int t2 = hh;

        if(hasSecondLine) {
            t2 -= (th/2) + Utils.dp(4);
        }

        Rect textBounds1 = new Rect();
        Rect textBounds2 = new Rect();

        // Adjust the positioning to make room for due date/reminder text below.
        if(dueDate != null || reminder) {
            // Both lines move up by a further half text height plus 4dp to leave room for the due
            // and reminder row under them.
            if (mOptShowDueDates) {
                t2 -= (th / 2) + Utils.dp(4);
                t1 -= (th / 2) + Utils.dp(4);
            }
        }

        mTextPaint.setAlpha(255);

        // Completed rows use black text and strike-through over the grey overlay; otherwise all
        // three paints take the theme text colour.
        if(completed) {
            mTextPaint.setColor(Color.BLACK);
            mCrossOutPaint.setColor(Color.BLACK);
            mSubTextPaint.setColor(Color.BLACK);
        }
        else {
            mTextPaint.setColor(App.singleton.theme.getTextColor());
            mCrossOutPaint.setColor(App.singleton.theme.getTextColor());
            mSubTextPaint.setColor(App.singleton.theme.getTextColor());
        }

        c.drawText(firstLine, containerX + inset + padding, (th/2) + t2, mTextPaint);
        if(hasSecondLine) {
            c.drawText(secondLine, containerX + inset + padding, (th/2) + t1, mTextPaint);
        }

        // Measured after drawing; the bounds set how long each strike-through is.
        mTextPaint.getTextBounds(firstLine, 0, firstLine.length(), textBounds1);
        mTextPaint.getTextBounds(secondLine, 0, secondLine.length(), textBounds2);

        // The line is drawn through the text's centre line t2, from 4dp before the text to 4dp
        // after it, and grows with progress. Example: bounds from 0 to 100 give a full length of
        // 108, so at 0.5 it reaches 54px past xa.
        if(completedTransition > 0) {
            int extra = Utils.dp(4);
            float xa = containerX + padding + textBounds1.left - extra + inset;
            float xb = containerX + padding + textBounds1.right + extra + inset;
            float ca = xb - xa;
            float xc = xa + (ca * completedTransition);
            c.drawLine(xa, t2, xc, t2, mCrossOutPaint);
        }

        if(completedTransition > 0 && hasSecondLine) {
            int extra = Utils.dp(4);
            float xa = containerX + padding + textBounds2.left - extra + inset;
            float xb = containerX + padding + textBounds2.right + extra + inset;
            float ca = xb - xa;
            float xc = xa + (ca * completedTransition);
            c.drawLine(xa, t1, xc, t1, mCrossOutPaint);
        }

        // Draw bottom corner 'has notes' indicator.
        if(hasNotes && mOptShowNotesIndicator) {
            int breadth = Utils.dp(15);

            Path p = new Path();

            p.moveTo(mWidth + containerX, h);
            p.lineTo(mWidth + containerX - breadth, h);
            p.lineTo(mWidth + containerX, h - breadth);
            p.lineTo(mWidth + containerX, h);
            p.close();

            c.drawPath(p, mNotesIndicatorPaint);
        }

        // The drag handle is right-aligned with padding and centred vertically, and it moves with
        // the swipe.
        drawDragHandle(c, mWidth + containerX - mHandleSize - padding, h/2 - mHalfHandleSize, 255);

        int iconsX = containerX + padding + inset;
        // The icon row sits 5dp plus half a text height below the centre line of whichever text
        // line is last.
        int iconsY = Utils.dp(5) + (th/2);

        if(!hasSecondLine) {
            iconsY += t2;
        }
        else {
            iconsY += t1;
        }

        if(dueDate != null && mOptShowDueDates) {
            mDueDrawable.setBounds(iconsX, iconsY, iconsX + mDueSize, iconsY + mDueSize);
            mDueDrawable.setAlpha(255);
            mDueDrawable.draw(c);

            c.drawText(dueDateText, iconsX + mDueSize + Utils.dp(4), iconsY + mDueHalfSize + (th/2), mSubTextPaint);

            // The x position moves past the icon, a 4dp gap, the measured due text and a 5dp gap,
            // so the reminder icon follows the date.
            iconsX += mDueSize + Utils.dp(4) + dueDateTextWidth + Utils.dp(5);
        }

        // The reminder icon is also governed by the show-due preference.
        if(reminder && mOptShowDueDates) {
            mReminderDrawable.setBounds(iconsX, iconsY, iconsX + mReminderSize, iconsY + mReminderSize);
            mReminderDrawable.setAlpha(255);
            mReminderDrawable.draw(c);
        }

        if(repeats) {
            // The repeat icon sits at the bottom right, two paddings left of the drag handle.
            int x = mWidth + containerX - mHandleSize - padding - padding - mRepeatSize;
            int y = h - mRepeatSize - Utils.dp(5);
            mRepeatDrawable.setBounds(x, y, x + mRepeatSize, y + mRepeatSize);
            mRepeatDrawable.setAlpha(255);
            mRepeatDrawable.draw(c);
        }

        if(containerX > 0) {
            // The complete icon sits in the uncovered left strip, one padding left of the row's
            // shifted edge.
            mCompleteDrawable.setBounds(containerX - mCompleteSize - padding, hh - mCompleteHalfSize, containerX - padding, hh + mCompleteHalfSize);
            mCompleteDrawable.setAlpha(Math.min(255, completeIconAlpha));

            mCompleteDrawable.draw(c);
        }

        if(containerX < 0) {
            // The delete icon sits one padding to the right of the row's shifted right edge,
            // inside the red strip.
            mDeleteDrawable.setBounds(mWidth + containerX + padding, hh - mDeleteHalfSize, mWidth + containerX + padding + mDeleteSize, hh + mDeleteHalfSize);
            mDeleteDrawable.setAlpha(Math.min(255, deleteIconAlpha));

            mDeleteDrawable.draw(c);
        }

        c.restore();
    }

    public int getLogicalPosition() {
        return (logicalPositionOverride > -1) ? logicalPositionOverride : mPosition;
    }

    /**
     * Finds the task by this renderer's local list id and task id; each caller in this class holds
     * dataSync around the call.
     */
    public TaskData getTaskLocked() {
        IguanaData d = UiAccount.data();
        return d.getListByLocalLocked(listId).getTaskByLocalLocked(id);
    }

    /**
     * Recomputes every cached value that onDrawItem reads. Costly work, such as the due text and
     * the title split, runs only when its inputs differ from the lastUpdated snapshot or the width
     * changed. The method ends by asking the surface to redraw.
     */
    @Override
    public void notifyUpdate() {
        super.notifyUpdate();

        boolean wasWidthChange = false;

        mOptShowDueDates = mPrefs.getBoolean("tasksShowDue", true);
        mOptShowNotesIndicator = mPrefs.getBoolean("showNotesIndicator", true);

        // The preference is stored as a string; a value that is not a number makes parseInt throw
        // NumberFormatException.
        int dpFontSize = Integer.parseInt(mPrefs.getString("fontSize", "16"));
        int fontSize = Utils.dp(dpFontSize);

        // A new font size changes text widths, so wasWidthChange forces the title to be split
        // again below.
        if(fontSize != mGlobalTextPaint.getTextSize()){
            mGlobalTextPaint.setTextSize(fontSize);
            mTextPaint.setTextSize(fontSize);
            mSubTextPaint.setTextSize(fontSize - Utils.dp(4));

            wasWidthChange = true;
        }

        mGlobalTextPaint.setColor(App.singleton.theme.getTextColor());
        mTextPaint.setColor(App.singleton.theme.getTextColor());
        mSubTextPaint.setColor(App.singleton.theme.getTextColor());

        Resources res = App.singleton.getResources();

        // Completed rows always use the light icon and handle set; other rows take theirs from the
        // theme.
        if(completed) {
            mDueDrawable = res.getDrawable(R.drawable.ic_due_light);
            mReminderDrawable = res.getDrawable(R.drawable.ic_reminder_light);
            mRepeatDrawable = res.getDrawable(R.drawable.ic_repeat_light);

            setHandleDrawable(R.drawable.handle_light);
        }
        else {
            mDueDrawable = res.getDrawable(App.singleton.theme.getDueDrawable());
            mReminderDrawable = res.getDrawable(App.singleton.theme.getReminderDrawable());
            mRepeatDrawable = res.getDrawable(App.singleton.theme.getRepeatDrawable());

            setHandleDrawable(App.singleton.theme.getHandleDrawable());
        }

        mNotesIndicatorPaint.setColor(App.singleton.theme.getTextColor());
        mNotesIndicatorPaint.setAlpha(153);

        // Each target change follows poke() and then setTo(target, duration in ms), the same
        // pattern used throughout this class.
        mCompletedTransition.poke();
        mCompletedTransition.setTo(completed ? 1 : 0, 300);

        repeatText = App.singleton.getString(R.string.task_repeat_label);
        repeatTextWidth = Utils.getTextWidth(repeatText, mTextPaint);

        int insetWidth = Utils.dp(15);

        // Update inset drawer position based on indent.
        if(mInsetX.getTo() != (depth * insetWidth)) {
            mInsetX.poke();
            mInsetX.setTo(depth * insetWidth, 150);

            wasWidthChange = true;
        }

        String dueFormat = mPrefs.getString("taskDueFormat", "full");

        // Update date if it's changed since last notifyUpdate.
        if(dueDate != lastUpdatedDueDate ||
                !TextUtils.equals(lastUpdatedDueFormat, dueFormat) ||
                lastUpdatedDueTimeSet != dueTimeSet ||
                lastUpdatedDueHour != dueHour ||
                lastUpdatedDueMinute != dueMinute) {
            dueDateText = (dueDate != null) ? App.singleton.formatDueDate(dueDate) : "";

            if(dueTimeSet) {
                // The Calendar keeps today's date with the hour and minute replaced; only the time
                // part is formatted, in the device's time format.
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, dueHour);
                cal.set(Calendar.MINUTE, dueMinute);

                final String timeString = android.text.format.DateFormat.getTimeFormat(getListView().getContext()).format(cal.getTime());

                dueDateText += " at " + timeString;
            }

            dueDateTextWidth = Utils.getTextWidth(dueDateText, mSubTextPaint);

            lastUpdatedDueDate = dueDate;
            lastUpdatedDueFormat = dueFormat;
            lastUpdatedDueTimeSet = dueTimeSet;
            lastUpdatedDueHour = dueHour;
            lastUpdatedDueMinute = dueMinute;
        }

        // Captured before the layout below sets hasUpdatedYet, so the first layout applies its
        // height with a duration of 0.
        boolean updateTextHeight = hasUpdatedYet;

        // Let's figure out our text layout based on the length of the title and width of list surface.
        // A width of 0 means the surface isn't laid out yet, so the layout is skipped.
        if((!Utils.equalsWithNull(title, lastUpdatedTitle) || wasWidthChange) && mWidth != 0) {
            Rect tb = new Rect();

            int len = title.length();
            int flen = len; // Start with no word cutoff.

            // Available width: padding, handle and indent taken off.
            int twidth = (mWidth - Utils.dp(45) - mHandleSize - (depth * Utils.dp(15)));

            boolean moveFirst = false;

            mTextPaint.getTextBounds(title, 0, flen, tb);

            int lw = tb.width();

            // Cuts the title one character at a time while it is too wide. After that, if the
            // prefix holds a space and does not end in one, it keeps cutting so the break falls
            // after a whole word. Example: with "buy milk today" where "buy milk to" fits, it goes
            // on to "buy milk ", so the second line is "today". A title with no space is split
            // mid-word.
            if(lw > twidth) {
                do {
                    if (title.substring(0, flen).contains(" ")) {
                        moveFirst = true;
                    } else {
                        moveFirst = false;
                    }

                    if (moveFirst && !" ".equals(title.substring((flen - 1), flen))) {
                        moveFirst = true;
                    } else {
                        moveFirst = false;
                    }

                    if (lw > twidth || moveFirst) {
                        flen--;
                    }

                    mTextPaint.getTextBounds(title, 0, flen, tb);

                    lw = tb.width();

                } while (lw > twidth || moveFirst);
            }

            firstLine = title.substring(0, flen);
            secondLine = title.substring(flen, len);
            hasSecondLine = (len != flen);

            if(hasSecondLine) {
                // Text after the break that is too wide for one line is cut with an ellipsis at
                // the same available width, so a row shows at most two lines.
                secondLine = TextUtils.ellipsize(secondLine, mTextPaint, twidth, TextUtils.TruncateAt.END).toString();
            }

            // Set update flag.
            hasUpdatedYet = true;

            // Update last flag.
            lastUpdatedTitle = title;
        }

        // Integer division steps the height 5dp for every 2dp of font size. Example: 16 gives
        // 55dp, 17 gives 55dp, 18 gives 60dp and 20 gives 65dp. A two-line row is 1.5 times
        // taller.
        int oneLineHeight = Utils.dp(55 + (((dpFontSize - 16) / 2) * 5));

        // Two-line titles get a taller row; the change is animated after the first layout.
        if(hasSecondLine) {
            mRowHeight.poke();
            mRowHeight.setTo(oneLineHeight * 1.5f, updateTextHeight ? 300 : 0);
        }
        else {
            mRowHeight.poke();
            mRowHeight.setTo(oneLineHeight, updateTextHeight ? 300 : 0);
        }

        // Ask the surface to redraw.
        mListSurface.pokeRenderer();
    }

    @Override
    protected void onLeftAction() {
        // The task is toggled and reminders and the persistent notification are rebuilt while
        // dataSync is held, so they see the new state.
        synchronized(UiAccount.get().dataSync) {
            TaskData task = getTaskLocked();

            // Toggle completion.
            task.setCompleted(!task.completed);

            if(task.completed) {
                mListRenderer.pushToTopZ(this);
            }

            // The result is copied to the field so that drawing and the sound check below can use
            // it after the lock is released.
            completed = task.completed;

            ReminderManager.setNextReminder();
            PersistentNotificationManager.reconfigure(App.singleton);
        }

        UiAccount.poke();
        mListRenderer.notifyListUpdate();

        // The sound plays only when the task becomes completed, not when it is reopened.
        if(completed)
            App.singleton.playSound("sounds/complete.wav");

        App.singleton.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("task_action")
                .setAction("complete_uncomplete_task")
                .build());
    }

    /**
     * Deletes the task under the lock, refreshes reminders and the notification, and then shows a
     * 4000ms Snackbar whose Undo looks the task up again by the same ids and restores it.
     */
    @Override
    protected void onRightAction() {
        App.singleton.playSound("sounds/trash.wav");

        synchronized (UiAccount.get().dataSync) {
            TaskData task = getTaskLocked();

            task.list.delete(task);

            ReminderManager.setNextReminder();
            PersistentNotificationManager.reconfigure(App.singleton);
        }

        mListRenderer.notifyListUpdate();
        UiAccount.poke();

        App.singleton.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("task_action")
                .setAction("delete_task")
                .build());

        Snackbar.make(getListView(), "Task deleted.", 4000).setAction("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (UiAccount.get().dataSync) {
                    TaskData task = getTaskLocked();

                    task.list.undoDelete(task);

                    // The restored task's reminder is set again, as a delete cleared it.
                    ReminderManager.setNextReminder();
                }

                // Move the item to the z:top position.
                mListRenderer.pushToTopZ(TaskRenderer.this);

                mListRenderer.notifyListUpdate();
                UiAccount.poke();

                // Here the notification is reconfigured after the lock is released, unlike in the
                // delete path above.
                PersistentNotificationManager.reconfigure(App.singleton);

                App.singleton.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("task_action")
                        .setAction("delete_task_undo")
                        .build());
            }
        }).show();
    }

    /**
     * Runs all four swipe animations back to 0 over 250ms, which hides both strips and both icons.
     */
    @Override
    protected void onCancelAction() {
        mCompleteTransition.poke();
        mCompleteTransition.setTo(0, 250);

        mCompleteIconAlpha.poke();
        mCompleteIconAlpha.setTo(0, 250);

        mDeleteTransition.poke();
        mDeleteTransition.setTo(0, 250);

        mDeleteIconAlpha.poke();
        mDeleteIconAlpha.setTo(0, 250);
    }

    @Override
    protected void onActionSlide(float pos) {
        if(pos > 0) {
            mCompleteTransition.poke();
            mCompleteTransition.setTo(pos, 50);

            mDeleteTransition.poke();
            mDeleteTransition.setTo(0, 50);

            mCompleteIconAlpha.poke();
            mCompleteIconAlpha.setTo(255, 250);
        }
        else if(pos < 0) {
            mCompleteTransition.poke();
            mCompleteTransition.setTo(0, 50);

            mDeleteTransition.poke();
            mDeleteTransition.setTo(-pos, 50);

            mDeleteIconAlpha.poke();
            mDeleteIconAlpha.setTo(255, 250);
        }
    }

    @Override
    protected int getSlideFlags() {
        return 5;
    }

    @Override
    protected boolean canLongPress() {
        // Long press is allowed only in a TaskListRenderer, where onLongPress indents the task.
        return mListRenderer instanceof TaskListRenderer;
    }

    @Override
    protected boolean onSinglePress() {
        super.onSinglePress();

        Context context = mListSurface.getContext();

        // The editor gets the list's and the task's local ids as extras, read under the lock.
        Intent i = new Intent(context, TaskEditActivity.class);
        // The task is read under the data lock, as a sync may be changing it.
        synchronized (UiAccount.get().dataSync) {
            TaskData task = getTaskLocked();
            i.putExtra("task.list.id", task.list.localId);
            i.putExtra("task.id", task.localId);
        }

        Activity a = (Activity) mListSurface.getContext();

        context.startActivity(i);

        return true;
    }

    @Override
    protected boolean onLongPress() {
        // The check repeats canLongPress; either way the press counts as handled.
        if(mListRenderer instanceof TaskListRenderer) {
            TaskListRenderer renderer = (TaskListRenderer) mListRenderer;

            renderer.indent(id);
        }

        return true;
    }

    /**
     * Snapshot of the inputs from the last notifyUpdate, compared there so the due text and title
     * layout are rebuilt only when they change.
     */
    public CharSequence lastUpdatedDueFormat;

	public String lastUpdatedTitle = null;
	public Calendar lastUpdatedDueDate = null;
	public boolean lastUpdatedDueTimeSet = false;
	public int lastUpdatedDueHour = 0;
	public int lastUpdatedDueMinute = 0;
}
