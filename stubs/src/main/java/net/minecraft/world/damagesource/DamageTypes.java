// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }

    /** Enters the vanilla damage types this stand-in knows, with their tags, in a damage type registry that lacks them. */
    public static void bootstrap(Registry<DamageType> registry) {
        type(registry, IN_WALL, "inWall", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, DROWN, "drown", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.IS_DROWNING);
        type(registry, FALL, "fall", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.IS_FALL);
        type(registry, FLY_INTO_WALL, "flyIntoWall", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
                DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.BYPASSES_RESISTANCE);
        type(registry, GENERIC, "generic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, GENERIC_KILL, "genericKill", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
                DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.BYPASSES_RESISTANCE);
        type(registry, LAVA, "lava", 0.1F, DamageTypeTags.IS_FIRE);
        type(registry, MAGIC, "magic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, INDIRECT_MAGIC, "indirectMagic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, WITHER, "wither", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, DRAGON_BREATH, "dragonBreath", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        type(registry, FALLING_BLOCK, "fallingBlock", 0.1F);
        type(registry, MOB_ATTACK, "mob", 0.1F);
        type(registry, MOB_ATTACK_NO_AGGRO, "mob", 0.1F);
        type(registry, PLAYER_ATTACK, "player", 0.1F, DamageTypeTags.IS_PLAYER_ATTACK);
        type(registry, ARROW, "arrow", 0.1F, DamageTypeTags.IS_PROJECTILE);
        type(registry, THROWN, "thrown", 0.1F, DamageTypeTags.IS_PROJECTILE);
        type(registry, EXPLOSION, "explosion", 0.1F, DamageTypeTags.IS_EXPLOSION);
        type(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F, DamageTypeTags.IS_EXPLOSION);
    }

    @SafeVarargs
    private static void type(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion, TagKey<DamageType>... tags) {
        if (registry.containsKey(key)) return;
        DamageType type = new DamageType(msgId, exhaustion);
        Registry.registerForHolder(registry, key, type);
        for (TagKey<DamageType> tag : List.of(tags)) registry.addToTag(tag, type);
    }
}
