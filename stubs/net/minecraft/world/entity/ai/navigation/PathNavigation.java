// Stand-in for Minecraft's PathNavigation: only what Mini Workers calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Ground navigation. createPath searches standable cells (feet and head cells without collision
 * and without lava, below them a block with collision at most one block high) from the mob's
 * cell, within its follow range: to a neighbouring column at the same height (diagonally only past
 * two open side cells), one block up onto a block at most one block high with room over the mob's
 * head, or a drop of up to three blocks. The search ends at the target cell, or with accuracy
 * above 0 at a standable cell that close to it (the target cell first when it is standable and
 * reached); when none is reached the path leads to the reached cell nearest to the target and
 * cannot reach it (no path when that is the mob's own cell). The mob walks the nodes in order at
 * its movement speed times the speed modifier, straight on to a later node on its floor when every
 * cell on the way is standable; its feet take the floor height of the node whose column it
 * enters. The path is done on arrival at the last node.
 */
public abstract class PathNavigation {
    private static final double DEFAULT_RANGE = 16.0;
    private static final int MAX_DROP = 3;

    protected final Mob mob;
    protected final Level level;
    protected @Nullable Path path;
    protected double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public @Nullable Path createPath(double x, double y, double z, int accuracy) {
        return createPath(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), accuracy);
    }

    public @Nullable Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    /** A* over standable cells; step cost is the distance between cell centres. */
    public @Nullable Path createPath(BlockPos target, int accuracy) {
        BlockPos start = landingCell(mob.blockPosition());
        double range = getMaxRange();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> costs = new HashMap<>();
        PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingDouble(Open::estimate).thenComparingInt(Open::order));
        costs.put(start, 0.0);
        open.add(new Open(start, distance(start, target), 0));
        int order = 1;
        BlockPos nearest = start;
        BlockPos goal = null;
        BlockPos nearGoal = null;
        boolean targetStandable = canStandAt(target);
        while (!open.isEmpty()) {
            Open current = open.poll();
            BlockPos pos = current.pos();
            double cost = costs.get(pos);
            if (current.estimate() > cost + distance(pos, target) + 1.0E-9) {
                continue; // a cheaper way to this cell was found after it was queued
            }
            if (pos.equals(target) || !targetStandable && distance(pos, target) <= accuracy) {
                goal = pos;
                break;
            }
            if (nearGoal == null && distance(pos, target) <= accuracy) {
                nearGoal = pos; // used when the standable target itself is not reached
            }
            if (distance(pos, target) < distance(nearest, target)) {
                nearest = pos;
            }
            for (BlockPos next : neighbours(pos)) {
                if (distance(next, start) > range) {
                    continue;
                }
                double nextCost = cost + distance(pos, next);
                Double known = costs.get(next);
                if (known == null || nextCost < known) {
                    costs.put(next, nextCost);
                    cameFrom.put(next, pos);
                    open.add(new Open(next, nextCost + distance(next, target), order++));
                }
            }
        }
        if (goal == null) {
            goal = nearGoal;
        }
        boolean reached = goal != null;
        BlockPos end = reached ? goal : nearest;
        if (!reached && end.equals(start)) {
            return null;
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos pos = end; pos != null; pos = cameFrom.get(pos)) {
            nodes.addFirst(new Node(pos.getX(), pos.getY(), pos.getZ()));
        }
        return new Path(nodes, target, reached);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public void tick() {
        if (path == null || path.isDone()) {
            return;
        }
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        while (step > 0.0 && !path.isDone()) {
            // Heads straight for the farthest of the next nodes on the mob's floor that a straight
            // walk over standable cells reaches; the nodes in between are passed.
            int index = path.getNextNodeIndex();
            while (index + 1 < path.getNodeCount() && canWalkStraight(path.getNode(index + 1))) {
                index++;
            }
            Node next = path.getNode(index);
            double dx = next.x + 0.5 - mob.getX();
            double dz = next.z + 0.5 - mob.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > 1.0E-4) {
                mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
            }
            if (distance <= step) {
                mob.setPos(next.x + 0.5, next.y, next.z + 0.5);
                path.setNextNodeIndex(index + 1);
                step -= distance;
                continue;
            }
            double x = mob.getX() + dx * step / distance;
            double z = mob.getZ() + dz * step / distance;
            boolean inNextColumn = Math.floor(x) == next.x && Math.floor(z) == next.z;
            mob.setPos(x, inNextColumn ? next.y : mob.getY(), z);
            step = 0.0;
        }
    }

    /** Whether the node is on the mob's floor and every cell a straight walk to it crosses is standable. */
    private boolean canWalkStraight(Node node) {
        if (node.y != mob.blockPosition().getY()) {
            return false;
        }
        double dx = node.x + 0.5 - mob.getX();
        double dz = node.z + 0.5 - mob.getZ();
        int samples = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) * 4.0);
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            BlockPos cell = new BlockPos((int) Math.floor(mob.getX() + dx * t), node.y, (int) Math.floor(mob.getZ() + dz * t));
            if (!canStandAt(cell)) {
                return false;
            }
        }
        return true;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    public @Nullable Path getPath() {
        return path;
    }

    public @Nullable BlockPos getTargetPos() {
        return path == null ? null : path.getTarget();
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public double getMaxRange() {
        return mob.getAttribute(Attributes.FOLLOW_RANGE) != null ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : DEFAULT_RANGE;
    }

    /** Feet and head cells passable, and a block with collision at most one block high below. */
    public boolean canStandAt(BlockPos pos) {
        BlockPos below = pos.below();
        return isPassable(pos) && isPassable(pos.above()) && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    /** No collision in the cell (nor from a taller block below, like a fence) and no lava. */
    private boolean isPassable(BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape belowShape = level.getBlockState(below).getCollisionShape(level, below);
        return !level.isOutsideBuildHeight(pos.getY())
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && (belowShape.isEmpty() || belowShape.max(Direction.Axis.Y) <= 1.0)
                && !level.getFluidState(pos).is(FluidTags.LAVA);
    }

    /** The cell a mob in the air lands in (the cell itself when it stands or cannot fall). */
    private BlockPos landingCell(BlockPos pos) {
        BlockPos cell = pos;
        while (!canStandAt(cell) && isPassable(cell) && isPassable(cell.below()) && !level.isOutsideBuildHeight(cell.getY() - 1)) {
            cell = cell.below();
        }
        return canStandAt(cell) ? cell : pos;
    }

    private List<BlockPos> neighbours(BlockPos pos) {
        List<BlockPos> result = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            if (canStandAt(side)) {
                result.add(side);
            } else if (isPassable(side) && isPassable(side.above())) {
                for (int drop = 1; drop <= MAX_DROP && isPassable(side.below(drop)); drop++) {
                    if (canStandAt(side.below(drop))) {
                        result.add(side.below(drop));
                        break;
                    }
                }
            } else {
                VoxelShape blocking = level.getBlockState(side).getCollisionShape(level, side);
                if (!blocking.isEmpty() && blocking.max(Direction.Axis.Y) <= 1.0
                        && canStandAt(side.above()) && isPassable(pos.above(2))) {
                    result.add(side.above());
                }
            }
        }
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                BlockPos corner = pos.offset(dx, 0, dz);
                if (canStandAt(corner) && isOpen(pos.offset(dx, 0, 0)) && isOpen(pos.offset(0, 0, dz))) {
                    result.add(corner);
                }
            }
        }
        return result;
    }

    private boolean isOpen(BlockPos pos) {
        return isPassable(pos) && isPassable(pos.above());
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    private record Open(BlockPos pos, double estimate, int order) {
    }
}
