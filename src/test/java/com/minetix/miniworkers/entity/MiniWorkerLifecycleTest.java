/*
 * Checks how workers are spawned, replaced, removed and brought home. STATIONS maps five positions
 * to worker roles, and placeStations turns it into a script that places the matching station
 * blocks. The workers helpers filter live workers within 40 blocks that are bound to a station and
 * role in the overworld. onlyWorker requires exactly one of these. The tests kill workers, break
 * stations and move a fisher, then check the result after set tick counts.
 */
package com.minetix.miniworkers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MiniWorkerLifecycleTest {

    /**
     * A LinkedHashMap keeps the placement order. Each station is 12 blocks from the centre, on the
     * grass laid at y 62.
     */
    private static final Map<BlockPos, MiniWorkerRole> STATIONS = new LinkedHashMap<>();

    static {
        STATIONS.put(new BlockPos(0, 63, 0), MiniWorkerRole.FARMER);
        STATIONS.put(new BlockPos(12, 63, 0), MiniWorkerRole.LUMBER);
        STATIONS.put(new BlockPos(-12, 63, 0), MiniWorkerRole.RANCHER);
        STATIONS.put(new BlockPos(0, 63, 12), MiniWorkerRole.FISHER);
        STATIONS.put(new BlockPos(0, 63, -12), MiniWorkerRole.MINER);
    }

    private static String placeStations() {
        StringBuilder script = new StringBuilder("fill -24 62 -24 24 62 24 minecraft:grass_block\n");
        STATIONS.forEach((pos, role) -> {
            // The switch expression has no default, so it compiles only while it names every
            // MiniWorkerRole constant.
            String id = switch (role) {
                case FARMER -> "farm";
                case LUMBER -> "lumber";
                case RANCHER -> "ranch";
                case FISHER -> "fishing";
                case MINER -> "mining";
            };
            script.append("hold miniworkers:").append(id).append("_station\n")
                    .append("place ").append(pos.getX()).append(' ').append(pos.getY()).append(' ').append(pos.getZ()).append('\n');
        });
        return script.toString();
    }

    /**
     * A killed worker can still be found until it is removed, so the isAlive check keeps it out of
     * the list.
     */
    private static List<MiniWorkerEntity> workers(host.Launcher run, BlockPos station, MiniWorkerRole role) {
        return run.level().getEntitiesOfClass(MiniWorkerEntity.class, new AABB(station).inflate(40),
                worker -> worker.isAlive() && worker.isBoundTo(Level.OVERWORLD, station, role));
    }

    private static List<MiniWorkerEntity> workers(host.Launcher run, BlockPos station) {
        return workers(run, station, STATIONS.get(station));
    }

    private static MiniWorkerEntity onlyWorker(host.Launcher run, BlockPos station, MiniWorkerRole role) {
        List<MiniWorkerEntity> found = workers(run, station, role);
        assertEquals(1, found.size(), "workers of " + station);
        return found.getFirst();
    }

    @Test
    void eachStationGetsOneWorkerWhichIsReplacedWhenKilledAndRemovedWithTheStation() {
        host.Launcher run = host.Launcher.forTests();
        // No worker exists after 79 ticks, and two ticks later every station has one.
        run.play(placeStations() + "tick 79");
        assertEquals(0, run.level().getEntitiesOfClass(MiniWorkerEntity.class, new AABB(BlockPos.ZERO).inflate(60)).size());
        run.play("tick 2");
        for (BlockPos station : STATIONS.keySet()) {
            MiniWorkerEntity worker = onlyWorker(run, station, STATIONS.get(station));
            // 36 is 6 squared, so each worker spawns within six blocks of its station's centre.
            assertTrue(worker.distanceToSqr(station.getCenter()) < 36, station + " " + worker.position());
            assertTrue(((MiniWorkerStation) run.level().getBlockEntity(station)).isWorkerOwnedBy(worker.getUUID()));
        }

        // A killed rancher is released at once and replaced at the next check; a killed farmer
        // only after the grace checks.
        BlockPos farm = new BlockPos(0, 63, 0);
        BlockPos ranch = new BlockPos(-12, 63, 0);
        MiniWorkerEntity farmer = onlyWorker(run, farm, MiniWorkerRole.FARMER);
        MiniWorkerEntity rancher = onlyWorker(run, ranch, MiniWorkerRole.RANCHER);
        farmer.kill(run.level());
        rancher.kill(run.level());
        // 81 ticks reach the next check: the rancher already has a new UUID, while the farm still
        // has none.
        run.play("tick 81");
        assertNotEquals(rancher.getUUID(), onlyWorker(run, ranch, MiniWorkerRole.RANCHER).getUUID());
        assertEquals(0, workers(run, farm).size());
        // 243 is three times 81, which covers the farmer's grace checks before its replacement
        // appears.
        run.play("tick 243");
        assertNotEquals(farmer.getUUID(), onlyWorker(run, farm, MiniWorkerRole.FARMER).getUUID());

        // Breaking the farm and ranch stations removes their workers within one tick, while the
        // lumber worker stays.
        run.play("break 0 63 0\nbreak -12 63 0\ntick 1");
        assertEquals(0, workers(run, farm).size());
        assertEquals(0, workers(run, ranch).size());
        assertEquals(1, workers(run, new BlockPos(12, 63, 0)).size());
    }

    @Test
    void aWorkerPastItsLeashOrStuckIsBroughtHome() {
        host.Launcher run = host.Launcher.forTests();
        BlockPos station = new BlockPos(0, 64, 0);
        run.play("""
                fill -12 63 -12 12 63 12 minecraft:stone
                fill 2 63 -1 4 63 1 minecraft:water
                at 0 64 -3
                hold miniworkers:fishing_station
                place 0 64 0
                use 0 64 0
                carry minecraft:fishing_rod
                click 0
                close
                tick 120
                """);
        MiniWorkerEntity fisher = onlyWorker(run, station, MiniWorkerRole.FISHER);
        // After 120 ticks the fisher is waiting with its rod.
        assertEquals(MiniWorkerVisualState.FISH_WAIT, fisher.getVisualState());

        // Past the 16-block leash: teleported next to the station on its next step.
        fisher.teleportTo(0.5, 64, -20.5);
        run.play("tick 1");
        // 4 is 2 squared, so the fisher now stands within two blocks of the station centre.
        assertTrue(fisher.distanceToSqr(station.getCenter()) < 4, "fisher at " + fisher.position());

        // Within the leash but unable to move: after five stuck samples it is brought home.
        run.play("tick 200");
        // -7.5, -7.5 is about 11.3 blocks from the centre 0.5, 0.5, so it lies inside the 16-block
        // leash.
        fisher.teleportTo(-7.5, 64, -7.5);
        // A base speed of 0 keeps the fisher from moving, so only the stuck check can bring it
        // home.
        fisher.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        run.play("tick 90");
        // After 90 ticks it has not yet been moved.
        assertEquals(-7.5, fisher.getX());
        run.play("tick 40");
        // 40 ticks later the stuck samples have brought it back to the station.
        assertTrue(fisher.distanceToSqr(station.getCenter()) < 4, "fisher at " + fisher.position());
    }
}
