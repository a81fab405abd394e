/*
 * Defines two custom network payloads for a social feature: a JSON snapshot and an Action carrying
 * an action name plus a target string. When a JSON snapshot is handled, the main thread looks up a
 * client panel class by name and passes the string to its static sync method. An Action goes to
 * CloverSocialServer, but only when the sending player is a ServerPlayer.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSocialPayload(String json) implements CustomPacketPayload {
    public static final Type<CloverSocialPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "social_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSocialPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> b.writeUtf(p.json, 32767), b -> new CloverSocialPayload(b.readUtf(32767)));
    @Override public Type<CloverSocialPayload> type() { return TYPE; }
    public static void handle(CloverSocialPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Because the lookup happens by name at run time, this class has no compile-time link
            // to the panel. A missing class or method is only logged as a warning.
            try { Class.forName("net.ixnetix.client.CloverSocialPanel").getMethod("sync", String.class).invoke(null, p.json); }
            catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.warn("Social sync failed", e); }
        });
    }

    public record Action(String action, String target) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "social_action"));
        /**
         * The action is capped at 32 characters and the target at 160. Both sides must keep the
         * action-then-target order, because the strings have no labels.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.of((b, p) -> { b.writeUtf(p.action, 32); b.writeUtf(p.target, 160); }, b -> new Action(b.readUtf(32), b.readUtf(160)));
        @Override public Type<Action> type() { return TYPE; }
        public static void handle(Action p, IPayloadContext c) {
            // Only ServerPlayer senders reach the server logic. Any other context player is
            // ignored.
            c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer sp) CloverSocialServer.action(sp, p.action, p.target); });
        }
    }
}
