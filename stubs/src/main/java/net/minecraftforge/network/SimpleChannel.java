// Stand-in for Forge's SimpleChannel: a message sent to the server is encoded, decoded, and handled
// at the server's next tick with the sending player.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    SimpleChannel() {
    }

    /**
     * The id and direction are ignored in this stub, while Forge writes the id as each packet's
     * discriminator and checks the direction.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type);
    }

    public SimpleChannel build() {
        return this;
    }

    /**
     * Fails for a message class that was never added.
     */
    public void send(Object message, PacketDistributor.PacketTarget target) {
        MessageBuilder<?> builder = messages.get(message.getClass());
        if (builder == null) {
            throw new IllegalArgumentException("Unknown message type " + message.getClass().getName());
        }
        builder.send(message);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type) {
            this.channel = channel;
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public SimpleChannel add() {
            channel.messages.put(type, this);
            return channel;
        }

        private void send(Object message) {
            // The target is ignored and the message is encoded and decoded in this process, unlike
            // Forge, which sends it over the connection.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            encoder.accept(type.cast(message), buffer);
            M received = decoder.apply(buffer);
            Minecraft.getInstance().getConnection().send(sender -> consumer.accept(received, new CustomPayloadEvent.Context(sender)));
        }
    }
}
