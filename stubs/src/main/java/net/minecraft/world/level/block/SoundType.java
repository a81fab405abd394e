// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.block;

/** How loud and high a block's sounds are; sounds themselves are not played here. */
public class SoundType {
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F);
    public static final SoundType SNOW = new SoundType(1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = new SoundType(1.0F, 1.0F);
    public static final SoundType LADDER = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHER_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHER_BRICKS = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHERRACK = new SoundType(1.0F, 1.0F);
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE_TILES = new SoundType(1.0F, 1.0F);
    public static final SoundType POLISHED_DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F);
    public static final SoundType POLISHED_TUFF = new SoundType(1.0F, 1.0F);
    public static final SoundType TUFF_BRICKS = new SoundType(1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F);
    public static final SoundType MUD = new SoundType(1.0F, 1.0F);
    public static final SoundType MOSS = new SoundType(1.0F, 1.0F);
    public static final SoundType ROOTED_DIRT = new SoundType(1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType FROGLIGHT = new SoundType(1.0F, 1.0F);
    public static final SoundType DRIPSTONE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType GLOW_LICHEN = new SoundType(1.0F, 1.0F);
    public static final SoundType SWEET_BERRY_BUSH = new SoundType(1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F);
    public static final SoundType VINE = new SoundType(1.0F, 1.0F);
    public static final SoundType STEM = new SoundType(1.0F, 1.0F);

    /**
     * Only volume and pitch are kept, and neither can be read back; the game's SoundType also
     * carries break, step, place, hit and fall sound events and has getters for all of them.
     */
    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
