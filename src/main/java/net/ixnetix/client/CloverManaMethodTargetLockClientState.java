/*
 * Highlights the living entity the local player is aiming at while the mana method is active in
 * pursue-target mode. Each client tick, tick() ray-casts for a target, and when the target changes
 * it restores the old one before recording the new one's glow bit and team. The static fields
 * remember which entity is highlighted and what it looked like before. clear() must run when the
 * mode ends so that entity's original glow and team come back.
 */
package net.ixnetix.client;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Highlights the entity the local player is looking at while the mana method is in
 * pursue-target mode.
 *
 * <p>The highlight is purely client-side: the glowing bit of the entity's shared flags is set
 * locally and the entity is put on a red scoreboard team; both are restored when the target
 * changes or the mode ends.</p>
 */
public final class CloverManaMethodTargetLockClientState {
    private static final String TEAM_NAME = "bcmmt_lock";
    private static final int PURSUE_TARGET_MODE = 1;
    /**
     * Bit index into the shared flags byte: 1 << 6 is the mask 0x40.
     */
    private static final int GLOWING_FLAG = 6;
    private static final double RANGE = 64.0;
    /**
     * Slot 0 of the entity's synced data, read and written as a byte, which forceClientGlowing
     * edits bit by bit.
     */
    private static final EntityDataAccessor<Byte> SHARED_FLAGS = new EntityDataAccessor<>(
        0, EntityDataSerializers.BYTE);

    /**
     * -1 means no entity is highlighted, and restoreCurrent then does nothing.
     */
    private static int targetId = -1;
    /**
     * The new target's state is captured before apply changes it, so these hold what
     * restoreCurrent puts back.
     */
    private static boolean previousGlowing;
    private static String previousTeamName;

    private CloverManaMethodTargetLockClientState() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null
            || !CloverManaMethodClientState.active()
            || CloverManaMethodClientState.mode() != PURSUE_TARGET_MODE) {
            clear();
            return;
        }
        LivingEntity target = lookedAtTarget(minecraft.player);
        int nextTargetId = target == null ? -1 : target.getId();
        // Order matters: restore the old target while the saved fields still describe it, then
        // overwrite them for the new one, then switch the id.
        if (nextTargetId != targetId) {
            restoreCurrent(minecraft);
            capturePrevious(minecraft, target);
            targetId = nextTargetId;
        }
        // Applied every tick, not only on change, so any change made elsewhere to the glow bit or
        // team between ticks is overwritten again.
        if (target != null) {
            apply(minecraft, target);
        }
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        restoreCurrent(minecraft);
        targetId = -1;
        previousGlowing = false;
        previousTeamName = null;
    }

    private static LivingEntity lookedAtTarget(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        HitResult block = player.pick(RANGE, 1.0F, false);
        // The ray is cut at the first block hit, so entities behind a wall can't be picked; a wall
        // 10 blocks away gives a maxDistance of 10 instead of 64.
        double maxDistance = block.getType() == HitResult.Type.MISS
            ? RANGE
            : Math.min(RANGE, eye.distanceTo(block.getLocation()));
        Vec3 end = eye.add(player.getLookAngle().scale(maxDistance));
        // The search box covers the whole ray plus one block of margin, which limits which
        // entities the hit test considers.
        AABB search = player.getBoundingBox()
            .expandTowards(end.subtract(eye))
            .inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
            player.level(), player, eye, end, search,
            entity -> entity instanceof LivingEntity living
                && validTarget(player, living));
        // Returns null when nothing valid is on the ray, which tick treats as target id -1.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static boolean validTarget(LocalPlayer player, LivingEntity target) {
        // Alliance is checked in both directions, so the target is rejected if either side counts
        // the other as allied.
        return target != player && target.isAlive() && !target.isSpectator()
            && !(target instanceof ArmorStand)
            && !isSpellEntity(target)
            && !player.isAlliedTo(target) && !target.isAlliedTo(player);
    }

    private static boolean isSpellEntity(LivingEntity entity) {
        return entity instanceof LightlessSlashEntity
            || entity instanceof BlackBladeEntity
            || entity instanceof DimensionSlashEntity
            || entity instanceof DeathThrustEntity
            || entity instanceof BlackHoleEntity
            || entity instanceof BlackMoonEntity
            || entity instanceof BlackCocoonEntity;
    }

    private static void capturePrevious(Minecraft minecraft, LivingEntity target) {
        if (target == null || minecraft.level == null) {
            return;
        }
        previousGlowing = target.isCurrentlyGlowing();
        PlayerTeam previous = minecraft.level.getScoreboard().getPlayersTeam(
            target.getScoreboardName());
        // A stored name equal to the lock team is treated as no team, so the later restore removes
        // the entity rather than putting it back on the red team.
        previousTeamName = previous == null || TEAM_NAME.equals(previous.getName())
            ? null : previous.getName();
    }

    private static void apply(Minecraft minecraft, LivingEntity target) {
        forceClientGlowing(target, true);
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(TEAM_NAME);
        // The red team is created lazily on first use and reused afterwards.
        if (team == null) {
            team = scoreboard.addPlayerTeam(TEAM_NAME);
        }
        if (team.getColor() != ChatFormatting.RED) {
            team.setColor(ChatFormatting.RED);
        }
        scoreboard.addPlayerToTeam(target.getScoreboardName(), team);
    }

    private static void restoreCurrent(Minecraft minecraft) {
        if (targetId < 0 || minecraft.level == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(targetId);
        // An entity that the level no longer knows by this id is left as it is, because there is
        // nothing to restore on.
        if (entity == null) {
            return;
        }
        forceClientGlowing(entity, previousGlowing);
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        PlayerTeam current = scoreboard.getPlayersTeam(entity.getScoreboardName());
        // The team is only changed if the entity is still on the lock team; if something else
        // moved it in the meantime, that choice is kept.
        if (current == null || !TEAM_NAME.equals(current.getName())) {
            return;
        }
        PlayerTeam previous = previousTeamName == null
            ? null : scoreboard.getPlayerTeam(previousTeamName);
        // If the saved team no longer exists on the scoreboard, the entity is just taken off the
        // lock team.
        if (previous != null) {
            scoreboard.addPlayerToTeam(entity.getScoreboardName(), previous);
        } else {
            scoreboard.removePlayerFromTeam(entity.getScoreboardName(), current);
        }
    }

    private static void forceClientGlowing(Entity entity, boolean glowing) {
        byte flags = entity.getEntityData().get(SHARED_FLAGS);
        // Example: flags 0x01 with glowing true gives 0x41, and 0x41 with glowing false gives 0x01
        // again, leaving every other bit alone.
        byte updated = glowing
            ? (byte) (flags | (1 << GLOWING_FLAG))
            : (byte) (flags & ~(1 << GLOWING_FLAG));
        // Writing only on a real change skips a set when the bit is already right.
        if (flags != updated) {
            entity.getEntityData().set(SHARED_FLAGS, updated);
        }
    }
}
