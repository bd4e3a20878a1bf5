package net.sollazo.compassminimap.party;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.Protocol;

/** A live party and its members, including who leads it and what it may do. */
final class Party {
    final UUID id;
    final boolean owned;
    /**
     * Not final: reassigned to the next member when the leader is removed.
     */
    UUID leader;
    /**
     * Join order. When the leader leaves, the first remaining entry becomes the new leader.
     */
    final Map<UUID, Member> members = new LinkedHashMap<>();

    Party(UUID id, boolean owned, UUID leader) {
        this.id = id;
        this.owned = owned;
        this.leader = leader;
    }

    /** One member's standing: who they are and the actions the owner lets them take. */
    static final class Member {
        final UUID id;
        String name;
        int permissions;

        Member(UUID id, String name, int permissions) {
            this.id = id;
            this.name = name;
            this.permissions = permissions;
        }
    }

    /** Whether a player may do this: only in an owned party, where the leader may do everything
     *  and members what they were granted. */
    boolean allows(UUID player, int permission) {
        // In a party without an owner this is always false, even for the leader. && binds tighter
        // than ||, so the bit test applies only to the members branch.
        return owned && (player.equals(leader)
                || members.containsKey(player) && (members.get(player).permissions & permission) != 0);
    }

    /** The permission bits a player holds; the leader of an owned party holds all of them. */
    int permissionsOf(UUID player) {
        if (!owned) return 0;
        // All three permission bits. setPermission masks members to the same 7.
        if (player.equals(leader)) return Protocol.PERM_ALL;
        Member member = members.get(player);
        return member == null ? 0 : member.permissions;
    }
}
