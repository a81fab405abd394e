/*
 * Runs the server side of bone spells: cast checks the request, builds one Spell record per bullet
 * or effect and stores it in ACTIVE under its spell id, and each server tick advances every stored
 * spell until end removes it. Kind 1 bullets hover beside the caster, then fly, steered by runes
 * and gravity warps, past reflections, gates, anti-magic barriers, blocks and living targets. Kind
 * 2 puts a bone sword in the empty main hand and kind 3 adds armor modifiers; both last for a
 * rune-scaled duration. end undoes modifiers and sword items and sends a final packet, and the
 * logout, death, dimension-change and server-stop events route through it.
 */
package net.ixnetix.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBoneHandler {
    /**
     * Keyed by spell id; insertion order fixes tick order, and callers iterate a copy because end
     * removes entries mid-loop.
     */
    private static final Map<UUID, Spell> ACTIVE = new LinkedHashMap<>();
    // Set while this handler applies spell damage, so other handlers can recognise it
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * Fixed modifier ids let a repeated mod call replace its value instead of stacking, and let
     * end remove exactly this bonus.
     */
    private static final ResourceLocation ARMOR = ResourceLocation.parse("ixnetix:bone_guard");
    private static final ResourceLocation SWORD = ResourceLocation.parse("ixnetix:bone_sword");

    /**
     * One live bone spell; p is mutable because a reflection hands the bullet to the reflecting
     * player.
     */
    private static class Spell {
        final CloverRuneSpell runes;
        /**
         * Each Spell gets its own id, so a five-bullet fan yields five separate entries.
         */
        final UUID id = CloverSharedCast.spellId();
        final CloverManaZoneProjectilePlacement zone;
        ServerPlayer p;
        final ServerLevel level;
        final int kind;
        float power;
        final float output;
        /**
         * Flight speed multiplier, starting at the rune speed and capped at 8 after reflections;
         * it also scales the maximum travel distance.
         */
        float reflectedSpeed = 1.0F;
        boolean reflected;
        Vec3 pos;
        Vec3 dir;
        int age;
        /**
         * delay is the ticks a bullet waits before launch, and index is its slot 0 to 4 in the
         * fan.
         */
        int delay;
        int index;
        /**
         * Distance flown so far, reset to zero when the bullet is reflected.
         */
        double travel;
        Spell(ServerPlayer p, int k, float power, float out) {
            this.runes = new CloverRuneSpell(p);
            this.reflectedSpeed = this.runes.speed;
            this.p = p;
            this.level = p.serverLevel();
            this.kind = k;
            this.zone = k == 1 ? CloverZoneCasting.placement(p, 0.5) : CloverManaZoneProjectilePlacement.NONE;
            this.power = power;
            // Output is clamped to 1..5, so a request of 7 behaves as 5.
            this.output = Math.clamp(out, 1.0F, 5.0F);
            this.pos = this.zone.originOr(p.getEyePosition());
            this.dir = this.zone.directionOr(p.getLookAngle().normalize());
        }
    }
    /**
     * Blocks per tick before the reflection multiplier, e.g. output 3 gives 3.2 + 0.6 = 3.8, and
     * the clamp caps it at 4.2.
     */
    public static double bulletSpeed(float output) { return 3.2D + 0.2D * Math.clamp(output, 1.0F, 5.0F); }
    public static boolean applyingDamage() { return DAMAGE.get(); }
    /**
     * Matches on the current owner, so a reflected bullet counts toward the reflecting player's
     * spells.
     */
    public static boolean active(ServerPlayer p, int kind) { return ACTIVE.values().stream().anyMatch(s -> s.p == p && s.kind == kind); }
    /**
     * Only kinds 1 to 3 pass; a kind already running for this player is refused, and the sword
     * needs an empty main hand because cast overwrites that slot.
     */
    public static boolean prepare(ServerPlayer p, int k) {
        if (k <= 0 || k > 3 || !p.isAlive() || p.isSpectator()) return false;
        if (active(p, k)) { p.displayClientMessage(Component.literal("This bone spell is already active"), true); return false; }
        if (k == 2 && !p.getMainHandItem().isEmpty()) { p.displayClientMessage(Component.literal("Empty your main hand to summon a bone sword"), true); return false; }
        return true;
    }
    /**
     * Returns the first spell's id, or null when prepare refuses.
     */
    public static UUID cast(ServerPlayer p, int k, float power, float out) {
        if (!prepare(p, k)) return null;
        Spell first = null;
        // Kind 1 fires a fan of five staggered bullets
        for (int i = 0; i < (k == 1 ? 5 : 1); i++) {
            Spell s = new Spell(p, k, power, out);
            if (first == null) first = s;
            if (k == 1) {
                // Delays run 0, 3, 6, 9, 12 ticks, and index minus 2 gives offsets -2..2, tilting
                // each direction sideways by up to 0.07 before normalising.
                s.delay = i * 3; s.index = i;
                Vec3 side = s.dir.cross(new Vec3(0, 1, 0)).normalize();
                // Looking straight up or down makes the cross product zero, so a fixed side axis
                // is used instead.
                if (side.lengthSqr() < 0.01D) side = new Vec3(1, 0, 0);
                s.dir = s.dir.add(side.scale((i - 2) * 0.035D)).normalize();
            }
            ACTIVE.put(s.id, s); send(s, true);
        }
        // Sword bonus is (output - 1) * 6, e.g. output 3 adds 12 attack damage and output 1 adds
        // nothing.
        if (k == 2) { p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(CloverGravityItems.BONE_SWORD.get())); mod(p, Attributes.ATTACK_DAMAGE, SWORD, (first.output - 1.0F) * 6.0F); p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F); }
        // Armor is 8 per output point capped at 24, so output 2 gives 16 and output 3 or more
        // gives 24; toughness is always 4.
        if (k == 3) { mod(p, Attributes.ARMOR, ARMOR, Math.min(24.0F, 8.0F * first.output)); mod(p, Attributes.ARMOR_TOUGHNESS, ARMOR, 4.0D); p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BONE_BLOCK_PLACE, SoundSource.PLAYERS, 1.0F, 0.65F); }
        return first.id;
    }

    /**
     * Attributes the player lacks are skipped silently.
     */
    private static void mod(ServerPlayer p, Holder<Attribute> attr, ResourceLocation id, double value) {
        AttributeInstance a = p.getAttribute(attr);
        if (a != null) a.addOrUpdateTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
    }

    public static void tickAll() { for (Spell s : List.copyOf(ACTIVE.values())) tick(s); }
    private static void tick(Spell s) {
        // While interactions hold the spell it is frozen, and its age does not advance.
        if (CloverProjectileInteractions.held(s.id)) return;
        ServerPlayer p = s.p;
        // Reflected bullets skip the bone-magic check because their new owner may not have that
        // magic.
        if (!p.isAlive() || p.isRemoved() || p.isSpectator() || p.level() != s.level || (!s.reflected && !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), CloverMagicData.findMagicType("bone")))) { end(s); return; }
        s.age++;
        if (s.kind == 1) {
            // Bullets hover beside the caster until their launch delay has passed
            if (s.age <= s.delay + 5) {
                // An active zone placement overrides the hover position and aim.
                if (s.zone.active()) { s.pos = s.zone.origin().get(); s.dir = s.zone.direction().get(); send(s, true); return; }
                Vec3 look = p.getLookAngle().normalize(), side = look.cross(new Vec3(0, 1, 0)).normalize();
                if (side.lengthSqr() < 0.01D) side = new Vec3(1, 0, 0);
                // Hovering bullets sit 0.22 blocks apart sideways and 0.55 blocks ahead of the
                // eyes, e.g. index 2 with delay 6 hovers through age 11.
                s.pos = p.getEyePosition().add(side.scale((s.index - 2) * 0.22D)).add(look.scale(0.55D));
                s.dir = look.add(side.scale((s.index - 2) * 0.035D)).normalize(); send(s, true); return;
            }
            // Age delay + 6 is the first flying tick, so the launch sound plays once per bullet.
            if (s.age == s.delay + 6) s.level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.5F, 1.5F);
            s.dir = s.runes.steer(s.level, s.pos, s.dir);
            s.dir = CloverGravityHandler.warpVelocity(s.level, s.pos, s.dir, s.p.getUUID()).normalize();
            Vec3 from = s.pos, to = from.add(s.dir.scale(bulletSpeed(s.output) * s.reflectedSpeed));
            // The bullet ends rather than entering an unloaded chunk.
            if (!s.level.hasChunkAt(BlockPos.containing(to))) { end(s); return; }
            // A true result means interactions handled this tick; on reflection the bullet keeps
            // flying at once, its age resets to launch so duration restarts, and it is nudged 0.8
            // blocks along the new direction.
            if (CloverProjectileInteractions.step(s.level, s.id, s.p, from, to, s.reflectedSpeed, 5.0F * s.power, () -> end(s),
                (q, dir, power, speed) -> { s.p = q; s.runes.reflected(); s.dir = dir; s.power *= power; s.reflected = true; s.reflectedSpeed = Math.min(8.0F, s.reflectedSpeed * speed); s.travel = 0.0D; s.age = s.delay + 6; s.pos = s.pos.add(dir.scale(0.8D)); send(s, true); }, () -> send(s, true))) return;
            Vec3 routed = CloverFinralGateHandler.transportSpell(s.level, s.id, from, to);
            // A gate moving the end point by more than 0.1 blocks teleports the bullet, and
            // collision waits until next tick.
            if (routed.distanceToSqr(to) > 0.01D) { s.pos = routed; send(s, true); return; }
            // Fluids are ignored, and the segment is shortened to the first block collider hit.
            BlockHitResult wall = s.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            to = wall.getLocation(); boolean impact = wall.getType() != HitResult.Type.MISS;
            var barriers = CloverScutumServerHandler.antiMagicBarriers(p, from, to);
            // Only the first barrier found takes the hit, at 10 times power, and the bullet stops
            // there.
            if (!barriers.isEmpty()) { CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), 10.0F * s.power); end(s); return; }
            // Starting from the squared segment length keeps targets beyond the wall out of reach.
            LivingEntity nearest = null; double distance = from.distanceToSqr(to);
            for (LivingEntity t : targets(s, new AABB(from, to).inflate(0.5D))) {
                // Boxes grow by 0.22 blocks, and a target whose box already contains the start is
                // hit at distance zero.
                AABB box = t.getBoundingBox().inflate(0.22D); Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
                if (hit.isPresent() && from.distanceToSqr(hit.get()) <= distance) { nearest = t; distance = from.distanceToSqr(hit.get()); }
            }
            // Damage is 5 times power; the pierce rune decides whether the bullet continues past
            // the target.
            if (nearest != null) { to = from.add(s.dir.scale(Math.sqrt(distance))); damage(s, nearest, 5.0F); s.runes.impact(s.level, s.p, to, 5.0F * s.power); impact = !s.runes.pierce(nearest); }
            s.travel += from.distanceTo(to); s.pos = to; send(s, true);
            if (impact) { s.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()), s.pos.x, s.pos.y, s.pos.z, 14, 0.12, 0.12, 0.12, 0.12); s.level.playSound(null, BlockPos.containing(s.pos), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.5F, 1.3F); }
            // Bullets end on impact, after 32 * reflectedSpeed blocks, or once age passes delay
            // plus the rune duration from base 25.
            if (impact || s.travel >= 32.0F * s.reflectedSpeed || s.age >= s.delay + s.runes.duration(25)) end(s); return;
        }
        // Sword and armor spells follow the caster's eyes so clients can place their visuals.
        s.pos = p.getEyePosition(); s.dir = p.getLookAngle().normalize();
        // The sword bonus applies only while the bone sword is held, is removed when the player
        // switches away and returns when they switch back.
        if (s.kind == 2) { AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE); if (p.getMainHandItem().is(CloverGravityItems.BONE_SWORD.get())) mod(p, Attributes.ATTACK_DAMAGE, SWORD, (s.output - 1.0F) * 6.0F); else if (a != null) a.removeModifier(SWORD); }
        // Base durations are 600 ticks for the sword, 200 for armor and 100 for kind 0; between
        // those, packets go every other tick.
        if (s.age >= s.runes.duration(s.kind == 0 ? 100 : s.kind == 2 ? 600 : 200)) end(s); else if (s.age % 2 == 0) send(s, true);
    }

    /**
     * Spreads seven directions around index 3, e.g. index 0 shifts sideways by -0.36 and lifts by
     * 0.075 before normalising.
     */
    public static Vec3 fangDirection(Vec3 forward, int i) {
        Vec3 side = forward.cross(new Vec3(0, 1, 0)).normalize();
        if (side.lengthSqr() < 0.01D) side = new Vec3(1, 0, 0);
        return forward.add(side.scale((i - 3) * 0.12D)).add(0, Math.abs(i - 3) * 0.025D, 0).normalize();
    }

    /**
     * Skips dead, spectating and armor-stand entities, targets the runes report as already hit,
     * allies, cocooned entities and players inside their own black moon.
     */
    private static List<LivingEntity> targets(Spell s, AABB box) { return s.level.getEntitiesOfClass(LivingEntity.class, box, t -> t.isAlive() && !s.runes.alreadyHit(t) && !t.isSpectator() && !(t instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(s.p, t) && CloverBlackCocoonServerHandler.canSpellHit(t, s.p.getUUID()) && (!(t instanceof ServerPlayer target) || !CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(target))); }
    /**
     * The flag is set only around hurt and cleared even if hurt throws; XP uses health plus
     * absorption actually lost, e.g. 20 before and 14 after gives 6.
     */
    private static void damage(Spell s, LivingEntity t, float base) { float before = t.getHealth() + t.getAbsorptionAmount(); boolean hit; DAMAGE.set(true); try { hit = t.hurt(s.p.damageSources().indirectMagic(s.p, s.p), base * s.power); } finally { DAMAGE.remove(); } if (hit) CloverSpellProgressionData.addDamageXp(s.p, CloverBoneData.SPELLS[s.kind], Math.max(0.0F, before - t.getHealth() - t.getAbsorptionAmount())); }
    // Sent to the caster and to players within 128 blocks
    private static void send(Spell s, boolean on) { CloverBonePayload packet = new CloverBonePayload(s.id, s.p.getUUID(), s.pos, s.dir, on ? s.age : -1, s.kind == 1 && s.age <= s.delay + 5 ? 4 : s.kind, s.output); for (ServerPlayer viewer : s.level.players()) if (viewer == s.p || viewer.distanceToSqr(s.pos) < 16384.0D) PacketDistributor.sendToPlayer(viewer, packet); }
    /**
     * Every bone sword in the inventory is cleared, not just the main-hand one, and the closing
     * packet carries age -1.
     */
    private static void end(Spell s) { CloverProjectileInteractions.forget(s.id); ACTIVE.remove(s.id); if (s.kind == 2) { AttributeInstance a = s.p.getAttribute(Attributes.ATTACK_DAMAGE); if (a != null) a.removeModifier(SWORD); for (int i = 0; i < s.p.getInventory().getContainerSize(); i++) if (s.p.getInventory().getItem(i).is(CloverGravityItems.BONE_SWORD.get())) s.p.getInventory().setItem(i, ItemStack.EMPTY); } if (s.kind == 3) for (Holder<Attribute> attr : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) { AttributeInstance a = s.p.getAttribute(attr); if (a != null) a.removeModifier(ARMOR); } send(s, false); }
    /**
     * Also ends bullets this player took over by reflection, since ownership follows s.p.
     */
    public static void clear(ServerPlayer p) { for (Spell s : List.copyOf(ACTIVE.values())) if (s.p == p) end(s); }
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) { tickAll(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Ends every remaining spell so modifiers and swords are stripped before shutdown.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Spell s : List.copyOf(ACTIVE.values())) end(s); DAMAGE.remove(); }
}
