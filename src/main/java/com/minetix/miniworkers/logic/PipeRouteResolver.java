/*
 * Picks an input side and an output side for a sorting pipe being placed, and decides whether an
 * adjacent existing pipe should be re-aimed toward a new one. It classifies each of the six
 * neighbours as a pipe, junction, buffer or item inventory. resolveRouteForNewPipe hands off to
 * resolvePlacementRoute, which tries the clicked neighbour first, then neighbours already flowing
 * toward or away from the spot, then undirected pipes and inventories with the fallback sides as
 * tie-breakers. Every route passes through createRoute, so a missing side or equal sides gives
 * null, meaning no clear route. The class holds no state and only reads block states, block
 * entities and capabilities from the level.
 */
package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.block.BufferPipeBlock;
import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.block.ExpressSortingPipeBlock;
import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

public final class PipeRouteResolver {
    /**
     * Scan order for every neighbour search: the four horizontal sides, then UP, then DOWN. Lists
     * built from it keep this order, so getFirst picks and routeOrder tie-breaks follow it.
     */
    public static final Direction[] ROUTE_DIRECTIONS = new Direction[] {
        Direction.NORTH,
        Direction.EAST,
        Direction.SOUTH,
        Direction.WEST,
        Direction.UP,
        Direction.DOWN
    };

    /**
     * Only static members; never instantiated.
     */
    private PipeRouteResolver() {
    }

    /**
     * Overload with no clicked face and no look direction, so only the neighbour scan and the two
     * fallback sides decide the route.
     */
    public static @Nullable PipeRoute resolveRouteForNewPipe(Level level, BlockPos pos, Direction fallbackInputDirection, Direction fallbackOutputDirection) {
        return resolveRouteForNewPipe(level, pos, fallbackInputDirection, fallbackOutputDirection, null, null);
    }

    /**
     * The fallback sides settle cases the neighbours leave open. placedAgainstDirection is the
     * face toward the clicked neighbour. preferredLookDirection supplies the free second side in
     * the clicked-neighbour path. A null result means no unambiguous route was found.
     */
    public static @Nullable PipeRoute resolveRouteForNewPipe(
        Level level,
        BlockPos pos,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        @Nullable Direction placedAgainstDirection,
        @Nullable Direction preferredLookDirection
    ) {
        return resolvePlacementRoute(level, pos, fallbackInputDirection, fallbackOutputDirection, placedAgainstDirection, preferredLookDirection);
    }

    /**
     * Returns a replacement route for the pipe beside a newly placed pipe, so that the two link
     * up. It returns null if either block is not a sorting pipe, if the existing pipe has a manual
     * route pending, or if neither side of the new pipe faces the existing one.
     */
    public static @Nullable PipeRoute resolveRetargetForExistingNeighbor(
        Level level,
        BlockPos newPipePos,
        Direction directionToExistingPipe,
        BlockState newPipeState
    ) {
        BlockPos existingPipePos = newPipePos.relative(directionToExistingPipe);
        BlockState existingPipeState = level.getBlockState(existingPipePos);
        if (!(existingPipeState.getBlock() instanceof SortingPipeBlock) || !(newPipeState.getBlock() instanceof SortingPipeBlock)) {
            return null;
        }

        // A pending manual route on the existing pipe blocks any automatic retarget.
        if (level.getBlockEntity(existingPipePos) instanceof SortingPipeBlockEntity existingPipe && existingPipe.hasManualPendingRoute()) {
            return null;
        }

        // The existing pipe's own side that points back at the new pipe.
        Direction existingSideFacingNewPipe = directionToExistingPipe.getOpposite();
        // The new pipe takes input from the existing pipe, so the existing pipe's output has to
        // move onto the shared face.
        if (SortingPipeBlock.getInputDirection(newPipeState) == directionToExistingPipe) {
            return resolveObviousDirectRetarget(level, existingPipePos, existingPipeState, existingSideFacingNewPipe, true);
        }

        // The new pipe outputs into the existing pipe, so the existing pipe's input has to move
        // onto the shared face instead.
        if (SortingPipeBlock.getOutputDirection(newPipeState) == directionToExistingPipe) {
            return resolveObviousDirectRetarget(level, existingPipePos, existingPipeState, existingSideFacingNewPipe, false);
        }

        return null;
    }

