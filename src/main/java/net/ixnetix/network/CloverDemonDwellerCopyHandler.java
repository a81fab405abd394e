/*
 * Copies another caster's magic into a player and spends it later as a tinted color.
 * copyFromLookTarget raycasts for an aimed living target and checks whether the target may be
 * copied. It then stores a use count, an RGB color and a magic name in the player's persistent
 * data, and mirrors the color onto every Demon Dweller stack in the inventory. consumeCopiedColor
 * hands out one use per call and wipes both stores when none remain. copiedItemColor reads a
 * stack's color back, and the Yuno visual flag overrides it with a fixed green.
 */
package net.ixnetix.network;

import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverSpellRaycast;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CloverDemonDwellerCopyHandler {
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second; the cooldown is applied to the
     * Demon Dweller item as a whole.
     */
    public static final int COPY_COOLDOWN_TICKS = 600;

    /**
     * The color, magic and uses keys live in the player's persistent data, while the item key
     * lives in each Demon Dweller stack's custom data component.
     */
    private static final String COPIED_COLOR_KEY = "ixnetix_demon_dweller_copied_color";
    private static final String COPIED_MAGIC_KEY = "ixnetix_demon_dweller_copied_magic";
    public static final String COPIED_COLOR_ITEM_KEY = "ixnetix_demon_dweller_item_copied_color";
    private static final String COPIED_USES_KEY = "ixnetix_demon_dweller_copied_uses";
    /**
     * Maximum aim distance in blocks; findAimedTarget shortens it when a block is hit first.
     */
    private static final double COPY_RANGE = 32.0;
    public static final String YUNO_VISUAL_KEY = "ixnetix_yuno_dweller_visual";

    private CloverDemonDwellerCopyHandler() {}

    /**
     * Checks run in a fixed order and each failure shows an action-bar message and returns false.
     * Player state is written only after every check has passed.
     */
    public static boolean copyFromLookTarget(ServerPlayer player) {
        if (player != null && !CloverAntiMagicTree.require(player, 8)) return false;
        LivingEntity target = findAimedTarget(player);
        if (target == null) {
            player.displayClientMessage(Component.literal("Look at a willing magic user to copy their magic"), true);
            return false;
        }
        if (!isSupportedCopyTarget(target)) {
            player.displayClientMessage(Component.literal("That entity's magic cannot be copied yet"), true);
            return false;
        }
        if (!canCopyFrom(player, target)) {
            player.displayClientMessage(Component.literal(
                    target instanceof ServerPlayer
                            ? "You can only copy another player's magic when they are in your squad"
                            : "You cannot copy magic from an entity that is targeting you"), true);
            return false;
        }
        // A supported mob such as Drouot can yield -1 here; it still passes, and falls back to a
        // white color and a "<name>'s Magic" label.
        int magicType = magicType(target);
        if (target instanceof ServerPlayer && magicType < 0) {
            player.displayClientMessage(Component.literal(target.getName().getString() + " has no active magic to copy"), true);
            return false;
        }
        if (magicType >= 0 && "anti_magic".equals(CloverMagicData.magicId(magicType))) {
            player.displayClientMessage(Component.literal("Anti-Magic cannot be copied as magic"), true);
            return false;
        }
        int color = copiedMagicColor(magicType);
        String magicName = magicType >= 0
                ? CloverMagicData.magicName(magicType)
                : target.getName().getString() + "'s Magic";
        // The use count is written first because the success message reads it back from persistent
        // data.
        player.getPersistentData().putInt(COPIED_USES_KEY, CloverAntiMagicTree.earned(player, 9) ? 3 : 1);
        player.getPersistentData().putInt(COPIED_COLOR_KEY, color);
        player.getPersistentData().putString(COPIED_MAGIC_KEY, magicName);
        setCopiedColorOnDemonDweller(player, color);
        player.getCooldowns().addCooldown(IxnetixModItems.DEMON_DWELLER.get(), COPY_COOLDOWN_TICKS);

        spawnCopyParticles(player.serverLevel(), target, player, color);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.25F, 1.45F);
        player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.2F);
        player.displayClientMessage(Component.literal("Copied " + magicName + " for " + player.getPersistentData().getInt(COPIED_USES_KEY) + " Black Slash use(s)"), true);
        return true;
    }

    /**
     * Thread and fire_magna get hand-picked colors, and other magic uses its ChatFormatting glow
     * color. A negative type, a null formatting or a formatting without a color gives white. The
     * mask drops any alpha byte, so a type of -1 yields 0xFFFFFF.
     */
    public static int copiedMagicColor(int magicType) {
        if (magicType >= 0) {
            if ("thread".equals(CloverMagicData.magicId(magicType))) return 0xF28FBE;
            if ("fire_magna".equals(CloverMagicData.magicId(magicType))) return 0xFF6424;
        }
        ChatFormatting formatting = magicType >= 0 ? CloverMagicData.magicGlowColor(magicType) : ChatFormatting.WHITE;
        Integer color = formatting == null ? null : formatting.getColor();
        return color == null ? 0xFFFFFF : (color & 0x00FFFFFF);
    }

    /**
     * Returns -1 when tier 8 is not unlocked or no color is stored. Otherwise the stored uses are
     * clamped into 1..maxUses and reduced by one. For example, a stored 3 with tier 9 earned
     * leaves 2 and keeps the color. A stored 1, a missing key (read as 0), or a 3 after tier 9 is
     * no longer earned reaches 0, so all three keys and the item tints are cleared while the color
     * is still returned once.
     */
    public static int consumeCopiedColor(ServerPlayer player) {
        if (player == null || !CloverAntiMagicTree.unlocked(player, 8)
                || !player.getPersistentData().contains(COPIED_COLOR_KEY)) return -1;
        int color = player.getPersistentData().getInt(COPIED_COLOR_KEY) & 0x00FFFFFF;
        int maxUses = CloverAntiMagicTree.earned(player, 9) ? 3 : 1;
        int uses = Math.min(maxUses, Math.max(1, player.getPersistentData().getInt(COPIED_USES_KEY))) - 1;
        if (uses > 0) {
            player.getPersistentData().putInt(COPIED_USES_KEY, uses);
        } else {
            player.getPersistentData().remove(COPIED_USES_KEY);
            player.getPersistentData().remove(COPIED_COLOR_KEY);
            player.getPersistentData().remove(COPIED_MAGIC_KEY);
            setCopiedColorOnDemonDweller(player, -1);
        }
        return color;
    }

    /**
     * A missing key reads as false, and stacks other than the Demon Dweller always report false.
     */
    public static boolean yunoVisual(ItemStack stack) {
        return stack != null && stack.is(IxnetixModItems.DEMON_DWELLER.get()) && stack
                .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(YUNO_VISUAL_KEY);
    }

    /**
     * Returns early when nothing changes so the component is not rewritten. copyTag gives a
     * detached tag, so the edited tag must be set back on the stack. Turning the flag off removes
     * the key instead of storing false.
     */
    public static void updateYunoVisual(ItemStack stack, boolean visual) {
        if (visual == yunoVisual(stack)) return;
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (visual) data.putBoolean(YUNO_VISUAL_KEY, true); else data.remove(YUNO_VISUAL_KEY);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, data);
    }

    /**
     * The Yuno flag wins over any copied color; -1 means the stack carries no tint.
     */
    public static int copiedItemColor(ItemStack stack) {
        if (yunoVisual(stack)) return 0x42E878;
        if (stack == null || !stack.is(IxnetixModItems.DEMON_DWELLER.get())) return -1;
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return data.contains(COPIED_COLOR_ITEM_KEY) ? data.getInt(COPIED_COLOR_ITEM_KEY) & 0x00FFFFFF : -1;
    }

    /**
     * Each matching stack is replaced by an edited copy through setItem so the inventory registers
     * the change. Both menus are then broadcast so an open container view receives the new data as
     * well as the player inventory.
     */
    private static void setCopiedColorOnDemonDweller(ServerPlayer player, int color) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
                ItemStack update = stack.copy();
                setCopiedItemColor(update, color);
                player.getInventory().setItem(slot, update);
            }
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    /**
     * A negative color such as -1 removes the key and clears the tint.
     */
    public static void setCopiedItemColor(ItemStack stack, int color) {
        if (stack == null || !stack.is(IxnetixModItems.DEMON_DWELLER.get())) return;
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (color < 0) data.remove(COPIED_COLOR_ITEM_KEY);
        else data.putInt(COPIED_COLOR_ITEM_KEY, color & 0x00FFFFFF);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, data);
    }

    /**
     * Players qualify only when they share a squad. Mobs must be supported and must not be
     * targeting the copier. Supported living entities that are not Mobs pass on the support check
     * alone.
     */
    private static boolean canCopyFrom(ServerPlayer player, LivingEntity target) {
        if (target instanceof ServerPlayer targetPlayer) return sameSquad(player, targetPlayer);
        return isSupportedMagicMob(target) && (!(target instanceof Mob mob) || mob.getTarget() != player);
    }

    private static boolean isSupportedCopyTarget(LivingEntity target) {
        return target instanceof ServerPlayer || isSupportedMagicMob(target);
    }

    private static boolean isSupportedMagicMob(LivingEntity target) {
        return target instanceof DrouotEntity || magicType(target) >= 0;
    }

    /**
     * Both players must be in a squad, and the squad names must be non-blank and equal.
     */
    private static boolean sameSquad(ServerPlayer first, ServerPlayer second) {
        CloverSquadData data = CloverSquadData.get(first.server);
        CloverSquadData.SquadSnapshot firstSquad = data.snapshotFor(first);
        CloverSquadData.SquadSnapshot secondSquad = data.snapshotFor(second);
        return firstSquad.inSquad() && secondSquad.inSquad()
                && !firstSquad.squadName().isBlank()
                && firstSquad.squadName().equals(secondSquad.squadName());
    }

    /**
     * Players report their active magic, each listed entity class maps to one fixed magic id, and
     * anything else gives -1.
     */
    public static int magicType(LivingEntity target) {
        if (target instanceof ServerPlayer player) return CloverMagicServerHandler.getActiveMagicType(player);
        if (target instanceof GaucheAdlaiEntity) return CloverMagicData.findMagicType("mirror");
        if (target instanceof NozelSilvaEntity) return CloverMagicData.findMagicType("mercury");
        if (target instanceof JesterGarandrosEntity) return CloverMagicData.findMagicType("barrier");
        if (target instanceof LichtEntity) return CloverMagicData.findMagicType("sword");
        if (target instanceof LemielSilvamillionEntity) return CloverMagicData.findMagicType("light_lemiel");
        if (target instanceof MereoleonaEntity) return CloverMagicData.findMagicType("fire_mereoleona");
        if (target instanceof CloverYamiEntity) return CloverMagicData.findMagicType("dark");
        if (target instanceof MagnaSwingEntity) return CloverMagicData.findMagicType("fire_magna");
        if (target instanceof VanessaEnotecaEntity) return CloverMagicData.findMagicType("thread");
        if (target instanceof YunoGrinberryallEntity) return CloverMagicData.findMagicType("wind_yuno");
        return -1;
    }

    /**
     * The block raycast caps the entity search, so a wall 10 blocks away limits the segment to 10
     * blocks and entities behind it are not picked. The search box is the player's box stretched
     * along the ray and grown by one block. Only living players or Mobs other than the caster that
     * are alive and not spectating can be hit.
     */
    private static LivingEntity findAimedTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        HitResult blockHit = CloverSpellRaycast.aim(player, COPY_RANGE);
        double maxDistance = blockHit.getType() == HitResult.Type.MISS ? COPY_RANGE
                : Math.min(COPY_RANGE, eye.distanceTo(blockHit.getLocation()));
        Vec3 end = eye.add(look.scale(maxDistance));
        AABB search = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player.serverLevel(),
                player,
                eye,
                end,
                search,
                entity -> entity instanceof LivingEntity living
                        && (entity instanceof ServerPlayer || entity instanceof Mob)
                        && living != player
                        && living.isAlive()
                        && !living.isSpectator());
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * The RGB channels are unpacked into 0..1 floats, so 0xFF6424 gives about 1.0, 0.39 and 0.14.
     * Twenty-one dust points run from the target's body at 55% height to the player's at 58%. They
     * arc upward by up to 0.5 blocks at the midpoint through sin(delta·π).
     */
    private static void spawnCopyParticles(ServerLevel level, LivingEntity source, ServerPlayer player, int color) {
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F), 1.25F);
        Vec3 start = source.position().add(0.0, source.getBbHeight() * 0.55, 0.0);
        Vec3 end = player.position().add(0.0, player.getBbHeight() * 0.58, 0.0);
        for (int i = 0; i <= 20; i++) {
            double delta = i / 20.0;
            Vec3 point = start.lerp(end, delta).add(0.0, Math.sin(delta * Math.PI) * 0.5, 0.0);
            level.sendParticles(dust, point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.0);
        }
    }
}
