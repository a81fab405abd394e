/*
 * Decides on the client whether this mod's character entities show nametags and what those tags
 * say. The name handler acts only on entities that isCharacter accepts and leaves all others
 * untouched. It forces a character's tag hidden unless the character is within 16 blocks in a
 * living camera's line of sight, or within 32 blocks and returned by aimedCharacter's ray pick.
 * Shown tags of versioned, custom-named characters get the type's description appended.
 */
package net.ixnetix.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCharacterNameplates {
    /**
     * Ranges are in blocks and compared squared against distanceToSqr, so this one means 256.
     */
    private static final double NEARBY_RANGE = 16.0;
    /**
     * Serves as the ray length and the block pick distance, and squared (1024) as the outer tag
     * range.
     */
    private static final double AIM_RANGE = 32.0;
    /**
     * Entries also in the version table, such as "licht", change nothing because isCharacter ORs
     * both tests.
     */
    private static final Set<String> NPC_TYPES = Set.of(
            "lilith",
            "naamah",
            "lilith_naamah_fusion",
            "rhya",
            "fana",
            "no_4_jimmy",
            "no_3_david",
            "no_2_alfred",
            "no_1_carl",
            "no_0_michael_caesar",
            "drouot",
            "vanessa_enoteca",
            "patry",
            "gadjah",
            "witch_queen",
            "jester_garandros",
            "mars",
            "liebe",
            "licht",
            "licht_elf_reincarnation",
            "ladros",
            "valtos",
            "sally",
            "rades_spirito",
            "rades_elf_reincarnation",
            "sekke_bronzazza",
            "vetto",
            "undine",
            "lotus_whomalt",
            "lemiel_silvamillion",
            "secre_swallowtail",
            "entrance_exam_magic_knight",
            "wandering_merchant");

    /**
     * This is true only for entity types in the "ixnetix" namespace whose path is either in
     * the version table or in NPC_TYPES.
     */
    public static boolean isCharacter(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!id.getNamespace().equals("ixnetix")) {
            return false;
        }
        String path = id.getPath();
        // For example "asta_dark_triad" passes through the version table and "wandering_merchant"
        // only through NPC_TYPES.
        return CloverCharacterNames.hasVersion(path) || NPC_TYPES.contains(path);
    }

    /// The character under the crosshair, in front of the first block hit within range, or null.
    public static Entity aimedCharacter(Entity camera, float partialTick) {
        Vec3 start = camera.getEyePosition(partialTick);
        Vec3 end = start.add(camera.getViewVector(partialTick).scale(AIM_RANGE));
        // Fluids are ignored; on a miss the result lies at the ray end, so limit becomes 1024.
        HitResult block = camera.pick(AIM_RANGE, partialTick, false);
        double limit = start.distanceToSqr(block.getLocation());
        // Only entities whose box the ray enters closer than the first block hit count, so a
        // character behind a wall is not returned.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, start, end,
                camera.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0),
                entity -> entity.isAlive() && !entity.isSpectator() && entity.isPickable() && !entity.isInvisible(),
                limit);
        // Only the nearest entity is tested, so a non-character in front hides a character behind
        // it.
        return hit != null && isCharacter(hit.getEntity()) ? hit.getEntity() : null;
    }

    /// Shows a character's nametag only when it is nearby and in sight or aimed at,
    /// adding the version to custom names.
    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = event.getEntity();
        Entity camera = mc.getCameraEntity();
        if (camera == null || !isCharacter(entity)) {
            return;
        }
        double range = camera.distanceToSqr(entity);
        // && binds tighter than ||, and the ray pick runs only when the near branch fails. A
        // non-living camera can only use the aim branch. At 20 blocks, 400 exceeds 256, so only
        // aiming shows the tag.
        boolean visible = !mc.options.hideGui && entity.isAlive() && !entity.isInvisible() && camera != entity
                && (range <= NEARBY_RANGE * NEARBY_RANGE && camera instanceof LivingEntity viewer && viewer.hasLineOfSight(entity)
                || range <= AIM_RANGE * AIM_RANGE && aimedCharacter(camera, event.getPartialTick()) == entity);
        if (!visible) {
            event.setCanRender(TriState.FALSE);
            return;
        }
        Component version = entity.getType().getDescription();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        Component name = entity.getName();
        // The text check avoids a tag like "X — X" when the custom name equals the description; a
        // custom name "Bob" on a versioned type becomes "Bob — " plus the description.
        event.setContent(entity.hasCustomName() && CloverCharacterNames.hasVersion(type)
                && !name.getString().equals(version.getString())
                ? Component.empty().append(name).append(" — ").append(version) : name);
        event.setCanRender(TriState.TRUE);
    }
}