    /**
     * Moves the existing pipe's output (changeOutput) or input onto sideFacingNewPipe. It does
     * this only when the side it replaces has nothing to connect to. Example: input WEST, output
     * NORTH, shared face EAST, changeOutput true. If NORTH has no neighbour that accepts items,
     * the result is WEST->EAST. If NORTH does, the result is null.
     */
    private static @Nullable PipeRoute resolveObviousDirectRetarget(
        Level level,
        BlockPos existingPipePos,
        BlockState existingPipeState,
        Direction sideFacingNewPipe,
        boolean changeOutput
    ) {
        Direction currentInput = SortingPipeBlock.getInputDirection(existingPipeState);
        Direction currentOutput = SortingPipeBlock.getOutputDirection(existingPipeState);

        if (changeOutput) {
            // Already aimed at the new pipe, so the unchanged route is returned; a non-null result
            // here reads as "possible" to callers.
            if (currentOutput == sideFacingNewPipe) {
                return createRoute(currentInput, currentOutput);
            }

            // The input side is never taken over, since input and output would then coincide. A
            // working output is kept so no existing link is cut.
            if (currentInput != sideFacingNewPipe && !canConnectTo(level, existingPipePos, currentOutput, true)) {
                return createRoute(currentInput, sideFacingNewPipe);
            }

            return null;
        }

        // Mirror of the output case: an input already on the shared face is returned unchanged.
        if (currentInput == sideFacingNewPipe) {
            return createRoute(currentInput, currentOutput);
        }

        // The input moves only if its current neighbour cannot feed this pipe and the shared face
        // is not the output.
        if (currentOutput != sideFacingNewPipe && !canConnectTo(level, existingPipePos, currentInput, false)) {
            return createRoute(sideFacingNewPipe, currentOutput);
        }

        return null;
    }

    /**
     * Tries in order: the clicked endpoint, then neighbours already flowing toward or away from
     * pos, then undirected pipes and inventories. The neighbour scan runs before the clicked check
     * either way.
     */
    private static @Nullable PipeRoute resolvePlacementRoute(
        Level level,
        BlockPos pos,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        @Nullable Direction placedAgainstDirection,
        @Nullable Direction preferredLookDirection
    ) {
        RouteCandidates candidates = findRouteCandidates(level, pos);
        PipeRoute clickedEndpointRoute = resolvePlacedAgainstEndpointRoute(level, pos, fallbackInputDirection, fallbackOutputDirection, placedAgainstDirection, preferredLookDirection);
        if (clickedEndpointRoute != null) {
            return clickedEndpointRoute;
        }
        // Two or more neighbours already feeding pos, or two or more already accepting from it,
        // leave the choice ambiguous, so no route is proposed.
        if (candidates.pipeInputCandidates().size() > 1 || candidates.pipeOutputCandidates().size() > 1) {
            return null;
        }

        // At most one entry remains in each list here. These hold any non-inventory endpoint,
        // including junctions and buffers, not just pipes.
        Direction inputPipeDirection = candidates.pipeInputCandidates().isEmpty() ? null : candidates.pipeInputCandidates().getFirst();
        Direction outputPipeDirection = candidates.pipeOutputCandidates().isEmpty() ? null : candidates.pipeOutputCandidates().getFirst();
        // One neighbour feeds in and another accepts, so the route joins them. If the same
        // neighbour is in both lists, createRoute gives null.
        if (inputPipeDirection != null && outputPipeDirection != null) {
            return createRoute(inputPipeDirection, outputPipeDirection);
        }
        if (inputPipeDirection != null) {
            // chooseOutputForInput may return null when several outputs fit; createRoute then
            // gives null too.
            return createRoute(inputPipeDirection, chooseOutputForInput(level, pos, inputPipeDirection, candidates, fallbackOutputDirection));
        }
        if (outputPipeDirection != null) {
            return createRoute(chooseInputForOutput(level, pos, outputPipeDirection, candidates, fallbackInputDirection), outputPipeDirection);
        }

        // Pipes that neither send into pos nor take from it, so they could only be used after
        // retargeting.
        List<Direction> undirectedPipeCandidates = candidates.pipeCandidates().stream()
            .filter(direction -> !candidates.pipeInputCandidates().contains(direction))
            .filter(direction -> !candidates.pipeOutputCandidates().contains(direction))
            .toList();
        // This path is reached only when no neighbour is directed toward or away from pos. The
        // count covers undirected pipes plus inventories.
        int endpointCount = undirectedPipeCandidates.size() + candidates.inventoryCandidates().size();
        // A single undirected pipe and no inventory.
        if (endpointCount == 1 && undirectedPipeCandidates.size() == 1) {
            return resolveSinglePipeRoute(level, pos, undirectedPipeCandidates.getFirst(), fallbackInputDirection, fallbackOutputDirection, placedAgainstDirection);
        }
        // A single undirected pipe plus a single inventory. Any other mix falls through to the
        // inventory-only choice, which ignores pipes and returns null unless there are one or two
        // inventories.
        if (endpointCount == 2 && undirectedPipeCandidates.size() == 1) {
            return resolvePipeAndInventoryRoute(level, pos, undirectedPipeCandidates.getFirst(), candidates.inventoryCandidates().getFirst(), fallbackInputDirection, fallbackOutputDirection, placedAgainstDirection);
        }
        return chooseInventoryOnlyRoute(candidates.inventoryCandidates(), fallbackInputDirection, fallbackOutputDirection);
    }

