/*
 * Declares and registers the dungeon gate blocks and the block entity type used by the anchor,
 * through two deferred registers that register(bus) attaches to the mod event bus. Two invisible
 * DungeonPortal variants form the gate surface; the gravito one sends server players to
 * GravitoHideout.travel instead of running DungeonPortal's own entity handling. The anchor block
 * holds the gate's axis, whether it is a gravito gate, and whether its raid is open. On the
 * client, showsPortal gates its particle ring; on the server, a once-a-second ticker copies
 * GravitoHideout.gateOpen into RAID_OPEN for gravito anchors outside the hideout.
 */
package net.ixnetix.dungeon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.joml.Vector3f;

/**
 * Gate blocks and the anchor's block entity type, all registered under the "ixnetix"
 * namespace.
 */
public final class DungeonGateBlocks {
  public static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("ixnetix");
  public static final DeferredRegister<BlockEntityType<?>> TYPES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ixnetix");
  public static final DeferredBlock<DungeonPortal> PORTAL =
      BLOCKS.register(
          "dungeon_gate_surface",
          () -> new DungeonPortal() {
            @Override
            protected RenderShape getRenderShape(BlockState state) {
              return RenderShape.INVISIBLE;
            }
          });
  public static final DeferredBlock<Anchor> ANCHOR =
      BLOCKS.register("dungeon_gate_anchor", Anchor::new);
  /**
   * Overrides entityInside without calling super, so anything that is not a server player is
   * ignored by this variant.
   */
  public static final DeferredBlock<DungeonPortal> GRAVITO =
      BLOCKS.register(
          "gravito_dungeon_gate",
          () -> new DungeonPortal() {
            @Override
            protected RenderShape getRenderShape(BlockState state) {
              return RenderShape.INVISIBLE;
            }

            @Override
            protected void entityInside(
                BlockState state, Level level, BlockPos position, Entity entity) {
              // Only server-side players travel; client-side calls and other entities do nothing.
              if (entity instanceof ServerPlayer player) GravitoHideout.travel(player, position);
            }
          });
  /**
   * The type is bound to ANCHOR alone, so only anchor blocks receive a GateEntity.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GateEntity>> ENTITY =
      TYPES.register(
          "dungeon_gate",
          () ->
              BlockEntityType.Builder.of(GateEntity::new, ANCHOR.get()).build(null));

  /**
   * Until both registers are attached to the mod bus, none of the holders above are filled.
   */
  public static void register(IEventBus bus) {
    BLOCKS.register(bus);
    TYPES.register(bus);
  }

  public static class Anchor extends BaseEntityBlock {
    public static final BooleanProperty GRAVITO = BooleanProperty.create("gravito");
    public static final BooleanProperty RAID_OPEN = BooleanProperty.create("raid_open");

    public Anchor() {
      // Strength -1 makes the anchor unbreakable in survival, the large second value makes it
      // effectively blast-proof, and it drops nothing.
      super(
          BlockBehaviour.Properties.of()
              .strength(-1, 3_600_000)
              .lightLevel(state -> 12)
              .noLootTable());
      registerDefaultState(
          stateDefinition
              .any()
              .setValue(DungeonPortal.AXIS, Direction.Axis.X)
              .setValue(GRAVITO, false)
              .setValue(RAID_OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(DungeonPortal.AXIS, GRAVITO, RAID_OPEN);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
      // Turns the axis into its positive direction, rotates that, and keeps the resulting axis, so
      // 90 degree turns swap X and Z while 180 leaves the axis unchanged.
      return state.setValue(
          DungeonPortal.AXIS,
          rotation
              .rotate(Direction.get(Direction.AxisDirection.POSITIVE, state.getValue(DungeonPortal.AXIS)))
              .getAxis());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
      // The codec ignores the passed properties and always builds a default Anchor.
      return simpleCodec(properties -> new Anchor());
    }

    @Override
    public void animateTick(
        BlockState state, Level level, BlockPos position, RandomSource random) {
      if (!showsPortal(state, level)) return;
      // Picks a random point on an ellipse 1.4 blocks wide and 2.3 tall, centred half a block in
      // and 3.5 blocks above the anchor.
      double theta = random.nextDouble() * Math.PI * 2;
      double x = position.getX() + 0.5 + Math.cos(theta) * 1.4;
      double y = position.getY() + 3.5 + Math.sin(theta) * 2.3;
      double z = position.getZ() + 0.5;
      // For Z-axis gates the horizontal offset moves from X to Z, so the ring lies in the gate's
      // own plane.
      if (state.getValue(DungeonPortal.AXIS) == Direction.Axis.Z) {
        z += x - position.getX() - 0.5;
        x = position.getX() + 0.5;
      }
      // Gravito gates use a different dust colour from ordinary gates.
      var color =
          state.getValue(GRAVITO) ? new Vector3f(0.65F, 0.12F, 1.0F) : new Vector3f(0.12F, 0.65F, 1.0F);
      // The velocity is 4% of the offset back toward the centre, so particles drift inward.
      level.addParticle(
          new DustParticleOptions(color, 0.8F),
          x,
          y,
          z,
          (position.getX() + 0.5 - x) * 0.04,
          (position.getY() + 3.5 - y) * 0.04,
          0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
      return new GateEntity(position, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
      return RenderShape.MODEL;
    }

    public static boolean showsPortal(BlockState state, Level level) {
      // Ordinary gates always show; gravito gates show only inside the hideout dimension or while
      // RAID_OPEN is set.
      return !state.getValue(GRAVITO)
          || level.dimension() == GravitoHideout.LEVEL
          || state.getValue(RAID_OPEN);
    }

    // Gravito gates outside the hideout sync RAID_OPEN with the hideout's gate state once a second.
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level, BlockState state, BlockEntityType<T> type) {
      // No ticker on the client, for non-gravito anchors, or inside the hideout, so only gravito
      // anchors elsewhere keep RAID_OPEN in sync.
      if (!(level instanceof ServerLevel server)
          || !state.getValue(GRAVITO)
          || level.dimension() == GravitoHideout.LEVEL) return null;
      return createTickerHelper(
          type,
          ENTITY.get(),
          (blockLevel, position, blockState, entity) -> {
            // Runs once every 20 game ticks.
            if (blockLevel.getGameTime() % 20 != 0) return;
            boolean active = GravitoHideout.gateOpen(server);
            // Writes only on change; flag 2 sends the new state to clients without neighbour
            // updates, which is what lets the client-side showsPortal see it.
            if (blockState.getValue(RAID_OPEN) != active) {
              blockLevel.setBlock(position, blockState.setValue(RAID_OPEN, active), 2);
            }
          });
    }
  }

  /**
   * Holds no data; it exists so the anchor can carry the ticker above.
   */
  public static class GateEntity extends BlockEntity {
    public GateEntity(BlockPos position, BlockState state) {
      super(ENTITY.get(), position, state);
    }
  }
}
