/*
 * Draws the connector lines of a family tree as a custom View. Callers add segments per column
 * with addSegment, call resolveOverlaps, and onDraw then draws each segment as a bracket: up from
 * (x1,y1), across, and down to (x2,y2). resolveOverlaps changes the segments' x1 values and fills
 * crossingCounts, so it must run after all segments of a column are added and before drawing.
 * crossingCounts is keyed by family id across all columns and keeps growing until reset, which
 * clears both collections. onDraw raises each family's bracket by its count and picks its color
 * from it.
 */
package com.dormerex.stammbaum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.asset.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TreeGridView extends View {

    /**
     * famId groups the segments of one family, and left records which side that family's segment
     * was added on.
     */
    private class LineSegment {
        int x1;
        int y1;

        int x2;
        int y2;

        int famId;
        boolean left;

        @Override
        public String toString() {
            return String.format("famID:%d / left:%d / x1:%d, y1:%d, x2:%d, y2:%d", famId, (left?1:0), x1, y1, x2, y2);
        }
    }

    private class Span{
        int min;
        int max;

        public void extendTo(Span s){
            if (s.min < min){
                min = s.min;
            }
            if (s.max > max){
                max = s.max;
            }
        }

        /**
         * Uses a 1 px tolerance: true when any end of either span lies within the other. For
         * example, [10,20] and [21,30] overlap because 20+1 reaches 21, while [10,20] and [22,30]
         * do not.
         */
        public boolean overlaps(Span s){
            boolean r = false;
            r = r || ((min+1) >= s.min && (min-1) <= s.max);
            r = r || ((max+1) >= s.min && (max-1) <= s.max);
            r = r || ((s.min+1) >= min && (s.min-1) <= max);
            r = r || ((s.max+1) >= min && (s.max-1) <= max);
            return r;
        }
    }

    // Line segments
    private ArrayList<ArrayList<LineSegment>> columns;

    // Resolved overlaps and crossings
    private HashMap<Integer, Integer> crossingCounts;

    // Canvas stuff
    private Paint linePaint;

    private void initPaint(AttributeSet attrs, int defStyle) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Calling reset here makes sure the collections exist before the first onDraw.
        reset();
    }

    public TreeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs, 0);
    }

    public void reset(){
        columns = new ArrayList<>();
        crossingCounts = new HashMap<>();
        setSize(8, 8);
    }

    /**
     * Applies only when the view already has layout params; before that the call has no effect.
     */
    public void setSize(int wpx, int hpx){
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null){
            params.width = wpx;
            params.height = hpx;
            setLayoutParams(params);
        }
    }

    public void addSegment(int ypos, int famID, boolean leftSide, int x1, int y1, int x2, int y2){

        // Add the line segment
        while (columns.size() < (ypos + 1)){
            columns.add(new ArrayList<LineSegment>());
        }
        ArrayList<LineSegment> column = columns.get(ypos);

        LineSegment segment = new LineSegment();
        segment.famId = famID;
        segment.left = leftSide;
        segment.x1 = x1;
        segment.x2 = x2;
        segment.y1 = y1;
        segment.y2 = y2;

        column.add(segment);
    }

    public void resolveOverlaps(){

        int pullout = ResourceUtils.dpToPx(8.0F);

        // for each vertical segment, check for overlaps and crossings.
        for (int colIndex = 0; colIndex < columns.size(); colIndex++){

            ArrayList<LineSegment> segments = columns.get(colIndex);

            ArrayList<Integer> nodes = new ArrayList<>();

            HashMap<Integer, Span> spans = new HashMap<>();
            HashSet<Integer> leftFamilies = new HashSet<>();

            // For each pair from different families: if fi.x1 is within 1 px of fj.x2, fi.x1 moves
            // left by pullout; if fi.x2 is within 1 px of fj.x1, fj.x1 moves right. Only x1 ever
            // moves. For example, fi.x1=100 and fj.x2=101 give fi.x1 = 100 - 8 dp.
            for (int i = 0; i < segments.size() - 1; i++){
                LineSegment fi = segments.get(i);
                for (int j = i + 1; j < segments.size(); j++) {
                    LineSegment fj = segments.get(j);
                    if (fi.famId != fj.famId){
                        if (Math.abs(fi.x1 - fj.x2) < 2){
                            // fi to the right of fj
                            fi.x1 -= pullout;
                        }
                        if (Math.abs(fi.x2 - fj.x1) < 2){
                            // fi to the left of fj
                            fj.x1 += pullout;
                        }
                    }
                }
            }

            // Builds one horizontal span per family as the union of its segments, with families in
            // first-seen order. The left flag comes from each family's first segment.
            for (int i = 0; i < segments.size(); i++){
                LineSegment fi = segments.get(i);

                int xi1 = Math.min(fi.x1, fi.x2);
                int xi2 = Math.max(fi.x1, fi.x2);

                Span s = spans.get(fi.famId);
                if (s == null){
                    nodes.add(fi.famId);
                    if (fi.left){
                        leftFamilies.add(fi.famId);
                    }
                    s = new Span();
                    s.min = xi1;
                    s.max = xi2;
                    spans.put(fi.famId, s);
                }
                else{
                    // Extend span
                    if (xi1 < s.min){
                        s.min = xi1;
                    }
                    if (xi2 > s.max){
                        s.max = xi2;
                    }
                }
            }

            if (nodes.size() > 1){
                for (int i = 0; i < nodes.size() - 1; i++){

                    Integer fid = nodes.get(i);
                    Span spanA = spans.get(fid);
                    boolean isLeft = leftFamilies.contains(fid);

                    for (int j = i+1; j < nodes.size(); j++){

                        Integer fidB = nodes.get(j);

                        Span spanB = spans.get(fidB);

                        // Both spans are widened to their union, so later pairs compare against
                        // the merged extent. The count goes to the non-left member: with family 5
                        // marked left and family 7 overlapping, crossingCounts[7] is increased.
                        if (spanA.overlaps(spanB)){
                            spanA.extendTo(spanB);
                            spanB.extendTo(spanA);

                            Integer fidTag = isLeft ? fidB:fid;
                            Integer ovcount = crossingCounts.get(fidTag);
                            if (ovcount == null){
                                crossingCounts.put(fidTag, 1);
                            }
                            else{
                                crossingCounts.put(fidTag, ovcount + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Nothing is drawn until segments have been added.
        if (columns.size() <= 0) {
            return;
        }

        int segmentHint = ResourceUtils.dpToPx(16.0F);
        int extraDepth = ResourceUtils.dpToPx(5.0F);

        canvas.save();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(ResourceUtils.dpToPx(1.5f));

        for (int i = 0 ; i < columns.size(); i++){

            ArrayList<LineSegment> column = columns.get(i);

            for (int j = 0; j < column.size(); j++){

                LineSegment ls = column.get(j);

                int adjHint = segmentHint;

                Integer crossingCount = crossingCounts.get(ls.famId);
                if (crossingCount != null){
                    // The bracket top rises 16 dp plus 5 dp per crossing, so a count of 2 gives 26
                    // dp. An even count draws red, an odd count blue, and families without a count
                    // are drawn green.
                    adjHint = segmentHint + (extraDepth * crossingCount);
                    linePaint.setColor(Math.abs(crossingCount) % 2 == 0 ? 0xFFDD0000 : 0xFF0000DD);
                }
                else{
                    linePaint.setColor(0xFF00DD00);
                }

                // The horizontal bar sits relative to y1 only; y2 sets just the bottom of the
                // right leg.
                canvas.drawLine(ls.x1, ls.y1, ls.x1, ls.y1 - adjHint, linePaint);  // left, top -- bottom
                canvas.drawLine(ls.x1, ls.y1 - adjHint, ls.x2, ls.y1 - adjHint, linePaint); // left -- right, top
                canvas.drawLine(ls.x2, ls.y1 - adjHint, ls.x2, ls.y2, linePaint);  // right, top -- bottom
            }
        }

        canvas.restore();
    }

}