    /**
     * Builds the route around the clicked neighbour. It returns null when nothing was clicked or
     * the clicked block is not a transport endpoint. Null sends the caller on to the general scan.
     */
    private static @Nullable PipeRoute resolvePlacedAgainstEndpointRoute(
        Level level,
        BlockPos pos,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        @Nullable Direction placedAgainstDirection,
        @Nullable Direction preferredLookDirection
    ) {
        if (placedAgainstDirection == null) {
            return null;
        }

        TransportEndpoint primaryEndpoint = findTransportEndpoint(level, pos, placedAgainstDirection);
        if (primaryEndpoint == null) {
            return null;
        }

        List<TransportEndpoint> endpoints = findTransportEndpoints(level, pos);
        // The second endpoint is used only when exactly two endpoints surround pos; one of them is
        // the clicked one.
        TransportEndpoint otherEndpoint = endpoints.size() == 2
            ? (endpoints.getFirst().direction() == placedAgainstDirection ? endpoints.get(1) : endpoints.getFirst())
            : null;
        // Free second side: the look direction, or the clicked side's opposite when there is none.
        // Example: clicked NORTH, look NORTH gives SOUTH; clicked NORTH, look EAST gives EAST.
        Direction fallbackSecond = preferredOtherDirection(placedAgainstDirection, preferredLookDirection != null ? preferredLookDirection : placedAgainstDirection.getOpposite());

        if (primaryEndpoint.isPipe()) {
            return resolvePlacedAgainstPipeRoute(primaryEndpoint, placedAgainstDirection, otherEndpoint, fallbackInputDirection, fallbackOutputDirection, fallbackSecond);
        }

        // Junctions and buffers have fixed ports, so their ports decide the role. Feeding is
        // checked first, so a port that both feeds and accepts makes the junction the input.
        if (primaryEndpoint.kind() == EndpointKind.JUNCTION || primaryEndpoint.kind() == EndpointKind.BUFFER) {
            if (primaryEndpoint.canNeighborOutputToCurrent()) {
                // The other endpoint becomes the output only if it accepts from pos now or could
                // be retargeted to; otherwise the free side is used.
                Direction outputDirection = otherEndpoint != null && canEndpointServeRole(otherEndpoint, true) ? otherEndpoint.direction() : fallbackSecond;
                return createRoute(placedAgainstDirection, outputDirection);
            }
            if (primaryEndpoint.canCurrentOutputToNeighbor()) {
                Direction inputDirection = otherEndpoint != null && canEndpointServeRole(otherEndpoint, false) ? otherEndpoint.direction() : fallbackSecond;
                return createRoute(inputDirection, placedAgainstDirection);
            }
            return null;
        }

        // Inventories accept both ways. A one-way other endpoint fixes the direction. Otherwise
        // the inventory is input unless it sits on the fallback output side or the other endpoint
        // sits on the fallback input side.
        if (primaryEndpoint.kind() == EndpointKind.INVENTORY) {
            if (otherEndpoint != null) {
                // An inventory as the other endpoint has both flags true, so it skips both one-way
                // checks and falls to the fallback rule.
                if (otherEndpoint.canNeighborOutputToCurrent() && !otherEndpoint.canCurrentOutputToNeighbor()) {
                    return createRoute(otherEndpoint.direction(), placedAgainstDirection);
                }
                if (otherEndpoint.canCurrentOutputToNeighbor() && !otherEndpoint.canNeighborOutputToCurrent()) {
                    return createRoute(placedAgainstDirection, otherEndpoint.direction());
                }
                if (placedAgainstDirection != fallbackOutputDirection && otherEndpoint.direction() != fallbackInputDirection) {
                    return createRoute(placedAgainstDirection, otherEndpoint.direction());
                }
                return createRoute(otherEndpoint.direction(), placedAgainstDirection);
            }
            // Lone inventory: it becomes the output only when it lies on the fallback output side.
            return placedAgainstDirection == fallbackOutputDirection
                ? createRoute(fallbackSecond, placedAgainstDirection)
                : createRoute(placedAgainstDirection, fallbackSecond);
        }
        return null;
    }

