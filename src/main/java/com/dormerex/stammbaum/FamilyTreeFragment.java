/*
 * Shows a family tree computed by TreeModel as absolutely placed person views and marriage symbols
 * inside a FrameLayout that sits in a pannable, zoomable ZoomLayout, while TreeGridView draws the
 * lines that join them. Every rebuild runs clearTree, then tree.layoutTree, then buildLayout.
 * buildLayout fills nodeRects with one list of rectangles per tree row, adds the views, hands line
 * segments to treeView through drawLines and, after the next global layout, sizes the canvas and
 * centres on the start person. Taps on persons and symbols open selection menus or other
 * activities, and the menu actions centre, highlight or rebuild the tree. The public methods all
 * read tree, so showTree must run before them.
 */
package com.dormerex.stammbaum;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.asset.ResourceUtils;

import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;

import java.io.File;
import java.util.ArrayList;

public class FamilyTreeFragment extends Fragment {

    /**
     * Model whose rows, columns and ids drive every layout step; showTree assigns it.
     */
    private TreeModel tree;
    private ZoomLayout zoomLayout;
    /**
     * Absolute-position container for all person and symbol views; clearTree keeps its first child
     * and removes every view after it.
     */
    private FrameLayout contentFrame;
    private TreeGridView treeView;
    /**
     * One list per tree row, with rectangles in content coordinates. Within a row, one rectangle
     * is appended for each TreeNode or Integer item, in column order. drawLines and findRect index
     * it with the model's row and column, and each buildLayout replaces it.
     */
    private ArrayList<ArrayList<Rect>> nodeRects;
    /**
     * Individual id of the person drawn with the thick border, or 0 for none.
     */
    private int selectedId;

    /**
     * Cached so onCreateView returns the same view hierarchy and the same field references on
     * later calls.
     */
    private View rootView;

    /**
     * Created once on first use and shared by all views of a kind; the listeners recover the id
     * from the tapped view's tag.
     */
    private View.OnClickListener personClickListener = null;
    private View.OnClickListener eventClickListener = null;

    private void clearTree() {
        // Starts at index 1, so with n children the last n-1 are removed; the canvas is reset
        // separately because it keeps its own segment data.
        contentFrame.removeViews(1, contentFrame.getChildCount()-1);
        treeView.reset();
    }

    /**
     * Connects each person node to the symbol of its parents' family in the row above by a
     * segment. startX is the horizontal centre of the root column and decides which side a line
     * belongs to in the generation rows.
     */
    private void drawLines(int startX) {

        // Every TreeNode with a parent family gets at most one segment.
        for (int row = 0; row < tree.getRowCount(); row++) {
            for (int col = 0; col < tree.getRowSize(row); col++) {
                Object item = tree.getItem(row, col);
                if (item instanceof TreeModel.TreeNode)
                {
                    Rect a = nodeRects.get(row).get(col);
                    TreeModel.TreeNode node = ((TreeModel.TreeNode)item);
                    if (node.parentFamily > 0) {
                        // Used as a column index into the next row's rectangle list, where the
                        // parents' family symbol is expected to sit.
                        int index = tree.indexOfFamily(node.parentFamily);
                        // There must be a next row of rects; otherwise no line is drawn for this
                        // node.
                        if (row + 1 < nodeRects.size()) {
                            ArrayList<Rect> row2 = nodeRects.get(row + 1);
                            // Any valid index of the next row, the first column included.
                            if (index >= 0 && index < row2.size()) {
                                Rect b = row2.get(index);
                                //Koordinaten
                                int cx1 = a.centerX();
                                // Line runs from the top edge of this node up to the bottom edge
                                // of the family symbol, since rows with higher indices are placed
                                // higher on screen.
                                int cy1 = a.top;
                                int cx2 = b.centerX();
                                int cy2 = b.bottom;

                                // Generation rows decide the side by position relative to startX
                                // (startX 300, node centre 250: left). Other rows use the sign of
                                // node.pos, so a negative pos is left.
                                boolean leftSide = row < tree.getGenerations() ? a.centerX() <= startX : node.pos < 0;

                                // Segments are grouped by row and family id, so treeView can tell
                                // apart the lines that lead to the same family symbol.
                                treeView.addSegment(row, node.parentFamily, leftSide, cx1, cy1, cx2, cy2);
                            }
                        }
                    }
                }
            }
        }

        // Runs once, after every segment is known, because overlaps can only be judged against the
        // full set.
        treeView.resolveOverlaps();

    }

