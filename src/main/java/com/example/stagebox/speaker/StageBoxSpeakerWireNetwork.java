/*
 * Finds the speakers joined to a given speaker by chains of wire blocks, so one control can be
 * applied to the whole group. findConnectedSpeakers runs a breadth-first search: it seeds the
 * queue with wires directly behind the source's two blocks, spreads through touching wires, and
 * when a wire sits behind another speaker's main or part block, adds that speaker and queues the
 * wires behind it too. Only positions in loaded chunks are read. With no level or on the client
 * the result is just the source.
 */
package com.example.stagebox.speaker;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class StageBoxSpeakerWireNetwork {
    private StageBoxSpeakerWireNetwork() {
    }

    /**
     * The action also runs on the source itself, and speakers are visited in the order they were
     * found.
     */
    public static void forConnectedSpeakers(StageBoxSpeakerBlockEntity source, Consumer<StageBoxSpeakerBlockEntity> action) {
        for (StageBoxSpeakerBlockEntity speaker : findConnectedSpeakers(source)) {
            action.accept(speaker);
        }
    }

    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakers(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        if (level == null || level.isClientSide()) {
            // Client-side calls never walk wires, so they affect only the source.
            return List.of(source);
        }

        // Breadth-first walk along wires, starting from the back faces of the source speaker.
        LinkedHashSet<BlockPos> speakerPositions = new LinkedHashSet<>();
        // Wires are marked visited when taken off the queue, not when queued, so one wire can be
        // queued twice; the add check after removeFirst skips the repeat.
        Set<BlockPos> visitedWires = new HashSet<>();
        ArrayDeque<BlockPos> wireQueue = new ArrayDeque<>();
        // Positions go into hash sets, so immutable copies keep a later change to a mutable
        // position from breaking the sets.
        BlockPos sourcePos = source.getBlockPos().immutable();
        // The linked set drops duplicates and keeps insertion order, so the source comes first in
        // the result whenever its block entity is present.
        speakerPositions.add(sourcePos);
        enqueueBackWires(level, sourcePos, visitedWires, wireQueue);

        while (!wireQueue.isEmpty()) {
            BlockPos wirePos = wireQueue.removeFirst();
            if (!visitedWires.add(wirePos)) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = wirePos.relative(direction);
                // Unloaded neighbours are skipped, so a wire run crossing an unloaded chunk splits
                // the group there.
                if (!level.hasChunkAt(neighborPos)) {
                    continue;
                }

                BlockState neighborState = level.getBlockState(neighborPos);
                if (neighborState.getBlock() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) {
                        wireQueue.add(neighborPos.immutable());
                    }
                    // A wire neighbour is never also tested as a speaker.
                    continue;
                }

                // Example: a wire at (0,64,0) and a speaker at (1,64,0) facing east; one step west
                // of the speaker is (0,64,0), the wire, so they connect, while a wire beside its
                // side face does not.
                BlockPos connectedSpeakerPos = getSpeakerConnectedToWire(level, wirePos, neighborPos, neighborState);
                // add returns false for a speaker already found, so its back wires are not queued
                // again.
                if (connectedSpeakerPos != null && speakerPositions.add(connectedSpeakerPos.immutable())) {
                    enqueueBackWires(level, connectedSpeakerPos, visitedWires, wireQueue);
                }
            }
        }

        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : speakerPositions) {
            // Positions whose block entity is missing or of another type are left out, so the list
            // can be shorter than the set.
            if (level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speakerBe) {
                speakers.add(speakerBe);
            }
        }
        return speakers;
    }

    /**
     * A speaker spans its main block and the part block from getPartPos; the face behind each is
     * checked, so a wire may attach behind either half.
     */
    private static void enqueueBackWires(Level level, BlockPos speakerPos, Set<BlockPos> visitedWires, ArrayDeque<BlockPos> wireQueue) {
        if (!level.hasChunkAt(speakerPos)) {
            return;
        }

        BlockState state = level.getBlockState(speakerPos);
        // Any block other than the main speaker block queues nothing here.
        if (!state.is(StageBox.STAGEBOX_SPEAKER.get())) {
            return;
        }

        Direction facing = state.getValue(StageBoxSpeakerBlock.FACING);
        Direction back = facing.getOpposite();
        enqueueWireIfPresent(level, speakerPos.relative(back), visitedWires, wireQueue);
        enqueueWireIfPresent(level, StageBoxSpeakerBlock.getPartPos(speakerPos, facing).relative(back), visitedWires, wireQueue);
    }

    private static void enqueueWireIfPresent(Level level, BlockPos pos, Set<BlockPos> visitedWires, ArrayDeque<BlockPos> wireQueue) {
        if (level.hasChunkAt(pos)
                && level.getBlockState(pos).getBlock() instanceof SpeakerWireBlock
                && !visitedWires.contains(pos)) {
            wireQueue.add(pos.immutable());
        }
    }

    /**
     * Returns the main speaker position when the wire lies directly behind the neighbour, whether
     * that neighbour is the main block or its part block; otherwise returns null.
     */
    private static BlockPos getSpeakerConnectedToWire(Level level, BlockPos wirePos, BlockPos neighborPos, BlockState neighborState) {
        if (neighborState.is(StageBox.STAGEBOX_SPEAKER.get())) {
            Direction facing = neighborState.getValue(StageBoxSpeakerBlock.FACING);
            if (wirePos.equals(neighborPos.relative(facing.getOpposite()))) {
                return neighborPos;
            }
        }

        if (neighborState.is(StageBox.STAGEBOX_SPEAKER_PART.get())) {
            Direction facing = neighborState.getValue(StageBoxSpeakerPartBlock.FACING);
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(neighborPos, facing);
            if (!level.hasChunkAt(mainPos)) {
                return null;
            }
            BlockState mainState = level.getBlockState(mainPos);
            // A part counts only if its main block is loaded, is a speaker and faces the same way,
            // so a part left without a matching main block joins nothing.
            if (mainState.is(StageBox.STAGEBOX_SPEAKER.get())
                    && mainState.getValue(StageBoxSpeakerBlock.FACING) == facing
                    && wirePos.equals(neighborPos.relative(facing.getOpposite()))) {
                return mainPos;
            }
        }

        return null;
    }
}
