// Stand-in for Minecraft's Path: only what Mini Workers calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * The standable cells a navigation found, walked in order from the mob's cell; canReach tells
 * whether the last one reaches the target or is only the nearest cell found.
 */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target.immutable();
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public @Nullable Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public @Nullable Node getNextNode() {
        return isDone() ? null : nodes.get(nextNodeIndex);
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public float getDistToTarget() {
        Node end = getEndNode();
        return end == null ? Float.MAX_VALUE : end.distanceTo(target);
    }
}