    /**
     * Places every item of the laid-out model in content coordinates, with row 0 at the bottom and
     * each further row one step higher, and records each rectangle in nodeRects. It adds the views
     * to contentFrame but does not remove old ones, so callers clear first.
     */
    private void buildLayout() {

        //Get Dimensions from Resources
        int itemWidth = (int) getResources().getDimension(R.dimen.familytree_width);
        int itemHeight = (int) getResources().getDimension(R.dimen.familytree_height);
        int dX = (int) getResources().getDimension(R.dimen.familytree_spacing_x);
        int dY = (int) getResources().getDimension(R.dimen.familytree_spacing_y);
        int symWidth = (int) getResources().getDimension(R.dimen.familytree_famsym_width);
        int symHeight = (int) getResources().getDimension(R.dimen.familytree_famsym_height);
        //Make symbol to fit inbetween
        if (symWidth > dX)
        {
            // Shrinks the symbol so it fits into the gap with 2dp to spare; for example, dX of
            // 20px and a symbol width of 30px become 20px minus 2dp.
            symWidth = dX-ResourceUtils.dpToPx(2.0f);
        }
        if (symHeight > dY)
        {
            symHeight = dY-ResourceUtils.dpToPx(2.0f);
        }
        //last row y position
        int rowMax = tree.getRowCount()-1;
        // Bottom row's y, so that the highest row lands at y 0. With itemHeight 100, dY 40 and 4
        // rows, rowMax is 3 and yStart is 420, so row 3 gets y 420 - 3*140 = 0.
        int yStart = (itemHeight+dY) * rowMax;
        // x at which pos 0 begins; pos p maps to xStart + p*(itemWidth+dX). With minPos -2,
        // itemWidth 150 and dX 30, xStart is 360, and pos -2 lands at x 0.
        int xStart = (itemWidth+dX)*Math.abs(tree.getMinPos());

        //Start positions
        nodeRects = new ArrayList<>();

        //generate rows, from last to first
        for (int row = 0; row<tree.getRowCount(); row++)
        {
            int y = yStart - row * (itemHeight+dY);
            int x = 0;
            ArrayList<Rect> rowRects = new ArrayList<>();
            nodeRects.add(rowRects);

            // Generation rows are centred on xStart by node count. Three nodes of step 180 give
            // rowWidth 540, so the row starts at xStart - 270 and advances one step per node.
            if (row < tree.getGenerations())
            {
                double rowWidth = tree.countNodes(row) * (itemWidth+dX);
                x = xStart - (int)(rowWidth/2);
            }


            for (int col = 0; col<tree.getRowSize(row); col++)
            {
                Object item = tree.getItem(row, col);
                if (item instanceof TreeModel.TreeNode)
                {
                    TreeModel.TreeNode node = ((TreeModel.TreeNode)item);
                    // Outside the generation rows each node takes the fixed column given by its
                    // own pos, whatever the nodes before it.
                    if (row >= tree.getGenerations()) x = xStart + (itemWidth+dX)*node.pos;
                    addPersonView(node, x, y, itemWidth, itemHeight);
                    rowRects.add(new Rect(x, y, x + itemWidth, y + itemHeight));
                    // After a node, x points at the start of the next cell; a following symbol
                    // uses it to find the gap.
                    x += itemWidth+dX;
                }

                //add marriage symbol between cells
                if (item instanceof Integer)
                {
                    //Relation Symbol (eq. Marriage)
                    int sx = (int)(x-dX/2.0-symWidth/2.0);
                    int sy = (int)(y+itemHeight/2.0-symHeight/2);

                    // The view spans the whole item height starting at y, while the rectangle
                    // stored below is only the symbol box, centred vertically; lines end at that
                    // box's bottom.
                    addMarriageSymbol((Integer)item, sx, y, symWidth, itemHeight);
                    rowRects.add(new Rect(sx, sy, sx + symWidth, sy + symHeight));
                }
            }
        }

        // Needs the complete nodeRects, because each node looks up a rectangle in the row above
        // it.
        drawLines(xStart);

        //Now wait for layout complete, before scroll to selected position
        ViewTreeObserver vto = contentFrame.getViewTreeObserver() ;
        if (vto.isAlive()) {
            // Positions are only valid once contentFrame has measured the new views, so sizing and
            // centring wait for the next global layout pass.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Removes itself first so that later layout passes do not re-centre the view.
                @Override
                public void onGlobalLayout() {

                    //Since all Views have predefined sizes, all views with fixed size are now initialized
                    contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    //reset zoom
                    zoomLayout.zoomTo(1.0f, false);

                    //create new canvas
                    treeView.setSize(contentFrame.getMeasuredWidth(), contentFrame.getMeasuredHeight());

                    //center to start position
                    centerOnPerson(tree.getStartId(), false, true);

                }
            });
        }

    }


    /**
     * Builds the person box background, whose pressed state shows the same colour at alpha 0x88
     * instead of opaque. Fill depends on genderId 1 versus any other value, the start person gets
     * its own fill, and active selects a 5px border instead of 1px.
     */
    private StateListDrawable createPersonBackground(GenealogyDao.Individual ind, boolean active)
    {
        int fillColor = ind.genderId == 1 ? 0xC6F0FF : 0xFFD8D8;
        int borderWidth = active ? 5 : 1;

        if (ind.individualId == tree.getStartId())
        {
            fillColor = 0xC1E3B0;
        }

        GradientDrawable rect = new GradientDrawable();
        // The fill constants carry no alpha, so it is ORed in here: 0xFF makes the normal state
        // opaque.
        rect.setColor((0xFF000000) | fillColor);
        rect.setStroke(borderWidth, Color.BLACK);

        GradientDrawable rectPressed = new GradientDrawable();
        rectPressed.setColor((0x88000000) | fillColor);
        rectPressed.setStroke(borderWidth, Color.BLACK);

        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything, so the pressed entry must be added first.
        drawable.addState(new int[] { android.R.attr.state_pressed }, rectPressed);
        drawable.addState(new int[] {}, rect);

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        drawable.setEnterFadeDuration(duration);
        drawable.setExitFadeDuration(duration);

        return drawable;
    }

    /**
     * When logged in, starts SyncActivity in edit mode with the person id inside a nested bundle
     * under "userdata". Because the hosting activity starts it with request code 3, the result
     * goes to that activity. Otherwise it only shows an information dialog.
     */
    private void openEditor(int id)
    {

        if (App.isLoggedIn()) {
            Bundle moreData = new Bundle();
            moreData.putInt("id", id);
            Intent syncIntent = new Intent(requireContext(), SyncActivity.class);
            syncIntent.putExtra("family", App.familyName);
            syncIntent.putExtra("editmode", 1);
            syncIntent.putExtra("userdata", moreData);
            getActivity().startActivityForResult(syncIntent, 3);
        }
        else {
            new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.cloud_title))
                    .setMessage(getString(R.string.cloud_needtosync))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Builds a jump menu of the sosa root, the root person, the parents, the children and the
     * siblings. Each real entry gets an action code: 1 and 2 for the roots, 11 and 12 for the
     * parents, and 100000 plus the id for each child or sibling. "-" separator entries get no
     * code.
     */
    private void showGotoMenu(final int personId)
    {
        final TreeModel.TreeNode node = tree.getNodeById(personId);

        // get relatives

        ArrayList<Integer> parents = null;
        ArrayList<Integer> children = null;
        ArrayList<Integer> siblings = null;

        if (node.parentFamily > 0) {
            parents = tree.getGenealogy().getRelationMembers(node.parentFamily);
            siblings = tree.getGenealogy().getChildIds(node.parentFamily);
            // The Integer is unboxed, so this compares ids by value; only the first match is
            // removed by index.
            for (int i = 0; i < siblings.size(); i++) {
                if (siblings.get(i) == personId) {
                    siblings.remove(i);
                    break;
                }
            }
            // An empty list becomes null so the sibling section is skipped.
            if (siblings.size() <= 0) siblings = null;
        }

        int relationId = tree.getGenealogy().getFamilyRelationId(personId);
        if (relationId > 0) {
            children = tree.getGenealogy().getChildIds(relationId);
        }

        // The first two members of the parent family are taken as father and mother; without a
        // parent family both are 0 and their entries are skipped.
        final int father = parents != null ? parents.get(0) : 0;
        final int mother = parents != null ? parents.get(1) : 0;
        final int rootId = tree.getRootId();
        final int sosaId = tree.getSosaRoot();

        // build menu list

        ArrayList<String> items = new ArrayList<>();
        final ArrayList<Integer> actions = new ArrayList<>();

        boolean needspacer = false;

        // root entries

        if (personId != sosaId) {
            GenealogyDao.Individual root = tree.getGenealogy().getIndividual(sosaId);
            items.add(getString(R.string.familytree_goto_root) + ": " + root.getFullName());
            actions.add(1);
            needspacer = true;
        }

        // The holder entry appears only when the holder is neither the sosa root, which would
        // duplicate entry 1, nor the person itself.
        if (sosaId != rootId && personId != rootId) {
            GenealogyDao.Individual holder = tree.getGenealogy().getIndividual(rootId);
            items.add(getString(R.string.familytree_goto_holder) + ": " + holder.getFullName());
            actions.add(2);
            needspacer = true;
        }

        if (needspacer) {
            items.add("-");
            needspacer = false;
        }

        // parents

        if (father > 0) {
            GenealogyDao.Individual sub = tree.getGenealogy().getIndividual(father);
            items.add(getString(R.string.familytree_goto_father) + ": " + sub.getFullName());
            actions.add(11);
            needspacer = true;
        }

        if (mother > 0) {
            GenealogyDao.Individual sub = tree.getGenealogy().getIndividual(mother);
            items.add(getString(R.string.familytree_goto_mother) + ": " + sub.getFullName());
            actions.add(12);
            needspacer = true;
        }

        if (needspacer) {
            items.add("-");
            needspacer = false;
        }

        // children

        if (children != null) {
            for (int childPersonId : children) {
                GenealogyDao.Individual child = tree.getGenealogy().getIndividual(childPersonId);
                items.add(getString(R.string.familytree_goto_child) + ": " + child.getFullName());
                actions.add(100000 + childPersonId);
                needspacer = true;
            }
        }

        if (needspacer) {
            items.add("-");
        }

        // siblings

        if (siblings != null) {
            for (int siblingId : siblings) {
                GenealogyDao.Individual sibling = tree.getGenealogy().getIndividual(siblingId);
                // genderId 1 and 2 add a brother or sister word; any other value leaves only the
                // prefix before the name.
                String text = getString(R.string.familytree_goto_sibling_prefix) + " ";
                if (sibling.genderId == 1) {
                    text += getString(R.string.familytree_goto_sibling_bro) + ": ";
                }
                if (sibling.genderId == 2) {
                    text += getString(R.string.familytree_goto_sibling_sis) + ": ";
                }
                text += sibling.getFullName();
                items.add(text);
                actions.add(100000 + siblingId);
            }
        }

        // show dialog
        new SelectionDialog(getActivity(), node.person.getFullName(), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

                switch(actions.get(i)) {
                    case 1:
                        centerOnPerson(sosaId, true, true);
                        break;
                    case 2:
                        centerOnPerson(rootId, true, true);
                        break;
                    case 11:
                        centerOnPerson(father, true, true);
                        break;
                    case 12:
                        centerOnPerson(mother, true, true);
                        break;
                }

                // Relative codes are larger than any switch code, so at most one branch acts. For
                // example, 100042 centres on person 42.
                if (actions.get(i) > 100000) {
                    centerOnPerson(actions.get(i)-100000, true, true);
                }
            }
        }).show();

    }


    /**
     * Swaps the thick border from the previous selection to personId. The id is recorded even when
     * no view carries that tag.
     */
    private void highlightPerson(int personId)
    {

        //Skip, if nothing todo
        if (personId == selectedId) return;

        //Dehighlight previous person
        if (selectedId > 0)
        {
            // Person views are tagged with the boxed individual id, and findViewWithTag matches by
            // equals, so an int id finds them.
            LinearLayout pv1 = contentFrame.findViewWithTag(selectedId);
            if (pv1 != null)
            {
                pv1.setBackground(createPersonBackground(tree.getGenealogy().getIndividual(selectedId), false));
            }
        }

        LinearLayout pv = contentFrame.findViewWithTag(personId);
        if (pv != null) {
            pv.setBackground(createPersonBackground(tree.getGenealogy().getIndividual(personId), true));
        }

        selectedId = personId;
    }


    /**
     * Fills an inflated person box from node.person: background, thumbnail, name, sosa label and
     * dates. refreshPerson calls it again to update a box that already exists.
     */
    private void bindPersonView(LinearLayout layout, TreeModel.TreeNode node)
    {
        // Set personal data
        GenealogyDao.Individual ind = node.person;


        //Background
        boolean selected = (ind.individualId == tree.getStartId());
        layout.setBackground(createPersonBackground(ind, selected));

        //Image
        ImageView iv = layout.findViewById(R.id.image);
        TextView tv1 = layout.findViewById(R.id.line1);
        TextView tv2 = layout.findViewById(R.id.line2);
        TextView tv3 = layout.findViewById(R.id.line3);

        Drawable imgThumb = null;
        if (ind.imageLink.length() > 0)
        {
            // Without a family directory the image comes from the bundled assets under media/,
            // otherwise from the directory's _thumbs folder. If loading yields null, the ImageView
            // keeps whatever drawable it had.
            if (App.familyDir == null)
            {
                imgThumb = ResourceUtils.drawableFromAsset(requireContext(), "media/" + ind.imageLink);
                if (imgThumb != null) iv.setImageDrawable(imgThumb);
            }
            else
            {
                imgThumb = Drawable.createFromPath(App.familyDir.getAbsolutePath() + "/_thumbs/" + ind.imageLink);
                if (imgThumb != null) iv.setImageDrawable(imgThumb);
            }
        }
        else
        {
            iv.setImageDrawable(imgThumb);
        }

        //Person + Sosa label
        tv1.setText(ind.getFullName());
        tv2.setText(tree.getSosaLabel(node));

        //Birth + death
        String bd = "";
        // Birth and death are marked with * and +, for example "*1900    +1970  "; empty dates are
        // left out.
        if (!ind.birthDate.isEmpty())
        {
            bd = "*" + ind.birthDate + "    ";
        }
        if (!ind.deathDate.isEmpty())
        {
            bd += "+" + ind.deathDate + "  ";
        }
        tv3.setText(bd);

    }


    private void openPersonInfo(int pid)
    {
        Intent intent = new Intent(requireContext(), PersonInfoActivity.class);
        intent.putExtra("id", pid);
        startActivity(intent);
    }


    /**
     * Looks up the stored rectangle for a person through the model's row and column. It returns an
     * empty rectangle at the origin when the person or index is unknown, and centering then
     * targets the content origin.
     */
    private Rect findRect(int personId)
    {
        TreeModel.Position pos = tree.getPosition(personId);
        if (pos == null) return new Rect(0, 0, 0, 0);

        if (pos.row >= nodeRects.size()) return new Rect(0, 0, 0, 0);

        ArrayList<Rect> row = nodeRects.get(pos.row);

        if (pos.column >= row.size()) return new Rect(0, 0, 0, 0);

        return row.get(pos.column);
    }


    /**
     * Passes the image name only, as stored on the person, to ZoomImageActivity.
     */
    private void openImage(int id)
    {

        TreeModel.TreeNode node = tree.getNodeById(id);
        Intent intent = new Intent(requireContext(), ZoomImageActivity.class);
        intent.putExtra("File", node.person.imageLink);
        startActivity(intent);
    }


    /**
     * Action codes are 1 to make the person the sosa root (rebuild and centre), 2 to make them the
     * holder (rebuild), 3 for the jump menu and 4 for the info page. Code 5 opens the image and is
     * offered only when the file exists in the family directory, and code 9 opens the editor only
     * when a family directory is set.
     */
    private void showPersonMenu(final int personId)
    {
        final TreeModel.TreeNode node = tree.getNodeById(personId);
        if (node == null) return;

        final int rootId = tree.getRootId();
        final int sosaId = tree.getSosaRoot();

        ArrayList<String> items = new ArrayList<>();
        final ArrayList<Integer> actions = new ArrayList<>();

        boolean needspacer = false;

        //set as starting person
        if (sosaId != personId) {
            items.add(getString(R.string.familytree_asroot));
            actions.add(1);
            needspacer = true;
        }

        //set as holder person
        if (rootId != personId) {
            items.add(getString(R.string.familytree_asholder));
            actions.add(2);
            needspacer = true;
        }

        if (needspacer) {
            // Comes just before the always-present jump entry, so a separator is only needed when
            // a root entry exists.
            items.add("-");
        }

        items.add(getString(R.string.familytree_goto_menu));
        actions.add(3);

        items.add("-");

        //open image
        if (App.familyDir != null && !node.person.imageLink.isEmpty()) {
            File imgFile = new File(App.familyDir.getAbsolutePath(), node.person.imageLink);
            if (imgFile.exists()) {
                items.add(getString(R.string.familytree_show_image));
                actions.add(5);
            }
        }

        //show person info page
        items.add(getString(R.string.familytree_indi_info));
        actions.add(4);

        // individual editor
        if (App.familyDir != null) {
            items.add("-");
            items.add(getString(R.string.familytree_edit));
            actions.add(9);
        }

        // show dialog

        new SelectionDialog(getActivity(), node.person.getFullName(), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();
                switch (actions.get(i)) {
                    case 1:
                        rebuildTreeAndCenter(personId);
                        break;
                    case 2:
                        rebuildTreeAt(personId);
                        break;
                    case 3:
                        showGotoMenu(personId);
                        break;
                    case 4:
                        openPersonInfo(personId);
                        break;
                    case 5:
                        openImage(personId);
                        break;
                    case 9:
                        openEditor(personId);
                        break;
                }
            }
        }).show();
    }



    /**
     * Adds a tappable marriage symbol at the given position that opens the family's events.
     */
    private void addMarriageSymbol(int familyId, int left, int top, int width, int height)
    {
        ImageView iv = new ImageView(requireContext());
        iv.setImageResource(R.drawable.sym_marriage);

        Drawable drwBack = ContextCompat.getDrawable(requireContext(), R.drawable.btn_trans);
        iv.setBackground(drwBack);
        iv.setClickable(true);
        // The offset of 10000 is undone in the listener to recover the family id.
        iv.setTag(familyId+10000);
        if (eventClickListener == null) {
            eventClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled on tap and re-enabled after 1000 ms, so repeated taps within that
                    // time start only one activity.
                    v.setEnabled(false);
                    Intent intent = new Intent(v.getContext(), FamilyEventsActivity.class);
                    int familyId = (int)v.getTag()-10000;
                    intent.putExtra("FamilyID", familyId);
                    startActivity(intent);
                    //Timout gegen Doppelklick
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1000);
            }
        };
            }
        iv.setOnClickListener(eventClickListener);

        FrameLayout.LayoutParams lpLine = new FrameLayout.LayoutParams(width, height);
        // contentFrame is a FrameLayout, so absolute position is expressed as left and top
        // margins.
        lpLine.setMargins(left, top, 0, 0);
        contentFrame.addView(iv, lpLine);
    }


    private void addPersonView(TreeModel.TreeNode node, int left, int top, int width, int height)
    {
        //Inflate Layout
        LayoutInflater li = getLayoutInflater();
        // Inflating against contentFrame without attaching gives FrameLayout.LayoutParams from the
        // XML, which the cast below relies on.
        LinearLayout layout = (LinearLayout) li.inflate(R.layout.familytree_person, contentFrame, false);
        layout.setClickable(true);

        // This tag links the view to highlightPerson, refreshPerson and the click listener.
        layout.setTag(node.person.individualId);
        if (personClickListener == null) {
            personClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                int id = (int)v.getTag();
                showPersonMenu(id);
                //Timout gegen Doppelklick
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
            }
        };
        }

        layout.setOnClickListener(personClickListener);


        //fill data
        bindPersonView(layout, node);

        // Add View to Content Frame
        FrameLayout.LayoutParams lpPerson = (FrameLayout.LayoutParams)layout.getLayoutParams();
        // The XML size is overridden so every box matches the grid cell used for its rectangle.
        lpPerson.setMargins(left, top, 0, 0);
        lpPerson.width = width;
        lpPerson.height = height;

        contentFrame.addView(layout, lpPerson);
    }


    /**
     * Clears the selection, since the rebuild discards the old views.
     */
    public void showTree(TreeModel tree, int focusId)
    {
        selectedId = 0;
        this.tree = tree;

        rebuildTreeAndCenter(focusId);
    }


    /**
     * If the person is already the tree's root, the current layout is kept and only panned;
     * otherwise the tree is rebuilt around them.
     */
    public void focusPerson(int id)
    {
        if (tree.getRootId() == id)
        {
            centerOnPerson(id, true, true);
        }
        else
        {
            rebuildTreeAndCenter(id);
        }
    }


    /**
     * Persons that the current tree does not contain trigger a dialog offering to rebuild the tree
     * at them. Otherwise the view pans so the person's rectangle centre sits in the middle of the
     * visible area.
     */
    public void centerOnPerson(int personId, boolean animate, boolean highlight)
    {
        if (!tree.hasSosa(personId)) {
            String name = tree.getGenealogy().getIndividual(personId).getFullName();
            new AlertDialog.Builder(requireContext())
                    .setTitle(name)
                    .setMessage(R.string.familytree_goto_notincluded)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rebuildTreeAt(personId);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
        else {

            if (highlight) highlightPerson(personId);

            Rect targetRect = findRect(personId);

            // Visible size in content units. For example, a measured width of 1000 at zoom 2 gives
            // zw 500.
            float zw = zoomLayout.getMeasuredWidth() / zoomLayout.getRealZoom();
            float zh = zoomLayout.getMeasuredHeight() / zoomLayout.getRealZoom();

            // Continuing the example, a rectangle centre of 800 with no padding gives offx = -800
            // + 250 = -550.
            float offx = -targetRect.centerX() + zw / 2 - contentFrame.getPaddingLeft();
            float offy = -targetRect.centerY() + zh / 2 - contentFrame.getPaddingTop();

            zoomLayout.panTo(offx, offy, animate);
        }
    }


    public void rebuildTreeAt(int holderId)
    {
        // Rebuilding must clear first, because buildLayout only adds views and segments. The two
        // rebuild methods differ only in the flag passed to layoutTree.
        clearTree();
        tree.layoutTree(holderId, false);
        buildLayout();
    }


    public void rebuildTreeAndCenter(int holderId)
    {
        clearTree();
        tree.layoutTree(holderId, true);
        buildLayout();
    }


    /**
     * Reloads the individual into its tree node and rebinds the existing box in place, without a
     * new layout; persons with no box are ignored.
     */
    public void refreshPerson(int personId)
    {
        LinearLayout layout = contentFrame.findViewWithTag(personId);
        if (layout != null)
        {
            TreeModel.TreeNode node = tree.getNodeById(personId);
            node.person = tree.getGenealogy().getIndividual(personId);
            bindPersonView(layout, node);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflates and wires the views only on the first call; later calls return the cached
        // hierarchy.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_familytree, container, false);

            zoomLayout = rootView.findViewById(R.id.zoomlayout);
            contentFrame = rootView.findViewById(R.id.content);

            treeView = rootView.findViewById(R.id.canvas);

            zoomLayout.getEngine().addListener(new ZoomEngine.Listener() {
                @Override
                public void onIdle(ZoomEngine engine) {

                }

                @Override
                public void onUpdate(ZoomEngine engine, Matrix matrix) {
                }
            });


        }

        return rootView;
    }


}