    /**
     * Decides whether the clicked pipe is the new pipe's input or output. Existing one-way flow
     * decides first, then what retargeting could allow, then the fallback sides, and otherwise
     * input. Example: the neighbour's output faces pos and its input does not, so alreadyFeedsNew
     * is true and the pipe becomes the input.
     */
    private static @Nullable PipeRoute resolvePlacedAgainstPipeRoute(
        TransportEndpoint endpoint,
        Direction placedAgainstDirection,
        @Nullable TransportEndpoint otherEndpoint,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        Direction fallbackSecond
    ) {
        boolean pipeCanFeedNew = endpoint.canNeighborOutputToCurrent() || endpoint.canRetargetOutputToCurrent();
        boolean newCanFeedPipe = endpoint.canCurrentOutputToNeighbor() || endpoint.canRetargetInputFromCurrent();
        boolean alreadyFeedsNew = endpoint.canNeighborOutputToCurrent();
        boolean alreadyReceivesFromNew = endpoint.canCurrentOutputToNeighbor();
        boolean usePipeAsInput;
        // Exactly one of the two current flows exists, so it is followed.
        if (alreadyFeedsNew != alreadyReceivesFromNew) {
            usePipeAsInput = alreadyFeedsNew;
        } else if (pipeCanFeedNew != newCanFeedPipe) {
            usePipeAsInput = pipeCanFeedNew;
        } else if (placedAgainstDirection == fallbackOutputDirection) {
            usePipeAsInput = false;
        } else if (placedAgainstDirection == fallbackInputDirection) {
            usePipeAsInput = true;
        } else {
            usePipeAsInput = true;
        }

        if (usePipeAsInput) {
            // The second endpoint takes the output role only if it can accept from pos, now or
            // after a retarget.
            Direction outputDirection = otherEndpoint != null && canEndpointServeRole(otherEndpoint, true)
                ? otherEndpoint.direction()
                : fallbackSecond;
            return createRoute(placedAgainstDirection, outputDirection);
        }

        // Mirror: the second endpoint becomes the input only if it can feed pos, otherwise the
        // free side is used.
        Direction inputDirection = otherEndpoint != null && canEndpointServeRole(otherEndpoint, false)
            ? otherEndpoint.direction()
            : fallbackSecond;
        return createRoute(inputDirection, placedAgainstDirection);
    }

    /**
     * newPipeSideIsOutput true means the new pipe would send into the endpoint. The endpoint must
     * then accept from pos now or be retargetable to take input from it. False checks the reverse.
     */
    private static boolean canEndpointServeRole(TransportEndpoint endpoint, boolean newPipeSideIsOutput) {
        return newPipeSideIsOutput
            ? endpoint.canCurrentOutputToNeighbor() || endpoint.canRetargetInputFromCurrent()
            : endpoint.canNeighborOutputToCurrent() || endpoint.canRetargetOutputToCurrent();
    }

    /**
     * Endpoints come back in ROUTE_DIRECTIONS order; the list is empty when no neighbour
     * qualifies.
     */
    private static List<TransportEndpoint> findTransportEndpoints(Level level, BlockPos pos) {
        List<TransportEndpoint> endpoints = new ArrayList<>();
        for (Direction direction : ROUTE_DIRECTIONS) {
            TransportEndpoint endpoint = findTransportEndpoint(level, pos, direction);
            if (endpoint != null) {
                endpoints.add(endpoint);
            }
        }
        return endpoints;
    }

