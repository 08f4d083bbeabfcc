/*
 * Describes sapling footprints as fixed x/z offsets from an origin on a single horizontal layer.
 * positions expands the offsets into world positions, contains tests whether a position belongs to
 * the footprint at the origin's height, and byId restores a pattern from its numeric id.
 */
package com.minetix.miniworkers.logic.tree;

import java.util.List;

import net.minecraft.core.BlockPos;

public enum TreePattern {
    ONE_BY_ONE(0, List.of(
        new Offset(0, 0)
    )),
    TWO_BY_TWO(1, List.of(
        new Offset(0, 0),
        new Offset(1, 0),
        new Offset(0, 1),
        new Offset(1, 1)
    ));

    private final int id;
    private final List<Offset> offsets;

    TreePattern(int id, List<Offset> offsets) {
        this.id = id;
        this.offsets = offsets;
    }

    public int getId() {
        return id;
    }

    public int getSaplingCount() {
        return offsets.size();
    }

    /**
     * The origin is the minimum x/z corner. For example, TWO_BY_TWO at (10, 64, 20) yields
     * (10,64,20), (11,64,20), (10,64,21) and (11,64,21).
     */
    public List<BlockPos> positions(BlockPos origin) {
        return offsets.stream()
            .map(offset -> origin.offset(offset.x(), 0, offset.z()))
            .toList();
    }

    public boolean contains(BlockPos origin, BlockPos pos) {
        return pos.getY() == origin.getY()
            && offsets.stream().anyMatch(offset -> pos.equals(origin.offset(offset.x(), 0, offset.z())));
    }

    public static TreePattern byId(int id) {
        for (TreePattern pattern : values()) {
            if (pattern.id == id) {
                return pattern;
            }
        }

        // Unknown ids fall back to ONE_BY_ONE instead of null, so byId never returns null.
        return ONE_BY_ONE;
    }

    private record Offset(int x, int z) {
    }
}
