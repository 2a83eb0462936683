package com.dormerex.stammbaum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeModelTest {

    private TreeModel tree;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        App.initStore();
        App.openFamily(null);
        tree = App.treeModel;
    }

    private String label(int id) {
        return tree.getSosaLabel(tree.getNodeById(id));
    }

    @Test
    public void sosaNumbersDoubleUpTheTreeAndMarkRelatedAndMarriedInPersons() {
        tree.layoutTree(1173, true);
        assertEquals("Sosa 1", label(1173));
        assertEquals("Sosa 2", label(1131));
        assertEquals("Sosa 3", label(1132));
        // parents of 3 are 6 and 7, parents of 4 are 8 and 9
        assertEquals("Sosa 6", label(1121));
        assertEquals("Sosa 7", label(1122));
        assertEquals("Sosa 8", label(1101));
        assertEquals("Sosa 9", label(1102));
        assertEquals("angeheiratet", label(1175));
        assertEquals("angeheiratet", label(1141));
        assertEquals("verwandt", label(1181));
        assertFalse(tree.hasSosa(1174));
        assertFalse(tree.hasSosa(1133));

        // a new holder keeps the numbers of the start person; a new start person renumbers
        tree.layoutTree(1131, false);
        assertEquals(1131, tree.getRootId());
        assertEquals(1173, tree.getSosaRoot());
        assertEquals("Sosa 2", label(1131));
        assertEquals("Sosa 1", label(1173));
        assertTrue(tree.hasSosa(1174));
        tree.layoutTree(1131, true);
        assertEquals("Sosa 1", label(1131));
        assertEquals("Sosa 3", label(1112));
        assertEquals("angeheiratet", label(1132));
        assertEquals("verwandt", label(1174));
    }

    @Test
    public void fatherAncestorsGrowLeftAndMotherAncestorsRight() {
        tree.layoutTree(1131, true);
        assertEquals(-1, tree.getNodeById(1131).pos);
        assertEquals(0, tree.getNodeById(1132).pos);
        for (int fatherSide : new int[] { 1111, 1112, 1101, 1102 }) {
            assertTrue(tree.getNodeById(fatherSide).pos < 0);
        }
        for (int motherSide : new int[] { 1121, 1122 }) {
            assertTrue(tree.getNodeById(motherSide).pos >= 0);
        }
        // rows: children and grandchildren below the holder's row, ancestors above
        assertEquals(tree.getPosition(1131).row + 1, tree.getPosition(1111).row);
        assertEquals(tree.getPosition(1131).row - 1, tree.getPosition(1173).row);
        assertEquals(tree.getPosition(1173).row - 1, tree.getPosition(1181).row);
        assertEquals(tree.getPosition(1173).row, tree.getPosition(1174).row);
    }
}
