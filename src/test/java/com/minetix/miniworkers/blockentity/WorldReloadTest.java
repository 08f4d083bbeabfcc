/*
 * Checks that a reload restores every station, the junction and a pipe carrying an item. The
 * script builds one of each station, configures them through their screens and runs ticks until
 * the pipe holds an item. Then it takes two snapshots: the saved tag of each block entity, and the
 * worker each MiniWorkerStation owns. After "reload" both snapshots must match again, and after
 * more ticks the workers must be unchanged with one quarry visual.
 */
package com.minetix.miniworkers.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WorldReloadTest {

    /**
     * Serializes each block entity with saveWithoutMetadata and keys the tag's string form by
     * position; map equality then compares every tag text for text.
     */
    private static Map<BlockPos, String> saved(host.Launcher run) {
        Map<BlockPos, String> tags = new LinkedHashMap<>();
        for (BlockEntity blockEntity : run.level().blockEntityList()) {
            TagValueOutput output = TagValueOutput.create();
            blockEntity.saveWithoutMetadata(output);
            tags.put(blockEntity.getBlockPos(), output.buildResult().toString());
        }
        return tags;
    }

    /**
     * For each MiniWorkerStation block entity, searches 48 blocks around it for workers whose UUID
     * that station owns, requires exactly one, and records that UUID.
     */
    private static Map<BlockPos, String> workers(host.Launcher run) {
        Map<BlockPos, String> owners = new LinkedHashMap<>();
        for (BlockEntity blockEntity : run.level().blockEntityList()) {
            if (blockEntity instanceof MiniWorkerStation station) {
                List<MiniWorkerEntity> owned = run.level().getEntitiesOfClass(MiniWorkerEntity.class,
                        new AABB(blockEntity.getBlockPos()).inflate(48), worker -> station.isWorkerOwnedBy(worker.getUUID()));
                assertEquals(1, owned.size(), "worker of " + blockEntity.getBlockPos());
                owners.put(blockEntity.getBlockPos(), owned.getFirst().getUUID().toString());
            }
        }
        return owners;
    }

    @Test
    void stationsKeepInventoriesSettingsProgressAndWorkersAndPipesTheirItem() {
        host.Launcher run = host.Launcher.forTests();
        // The stone spans -30 to 30, the water pool serves the fishing station at 19 2 21, and the
        // four markers linked by the wrench outline the mining area east of the station.
        run.play("""
                fill -30 0 -30 30 1 30 minecraft:stone
                fill 20 1 20 22 1 22 minecraft:water
                at 0 2 -3
                hold miniworkers:mining_station
                place -2 2 0
                hold miniworkers:mining_marker 4
                place 0 2 0
                place 2 2 0
                place 0 2 2
                place 2 2 2
                hold miniworkers:pipe_wrench
                use -2 2 0
                use 0 2 0
                use 2 2 0
                use 0 2 2
                use 2 2 2
                hold empty
                use -2 2 0
                press 4
                press 0
                close
                hold miniworkers:farm_station
                place 10 2 -10
                put 10 2 -10 minecraft:wheat_seeds 10
                at 10 2 -12
                use 10 2 -10
                press 1
                press 7
                press 0
                close
                hold miniworkers:lumber_station
                place -10 2 -10
                put -10 2 -10 minecraft:oak_sapling 5
                at -10 2 -12
                use -10 2 -10
                press 2
                close
                hold miniworkers:ranch_station
                place -10 2 10
                at -10 2 8
                use -10 2 10
                press 3
                press 9
                close
                hold miniworkers:fishing_station
                place 19 2 21
                at 19 2 19
                use 19 2 21
                carry minecraft:fishing_rod
                click 0
                close
                hold miniworkers:compost_station
                place 10 2 10
                put 10 2 10 minecraft:wheat_seeds 5
                hold miniworkers:advanced_compactor_station
                place -5 2 -20
                at -5 2 -22
                use -5 2 -20
                carry minecraft:iron_block
                click 9
                carry minecraft:gold_block
                click 10
                close
                put -5 2 -20 minecraft:iron_ingot 5
                hold miniworkers:sorting_junction
                place 0 2 -25
                at 0 2 -27
                use 0 2 -25
                carry minecraft:iron_ingot
                click 0
                press 0
                press 1
                close
                at 0 2 -3
                block 5 2 25 minecraft:chest
                put 5 2 25 minecraft:cobblestone 64
                block 6 2 25 miniworkers:sorting_pipe facing=east input_direction=west
                block 7 2 25 minecraft:chest
                tick 300
                """);
        SortingPipeBlockEntity pipe = (SortingPipeBlockEntity) run.level().getBlockEntity(new BlockPos(6, 2, 25));
        // Ticks up to 60 more times until the pipe holds an item, so the snapshot includes an item
        // in transit.
        for (int i = 0; i < 60 && !pipe.hasInternalItem(); i++) {
            run.play("tick 1");
        }
        Map<BlockPos, String> before = saved(run);
        Map<BlockPos, String> workersBefore = workers(run);
        // Exactly five block entities here are MiniWorkerStations, each with one owned worker.
        assertEquals(5, workersBefore.size());

        String out = run.play("reload");
        // The reload report must name as many block entities as were saved and five entities, one
        // per worker.
        assertTrue(out.contains("reloaded " + before.size() + " block entities and 5 entities"), out);
        // Every block entity writes the same tag after the reload as before.
        assertEquals(before, saved(run));
        assertEquals(workersBefore, workers(run));
        // The pipe is fetched again because the reload replaced the block entity.
        pipe = (SortingPipeBlockEntity) run.level().getBlockEntity(new BlockPos(6, 2, 25));
        assertTrue(pipe.getInternalItemForRendering().is(Items.COBBLESTONE));

        // The reloaded stations keep these same workers: none is replaced afterwards.
        run.play("tick 400");
        // 400 more ticks give the stations time to replace workers, yet each station still owns
        // the same UUID.
        assertEquals(workersBefore, workers(run));
        // The quarry's extractor visual is not saved; the station makes one new one.
        assertEquals(1, run.level().getEntitiesOfClass(QuarryExtractorVisualEntity.class, new AABB(BlockPos.ZERO).inflate(40)).size());
    }
}
