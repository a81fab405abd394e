/*
 * Keeps up to ten named destinations per player in the player's persistent NBT, along with a
 * 1-based selected slot where 0 means none. Clients send edits to action, which first checks that
 * the player has spatial magic active and can use spell 0 or 1. action then edits the list that
 * list reads, rewrites the whole NBT list and calls open to send the new list and the 0-based
 * selection back. clone copies both keys onto the new player entity when the player is cloned.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFinralLocations {
	public static final String KEY = "ixnetix_finral_locations";
	public static final String SELECTED = "ixnetix_finral_destination";

	/**
	 * dimension holds the level's resource location as a string and feet holds the player's
	 * position at save time; records are immutable, so a rename replaces the entry.
	 */
	public record Location(String name, String dimension, Vec3 feet) {
	}

	public static List<Location> list(ServerPlayer p) {
		List<Location> result = new ArrayList<>();
		ListTag tags = p.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
		// At most ten entries are read; because action rewrites the tag from this list, any stored
		// entries past the tenth are lost on the next edit.
		for (int i = 0; i < Math.min(10, tags.size()); i++) {
			CompoundTag t = tags.getCompound(i);
			result.add(new Location(t.getString("name"), t.getString("dimension"),
					new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"))));
		}
		return result;
	}

	public static Location selected(ServerPlayer p) {
		// Subtracting one from the stored value gives a 0-based index, so a missing key or a
		// stored 0 yields -1 and a null result.
		int i = p.getPersistentData().getInt(SELECTED) - 1;
		List<Location> l = list(p);
		return i >= 0 && i < l.size() ? l.get(i) : null;
	}

	public static boolean authorized(ServerPlayer p) {
		int m = CloverMagicData.findMagicType("spatial");
		return p.isAlive() && !p.isSpectator() && CloverMagicServerHandler.getActiveMagicType(p) == m
				&& (CloverSpellDiscoveryData.canUseSpell(p, m, 0, false)
						|| CloverSpellDiscoveryData.canUseSpell(p, m, 1, false));
	}

	public static void open(ServerPlayer p) {
		if (authorized(p))
			PacketDistributor.sendToPlayer(p, new CloverFinralLocationsPayload(list(p),
					p.getPersistentData().getInt(SELECTED) - 1));
	}

	/**
	 * Action 0 saves the current position under name, 1 selects index (-1 clears the selection), 2
	 * removes index and 3 renames it; any other code returns without writing or resending.
	 */
	public static void action(ServerPlayer p, int action, int index, String name) {
		if (!authorized(p))
			return;
		List<Location> l = list(p);
		if (action == 0) {
			if (l.size() >= 10) {
				p.displayClientMessage(Component.literal("All 10 destination slots are occupied"), true);
				return;
			}
			name = name.strip();
			// The trimmed name must be 1 to 32 UTF-16 chars long with no control characters; a bad
			// name is dropped silently, while a full list or unsafe ground sends the player a
			// message.
			if (name.isEmpty() || name.length() > 32 || name.codePoints().anyMatch(Character::isISOControl))
				return;
			if (!CloverShadowCorridorHandler.safe(p, p.position())) {
				p.displayClientMessage(Component.literal("Stand on safe solid ground to save this location"), true);
				return;
			}
			l.add(new Location(name, p.level().dimension().location().toString(), p.position()));
		} else if (action == 1) {
			if (index < -1 || index >= l.size())
				return;
			// The value is stored 1-based, so index -1 writes 0 and clears the selection.
			p.getPersistentData().putInt(SELECTED, index + 1);
		} else if (action == 2) {
			if (index < 0 || index >= l.size())
				return;
			l.remove(index);
			// Stored selection is 1-based, 0 means none; shift it to follow the removal
			int selected = p.getPersistentData().getInt(SELECTED) - 1;
			// Worked example: with slot 3 selected, removing slot 1 stores 3, which reads back as
			// slot 2; removing slot 5 stores 4, which keeps slot 3; with nothing selected, -1 is
			// below any index, so 0 is stored.
			p.getPersistentData().putInt(SELECTED, selected == index ? 0 : selected > index ? selected : selected + 1);
		} else if (action == 3) {
			if (index < 0 || index >= l.size())
				return;
			name = name.strip();
			if (name.isEmpty() || name.length() > 32 || name.codePoints().anyMatch(Character::isISOControl))
				return;
			Location old = l.get(index);
			l.set(index, new Location(name, old.dimension, old.feet));
		} else
			return;
		// The whole tag is rebuilt from l, so list order becomes slot order and the indexes after
		// a removed slot shift down by one.
		ListTag tags = new ListTag();
		for (Location v : l) {
			CompoundTag t = new CompoundTag();
			t.putString("name", v.name);
			t.putString("dimension", v.dimension);
			t.putDouble("x", v.feet.x);
			t.putDouble("y", v.feet.y);
			t.putDouble("z", v.feet.z);
			tags.add(t);
		}
		p.getPersistentData().put(KEY, tags);
		// Resending the list lets the client screen show the change.
		open(p);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone e) {
		for (String key : List.of(KEY, SELECTED)) {
			// copy gives the new entity its own tag rather than sharing the old player's instance.
			Tag tag = e.getOriginal().getPersistentData().get(key);
			if (tag != null)
				e.getEntity().getPersistentData().put(key, tag.copy());
		}
	}
}
