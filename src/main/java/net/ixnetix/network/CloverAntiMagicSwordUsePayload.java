/*
 * Carries a sword-use action code and a hand index from client to server as two varints. On
 * receipt, it defers to the main thread and passes both raw values to
 * CloverAntiMagicSwordThrowHandler.handleUse, but only when the sender is a ServerPlayer. Neither
 * value is range-checked here.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverAntiMagicSwordUsePayload(int action, int hand) implements CustomPacketPayload {
   /**
    * Action codes expected in the action field; they travel as plain ints.
    */
   public static final int START = 0;
   public static final int RELEASE = 1;
   public static final int RECALL_AIM = 2;
   public static final int CANCEL = 3;
   public static final Type<CloverAntiMagicSwordUsePayload> TYPE = new Type<>(
      ResourceLocation.fromNamespaceAndPath("ixnetix", "anti_magic_sword_use")
   );
   public static final StreamCodec<RegistryFriendlyByteBuf, CloverAntiMagicSwordUsePayload> STREAM_CODEC = StreamCodec.ofMember(
      CloverAntiMagicSwordUsePayload::write, CloverAntiMagicSwordUsePayload::read
   );

   public Type<CloverAntiMagicSwordUsePayload> type() {
      return TYPE;
   }

   /**
    * Writes action before hand; read must consume them in that same order or the two values swap.
    */
   private void write(RegistryFriendlyByteBuf buffer) {
      buffer.writeVarInt(this.action);
      buffer.writeVarInt(this.hand);
   }

   private static CloverAntiMagicSwordUsePayload read(RegistryFriendlyByteBuf buffer) {
      return new CloverAntiMagicSwordUsePayload(buffer.readVarInt(), buffer.readVarInt());
   }

   public static void handle(CloverAntiMagicSwordUsePayload payload, IPayloadContext context) {
      // enqueueWork moves the handling off the network thread onto the main game thread.
      context.enqueueWork(() -> {
         Player player = context.player();
         // Any player that is not a ServerPlayer is ignored.
         if (player instanceof ServerPlayer serverPlayer) {
            CloverAntiMagicSwordThrowHandler.handleUse(serverPlayer, payload.action(), payload.hand());
         }
      });
   }
}
