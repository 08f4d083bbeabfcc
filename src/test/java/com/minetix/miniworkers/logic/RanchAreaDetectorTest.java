/*
 * Checks how the ranch area detector classifies the pen around a station at 0 64 0. Each test
 * builds a world from a text script in a fresh test launcher, runs the detector once, and reads
 * back the status or the standing cells. The fence-ring helper supplies the pen shape, and one
 * extra block line appended to its script opens, gates or removes part of the fence.
 */
package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class RanchAreaDetectorTest {
    private static final BlockPos STATION = new BlockPos(0, 64, 0);

    /** A fence ring at +-HALF round the station on a stone floor reaching 20 blocks out. */
    private static String ring(int half) {
        // String.replace is case sensitive, so only the capital H placeholders change. ring(4)
        // puts fences at X and Z from -4 to 4 on Y 64, leaving 7 x 7 cells inside, while the floor
        // stays 41 x 41 for any ring size.
        return """
                fill -20 63 -20 20 63 20 minecraft:stone
                fill -H 64 -H H 64 -H minecraft:oak_fence
                fill -H 64 H H 64 H minecraft:oak_fence
                fill -H 64 -H -H 64 H minecraft:oak_fence
                fill H 64 -H H 64 H minecraft:oak_fence
                block 0 64 0 miniworkers:ranch_station
                """.replace("H", Integer.toString(half));
    }

    private static RanchArea detect(String world) {
        host.Launcher run = host.Launcher.forTests();
        run.play(world);
        return RanchAreaDetector.detect(run.level(), STATION);
    }

    @Test
    void closedPenIsReadyEvenWithAnOpenGateInItsFence() {
        // The open gate takes the place of the fence post at 4 64 0 in the east side of the ring.
        RanchArea area = detect(ring(4) + "block 4 64 0 minecraft:oak_fence_gate open=true\n");
        assertEquals(RanchAreaStatus.AREA_READY, area.status());
        // 7x7 inside the fences, less the station's own block, plus the top of the station.
        assertEquals(49, area.standingCells().size());
        // X 3.5 lies inside the fence at X 4; X 5.5 lies beyond it, outside the pen.
        assertTrue(area.containsStandingPosition(3.5, 64.0, 3.5));
        assertFalse(area.containsStandingPosition(5.5, 64.0, 0.5));
    }

    @Test
    void gapInTheFenceOrNoFenceAtAllIsAnOpenPen() {
        // Air at 4 64 0 leaves a one-block gap in the east fence; the second case has only the
        // stone floor and no fence.
        assertEquals(RanchAreaStatus.OPEN_PEN, detect(ring(4) + "block 4 64 0 minecraft:air\n").status());
        assertEquals(RanchAreaStatus.OPEN_PEN, detect("fill -20 63 -20 20 63 20 minecraft:stone\n").status());
    }

    /**
     * ring(15) gives 29 x 29 = 841 cells, which is above the 768-cell limit that the method name
     * states.
     */
    @Test
    void penOverSevenHundredSixtyEightCellsIsTooLarge() {
        // 29x29 cells inside, all within the 16-block search radius.
        assertEquals(RanchAreaStatus.AREA_TOO_LARGE, detect(ring(15)).status());
    }

    @Test
    void stationWithNoStandingCellBesideItFindsNoPen() {
        // The only floor is the single stone block under the station, so no cell beside the
        // station has anything to stand on.
        RanchArea area = detect("block 0 63 0 minecraft:stone\nblock 0 64 0 miniworkers:ranch_station\n");
        assertEquals(RanchAreaStatus.NO_ENCLOSED_PEN, area.status());
        assertFalse(area.isReady());
    }
}
