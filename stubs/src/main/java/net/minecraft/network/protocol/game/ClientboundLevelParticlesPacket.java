// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelParticlesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> p.write(buf), ClientboundLevelParticlesPacket::new);
    private final double x;
    private final double y;
    private final double z;
    private final float xDist;
    private final float yDist;
    private final float zDist;
    private final float maxSpeed;
    private final int count;
    private final boolean overrideLimiter;
    private final ParticleOptions particle;

    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                          float xDist, float yDist, float zDist, float maxSpeed, int count) {
        this.particle = particle;
        this.overrideLimiter = overrideLimiter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xDist = xDist;
        this.yDist = yDist;
        this.zDist = zDist;
        this.maxSpeed = maxSpeed;
        this.count = count;
    }

    private ClientboundLevelParticlesPacket(RegistryFriendlyByteBuf buf) {
        this.overrideLimiter = buf.readBoolean();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.xDist = buf.readFloat();
        this.yDist = buf.readFloat();
        this.zDist = buf.readFloat();
        this.maxSpeed = buf.readFloat();
        this.count = buf.readInt();
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.byId(buf.readVarInt());
        this.particle = type.streamCodec().decode(buf);
    }

    @SuppressWarnings("unchecked")
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(overrideLimiter);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(xDist);
        buf.writeFloat(yDist);
        buf.writeFloat(zDist);
        buf.writeFloat(maxSpeed);
        buf.writeInt(count);
        ParticleType<ParticleOptions> type = (ParticleType<ParticleOptions>) particle.getType();
        buf.writeVarInt(BuiltInRegistries.PARTICLE_TYPE.getId(type));
        type.streamCodec().encode(buf, particle);
    }

    public boolean isOverrideLimiter() { return overrideLimiter; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXDist() { return xDist; }
    public float getYDist() { return yDist; }
    public float getZDist() { return zDist; }
    public float getMaxSpeed() { return maxSpeed; }
    public int getCount() { return count; }
    public ParticleOptions getParticle() { return particle; }
    @Override public void handle(ClientGamePacketListener listener) { listener.handleParticleEvent(this); }
}