    /**
     * Classifies one neighbour from pos's point of view. Sorting pipes are returned even when
     * neither side faces pos. Junctions and buffers are returned only if a port faces pos. Item
     * inventories count as both feeding and accepting. Anything else gives null.
     */
    private static @Nullable TransportEndpoint findTransportEndpoint(Level level, BlockPos pos, Direction direction) {
        BlockPos neighbourPos = pos.relative(direction);
        BlockState neighbourState = level.getBlockState(neighbourPos);
        Direction neighbourSideFacingCurrent = direction.getOpposite();

        if (neighbourState.getBlock() instanceof SortingPipeBlock) {
            boolean neighbourOutputsToCurrent = SortingPipeBlock.getOutputDirection(neighbourState) == neighbourSideFacingCurrent;
            // A neighbour whose input faces pos is one that pos can output into.
            boolean currentOutputsToNeighbour = SortingPipeBlock.getInputDirection(neighbourState) == neighbourSideFacingCurrent;
            boolean manualPending = level.getBlockEntity(neighbourPos) instanceof SortingPipeBlockEntity pipe && pipe.hasManualPendingRoute();
            // These probes run resolveObviousDirectRetarget without changing the world. They are
            // skipped when a manual route is pending or the link already exists.
            boolean canRetargetOutput = !manualPending
                && !neighbourOutputsToCurrent
                && resolveObviousDirectRetarget(level, neighbourPos, neighbourState, neighbourSideFacingCurrent, true) != null;
            boolean canRetargetInput = !manualPending
                && !currentOutputsToNeighbour
                && resolveObviousDirectRetarget(level, neighbourPos, neighbourState, neighbourSideFacingCurrent, false) != null;
            // Express pipes get their own kind but are treated as pipes through isPipe.
            EndpointKind kind = neighbourState.getBlock() instanceof ExpressSortingPipeBlock
                ? EndpointKind.EXPRESS_PIPE
                : EndpointKind.PIPE;
            return new TransportEndpoint(direction, kind, neighbourOutputsToCurrent, currentOutputsToNeighbour, canRetargetOutput, canRetargetInput);
        }

        // Sorting junctions count only if an output port or their input faces pos; they are never
        // retargeted.
        if (neighbourState.getBlock() instanceof SortingJunctionBlock) {
            boolean neighbourOutputsToCurrent = junctionOutputsToward(neighbourState, neighbourSideFacingCurrent);
            boolean currentOutputsToNeighbour = SortingJunctionBlock.getInputDirection(neighbourState) == neighbourSideFacingCurrent;
            return neighbourOutputsToCurrent || currentOutputsToNeighbour
                ? new TransportEndpoint(direction, EndpointKind.JUNCTION, neighbourOutputsToCurrent, currentOutputsToNeighbour, false, false)
                : null;
        }

        // Distribution junctions share the JUNCTION kind and are judged purely by their transport
        // ports.
        if (neighbourState.getBlock() instanceof DistributionJunctionBlock) {
            TransportPorts ports = TransportPorts.of(neighbourState);
            boolean feeds = ports.outputsTo(neighbourSideFacingCurrent);
            boolean receives = ports.acceptsFrom(neighbourSideFacingCurrent);
            return feeds || receives
                ? new TransportEndpoint(direction, EndpointKind.JUNCTION, feeds, receives, false, false)
                : null;
        }

        if (neighbourState.getBlock() instanceof BufferPipeBlock) {
            TransportPorts ports = TransportPorts.of(neighbourState);
            boolean feeds = ports.outputsTo(neighbourSideFacingCurrent);
            boolean receives = ports.acceptsFrom(neighbourSideFacingCurrent);
            return feeds || receives
                ? new TransportEndpoint(direction, EndpointKind.BUFFER, feeds, receives, false, false)
                : null;
        }

        // Reached only for non-transport blocks: an item capability on the face toward pos makes
        // an inventory endpoint.
        if (hasItemCapability(level, neighbourPos, neighbourSideFacingCurrent)) {
            return new TransportEndpoint(direction, EndpointKind.INVENTORY, true, true, false, false);
        }

        return null;
    }

    /**
     * Sorts the endpoints into lists. pipeCandidates holds only pipes. The input and output lists
     * hold any non-inventory endpoint by its current flow, and a pipe not linked toward pos
     * appears only in pipeCandidates. Inventories skip the flow lists.
     */
    private static RouteCandidates findRouteCandidates(Level level, BlockPos pos) {
        List<Direction> pipeInputCandidates = new ArrayList<>();
        List<Direction> pipeOutputCandidates = new ArrayList<>();
        List<Direction> pipeCandidates = new ArrayList<>();
        List<Direction> inventoryCandidates = new ArrayList<>();

        for (TransportEndpoint endpoint : findTransportEndpoints(level, pos)) {
            Direction direction = endpoint.direction();
            if (endpoint.isPipe()) {
                pipeCandidates.add(direction);
            }
            if (endpoint.kind() == EndpointKind.INVENTORY) {
                inventoryCandidates.add(direction);
                continue;
            }
            if (endpoint.canNeighborOutputToCurrent()) {
                pipeInputCandidates.add(direction);
            }
            if (endpoint.canCurrentOutputToNeighbor()) {
                pipeOutputCandidates.add(direction);
            }
        }

        return new RouteCandidates(pipeInputCandidates, pipeOutputCandidates, pipeCandidates, inventoryCandidates);
    }

    /**
     * Used when the only endpoint is one undirected pipe. canPipeServeRole rescans that neighbour
     * for each role, and null means neither role is possible. Example: pipe EAST, both roles
     * possible, fallback input WEST, fallback output EAST gives WEST->EAST.
     */
    private static @Nullable PipeRoute resolveSinglePipeRoute(
        Level level,
        BlockPos pos,
        Direction pipeDirection,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        @Nullable Direction placedAgainstDirection
    ) {
        boolean pipeCanFeedNew = canPipeServeRole(level, pos, pipeDirection, false);
        boolean newCanFeedPipe = canPipeServeRole(level, pos, pipeDirection, true);
        if (!pipeCanFeedNew && !newCanFeedPipe) {
            return null;
        }

        boolean usePipeAsInput;
        if (pipeCanFeedNew != newCanFeedPipe) {
            usePipeAsInput = pipeCanFeedNew;
        } else if (pipeDirection == fallbackInputDirection) {
            usePipeAsInput = true;
        } else if (pipeDirection == fallbackOutputDirection) {
            usePipeAsInput = false;
        } else {
            // Last tie-break: the pipe is input if it was the clicked face or nothing was clicked.
            usePipeAsInput = placedAgainstDirection == pipeDirection || placedAgainstDirection == null;
        }

        // The free side comes from the matching fallback, flipped to the opposite when it equals
        // the pipe's side.
        return usePipeAsInput
            ? createRoute(pipeDirection, preferredOtherDirection(pipeDirection, fallbackOutputDirection))
            : createRoute(preferredOtherDirection(pipeDirection, fallbackInputDirection), pipeDirection);
    }

