/*
 * Carries Rouge target data in both directions. The outer record sends the three toggles and up to
 * 80 target rows from server to client. Action sends an action code and target UUID back. Each
 * codec writes fields in exactly the order its decoder reads them. Both handlers defer to the main
 * thread: the client one opens the screen, and the server one forwards to
 * CloverFateTargets.action.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverFateTargetsPayload(boolean self, boolean squad, boolean party, List<CloverFateTargets.Target> targets) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverFateTargetsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:rouge_targets"));
    /**
     * Field order here must mirror the decoder below, or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverFateTargetsPayload> CODEC = StreamCodec.ofMember((p, b) -> {
        b.writeBoolean(p.self);
        b.writeBoolean(p.squad);
        b.writeBoolean(p.party);
        b.writeVarInt(p.targets.size());
        for (var t : p.targets) {
            b.writeUUID(t.id());
            // The 96-character cap matches the truncation in Target's constructor.
            b.writeUtf(t.name(), 96);
            b.writeBoolean(t.selected());
            b.writeBoolean(t.nearby());
            // A fixed 4-byte int, because distance is -1 for selections that are not nearby.
            b.writeInt(t.distance());
        }
    }, b -> {
        boolean self = b.readBoolean(), squad = b.readBoolean(), party = b.readBoolean();
        int count = b.readVarInt();
        // The 80 cap matches the row limit in CloverFateTargets.choices. Out-of-range counts are
        // rejected before any rows are read.
        if (count < 0 || count > 80) throw new IllegalArgumentException("Invalid Rouge target count");
        var rows = new ArrayList<CloverFateTargets.Target>();
        // Java evaluates constructor arguments left to right, so the reads follow the write order.
        // Target truncates the name again.
        for (int i = 0; i < count; i++) rows.add(new CloverFateTargets.Target(b.readUUID(), b.readUtf(96), b.readBoolean(), b.readBoolean(), b.readInt()));
        return new CloverFateTargetsPayload(self, squad, party, List.copyOf(rows));
    });
    @Override public Type<CloverFateTargetsPayload> type() { return TYPE; }
    /**
     * The screen class is found by name at run time, so this class holds no compile-time reference
     * to it. It needs a static open(CloverFateTargetsPayload), and reflective failures are logged
     * rather than thrown.
     */
    public static void handle(CloverFateTargetsPayload p, IPayloadContext c) { c.enqueueWork(() -> { try { Class.forName("net.ixnetix.client.CloverFateTargetsScreen").getMethod("open", CloverFateTargetsPayload.class).invoke(null, p); } catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.error("Rouge targets screen", e); } }); }

    public record Action(int action, UUID target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:rouge_target_action"));
        /**
         * The action code is not checked here; CloverFateTargets.action checks authorization and
         * ignores unknown codes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.ofMember((p, b) -> { b.writeVarInt(p.action); b.writeUUID(p.target); }, b -> new Action(b.readVarInt(), b.readUUID()));
        @Override public Type<Action> type() { return TYPE; }
        /**
         * Only a ServerPlayer sender is handled, and enqueueWork runs the change on the main
         * thread.
         */
        public static void handle(Action p, IPayloadContext c) { c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer sp) CloverFateTargets.action(sp, p.action, p.target); }); }
    }
}
