/*
 * Checks the shaft planner on a 5 x 5 area with its surface at Y 5. It covers how plan indexes map
 * to blocks and the stair that spirals down a ring inset one block from the area's edge. Every
 * stair lookup here passes the same station position and the current layout version.
 */
package com.minetix.miniworkers.logic.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class MiningShaftPlannerTest {
    /** X 0..4, Z 0..4, surface Y 5, down to Y 0; the station stands east of it. */
    private static final MiningArea AREA = new MiningArea(0, 4, 0, 4, 5, 0);
    private static final BlockPos STATION = new BlockPos(6, 5, 2);
    private static final int LAYOUT = MiningShaftPlanner.CURRENT_LAYOUT_VERSION;

    @Test
    void planRunsLayerByLayerRowMajorFromBelowTheSurface() {
        assertEquals(new BlockPos(0, 4, 0), MiningShaftPlanner.getPlanPos(AREA, 0));
        assertEquals(new BlockPos(4, 4, 0), MiningShaftPlanner.getPlanPos(AREA, 4));
        assertEquals(new BlockPos(0, 4, 1), MiningShaftPlanner.getPlanPos(AREA, 5));
        // Each layer holds 25 cells and each row 5. Index 67 is therefore layer 2 at Y 4 - 2 = 2,
        // with remainder 17 giving row Z 3 and X 2.
        assertEquals(new BlockPos(2, 2, 3), MiningShaftPlanner.getPlanPos(AREA, 2 * 25 + 17));
        assertEquals(2, MiningShaftPlanner.getDepthIndex(AREA, 2 * 25 + 17));
    }

    @Test
    void stairSpiralsDownTheInsetRingOneCellAndOneBlockPerLayer() {
        BlockPos previous = null;
        // Each depth puts the support one block lower, starting at Y 4.
        for (int depth = 0; depth < AREA.depthCount(); depth++) {
            BlockPos support = MiningShaftPlanner.getStairSupportPos(AREA, depth, STATION, LAYOUT).orElseThrow();
            assertEquals(4 - depth, support.getY());
            // Inside the area but never on its outer ring, so off the marker corners and the station's side.
            assertTrue(support.getX() >= 1 && support.getX() <= 3 && support.getZ() >= 1 && support.getZ() <= 3, support.toString());
            assertFalse(support.getX() == 2 && support.getZ() == 2, "the ring has no centre");
            assertTrue(MiningShaftPlanner.isStairSupport(AREA, support, STATION, LAYOUT));
            assertEquals(support.above(), MiningShaftPlanner.getStairStandingPos(AREA, depth, STATION, LAYOUT).orElseThrow());
            if (previous != null) {
                // A Manhattan distance of 1 means consecutive supports are side by side on the
                // ring, never diagonal and never the same cell.
                assertEquals(1, Math.abs(support.getX() - previous.getX()) + Math.abs(support.getZ() - previous.getZ()));
            }
            previous = support;
        }
        // For this station, the spiral starts at the ring corner 1 4 1.
        assertEquals(new BlockPos(1, 4, 1), MiningShaftPlanner.getStairSupportPos(AREA, 0, STATION, LAYOUT).orElseThrow());
        // The 3 x 3 ring has eight cells, so in a deeper area the ninth layer's support is under the first.
        MiningArea deep = new MiningArea(0, 4, 0, 4, 20, 0);
        // After eight layers the ring is back at its first cell, so depth 8 is the depth-0 support
        // moved 8 blocks down.
        assertEquals(MiningShaftPlanner.getStairSupportPos(deep, 0, STATION, LAYOUT).orElseThrow().below(8),
                MiningShaftPlanner.getStairSupportPos(deep, 8, STATION, LAYOUT).orElseThrow());
        // 1 4 2 is a ring cell, but the depth-0 support is 1 4 1, so a ring cell at the wrong
        // layer does not count as a support.
        assertFalse(MiningShaftPlanner.isStairSupport(AREA, new BlockPos(1, 4, 2), STATION, LAYOUT));
        // One past the last depth gives an empty result rather than a position.
        assertFalse(MiningShaftPlanner.getStairSupportPos(AREA, AREA.depthCount(), STATION, LAYOUT).isPresent());
    }
}
