/*
 * Keeps player parties and per-player profile tags as saved world data, stored on the overworld
 * under the "ixnetix_social" key. get returns the live instance, reading it through load on first
 * use; save writes it back. Party membership is found by scanning every party, and load drops any
 * player already placed in an earlier party, so after a load each player sits in at most one
 * party.
 */
package net.ixnetix.social;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CloverSocialData extends SavedData {
	/**
	 * A new Party gets a random id; members keep insertion order and map each player UUID to a
	 * stored name, while leader stays null until set.
	 */
	public static final class Party { public UUID id=UUID.randomUUID(), leader; public final LinkedHashMap<UUID,String> members=new LinkedHashMap<>(); }
	public final Map<UUID,Party> parties = new LinkedHashMap<>(); public final Map<UUID,CompoundTag> profiles = new HashMap<>();
	/**
	 * computeIfAbsent returns the cached instance, loads it from disk through load, or creates an
	 * empty one.
	 */
	public static CloverSocialData get(MinecraftServer s){ return s.overworld().getDataStorage().computeIfAbsent(new Factory<>(CloverSocialData::new,CloverSocialData::load,null),"ixnetix_social"); }
	/**
	 * A missing profile is created and stored, so it is saved on the next write even if it stays
	 * empty.
	 */
	public CompoundTag profile(UUID id){ return profiles.computeIfAbsent(id,u -> new CompoundTag()); }
	/**
	 * Returns the first party listing the player, or null if none does.
	 */
	public Party party(UUID player){ return parties.values().stream().filter(p -> p.members.containsKey(player)).findFirst().orElse(null); }
	/**
	 * Tag type 10 selects compound entries. Entries lacking an Id or Leader are skipped, and empty
	 * parties are dropped. If the leader is not a member, the first member takes over: members A,
	 * B with leader C gives leader A.
	 */
	public static CloverSocialData load(CompoundTag t, HolderLookup.Provider p){ CloverSocialData d=new CloverSocialData(); for(Tag raw:t.getList("Parties",10)){ CompoundTag n=(CompoundTag)raw; if(!n.hasUUID("Id")||!n.hasUUID("Leader")) continue; Party party=new Party(); party.id=n.getUUID("Id"); party.leader=n.getUUID("Leader"); for(Tag m:n.getList("Members",10)){ CompoundTag member=(CompoundTag)m; if(member.hasUUID("Id")&&d.party(member.getUUID("Id"))==null) party.members.put(member.getUUID("Id"),member.getString("Name")); } if(!party.members.isEmpty()){ if(!party.members.containsKey(party.leader)) party.leader=party.members.keySet().iterator().next(); d.parties.put(party.id,party); } } for(Tag raw:t.getList("Profiles",10)){ CompoundTag n=(CompoundTag)raw; if(n.hasUUID("Id")) d.profiles.put(n.getUUID("Id"),n.getCompound("Data")); } return d; }
	/**
	 * Profile data is written as a copy, so the saved tag holds no reference to the live profile
	 * tag.
	 */
	public CompoundTag save(CompoundTag t, HolderLookup.Provider p){ ListTag parties=new ListTag(); for(Party party:this.parties.values()){ CompoundTag n=new CompoundTag(); n.putUUID("Id",party.id); n.putUUID("Leader",party.leader); ListTag members=new ListTag(); party.members.forEach((id,name)->{CompoundTag m=new CompoundTag();m.putUUID("Id",id);m.putString("Name",name);members.add(m);}); n.put("Members",members); parties.add(n); } t.put("Parties",parties); ListTag profiles=new ListTag(); this.profiles.forEach((id,data)->{CompoundTag n=new CompoundTag();n.putUUID("Id",id);n.put("Data",data.copy());profiles.add(n);}); t.put("Profiles",profiles); return t; }
}
