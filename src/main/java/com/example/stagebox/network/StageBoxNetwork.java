/*
 * Sets up the Forge SimpleChannel for the mod and sends packets to the server over it. register
 * must run before any send: it assigns message ids 0 and 1 in call order, binds each packet's
 * encoder, decoder and main-thread handler, then builds the channel. Both messages are registered
 * for the client-to-server direction only.
 */
package com.example.stagebox.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class StageBoxNetwork {
    /**
     * Version announced for this channel, which Forge compares with the other side when
     * connecting.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * Ids follow registration order, so client and server must register the messages in the same
     * order.
     */
    private static int nextMessageId;

    public static final SimpleChannel CHANNEL = ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath("stagebox", "main"))
            .networkProtocolVersion(PROTOCOL_VERSION)
            .simpleChannel();

    private StageBoxNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(SpeakerActionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SpeakerActionPacket::encode)
                .decoder(SpeakerActionPacket::decode)
                .consumerMainThread(SpeakerActionPacket::handle)
                .add();
        CHANNEL.messageBuilder(SpeakerPlaybackErrorPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SpeakerPlaybackErrorPacket::encode)
                .decoder(SpeakerPlaybackErrorPacket::decode)
                .consumerMainThread(SpeakerPlaybackErrorPacket::handle)
                .add();
        // Built once all messages have been added.
        CHANNEL.build();
    }

    public static void sendToServer(Object packet) {
        // The SERVER target sends from the client to the connected server.
        CHANNEL.send(packet, PacketDistributor.SERVER.noArg());
    }
}
