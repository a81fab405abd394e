/*
 * Sends the client a snapshot of the player's grimoire bonds. Each bond is one Entry row, followed
 * by an arm-bargain status and a twin cooldown in ticks. The shorter Entry constructors chain down
 * to the full 21-field one, filling blanks with "", 0 and false. write and read must list fields
 * in the same order with the same string limits. handle finds the client-side state class by
 * reflection and passes it the payload, logging a warning if that fails.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverBondStatusPayload(List<CloverBondStatusPayload.Entry> entries, int armBargainStatus,
		int twinCooldownTicks) implements CustomPacketPayload {

	public record Entry(String kind, String name, String affinity, String description,
			String status, int progress, int goal, String objective, String ability,
			int color, String stage, int saintProgress, int saintGoal,
			String saintRequirement, String powerStatus, String powerKey,
			int selectedPower, int maximumPower, int trainingVictories,
			String trainingRequirement, boolean devilArmBargain) {

		/**
		 * The shorter constructors fill the missing fields with "", 0 and false.
		 */
		public Entry(String kind, String name, String affinity, String description,
				String status, int progress, int goal, String objective, String ability,
				int color, String stage, int saintProgress, int saintGoal,
				String saintRequirement, String powerStatus, String powerKey,
				int selectedPower, int maximumPower, int trainingVictories,
				String trainingRequirement) {
			// The 20-argument form leaves only devilArmBargain unset, which becomes false.
			this(kind, name, affinity, description, status, progress, goal, objective,
					ability, color, stage, saintProgress, saintGoal, saintRequirement,
					powerStatus, powerKey, selectedPower, maximumPower, trainingVictories,
					trainingRequirement, false);
		}

		public Entry(String kind, String name, String affinity, String description,
				String status, int progress, int goal, String objective, String ability,
				int color, String stage, int saintProgress, int saintGoal,
				String saintRequirement, String powerStatus) {
			// The 15-argument form blanks the power key, the power levels, the training victories
			// and the training requirement.
			this(kind, name, affinity, description, status, progress, goal, objective,
					ability, color, stage, saintProgress, saintGoal, saintRequirement,
					powerStatus, "", 0, 0, 0, "");
		}

		public Entry(String kind, String name, String affinity, String description,
				String status, int progress, int goal, String objective, String ability,
				int color) {
			// The 10-argument form chains through the 15-argument one, so two steps lead to the
			// full constructor.
			this(kind, name, affinity, description, status, progress, goal, objective,
					ability, color, "", 0, 0, "", "");
		}
	}

	public CloverBondStatusPayload {
		// List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
		// or null elements.
		entries = List.copyOf(entries);
	}

	public CloverBondStatusPayload(List<CloverBondStatusPayload.Entry> entries) {
		// Both trailing counters default to 0.
		this(entries, 0, 0);
	}

	/**
	 * A player counts as unlocked as soon as there is at least one bond entry.
	 */
	public boolean unlocked() {
		return !this.entries.isEmpty();
	}

	public static final Type<CloverBondStatusPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("ixnetix", "bond_status"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CloverBondStatusPayload> STREAM_CODEC = StreamCodec
			.ofMember(CloverBondStatusPayload::write, CloverBondStatusPayload::read);

	@Override
	public Type<CloverBondStatusPayload> type() {
		return TYPE;
	}

	/**
	 * Strings longer than the limit given here make writeUtf throw; color goes out as a fixed
	 * four-byte int.
	 */
	private void write(RegistryFriendlyByteBuf b) {
		b.writeVarInt(entries.size());
		for (Entry e : entries) {
			b.writeUtf(e.kind(), 32);
			b.writeUtf(e.name(), 64);
			b.writeUtf(e.affinity(), 64);
			b.writeUtf(e.description(), 512);
			b.writeUtf(e.status(), 128);
			b.writeVarInt(e.progress());
			b.writeVarInt(e.goal());
			b.writeUtf(e.objective(), 256);
			b.writeUtf(e.ability(), 256);
			b.writeInt(e.color());
			b.writeUtf(e.stage(), 64);
			b.writeVarInt(e.saintProgress());
			b.writeVarInt(e.saintGoal());
			b.writeUtf(e.saintRequirement(), 256);
			b.writeUtf(e.powerStatus(), 256);
			b.writeUtf(e.powerKey(), 32);
			b.writeVarInt(e.selectedPower());
			b.writeVarInt(e.maximumPower());
			b.writeVarInt(e.trainingVictories());
			b.writeUtf(e.trainingRequirement(), 512);
			b.writeBoolean(e.devilArmBargain());
		}
		b.writeVarInt(armBargainStatus);
		b.writeVarInt(twinCooldownTicks);
	}

	private static CloverBondStatusPayload read(RegistryFriendlyByteBuf b) {
		int count = b.readVarInt();
		// The reader accepts only 0 to 8 entries, so senders must keep the list within eight or
		// decoding fails.
		if (count < 0 || count > 8)
			throw new IllegalArgumentException("Invalid bond count");
		List<Entry> entries = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the reads run in constructor parameter
			// order, matching write.
			entries.add(new Entry(b.readUtf(32), b.readUtf(64), b.readUtf(64), b.readUtf(512),
					b.readUtf(128), b.readVarInt(), b.readVarInt(), b.readUtf(256),
					b.readUtf(256), b.readInt(), b.readUtf(64), b.readVarInt(),
					b.readVarInt(), b.readUtf(256), b.readUtf(256), b.readUtf(32),
					b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf(512),
					b.readBoolean()));
		}
		// The two trailing varints are read only after every entry, mirroring the end of write.
		return new CloverBondStatusPayload(entries, b.readVarInt(), b.readVarInt());
	}

	public static void handle(CloverBondStatusPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// ReflectiveOperationException covers a missing class or method, and also exceptions
			// thrown inside update, which arrive wrapped in InvocationTargetException.
			try {
				Class.forName("net.ixnetix.client.CloverBondClientState")
						.getMethod("update", CloverBondStatusPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				IxnetixMod.LOGGER.warn("Failed to sync grimoire bonds", exception);
			}
		});
	}
}
