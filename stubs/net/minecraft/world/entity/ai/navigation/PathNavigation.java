// Stand-in for Minecraft's PathNavigation: only what Mini Workers calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.jspecify.annotations.Nullable;

/**
 * Straight-line navigation. A path is the mob's cell and a goal cell where the mob can stand
 * (passable feet and head cells, a solid block below) within its follow range; with accuracy
 * above 0 a standable cell that close to the target also counts. Each tick the mob moves straight
 * toward the next node's centre by its movement speed times the speed modifier; the path is done
 * on arrival.
 */
public abstract class PathNavigation {
    private static final double DEFAULT_RANGE = 16.0;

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

    public @Nullable Path createPath(BlockPos target, int accuracy) {
        double range = getMaxRange();
        BlockPos goal = null;
        if (canStandAt(target)) {
            goal = target;
        } else {
            // The nearest standable cell within the accuracy, nearest to the target first, then
            // nearest to the mob; ties in x, y, z order.
            double best = Double.MAX_VALUE;
            for (int dy = -accuracy; dy <= accuracy; dy++) {
                for (int dx = -accuracy; dx <= accuracy; dx++) {
                    for (int dz = -accuracy; dz <= accuracy; dz++) {
                        BlockPos candidate = target.offset(dx, dy, dz);
                        if (candidate.equals(target) || !canStandAt(candidate)) {
                            continue;
                        }
                        double score = (dx * dx + dy * dy + dz * dz) * 1000.0 + distanceFromMobSqr(candidate);
                        if (score < best) {
                            best = score;
                            goal = candidate;
                        }
                    }
                }
            }
        }
        if (goal == null || distanceFromMobSqr(goal) > range * range) {
            return null;
        }
        BlockPos start = mob.blockPosition();
        List<Node> nodes = start.equals(goal)
                ? List.of(new Node(goal.getX(), goal.getY(), goal.getZ()))
                : List.of(new Node(start.getX(), start.getY(), start.getZ()), new Node(goal.getX(), goal.getY(), goal.getZ()));
        return new Path(nodes, target, true);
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
        Node next = path.getNextNode();
        // A node the mob already stands in is passed, unless it is the last one.
        while (path.getNextNodeIndex() < path.getNodeCount() - 1 && next.asBlockPos().equals(mob.blockPosition())) {
            path.advance();
            next = path.getNextNode();
        }
        double targetX = next.x + 0.5;
        double targetY = next.y;
        double targetZ = next.z + 0.5;
        double dx = targetX - mob.getX();
        double dy = targetY - mob.getY();
        double dz = targetZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (Math.abs(dx) > 1.0E-4 || Math.abs(dz) > 1.0E-4) {
            mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        }
        if (distance <= step) {
            mob.setPos(targetX, targetY, targetZ);
            path.advance();
        } else if (step > 0.0) {
            double factor = step / distance;
            mob.setPos(mob.getX() + dx * factor, mob.getY() + dy * factor, mob.getZ() + dz * factor);
        }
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

    private double distanceFromMobSqr(BlockPos pos) {
        return mob.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Feet and head cells without collision, and a block with collision below. */
    public boolean canStandAt(BlockPos pos) {
        BlockPos head = pos.above();
        BlockPos below = pos.below();
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(head);
        BlockState belowState = level.getBlockState(below);
        return feetState.getCollisionShape(level, pos).isEmpty()
                && headState.getCollisionShape(level, head).isEmpty()
                && !belowState.getCollisionShape(level, below).isEmpty();
    }
}
