/*
 * Mirrors a source fighter onto a RealDoubleEntity by building a second LivingEntity of a matching
 * type and driving that body's attack kit from the copy. The constructor picks the body type from
 * a server player's active magic, or from the source's own type, and loads the source's saved NBT
 * into it. Each tick pins the body to the copy's position and rotation, fires kit casts on a
 * timer, and pulls the copy a short way toward where the body ends up. The body's synced data is
 * sent as bytes, which applyState decodes. stop ends the kit and discards entities owned by the
 * copy, while two event handlers tag projectiles owned by a brigade double and then scale or
 * cancel the damage they deal.
 */
package net.ixnetix.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.CloverPossessedBossKit;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBrigadeCopy {
    /**
     * The double that owns this state; its UUID, network id, age and position are what the body
     * follows.
     */
    private final RealDoubleEntity copy;
    /**
     * Null when no body type resolves or the created entity is not living; every instance method
     * then does nothing or returns empty output.
     */
    private final LivingEntity body;
    /**
     * Null exactly when body is null.
     */
    private final CloverPossessedBossKit kit;
    /**
     * Copy age at which the next cast may be tried; it starts 50 to 69 ticks after construction
     * and moves 45 ticks past each successful cast.
     */
    private int next;
    /**
     * Counts successful casts; its remainder picks the rotating action, e.g. slot 5 on a Magna
     * body gives 5 % 4 = action 1.
     */
    private int slot;

    /**
     * Returns null for any other magic id, including mirror, which supported accepts separately.
     */
    public static EntityType<?> playerKit(ServerPlayer player) {
        return switch (CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player))) {
            case "wind_yuno", "spirit_wind" -> IxnetixModEntities.YUNO_GRINBERRYALL.get();
            case "fire_magna" -> IxnetixModEntities.MAGNA_SWING.get();
            case "fire_mereoleona" -> IxnetixModEntities.MEREOLEONA.get();
            case "dark" -> IxnetixModEntities.YAMI.get();
            case "mineral" -> IxnetixModEntities.MARS.get();
            case "slash" -> IxnetixModEntities.JACK_THE_RIPPER.get();
            case "anti_magic" -> IxnetixModEntities.ASTA.get();
            default -> null;
        };
    }
    /**
     * Players qualify by a mapped magic or the mirror magic; other sources qualify only as one of
     * the seven listed entity classes.
     */
    public static boolean supported(LivingEntity source) {
        if (source instanceof ServerPlayer player) return playerKit(player) != null
                || "mirror".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player)));
        return source instanceof AstaEntity || source instanceof MagnaSwingEntity
                || source instanceof MereoleonaEntity || source instanceof YunoGrinberryallEntity
                || source instanceof CloverYamiEntity || source instanceof MarsEntity
                || source instanceof JackTheRipperEntity;
    }

    public CloverBrigadeCopy(RealDoubleEntity copy, LivingEntity source) {
        this.copy = copy;
        this.body = create(copy, source);
        this.kit = body == null ? null : new CloverPossessedBossKit(body);
        next = copy.age() + 50 + copy.getRandom().nextInt(20);
    }

    private static LivingEntity create(RealDoubleEntity copy, LivingEntity source) {
        // Players get their mapped kit type; any other source is recreated as its own type.
        EntityType<? extends Entity> type = source instanceof ServerPlayer player
                ? playerKit(player) : source.getType();
        if (type == null) return null;
        Entity raw = type.create(copy.level());
        if (!(raw instanceof LivingEntity body)) return null;
        // Only non-player sources are cloned from NBT, and passengers are stripped so they are not
        // loaded along with the body.
        if (!(source instanceof ServerPlayer)) {
            CompoundTag tag = new CompoundTag();
            source.saveWithoutId(tag);
            tag.remove("Passengers");
            body.load(tag);
        }
        // Sharing the copy's UUID and id points the body's casts and synced data at the copy; the
        // loaded NBT would otherwise carry the source's UUID.
        body.setUUID(copy.getUUID());
        body.setId(copy.getId());
        body.setInvulnerable(false);
        // Health is reset after load so the body starts full whatever damage the source had taken.
        body.setHealth(body.getMaxHealth());
        body.getPersistentData().putUUID("ixnetix_brigade_controller", copy.ownerId());
        if (body instanceof Mob mob) {
            mob.setNoAi(false);
            mob.setCanPickUpLoot(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, -2.0F);
        }
        // Player-derived bodies have no source NBT, so they take copies of the gear the double
        // already wears.
        if (source instanceof ServerPlayer) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!copy.getItemBySlot(slot).isEmpty()) body.setItemSlot(slot, copy.getItemBySlot(slot).copy());
            }
        }
        // Only the base attack damage is carried over, and only when both entities have that
        // attribute.
        if (body.getAttribute(Attributes.ATTACK_DAMAGE) != null && source.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            body.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(source.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
        }
        return body;
    }

    /**
     * Adds the registry id under "id", which saveWithoutId leaves out, so the tag names its entity
     * type; an empty tag is returned when there is no body.
     */
    public CompoundTag appearance() {
        CompoundTag tag = new CompoundTag();
        if (body == null) return tag;
        body.saveWithoutId(tag);
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).toString());
        tag.remove("Passengers");
        return tag;
    }

    /**
     * Encodes the body's non-default synced values as a set-entity-data packet addressed to the
     * copy's id and returns the raw bytes, or an empty array when there is nothing to send.
     */
    public byte[] state() {
        if (body == null) return new byte[0];
        List<SynchedEntityData.DataValue<?>> values = body.getEntityData().getNonDefaultValues();
        if (values == null) return new byte[0];
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), copy.level().registryAccess());
        try {
            ClientboundSetEntityDataPacket.STREAM_CODEC.encode(buffer, new ClientboundSetEntityDataPacket(copy.getId(), values));
            byte[] data = new byte[buffer.readableBytes()];
            buffer.readBytes(data);
            return data;
        } finally {
            buffer.release();
        }
    }

    /**
     * Reverses state by decoding the bytes as the same packet and assigning its values to the
     * given body; an empty array, as state returns without a body, is a no-op.
     */
    public static void applyState(LivingEntity body, byte[] data) {
        if (data.length == 0) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), body.level().registryAccess());
        try {
            body.getEntityData().assignValues(ClientboundSetEntityDataPacket.STREAM_CODEC.decode(buffer).packedItems());
        } finally {
            buffer.release();
        }
    }

    public void tick(LivingEntity target, float output) {
        if (body == null || kit == null) return;
        // The id is set again each tick so it keeps matching the copy.
        body.setId(copy.getId());
        body.tickCount = copy.tickCount;
        body.setPos(copy.position());
        body.setYRot(copy.getYRot());
        body.setXRot(copy.getXRot());
        body.setYBodyRot(copy.yBodyRot);
        body.setYHeadRot(copy.getYHeadRot());
        body.setOnGround(copy.onGround());
        // Pose is copied before the kit runs and velocity zeroed, so any movement measured
        // afterwards comes from the kit.
        body.setDeltaMovement(Vec3.ZERO);
        // A cast is tried only with a target, once the timer has passed, and when the current
        // slot's kit info shows nothing remaining.
        if (target != null && copy.age() >= next && kit.info(slot).remaining() == 0) {
            int action = switch (body) {
                // Asta beyond 5 blocks (squared distance over 25) always uses action 7; closer, it
                // rotates through 0, 1, 2.
                case AstaEntity ignored -> copy.distanceToSqr(target) > 25.0 ? 7 : slot % 3;
                case MagnaSwingEntity ignored -> slot % 4;
                case YunoGrinberryallEntity ignored -> slot % 3;
                case MereoleonaEntity ignored -> slot % 2;
                case CloverYamiEntity ignored -> 0;
                case MarsEntity ignored -> 1;
                default -> slot % 2;
            };
            // Timer and slot advance only when the call reports success, so a failed cast is tried
            // again next tick.
            if (CloverPossessedOutput.call(body, 1.0F, () -> kit.cast(action, target))) {
                copy.animateCopiedCast(target.getEyePosition(), 20);
                next = copy.age() + 45;
                slot++;
            }
        }
        CloverPossessedOutput.call(body, 1.0F, () -> {
            kit.tick();
            return true;
        });
        // The copy follows the body only for shifts under 2 blocks (squared 4) and above a tiny
        // threshold; larger jumps are ignored.
        Vec3 delta = body.position().subtract(copy.position());
        if (delta.lengthSqr() < 4.0 && delta.lengthSqr() > 0.0001) copy.move(MoverType.SELF, delta);
        // Without a copied player, the copy's hands mirror the body's, replaced only when the
        // stacks differ.
        if (copy.copiedPlayer() == null) for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            if (!ItemStack.matches(copy.getItemBySlot(slot), body.getItemBySlot(slot))) copy.setItemSlot(slot, body.getItemBySlot(slot).copy());
        }
        // State is sent on every other tick of the copy's age.
        if (copy.age() % 2 == 0) copy.syncCopiedState(state());
    }

    public void stop() {
        if (body != null && kit != null) kit.stop();
        if (!(copy.level() instanceof ServerLevel level)) return;
        ArrayList<Entity> owned = new ArrayList<>();
        // Owned entities are collected first and discarded afterwards, so the level's entity list
        // is not changed while it is being iterated.
        for (Entity entity : level.getAllEntities()) if (entity != copy && copy.getUUID().equals(CloverProjectileInteractions.owner(entity))) owned.add(entity);
        for (Entity entity : owned) entity.discard();
    }

    /**
     * Given a body, the UUID lookup finds its double because the two share a UUID; returns null
     * for null input or on the client.
     */
    public static RealDoubleEntity controller(Entity entity) {
        if (entity instanceof RealDoubleEntity boss && boss.brigade()) return boss;
        RealDoubleEntity boss = entity == null || entity.level().isClientSide() || !(entity.level() instanceof ServerLevel level)
                ? null : level.getEntity(entity.getUUID()) instanceof RealDoubleEntity found && found.brigade() ? found : null;
        return boss;
    }

    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        UUID owner = CloverProjectileInteractions.owner(event.getEntity());
        if (owner != null && level.getEntity(owner) instanceof RealDoubleEntity boss && boss.brigade()) {
            event.getEntity().getPersistentData().putUUID("ixnetix_brigade_copy", boss.getUUID());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingIncomingDamageEvent event) {
        RealDoubleEntity boss = controller(event.getSource().getEntity());
        Entity direct = event.getSource().getDirectEntity();
        // Falls back to a brigade double hitting directly when its owner is recorded as the cause.
        if (boss == null && direct instanceof RealDoubleEntity authoritative
                && authoritative.brigade() && event.getSource().getEntity() == authoritative.owner()) {
            boss = authoritative;
        }
        // Damage from a stamped entity is cancelled once its double is gone or dead; otherwise
        // that double becomes boss if it still owns the entity.
        if (direct != null && direct.getPersistentData().hasUUID("ixnetix_brigade_copy")
                && event.getEntity().level() instanceof ServerLevel level) {
            Entity raw = level.getEntity(direct.getPersistentData().getUUID("ixnetix_brigade_copy"));
            if (!(raw instanceof RealDoubleEntity live) || !live.isAlive()) {
                event.setCanceled(true);
                return;
            }
            if (CloverProjectileInteractions.owner(direct) != null
                    && CloverProjectileInteractions.owner(direct).equals(live.getUUID())) boss = live;
        }
        if (boss == null) return;
        // A dead or removed double, or a target it may not hit, cancels the damage outright.
        if (!boss.isAlive() || boss.isRemoved() || !boss.validTarget(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Unless the owner is the attacker, damage is scaled by 0.3 for doubles tagged
        // NpcMirrorLife, else by 0.35 times brigadeOutput, e.g. 20 damage at output 2.0 becomes
        // 14.
        if (event.getSource().getEntity() != boss.owner()) event.setAmount(event.getAmount()
                * (boss.getPersistentData().contains("NpcMirrorLife") ? 0.3F : 0.35F * boss.brigadeOutput()));
    }
}