    /**
     * One undirected pipe and one inventory. A pipe that can serve only one role decides.
     * Otherwise the fallback sides decide, and finally the clicked inventory becomes the input;
     * any other case makes the pipe the input.
     */
    private static @Nullable PipeRoute resolvePipeAndInventoryRoute(
        Level level,
        BlockPos pos,
        Direction pipeDirection,
        Direction inventoryDirection,
        Direction fallbackInputDirection,
        Direction fallbackOutputDirection,
        @Nullable Direction placedAgainstDirection
    ) {
        boolean pipeCanFeedNew = canPipeServeRole(level, pos, pipeDirection, false);
        boolean newCanFeedPipe = canPipeServeRole(level, pos, pipeDirection, true);
        if (!pipeCanFeedNew && !newCanFeedPipe) {
            return null;
        }
        if (pipeCanFeedNew && !newCanFeedPipe) {
            return createRoute(pipeDirection, inventoryDirection);
        }
        if (!pipeCanFeedNew) {
            return createRoute(inventoryDirection, pipeDirection);
        }
        if (pipeDirection == fallbackInputDirection || inventoryDirection == fallbackOutputDirection) {
            return createRoute(pipeDirection, inventoryDirection);
        }
        if (inventoryDirection == fallbackInputDirection || pipeDirection == fallbackOutputDirection) {
            return createRoute(inventoryDirection, pipeDirection);
        }
        return placedAgainstDirection == inventoryDirection
            ? createRoute(inventoryDirection, pipeDirection)
            : createRoute(pipeDirection, inventoryDirection);
    }

    /**
     * Rescans the neighbour; junctions, buffers and inventories always give false here.
     */
    private static boolean canPipeServeRole(Level level, BlockPos pos, Direction pipeDirection, boolean newPipeSideIsOutput) {
        TransportEndpoint endpoint = findTransportEndpoint(level, pos, pipeDirection);
        return endpoint != null && endpoint.isPipe() && canEndpointServeRole(endpoint, newPipeSideIsOutput);
    }

    /**
     * Whether the block on side can link to this side as its input (false) or output (true). With
     * true the neighbour must accept items from us. Buffers must match by ports only, even if they
     * also expose an item capability. Other blocks may match by ports or by capability.
     */
    public static boolean canConnectTo(BlockGetter level, BlockPos pos, Direction side, boolean currentSideIsOutput) {
        BlockPos neighbourPos = pos.relative(side);
        BlockState neighbourState = level.getBlockState(neighbourPos);
        if (neighbourState.getBlock() instanceof BufferPipeBlock) {
            return isCompatibleTransportBlock(neighbourState, side, currentSideIsOutput);
        }
        if (isCompatibleTransportBlock(neighbourState, side, currentSideIsOutput)) {
            return true;
        }
        return hasItemCapability(level, neighbourPos, side.getOpposite());
    }

    /**
     * Only a side that is the route's input or output is checked, each in its own role; any other
     * side gives false.
     */
    public static boolean isRequiredRouteConnectionValid(BlockGetter level, BlockPos pos, PipeRoute route, Direction requiredConnection) {
        if (requiredConnection == route.inputDirection()) {
            return canConnectTo(level, pos, requiredConnection, false);
        }
        if (requiredConnection == route.outputDirection()) {
            return canConnectTo(level, pos, requiredConnection, true);
        }
        return false;
    }

    /**
     * Looser than canConnectTo: any sorting pipe counts whatever its route, and ports in either
     * direction count.
     */
    public static boolean hasConnectableNeighbour(BlockGetter level, BlockPos pos, Direction direction) {
        BlockPos neighbourPos = pos.relative(direction);
        BlockState neighbourState = level.getBlockState(neighbourPos);
        if (neighbourState.getBlock() instanceof SortingPipeBlock) {
            return true;
        }
        if (neighbourState.getBlock() instanceof SortingJunctionBlock) {
            Direction neighbourSideFacingCurrent = direction.getOpposite();
            return junctionOutputsToward(neighbourState, neighbourSideFacingCurrent) || SortingJunctionBlock.getInputDirection(neighbourState) == neighbourSideFacingCurrent;
        }
        if (neighbourState.getBlock() instanceof BufferPipeBlock || neighbourState.getBlock() instanceof DistributionJunctionBlock) {
            TransportPorts ports = TransportPorts.of(neighbourState);
            return ports.acceptsFrom(direction.getOpposite()) || ports.outputsTo(direction.getOpposite());
        }
        return hasItemCapability(level, neighbourPos, direction.getOpposite());
    }

