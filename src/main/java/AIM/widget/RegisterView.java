/*
 * Draws the titles of a SectionIndex in equal-height slots stacked down the view and turns touches
 * into jumps of a bound ListView. setSectionIndex supplies the titles and start positions and
 * repaints, while setListView only stores the list. onDraw and onTouchEvent both split the height
 * by the section count, so a touch selects the slot drawn under it.
 */
package AIM.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.asset.ResourceUtils;
import app.asset.SectionIndex;

/**
 * Side index beside a list: draws the title of every section from top to bottom; touching or
 * dragging over a title scrolls the bound ListView to the start of that section.
 */
public class RegisterView extends View {

    private SectionIndex sectionIndex;
    private ListView listView;
    private Paint textPaint;

    public RegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ResourceUtils.spToPx(12.0f));
    }

    public void setSectionIndex(SectionIndex sectionIndex) {
        this.sectionIndex = sectionIndex;
        invalidate();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    private int getSectionCount() {
        // A missing index counts as zero sections, so onDraw draws nothing and onTouchEvent
        // declines the touch.
        return (sectionIndex == null) ? 0 : sectionIndex.getSectionCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getSectionCount();
        if (count <= 0) return;
        float slot = (float) getHeight() / count;
        // Ascent is negative, so this centres the glyphs in the slot: with slot 40, ascent -11 and
        // descent 3 the baseline is 24 and the text spans 13 to 27 around the midpoint 20.
        float baseline = (slot - textPaint.ascent() - textPaint.descent()) / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawText(sectionIndex.getSectionTitle(i), getWidth() / 2.0f, i * slot + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getSectionCount();
        if (count <= 0 || listView == null || getHeight() <= 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Height 600, 6 sections, y 250: 250*6/600 = 2.5, truncated to slot 2. A drag can
            // leave the view and give a negative or too large value, hence the clamp below.
            int section = (int) (event.getY() * count / getHeight());
            section = Math.max(0, Math.min(count - 1, section));
            // The section start is the list position to scroll to.
            listView.setSelection(sectionIndex.getSectionStart(section));
        }
        // Consuming every event, ACTION_DOWN included, keeps the following ACTION_MOVE events
        // coming to this view.
        return true;
    }
}
