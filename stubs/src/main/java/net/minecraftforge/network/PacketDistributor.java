// Stand-in for Forge's PacketDistributor: only the server is a target here.
package net.minecraftforge.network;

public final class PacketDistributor {
    public static final PacketDistributor SERVER = new PacketDistributor();

    private PacketDistributor() {
    }

    public PacketTarget noArg() {
        return new PacketTarget();
    }

    public static final class PacketTarget {
        private PacketTarget() {
        }
    }
}
