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
        type(registry, IN_WALL, "inWall", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, DROWN, "drown", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.IS_DROWNING);
        type(registry, FALL, "fall", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.IS_FALL);
        type(registry, FLY_INTO_WALL, "flyIntoWall", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, FELL_OUT_OF_WORLD, "outOfWorld", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
                DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.BYPASSES_RESISTANCE);
        type(registry, GENERIC, "generic", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, GENERIC_KILL, "genericKill", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
                DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.BYPASSES_RESISTANCE);
        type(registry, LAVA, "lava", DamageTypeTags.IS_FIRE);
        type(registry, MAGIC, "magic", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, INDIRECT_MAGIC, "indirectMagic", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, WITHER, "wither", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, DRAGON_BREATH, "dragonBreath", DamageTypeTags.BYPASSES_ARMOR);
        type(registry, FALLING_BLOCK, "fallingBlock");
        type(registry, MOB_ATTACK, "mob");
        type(registry, MOB_ATTACK_NO_AGGRO, "mob");
        type(registry, PLAYER_ATTACK, "player", DamageTypeTags.IS_PLAYER_ATTACK);
        type(registry, ARROW, "arrow", DamageTypeTags.IS_PROJECTILE);
        type(registry, THROWN, "thrown", DamageTypeTags.IS_PROJECTILE);
        type(registry, EXPLOSION, "explosion", DamageTypeTags.IS_EXPLOSION);
        type(registry, PLAYER_EXPLOSION, "explosion.player", DamageTypeTags.IS_EXPLOSION);
    }

    @SafeVarargs
    private static void type(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, TagKey<DamageType>... tags) {
        if (registry.containsKey(key)) return;
        // The damage type carries only its message id here; the game's DamageType record also
        // holds the damage scaling, hunger exhaustion, damage effects and death message type.
        DamageType type = new DamageType(msgId);
        Registry.registerForHolder(registry, key, type);
        // Tags are filled at registration here; in the game, damage type tags come from data-pack
        // tag files when tags load, and several of these types also belong to further vanilla tags
        // not listed above.
        for (TagKey<DamageType> tag : List.of(tags)) registry.addToTag(tag, type);
    }
}