    private static boolean isCompatibleTransportBlock(BlockState neighbourState, Direction side, boolean currentSideIsOutput) {
        // TransportPorts.of can be null for blocks without ports, which makes the result false.
        TransportPorts ports = TransportPorts.of(neighbourState);
        Direction neighbourSideFacingCurrent = side.getOpposite();
        return ports != null && (currentSideIsOutput
            ? ports.acceptsFrom(neighbourSideFacingCurrent)
            : ports.outputsTo(neighbourSideFacingCurrent));
    }

    /**
     * Treats a block with no ports as not outputting anywhere.
     */
    private static boolean junctionOutputsToward(BlockState junctionState, Direction direction) {
        TransportPorts ports = TransportPorts.of(junctionState);
        return ports != null && ports.outputsTo(direction);
    }

    /**
     * Capabilities can only be queried on a full Level; a plain BlockGetter always gives false.
     */
    private static boolean hasItemCapability(BlockGetter level, BlockPos pos, Direction sideFacingPipe) {
        return level instanceof Level concreteLevel
            && concreteLevel.getCapability(Capabilities.Item.BLOCK, pos, sideFacingPipe) != null;
    }

    /**
     * One inventory becomes the output only on the fallback output side; otherwise it is the input
     * with the fallback output opposite it. For two inventories the one on the fallback output
     * side is output, then the one on the fallback input side is input. Otherwise
     * directionPriority picks the output. Any other count gives null.
     */
    private static @Nullable PipeRoute chooseInventoryOnlyRoute(List<Direction> inventoryCandidates, Direction fallbackInputDirection, Direction fallbackOutputDirection) {
        if (inventoryCandidates.size() == 1) {
            Direction inventoryDirection = inventoryCandidates.getFirst();
            if (inventoryDirection == fallbackOutputDirection) {
                return createRoute(fallbackInputDirection, inventoryDirection);
            }
            if (inventoryDirection == fallbackInputDirection) {
                return createRoute(inventoryDirection, fallbackOutputDirection);
            }
            return createRoute(inventoryDirection, fallbackOutputDirection);
        }

        if (inventoryCandidates.size() != 2) {
            return null;
        }

        if (inventoryCandidates.contains(fallbackOutputDirection)) {
            return createRoute(otherDirection(inventoryCandidates, fallbackOutputDirection), fallbackOutputDirection);
        }
        if (inventoryCandidates.contains(fallbackInputDirection)) {
            return createRoute(fallbackInputDirection, otherDirection(inventoryCandidates, fallbackInputDirection));
        }

        // Example: inventories EAST and UP, fallback output NORTH, neither fallback present. EAST
        // ranks 1 and UP ranks 2, so the route is UP->EAST.
        Direction outputDirection = choosePreferredDirection(inventoryCandidates, fallbackOutputDirection);
        return createRoute(otherDirection(inventoryCandidates, outputDirection), outputDirection);
    }

    /**
     * Output options are inventories other than the input, then pipes that could accept from pos,
     * with duplicates skipped. Exactly one option is used. None falls back to the fallback output,
     * flipped if it equals the input. Several give null.
     */
    private static @Nullable Direction chooseOutputForInput(Level level, BlockPos pos, Direction inputDirection, RouteCandidates candidates, Direction fallbackOutputDirection) {
        List<Direction> outputCandidates = new ArrayList<>(candidates.inventoryCandidates().stream().filter(direction -> direction != inputDirection).toList());
        candidates.pipeCandidates().stream()
            .filter(direction -> direction != inputDirection)
            .filter(direction -> canPipeServeRole(level, pos, direction, true))
            .filter(direction -> !outputCandidates.contains(direction))
            .forEach(outputCandidates::add);
        if (outputCandidates.size() == 1) {
            return outputCandidates.getFirst();
        }
        if (outputCandidates.isEmpty()) {
            return preferredOtherDirection(inputDirection, fallbackOutputDirection);
        }
        return null;
    }

