package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.logic.FishingWaterResolver.FishingWaterStatus;
import com.minetix.miniworkers.logic.FishingWaterResolver.FishingWaterTarget;
import com.minetix.miniworkers.logic.FishingWaterResolver.Resolution;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class FishingWaterResolverTest {
    private static final BlockPos STATION = new BlockPos(0, 64, 0);
    private static final BlockPos WATER = new BlockPos(6, 63, 0);

    @Test
    void onlyWaterWithAnOpenSurfaceCounts() {
        host.Launcher run = host.Launcher.forTests();
        run.play("fill -8 63 -8 12 63 8 minecraft:stone");
        assertEquals(FishingWaterStatus.NO_WATER, resolve(run).status());

        run.play("block 6 63 0 minecraft:water\nblock 6 64 0 minecraft:stone");
        Resolution covered = resolve(run);
        assertEquals(FishingWaterStatus.WATER_OBSTRUCTED, covered.status());
        assertEquals(WATER, covered.previewWaterPos());

        run.play("block 6 64 0 minecraft:air");
        Resolution open = resolve(run);
        assertEquals(FishingWaterStatus.WATER_READY, open.status());
        assertEquals(WATER, open.target().waterPos());
        // The nearest dry spot beside the water on the station's side, on the floor one above the water.
        assertEquals(new BlockPos(5, 64, 0), open.target().standingPos());
    }

    @Test
    void aSpotThreeAwayOffTheStraightLineIsKeptByTheRecheck() {
        host.Launcher run = host.Launcher.forTests();
        // One source in a pit: no floor within two blocks of it, nor straight three away, so every dry
        // spot lies three away on the ring off the straight lines.
        run.play("""
                fill -8 63 -8 12 63 8 minecraft:stone
                fill 4 63 -2 8 63 2 minecraft:air
                block 6 63 0 minecraft:water
                block 3 63 0 minecraft:air
                block 9 63 0 minecraft:air
                block 6 63 3 minecraft:air
                block 6 63 -3 minecraft:air
                """);
        Resolution resolution = resolve(run);
        assertEquals(FishingWaterStatus.WATER_READY, resolution.status());
        FishingWaterTarget target = resolution.target();
        BlockPos offset = target.standingPos().subtract(WATER);
        assertEquals(3, Math.max(Math.abs(offset.getX()), Math.abs(offset.getZ())));
        assertTrue(offset.getX() != 0 && offset.getZ() != 0, offset.toString());
        assertEquals(FishingWaterStatus.WATER_READY, FishingWaterResolver.validate(run.level(), target));
    }

    @Test
    void aBlockedCastLineRulesTheSpotOut() {
        host.Launcher run = host.Launcher.forTests();
        // A two-high wall round a single source: the spots behind it have floor and room, but no line
        // over the wall down to the water.
        run.play("""
                fill -8 63 -8 12 63 8 minecraft:stone
                block 6 63 0 minecraft:water
                fill 5 64 -1 7 65 1 minecraft:stone
                block 6 64 0 minecraft:air
                block 6 65 0 minecraft:air
                """);
        Resolution walled = resolve(run);
        assertEquals(FishingWaterStatus.NO_CAST_SPOT, walled.status());
        assertNotNull(walled.previewStandingPos());

        run.play("fill 5 64 -1 7 65 1 minecraft:air\nblock 6 63 0 minecraft:water");
        FishingWaterTarget target = resolve(run).target();
        assertEquals(FishingWaterStatus.WATER_READY, FishingWaterResolver.validate(run.level(), target));
        // A block over the water's open surface, in the line's descent, makes the stored target fail its recheck.
        run.play("block 6 65 0 minecraft:stone");
        assertEquals(FishingWaterStatus.NO_CAST_SPOT, FishingWaterResolver.validate(run.level(), target));
    }

    private static Resolution resolve(host.Launcher run) {
        return FishingWaterResolver.resolve(run.level(), STATION, null, null);
    }
}
