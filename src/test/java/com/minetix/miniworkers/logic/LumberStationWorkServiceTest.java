package com.minetix.miniworkers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.logic.tree.TreePattern;
import com.minetix.miniworkers.logic.tree.TreeSpeciesProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Tree rules of the lumber station, one work cycle at a time, with the scan set on the column under test. */
class LumberStationWorkServiceTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    private static final int RADIUS = 6;

    @Test
    void onlyANaturalTreeRootedOnSoilAtTheStationsLevelIsTargeted() {
        String leaves = "fill 1 66 1 5 68 5 minecraft:oak_leaves\n";
        assertEquals(new BlockPos(3, 64, 3), target(leaves + "fill 3 64 3 3 67 3 minecraft:oak_log", 3, 3, TreePattern.ONE_BY_ONE));
        // A bare log column, two logs only, a trunk on stone, a trunk one block up, a sideways log.
        assertNull(target("fill 3 64 3 3 67 3 minecraft:oak_log", 3, 3, null));
        assertNull(target(leaves + "fill 3 64 3 3 65 3 minecraft:oak_log", 3, 3, null));
        assertNull(target(leaves + "block 3 63 3 minecraft:stone\nfill 3 64 3 3 67 3 minecraft:oak_log", 3, 3, null));
        assertNull(target(leaves + "block 3 64 3 minecraft:dirt\nfill 3 65 3 3 68 3 minecraft:oak_log", 3, 3, null));
        assertNull(target(leaves + "block 3 64 3 minecraft:oak_log axis=x\nfill 3 65 3 3 67 3 minecraft:oak_log", 3, 3, null));
    }

    @Test
    void jungleAndDarkOakTwoByTwoAreFelledAsOneTreeButGiantSpruceAndSingleDarkOakAreNot() {
        for (String species : new String[] {"jungle", "dark_oak"}) {
            // Found from its south-east trunk, the tree is kept by its north-west corner.
            assertEquals(new BlockPos(2, 64, 2), target(twoByTwo(species), 3, 3, TreePattern.TWO_BY_TWO));
        }
        assertNull(target(twoByTwo("spruce"), 3, 3, null));
        assertNull(target("fill 1 66 1 5 68 5 minecraft:dark_oak_leaves\nfill 3 64 3 3 67 3 minecraft:dark_oak_log", 3, 3, null));
    }

    @Test
    void newSaplingsKeepFourBlocksFromTrunksAndTwoByTwoKeepsSix() {
        // A rooted oak trunk at x -3: columns -6..0 of the row are too close, x 1 is the first free one.
        LumberStationBlockEntity station = station("block -3 64 -6 minecraft:oak_log");
        station.getSaplingReserve().setItem(0, new ItemStack(Items.OAK_SAPLING));
        cycle(station, -6, -6);
        assertEquals(new BlockPos(1, 64, -6), station.getPendingPlantOrigin());
        assertEquals(TreePattern.ONE_BY_ONE, station.getPendingPlantPattern());

        // Dark oak grows only as 2x2 and keeps five clear columns around its square from a sapling at x -6.
        station = station("block -6 64 -6 minecraft:oak_sapling");
        station.getSaplingReserve().setItem(0, new ItemStack(Items.DARK_OAK_SAPLING, 4));
        cycle(station, -6, -6);
        assertEquals(new BlockPos(0, 64, -6), station.getPendingPlantOrigin());
        assertEquals(TreeSpeciesProfile.DARK_OAK, station.getPendingPlantProfile());
        assertEquals(TreePattern.TWO_BY_TWO, station.getPendingPlantPattern());

        // With one dark oak sapling nothing can be planted.
        station = station("");
        station.getSaplingReserve().setItem(0, new ItemStack(Items.DARK_OAK_SAPLING));
        assertEquals(LumberStationBlockEntity.WorkStatus.NEED_SAPLINGS, cycle(station, -6, -6));
        assertFalse(station.hasPendingPlant());
    }

    private static String twoByTwo(String species) {
        return "fill 0 66 0 5 68 5 minecraft:" + species + "_leaves\nfill 2 64 2 3 66 3 minecraft:" + species + "_log";
    }

    /** Builds the world, runs one cycle scanning from column (x, z) and gives the target tree's base, checking its pattern. */
    private static BlockPos target(String world, int x, int z, TreePattern pattern) {
        LumberStationBlockEntity station = station(world);
        cycle(station, x, z);
        if (!station.hasTargetTree()) {
            return null;
        }
        assertEquals(pattern, station.getTargetTreePattern());
        return station.getTargetTreeBase();
    }

    private static LumberStationBlockEntity station(String world) {
        host.Launcher run = host.Launcher.forTests();
        run.play("fill -8 63 -8 8 63 8 minecraft:dirt\nblock 0 64 0 miniworkers:lumber_station\n" + world);
        LumberStationBlockEntity station = (LumberStationBlockEntity) run.level().getBlockEntity(POS);
        station.setWorkRadius(RADIUS);
        return station;
    }

    private static LumberStationBlockEntity.WorkStatus cycle(LumberStationBlockEntity station, int x, int z) {
        station.setScanCursor((x + RADIUS) + (z + RADIUS) * (2 * RADIUS + 1));
        return LumberStationWorkService.runWorkCycle(station.getLevel(), POS, station);
    }
}
