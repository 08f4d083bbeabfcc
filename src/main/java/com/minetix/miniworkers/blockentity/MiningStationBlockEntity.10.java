package com.minetix.miniworkers.blockentity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycleFeedback;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.logic.mining.MiningFailureReason;
import java.util.Collection;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MiningStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation,
        MiniWorkerNavigationFeedback, MiniWorkerLifecycleFeedback {
    // Packs each entry as x, y, z, reason id.
    private static int[] encodeRejectedTargetReasons(Map<BlockPos, MiningFailureReason> rejectedReasons) {
        // Four ints per entry, so an empty map yields an empty array; readers must step in fours,
        // and entry order follows the map's own iteration order.
        int[] encoded = new int[rejectedReasons.size() * 4];
        int index = 0;
        for (Map.Entry<BlockPos, MiningFailureReason> entry : rejectedReasons.entrySet()) {
            BlockPos pos = entry.getKey();
            encoded[index++] = pos.getX();
            encoded[index++] = pos.getY();
            encoded[index++] = pos.getZ();
            encoded[index++] = entry.getValue().getId();
        }
        return encoded;
    }

    // Packs each position as x, y, z.
    private static int[] encodePositions(Collection<BlockPos> positions) {
        // Three ints per position, so two positions give a length of 6 and an empty collection
        // gives length 0; order follows the collection's iteration.
        int[] encoded = new int[positions.size() * 3];
        int index = 0;
        for (BlockPos pos : positions) {
            encoded[index++] = pos.getX();
            encoded[index++] = pos.getY();
            encoded[index++] = pos.getZ();
        }
        return encoded;
    }

    private int getBreakerId() {
        // Derived only from the station position, so the same station always reports the same id.
        return worldPosition.hashCode();
    }

    // Differs from getBreakerId so both break progresses can exist at once.
    private int getPathActionBreakerId() {
        // XOR with a non-zero constant always changes the hash, so this id never equals
        // getBreakerId for the same position.
        return worldPosition.hashCode() ^ 0x5a17;
    }

    public enum WorkStatus {
        IDLE(0),
        MINING(1),
        OUTPUT_FULL(2),
        CANNOT_MINE(3),
        BLOCKED(4),
        DONE(5),
        PAUSED(6),
        MISSING_MARKERS(7),
        INVALID_AREA(8),
        AREA_TOO_LARGE(9),
        SEALING_WATER(10),
        NEED_SUPPORT_BLOCKS(11),
        LAVA_BLOCKED(12),
        MINING_ORE(13),
        BACKFILLING(14),
        WATER_BLOCKED(15),
        AMBIGUOUS_MARKERS(16),
        UNBOUND(17),
        MISSING_MARKER(18),
        AREA_CLAIMED(19),
        AREA_CONFLICT(20),
        CLEARING_WATER(21),
        CLEANING_SEAL(22),
        LARGE_WATER_POCKET(23),
        MINER_MOVING(24),
        MINER_BLOCKED(25),
        NO_WORK_POSITION(26),
        PREPARING_PATH(27),
        CLEARING_HEADROOM(28),
        CLEARING_STEP(29),
        CLEARING_DESCENT(30),
        DESCENDING(31),
        NO_SAFE_DESCENT(32),
        FOLLOWING_ORE(33),
        RETURNING_TO_SHAFT(34),
        RECOVERING(35),
        NO_SHAFT_ENTRANCE(36),
        INVALID_CORRIDOR(37),
        PREPARING_SHAFT(38),
        PLANNING(39),
        GOING_TO_SHAFT(40),
        GOING_TO_WORK(41),
        NO_AREA(42),
        AREA_READY(43),
        AREA_LOCKED(44),
        OPERATOR_MISSING(45),
        OPERATING(46),
        PUMPING_WATER(47),
        NEEDS_HIGHER_TIER(48),
        COMPLETE(49),
        MOVING_EXTRACTOR(50),
        SCANNING(51),
        LOWERING_PROBE(52),
        PULLING_UP(53),
        CLEARING_OBSTRUCTION(54),
        OBSTRUCTION_BLOCKED(55),
        MAINTAINING_SHAFT(56),
        CLEARING_CURRENT_LAYER(57),
        FINDING_WATER_SOURCE(58),
        EXTERNAL_WATER_SOURCE(59),
        UNSTABLE_WATER(60),
        NEED_SEAL_BLOCKS(61),
        NEED_SAFE_SEAL_BLOCK(62),
        SOLVING_WATER(63),
        SETTLING_WATER(64),
        CAPPING_LAVA(65),
        PROTECTED_OBSTRUCTION(66),
        NEED_PLAYER_ACCESS(67),
        CLEARING_SAFETY_PLUG(68);

        /**
         * Ids are assigned explicitly, so reordering or inserting constants keeps existing ids; a
         * new constant needs a fresh, unused id.
         */
        private final int id;

        WorkStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Linear scan over the constants, so lookup does not depend on declaration order; any id
         * with no matching constant, including a negative one, falls back to IDLE rather than
         * failing.
         */
        public static WorkStatus byId(int id) {
            for (WorkStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return IDLE;
        }
    }

    public enum MinerMovementStatus {
        IDLE,
        MOVING,
        BLOCKED,
        RETURNING,
        WORKING;

        /**
         * Unlike WorkStatus, ids here are ordinals, so reordering or inserting constants changes
         * what an existing id decodes to; out-of-range ids give IDLE.
         */
        public static MinerMovementStatus byId(int id) {
            MinerMovementStatus[] values = values();
            return id >= 0 && id < values.length ? values[id] : IDLE;
        }
    }

    public enum MiningAuthorization {
        READY,
        MOVING,
        BLOCKED,
        NO_WORK_POSITION,
        NO_SAFE_DESCENT
    }
}
