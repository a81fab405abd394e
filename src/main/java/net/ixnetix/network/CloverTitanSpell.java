/*
 * Mineral-magic spell 6 grows an entity into a titan: three times the scale, stronger and heavier,
 * with reduced incoming damage. Server-side state is a countdown in the entity's persistent data;
 * the size and stat changes are transient attribute modifiers that share one id and are reapplied
 * whenever they are missing. cast toggles the form: it dismisses an active titan, otherwise checks
 * posture, other transformations and free space before starting the timer. Each server tick counts
 * the timer down, and riding, swimming, elytra flight, another transformation, expiry, death or
 * logout clear it through set.
 */
package net.ixnetix.network;

import net.ixnetix.entity.MarsEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverTitanEffect;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTitanSpell {

    public static final int SPELL = 6;
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    public static final int DURATION = 20 * 60;
    /**
     * An absent key reads as 0, which every check treats as inactive.
     */
    private static final String TIMER = "ixnetix_titan_ticks";

    public static boolean matches(int magic, int spell) {
        return "mineral".equals(CloverMagicData.magicId(magic)) && spell == SPELL;
    }

    public static int remaining(LivingEntity entity) {
        return entity.getPersistentData().getInt(TIMER);
    }

    public static boolean active(LivingEntity entity) {
        if (!entity.isAlive()) {
            return false;
        }
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        // The server trusts the timer, while the client checks for the titan scale modifier
        // instead.
        return entity.level().isClientSide ? scale != null && scale.hasModifier(CloverTitanEffect.ID) : remaining(entity) > 0;
    }

    /**
     * Entities lacking the attribute are skipped. Adding a second modifier with the same id is
     * rejected by AttributeInstance, so the guard lets this run every time the form is reapplied.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation,
            boolean enabled) {
        AttributeInstance value = entity.getAttribute(attribute);
        if (value == null) {
            return;
        }
        if (enabled) {
            if (!value.hasModifier(CloverTitanEffect.ID)) {
                value.addTransientModifier(new AttributeModifier(CloverTitanEffect.ID, amount, operation));
            }
        } else {
            value.removeModifier(CloverTitanEffect.ID);
        }
    }

    private static void attributes(LivingEntity entity, boolean enabled) {
        // ADD_MULTIPLIED_TOTAL 2.0 turns scale 1 into 3, which matches the threefold room check in
        // prepare; the movement entry leaves 75% speed.
        modifier(entity, Attributes.SCALE, 2.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, enabled);
        modifier(entity, Attributes.ATTACK_DAMAGE, 12.0D, AttributeModifier.Operation.ADD_VALUE, enabled);
        modifier(entity, Attributes.ATTACK_KNOCKBACK, 1.5D, AttributeModifier.Operation.ADD_VALUE, enabled);
        modifier(entity, Attributes.KNOCKBACK_RESISTANCE, 0.8D, AttributeModifier.Operation.ADD_VALUE, enabled);
        modifier(entity, Attributes.ENTITY_INTERACTION_RANGE, 1.5D, AttributeModifier.Operation.ADD_VALUE, enabled);
        modifier(entity, Attributes.STEP_HEIGHT, 0.6D, AttributeModifier.Operation.ADD_VALUE, enabled);
        modifier(entity, Attributes.MOVEMENT_SPEED, -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, enabled);
    }

    public static void set(LivingEntity entity, int ticks) {
        // Removing the old effect here means the conversion in tickState happens only once.
        entity.removeEffect(CloverTitanEffect.effect());
        if (ticks > 0) {
            entity.getPersistentData().putInt(TIMER, ticks);
        } else {
            entity.getPersistentData().remove(TIMER);
        }
        attributes(entity, ticks > 0);
        // Without this the hitbox would keep its previous size after the scale change.
        entity.refreshDimensions();
    }

    public static boolean prepare(ServerPlayer player) {
        String failure = null;
        if (active(player)) {
            failure = "Heavy Armored Titan is already active";
        } else if (player.isPassenger() || player.isSwimming() || player.isFallFlying()) {
            failure = "Stand upright before forming Heavy Armored Titan";
        } else if (CloverTransformationServerHandler.activeTransformationId(player) >= 0
                || CloverValkyrieHandler.active(player) || CloverMermaidHandler.active(player)) {
            failure = "End your current transformation first";
        } else {
            EntityDimensions dimensions = player.getDimensions(Pose.STANDING);
            // A 0.6 by 1.8 player needs a 1.8 by 5.4 box centred at half height so it rests on the
            // feet; deflate keeps plain floor contact from counting as a collision.
            double height = dimensions.height() * 3.0F;
            double width = dimensions.width() * 3.0F;
            AABB box = AABB.ofSize(player.position().add(0.0, height / 2.0, 0.0), width, height, width).deflate(0.01);
            if (!player.level().noCollision(player, box) || !player.level().getWorldBorder().isWithinBounds(box)) {
                failure = "Not enough room to form Heavy Armored Titan";
            }
        }
        if (failure != null) {
            player.displayClientMessage(Component.literal(failure), true);
            return false;
        }
        return true;
    }

    public static boolean dismiss(LivingEntity player) {
        if (!active(player)) {
            return false;
        }
        set(player, 0);
        return true;
    }

    /**
     * Casting while already a titan ends the form, and such a cast never starts a new one.
     */
    public static void cast(ServerPlayer player) {
        if (dismiss(player)) {
            return;
        }
        if (!prepare(player)) {
            return;
        }
        CloverNemeanArmor.set(player, 0);
        set(player, DURATION);
        player.refreshDimensions();
        player.serverLevel()
                .sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 2.0, player.getZ(), 100, 1.3, 2.0, 1.3, 0.12);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.8F, 0.5F);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Pre event) {
        if (active(event.getEntity()) && !event.getSource().is(DamageTypeTags.BYPASSES_EFFECTS)) {
            // Ordinary titans take 35% (10 damage becomes 3.5), MarsEntity takes 55%; damage
            // tagged as bypassing effects is not reduced.
            event.setNewDamage(event.getNewDamage() * (event.getEntity() instanceof MarsEntity ? 0.55F : 0.35F));
        }
    }

    public static void tickState(LivingEntity entity) {
        // Turns a leftover titan effect into the timer, keeping whichever duration is longer.
        MobEffectInstance legacy = entity.getEffect(CloverTitanEffect.effect());
        if (legacy != null) {
            set(entity, Math.max(remaining(entity), legacy.getDuration()));
        }

        int ticks = remaining(entity);
        if (ticks <= 0) {
            return;
        }
        if (!entity.isAlive()) {
            set(entity, 0);
            return;
        }
        // The same conditions that block prepare also end an active form for server players.
        if (entity instanceof ServerPlayer player && (player.isPassenger() || player.isSwimming() || player.isFallFlying()
                || CloverTransformationServerHandler.activeTransformationId(player) >= 0
                || CloverValkyrieHandler.active(player) || CloverMermaidHandler.active(player))) {
            set(player, 0);
            return;
        }
        // The last tick ends the form through set so the modifiers are removed; counting down to 0
        // instead would stop ticking early with the modifiers still on.
        if (ticks == 1) {
            set(entity, 0);
            return;
        }

        // Transient modifiers are not saved while the persistent timer is, so a reloaded titan
        // gets its attributes back here.
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        if (scale != null && !scale.hasModifier(CloverTitanEffect.ID)) {
            attributes(entity, true);
            entity.refreshDimensions();
        }
        // Mars keeps its titan form without the timer running down
        entity.getPersistentData().putInt(TIMER, entity instanceof MarsEntity ? ticks : ticks - 1);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity entity && !entity.level().isClientSide) {
            tickState(entity);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Clears the form and its modifiers on the server when a titan dies.
        if (!event.getEntity().level().isClientSide) {
            set(event.getEntity(), 0);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            set(player, 0);
        }
    }
}