    /**
     * Mirror of chooseOutputForInput: candidates must be able to feed pos, and several of them
     * give null.
     */
    private static @Nullable Direction chooseInputForOutput(Level level, BlockPos pos, Direction outputDirection, RouteCandidates candidates, Direction fallbackInputDirection) {
        List<Direction> inputCandidates = new ArrayList<>(candidates.inventoryCandidates().stream().filter(direction -> direction != outputDirection).toList());
        candidates.pipeCandidates().stream()
            .filter(direction -> direction != outputDirection)
            .filter(direction -> canPipeServeRole(level, pos, direction, false))
            .filter(direction -> !inputCandidates.contains(direction))
            .forEach(inputCandidates::add);
        if (inputCandidates.size() == 1) {
            return inputCandidates.getFirst();
        }
        if (inputCandidates.isEmpty()) {
            return preferredOtherDirection(outputDirection, fallbackInputDirection);
        }
        return null;
    }

    /**
     * Keeps a route from using one side twice: a preferred side equal to the connected side
     * becomes its opposite.
     */
    private static Direction preferredOtherDirection(Direction connectedDirection, Direction preferredDirection) {
        return preferredDirection == connectedDirection ? connectedDirection.getOpposite() : preferredDirection;
    }

    /**
     * Lowest directionPriority wins; ties go to the earlier ROUTE_DIRECTIONS entry. The list must
     * not be empty.
     */
    private static Direction choosePreferredDirection(List<Direction> directions, Direction preferredDirection) {
        Direction bestDirection = directions.getFirst();
        for (Direction direction : directions) {
            int comparison = Integer.compare(directionPriority(direction, preferredDirection), directionPriority(bestDirection, preferredDirection));
            if (comparison < 0 || (comparison == 0 && routeOrder(direction) < routeOrder(bestDirection))) {
                bestDirection = direction;
            }
        }
        return bestDirection;
    }

    /**
     * Lower is better. The preferred side ranks 0. A perpendicular horizontal ranks 1 when the
     * preferred side is horizontal. UP ranks 2, the opposite 3, DOWN 4, and the rest 5. Example
     * with NORTH preferred: EAST and WEST 1, UP 2, SOUTH 3, DOWN 4. With UP preferred, DOWN ranks
     * 3 and all horizontals 5.
     */
    private static int directionPriority(Direction direction, Direction preferredDirection) {
        if (direction == preferredDirection) {
            return 0;
        }
        if (direction == preferredDirection.getOpposite()) {
            return 3;
        }
        if (direction.getAxis().isHorizontal() && preferredDirection.getAxis().isHorizontal()) {
            return 1;
        }
        if (direction == Direction.UP) {
            return 2;
        }
        if (direction == Direction.DOWN) {
            return 4;
        }
        return 5;
    }

    /**
     * Index in ROUTE_DIRECTIONS, or its length when the direction is absent.
     */
    private static int routeOrder(Direction direction) {
        for (int index = 0; index < ROUTE_DIRECTIONS.length; index++) {
            if (ROUTE_DIRECTIONS[index] == direction) {
                return index;
            }
        }
        return ROUTE_DIRECTIONS.length;
    }

    /**
     * Expects at least two entries and returns the first one that is not knownDirection.
     */
    private static Direction otherDirection(List<Direction> directions, Direction knownDirection) {
        return directions.getFirst() == knownDirection ? directions.get(1) : directions.getFirst();
    }

    /**
     * The single gate for routes: a null side, which marks an ambiguous choice, or equal sides
     * gives null.
     */
    private static @Nullable PipeRoute createRoute(@Nullable Direction inputDirection, @Nullable Direction outputDirection) {
        if (inputDirection == null || outputDirection == null || inputDirection == outputDirection) {
            return null;
        }
        return new PipeRoute(inputDirection, outputDirection);
    }

    /**
     * Side items enter the pipe from, and side they leave through.
     */
    public record PipeRoute(Direction inputDirection, Direction outputDirection) {
    }

    private enum EndpointKind {
        PIPE,
        EXPRESS_PIPE,
        JUNCTION,
        BUFFER,
        INVENTORY
    }

    /**
     * Flags describe the neighbour from pos's point of view. The first says it sends into pos, the
     * second that it takes from pos. The last two say an existing pipe could be retargeted to do
     * so.
     */
    private record TransportEndpoint(
        Direction direction,
        EndpointKind kind,
        boolean canNeighborOutputToCurrent,
        boolean canCurrentOutputToNeighbor,
        boolean canRetargetOutputToCurrent,
        boolean canRetargetInputFromCurrent
    ) {
        private boolean isPipe() {
            return this.kind == EndpointKind.PIPE || this.kind == EndpointKind.EXPRESS_PIPE;
        }
    }

    /**
     * Each list keeps ROUTE_DIRECTIONS order, so getFirst is the earliest matching side.
     */
    private record RouteCandidates(
        List<Direction> pipeInputCandidates,
        List<Direction> pipeOutputCandidates,
        List<Direction> pipeCandidates,
        List<Direction> inventoryCandidates
    ) {
    }
}
