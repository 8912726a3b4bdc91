package com.example.stagebox.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A plain block. StageBoxSpeakerWireNetwork follows runs of it between the backs of speakers.
 */
public class SpeakerWireBlock extends Block {
    public SpeakerWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
