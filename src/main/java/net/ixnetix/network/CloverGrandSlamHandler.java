/*
 * Runs the fire_magna spell 10 bat. prepare and summon hand the player a Grand Slam item, and cast
 * starts a Swing, kept one per player in ACTIVE. The server tick advances every swing; at CONTACT
 * it either performs a close melee sweep or launches a fireball. At DURATION, or on any disabling
 * condition, stop removes it. Each tick and each stop send a CloverGrandSlamPayload to nearby
 * players, and DAMAGE marks the window in which the melee sweep applies damage.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.GrandSlamItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverGrandSlamHandler {
    /**
     * Ages in ticks: contact happens at age 12, and the swing ends when age reaches 24.
     */
    public static final int CONTACT = 12, DURATION = 24;
    /**
     * One swing per player, keyed by player UUID; cast ignores a second cast while one is active.
     */
    private static final Map<UUID, Swing> ACTIVE = new HashMap<>();
    /**
     * True only while strike applies damage on the current thread; read through applyingDamage.
     */
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

    private static final class Swing {
        final CloverSpellBudget budget;
        final UUID id = UUID.randomUUID();
        final ServerPlayer owner;
        final ServerLevel level;
        final float power, scale;
        final boolean melee;
        int age;
        /**
         * Id returned by the fireball launch for a ranged swing; it stays null for melee and
         * before contact.
         */
        UUID shot;
        Vec3 direction;

        Swing(ServerPlayer p, float mana, float size, boolean melee) {
            // The budget is released once per swing, using the unclamped size and mana.
            budget = CloverSpellBudget.release(p, CloverMagicData.findMagicType("fire_magna"), 10, size, mana);
            owner = p;
            level = p.serverLevel();
            power = mana;
            // Size is clamped to [1, 5], so melee reach runs from 3.2 to 16 blocks.
            scale = Math.clamp(size, 1f, 5f);
            this.melee = melee;
            direction = p.getLookAngle().normalize();
        }
    }

    public static boolean matches(int magic, int spell) {
        return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 10;
    }

    public static boolean active(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    /**
     * Returns null when no swing is active or no fireball has been launched yet.
     */
    public static UUID shot(ServerPlayer p) {
        Swing s = ACTIVE.get(p.getUUID());
        return s == null ? null : s.shot;
    }

    public static boolean applyingDamage() {
        return DAMAGE.get();
    }

    public static boolean canSwing(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !active(p)
                && !CloverDarkBindingServerHandler.isBound(p)
                && !CloverBlackHoleServerHandler.isFrozen(p);
    }

    /**
     * Refuses when a Grand Slam item already sits in the main inventory or offhand, or when no
     * free slot exists, so the bat that summon adds has somewhere to go.
     */
    public static boolean prepare(ServerPlayer p) {
        if (!canSwing(p))
            return false;
        boolean summoned = Stream.concat(p.getInventory().items.stream(), p.getInventory().offhand.stream())
                .anyMatch(stack -> stack.is(IxnetixModItems.GRAND_SLAM.get()));
        if (summoned) {
            p.displayClientMessage(Component.literal("Use your existing Grand Slam bat first"), true);
            return false;
        }
        if (p.getInventory().getFreeSlot() < 0) {
            p.displayClientMessage(Component.literal("Make room in your inventory for Grand Slam"), true);
            return false;
        }
        return true;
    }

    public static void summon(ServerPlayer p, float mana, float size) {
        ItemStack stack = GrandSlamItem.summoned(mana, size);
        // An empty main hand takes the bat directly; otherwise it goes into the inventory.
        if (p.getMainHandItem().isEmpty())
            p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else
            p.getInventory().add(stack);
        p.getInventory().setChanged();
        // Broadcasting the menu pushes the inventory change to the client right away.
        p.containerMenu.broadcastChanges();
        p.displayClientMessage(Component.literal(
                "Grand Slam: 10 uses. Right-click to attack; Shift-right-click to sweep."), true);
    }

    public static void cast(ServerPlayer p, float mana, float size, boolean melee) {
        if (active(p))
            return;
        Swing s = new Swing(p, mana, size, melee);
        ACTIVE.put(p.getUUID(), s);
        send(s, true);
        s.level.playSound(null, p.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.1f, 0.7f);
    }

    public static void tickSwing(ServerPlayer p) {
        Swing s = ACTIVE.get(p.getUUID());
        if (s == null)
            return;
        // Age is incremented only when every earlier check passes, so it counts ticks the swing
        // survived. The swing stops when age reaches 24, so ages 1 to 23 run.
        if (!p.isAlive() || p.isRemoved() || p.isSpectator() || p.level() != s.level
                || CloverDarkBindingServerHandler.isBound(p) || CloverBlackHoleServerHandler.isFrozen(p)
                || ++s.age >= DURATION) {
            stop(p);
            return;
        }
        // The aim follows the player's look up to contact, then stays frozen for the rest of the
        // swing and its packets.
        if (s.age <= CONTACT)
            s.direction = p.getLookAngle().normalize();
        if (s.age == CONTACT) {
            p.swing(InteractionHand.MAIN_HAND, true);
            s.level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1.5f, 0.6f);
            // A melee swing hits directly; otherwise the fireball id is stored for shot.
            if (s.melee) strike(s);
            else s.shot = CloverExplodingFireballHandler.launchGrandSlam(
                    p, s.power, s.scale, s.direction, s.budget);
        }
        send(s, true);
    }

    private static void strike(Swing s) {
        Vec3 eye = s.owner.getEyePosition().add(0, -0.4, 0);
        // The query box adds one block to the reach so that wide entities whose centre lies just
        // past reach can still pass the width test below.
        double reach = 3.2 * s.scale;
        HashSet<UUID> struckShields = new HashSet<>();
        for (LivingEntity t : s.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye).inflate(reach + 1),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                        && !CloverBlackCrescentHandler.friendly(s.owner, e)
                        && CloverBlackCocoonServerHandler.canSpellHit(e, s.owner.getUUID()))) {
            Vec3 centre = t.getBoundingBox().getCenter();
            Vec3 offset = centre.subtract(eye);
            // A target must be within reach plus half its width, inside a cone about 72 degrees
            // either side of the swing direction (dot 0.3), and have no colliding block between
            // eye and centre.
            if (offset.length() > reach + t.getBbWidth() * 0.5
                    || offset.normalize().dot(s.direction) < 0.3
                    || s.level.clip(new ClipContext(eye, centre, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, s.owner)).getType() != HitResult.Type.MISS)
                continue;
            // An anti-magic barrier in the way absorbs the hit. The first barrier listed takes 28
            // per unit of power, once per owner per swing, and the target behind it is skipped.
            var barriers = CloverScutumServerHandler.antiMagicBarriers(s.owner, eye, centre);
            if (!barriers.isEmpty()) {
                var barrier = barriers.get(0);
                if (struckShields.add(barrier.owner()))
                    CloverScutumServerHandler.strikeAntiMagic(barrier, 28f * s.power);
                continue;
            }
            float before = t.getHealth() + t.getAbsorptionAmount();
            // The flag is cleared in finally, so a failing hit cannot leave it set for later
            // damage.
            DAMAGE.set(true);
            boolean hit;
            try {
                hit = CloverSpellBudget.hit(s.budget, t, s.owner.damageSources().indirectMagic(s.owner, s.owner), 28f * s.power);
            } finally {
                DAMAGE.remove();
            }
            if (hit) {
                t.igniteForSeconds(4);
                // Launches the target away from the eye at 3.2 blocks per tick plus 0.6 upward;
                // hurtMarked makes the server send the new velocity to clients.
                t.setDeltaMovement(offset.normalize().scale(3.2).add(0, 0.6, 0));
                t.hurtMarked = true;
                // XP counts the health plus absorption actually lost, floored at zero.
                CloverSpellProgressionData.addDamageXp(s.owner, "Grand Slam", Math.max(0f, before - t.getHealth() - t.getAbsorptionAmount()));
            }
        }
        // The screen shake is sent once per melee strike, even when nothing was hit.
        CloverMagicServerHandler.sendSpellScreenShake(s.level, eye, 24f, 8, 0.2f, 0);
    }

    public static void stop(ServerPlayer p) {
        Swing s = ACTIVE.remove(p.getUUID());
        if (s != null) send(s, false);
    }

    /**
     * The mode field is 1 for melee, 0 for a fireball and -1 once ended. Only the owner and
     * players in the same level within 192 blocks receive the packet.
     */
    private static void send(Swing s, boolean active) {
        var packet = new CloverGrandSlamPayload(s.id, s.owner.getUUID(), s.owner.getEyePosition(),
                s.direction, s.age, active ? (s.melee ? 1 : 0) : -1, s.scale);
        for (ServerPlayer p : s.level.players())
            if (p == s.owner || p.distanceToSqr(s.owner) < 192 * 192)
                PacketDistributor.sendToPlayer(p, packet);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates a copy because tickSwing may remove the swing through stop.
        for (Swing s : List.copyOf(ACTIVE.values()))
            tickSwing(s.owner);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            stop(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // DAMAGE.remove clears the value only for the thread running this event.
        ACTIVE.clear();
        DAMAGE.remove();
    }
}
