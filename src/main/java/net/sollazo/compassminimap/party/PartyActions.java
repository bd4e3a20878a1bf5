/*
 * Handles party requests from clients. action decodes a wire message and dispatches to create,
 * invite, accept, decline, leave, kick or setPermission; each checks its preconditions in a fixed
 * order and sends one red failure line for the first check that fails. The party tables (parties,
 * byMember, sessions) live on the PartyServer host, while this class keeps its own invite table,
 * keyed by invited player and then by party id. Each successful change ends with refreshAll, which
 * rebuilds every online session's view. remove handles any departure: it withdraws that member's
 * invites, dissolves an emptied party or passes leadership on.
 */
package net.sollazo.compassminimap.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Membership verbs and invites. The rules (permission flags, 32-member cap,
 * 64 open invites per player) stay in one place.
 */
final class PartyActions {
    /** An open invite: who asked and which party it is for. */
    private record Invite(UUID party, UUID from, String fromName) {}

    /**
     * Shared server state; every membership change here writes to host.parties and host.byMember
     * together so the two never disagree.
     */
    private final PartyServer host;
    /** Open invites by the invited player. */
    private final Map<UUID, Map<UUID, Invite>> invites = new HashMap<>();

    PartyActions(PartyServer host) {
        this.host = host;
    }

    /**
     * The first varInt picks the verb, and each case then reads its own arguments from the same
     * reader; unknown codes are ignored and leave the remaining bytes unread.
     */
    void action(ServerPlayer player, Wire.Reader in) {
        switch (in.varInt()) {
            case Protocol.ACTION_CREATE -> create(player, in.bool());
            case Protocol.ACTION_INVITE -> {
                // An invite target that is not on the online player list is dropped without any
                // message to the sender.
                ServerPlayer target = host.server.getPlayerList().getPlayer(in.uuid());
                if (target != null) {
                    invite(player, target);
                }
            }
            case Protocol.ACTION_ACCEPT -> accept(player, in.uuid());
            case Protocol.ACTION_DECLINE -> decline(player, in.uuid());
            case Protocol.ACTION_LEAVE -> leave(player);
            case Protocol.ACTION_KICK -> kick(player, in.uuid());
            // Java evaluates arguments left to right, so the reads run in wire order: member uuid,
            // then flag, then allowed.
            case Protocol.ACTION_PERMISSIONS -> setPermission(player, in.uuid(), in.varInt(), in.bool());
            default -> {
            }
        }
    }

    void create(ServerPlayer player, boolean owned) {
        UUID id = player.getUUID();
        // hasMod sends the needs_mod line itself, so this branch only returns.
        if (!hasMod(player)) {
            return;
        }
        if (host.byMember.containsKey(id)) {
            fail(player, "already_in", "You are already in a party");
            return;
        }
        // The creator becomes leader; the owned flag fixed here decides for the party's whole life
        // whether kick and setPermission work.
        Party party = new Party(UUID.randomUUID(), owned, id);
        party.members.put(id, new Party.Member(id, player.getGameProfile().getName(), 0));
        host.parties.put(party.id, party);
        host.byMember.put(id, party);
        // Leftover invites would otherwise still appear in this player's view, and accepting one
        // would only fail with leave_first.
        invites.remove(id); // creating a party clears every invite of yours
        host.partiesChanged();
        // startSync runs after byMember is updated, so the host already sees the player as a
        // member.
        host.startSync(player, party);
        tell(player, owned ? "created_owned" : "created",
                owned ? "You created a party and own it" : "You created a party");
        refreshAll();
    }

    void invite(ServerPlayer player, ServerPlayer target) {
        Party party = host.byMember.get(player.getUUID());
        if (party == null) {
            fail(player, "not_in", "You are not in a party");
        } else if (!party.leader.equals(player.getUUID())) {
            fail(player, party.owned ? "not_owner_invite" : "not_leader_invite",
                    party.owned ? "Only the owner can invite" : "Only the party's leader can invite");
        } else if (target == player) {
            fail(player, "invite_self", "You are in your party already");
        } else if (host.byMember.containsKey(target.getUUID())) {
            fail(player, "target_in_party", "%s is already in a party", name(target));
        } else if (!host.sessions.containsKey(target.getUUID())) {
            fail(player, "target_no_mod", "%s does not have Compass Minimap", name(target));
        } else if (party.members.size() >= Protocol.MAX_MEMBERS) {
            fail(player, "full", "The party is full");
        } else if (invites.getOrDefault(target.getUUID(), Map.of()).size() >= Protocol.MAX_INVITES
                && !invites.get(target.getUUID()).containsKey(party.id)) {
            fail(player, "target_invites_full", "%s has too many open invites", name(target));
        } else {
            // LinkedHashMap keeps invites in arrival order for the view; re-inviting replaces the
            // value but keeps the entry's original position.
            invites.computeIfAbsent(target.getUUID(), k -> new LinkedHashMap<>())
                    .put(party.id, new Invite(party.id, player.getUUID(), name(player)));
            tell(player, "invited", "You invited %s", name(target));
            String inviter = name(player);
            // The clickable links pass the inviter's name, which /party accept resolves back to a
            // party id through invitesByName.
            target.sendSystemMessage(Component.translatableWithFallback("compassminimap.party.msg.invite",
                            "%s invited you to their party", inviter).append(" ")
                    .append(link("accept", "Accept", "/party accept " + inviter, ChatFormatting.GREEN))
                    .append(" ")
                    .append(link("decline", "Decline", "/party decline " + inviter, ChatFormatting.RED)));
            refreshAll();
        }
    }

    void accept(ServerPlayer player, UUID partyId) {
        Map<UUID, Invite> mine = invites.get(player.getUUID());
        Invite invite = mine == null ? null : mine.get(partyId);
        Party party = host.parties.get(partyId);
        // The invite is checked before membership, so a party member with no invite gets no_invite
        // rather than leave_first.
        if (invite == null) {
            fail(player, "no_invite", "You have no invite to that party");
        } else if (host.byMember.containsKey(player.getUUID())) {
            fail(player, "leave_first", "Leave your party first");
        } else if (party == null) {
            // A stale invite to a dissolved party is dropped here so it stops showing in the view.
            mine.remove(partyId);
            fail(player, "gone", "That party no longer exists");
            refreshAll();
        } else if (party.members.size() >= Protocol.MAX_MEMBERS) {
            // On a full party the invite is kept, so the player can retry after someone leaves.
            fail(player, "full", "The party is full");
        } else {
            invites.remove(player.getUUID()); // accepting clears every invite of yours
            party.members.put(player.getUUID(), new Party.Member(player.getUUID(), name(player), 0));
            host.byMember.put(player.getUUID(), party);
            host.partiesChanged();
            // The joiner is already in members, so they receive the joined line too.
            tellParty(party, Component.translatableWithFallback("compassminimap.party.msg.joined",
                    "%s joined the party", name(player)));
            host.startSync(player, party);
            refreshAll();
        }
    }

    void decline(ServerPlayer player, UUID partyId) {
        Map<UUID, Invite> mine = invites.get(player.getUUID());
        // remove both looks up and withdraws the invite; an emptied inner map is left in the
        // table.
        Invite invite = mine == null ? null : mine.remove(partyId);
        if (invite == null) {
            fail(player, "no_invite", "You have no invite to that party");
            return;
        }
        // The inviter may have gone offline; in that case only the decliner is told.
        ServerPlayer from = host.server.getPlayerList().getPlayer(invite.from);
        if (from != null) {
            tell(from, "declined", "%s declined your invite", name(player));
        }
        tell(player, "you_declined", "You declined the invite");
        refreshAll();
    }

    void leave(ServerPlayer player) {
        Party party = host.byMember.get(player.getUUID());
        if (party == null) {
            fail(player, "not_in", "You are not in a party");
            return;
        }
        // remove does the shared cleanup and leadership handover; refreshAll follows so every view
        // drops this member.
        remove(party, player.getUUID());
        tell(player, "left", "You left the party");
        refreshAll();
    }

    void kick(ServerPlayer player, UUID member) {
        Party party = host.byMember.get(player.getUUID());
        if (party == null) {
            fail(player, "not_in", "You are not in a party");
        } else if (!party.owned) {
            fail(player, "no_kick_ownerless", "Nobody can remove members from a party without an owner");
        } else if (!party.leader.equals(player.getUUID())) {
            fail(player, "not_owner", "Only the owner can do that");
        } else if (member.equals(player.getUUID())) {
            // An owner kicking themselves is treated as leaving, so leadership passes on through
            // remove.
            leave(player);
        } else if (!party.members.containsKey(member)) {
            fail(player, "not_member", "That player is not in your party");
        } else {
            // The name is read before remove deletes the member entry.
            String kicked = party.members.get(member).name;
            remove(party, member);
            ServerPlayer target = host.server.getPlayerList().getPlayer(member);
            if (target != null) {
                tell(target, "removed", "%s removed you from the party", name(player));
            }
            // Sent after remove, so the kicked player gets only the removed line and not this
            // party message.
            tellParty(party, Component.translatableWithFallback("compassminimap.party.msg.kicked",
                    "%s was removed from the party", kicked));
            refreshAll();
        }
    }

    void setPermission(ServerPlayer player, UUID member, int flag, boolean allowed) {
        Party party = host.byMember.get(player.getUUID());
        if (party == null) {
            fail(player, "not_in", "You are not in a party");
        } else if (!party.owned || !party.leader.equals(player.getUUID())) {
            fail(player, "not_owner", "Only the owner can do that");
        } else if (member.equals(player.getUUID()) || !party.members.containsKey(member)) {
            fail(player, "not_member", "That player is not in your party");
        } else {
            Party.Member target = party.members.get(member);
            // Sets or clears the given bits, e.g. permissions 0b0101 with flag 0b0010 allowed
            // gives 0b0111, and flag 0b0100 denied gives 0b0001; masking with PERM_ALL then drops
            // bits outside the known flags.
            int changed = allowed ? target.permissions | flag : target.permissions & ~flag;
            target.permissions = changed & Protocol.PERM_ALL;
            host.partiesChanged();
            refreshAll();
        }
    }

    /**
     * Remove one member. If the leader leaves, the next member takes over;
     * an emptied party dissolves.
     */
    private void remove(Party party, UUID member) {
        party.members.remove(member);
        for (Map<UUID, Invite> open : invites.values()) {
            // Only invites this member sent for this party are withdrawn; invites other members
            // sent for the same party stay open.
            open.values().removeIf(i -> i.party.equals(party.id) && i.from.equals(member));
        }
        host.byMember.remove(member);
        host.dropElements(member);
        host.partiesChanged();
        // With nobody left, the party and every invite to it are discarded and no MEMBER_GONE is
        // sent, since no member remains to receive it.
        if (party.members.isEmpty()) {
            host.parties.remove(party.id);
            for (Map<UUID, Invite> open : invites.values()) {
                open.remove(party.id);
            }
            return;
        }
        // Remaining members are told first, before any leadership change is announced.
        host.broadcast(party, null, new Wire.Writer(Protocol.MEMBER_GONE).uuid(member).toBytes());
        if (party.leader.equals(member)) {
            // Leadership passes to the first member in party.members iteration order.
            party.leader = party.members.keySet().iterator().next();
            tellParty(party, Component.translatableWithFallback(
                    party.owned ? "compassminimap.party.msg.new_owner" : "compassminimap.party.msg.new_leader",
                    party.owned ? "%s now owns the party" : "%s now leads the party",
                    party.members.get(party.leader).name));
        }
    }

    // ---- views ----------------------------------------------------------

    /** Push the current view to every online player with a session. */
    void refreshAll() {
        // Every player gets a full view, so a single change costs one message per online session.
        for (UUID id : host.sessions.keySet()) {
            ServerPlayer player = host.server.getPlayerList().getPlayer(id);
            if (player != null) {
                Wire.Writer out = new Wire.Writer(Protocol.PARTY);
                view(id).write(out);
                host.send(player, out.toBytes());
            }
        }
    }

    /**
     * Built fresh for each player from the current tables; no view is cached.
     */
    private Protocol.PartyView view(UUID player) {
        Party party = host.byMember.get(player);
        List<Protocol.MemberView> members = new ArrayList<>();
        if (party != null) {
            for (Party.Member member : party.members.values()) {
                // A member counts as online only if they have a session and are on the player
                // list.
                members.add(new Protocol.MemberView(member.id, member.name,
                        host.sessions.containsKey(member.id)
                                && host.server.getPlayerList().getPlayer(member.id) != null,
                        party.permissionsOf(member.id)));
            }
        }
        List<Protocol.InviteView> open = new ArrayList<>();
        for (Invite invite : invites.getOrDefault(player, Map.of()).values()) {
            Party invited = host.parties.get(invite.party);
            // Invites to parties that no longer exist are left out of the view but stay in the
            // table until accept or decline touches them.
            if (invited != null) {
                open.add(new Protocol.InviteView(invite.party, invite.from, invite.fromName, invited.owned));
            }
        }
        // Invitable list: only the leader can invite, and only online players not in a party.
        List<Protocol.PlayerView> invitable = new ArrayList<>();
        // The leader is in byMember, so they never appear in their own invitable list.
        if (party != null && party.leader.equals(player)) {
            for (UUID id : host.sessions.keySet()) {
                ServerPlayer other = host.server.getPlayerList().getPlayer(id);
                if (other != null && !host.byMember.containsKey(id)) {
                    invitable.add(new Protocol.PlayerView(id, name(other)));
                }
            }
        }
        // A player outside any party gets null id and leader, owned false, and no members or
        // invitable players, but still their open invites.
        return new Protocol.PartyView(party == null ? null : party.id,
                party != null && party.owned,
                party == null ? null : party.leader, members, open, invitable);
    }

    /** The invites a player has open, keyed by inviter name, for /party accept. */
    Map<String, UUID> invitesByName(UUID player) {
        // If two invites share an inviter name, the later one overwrites the earlier party id
        // while keeping the earlier position.
        Map<String, UUID> result = new LinkedHashMap<>();
        for (Invite invite : invites.getOrDefault(player, Map.of()).values()) {
            result.put(invite.fromName, invite.party);
        }
        return result;
    }

    boolean hasMod(ServerPlayer player) {
        // A session means the client has the mod; without one, the player is told why, and the
        // caller must not proceed.
        if (host.sessions.containsKey(player.getUUID())) {
            return true;
        }
        fail(player, "needs_mod", "Parties need Compass Minimap on your game");
        return false;
    }

    static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    private void tellParty(Party party, Component message) {
        for (UUID member : party.members.keySet()) {
            // Offline members are skipped; they see the new state from refreshAll once they have a
            // session again.
            ServerPlayer player = host.server.getPlayerList().getPlayer(member);
            if (player != null) {
                player.sendSystemMessage(message);
            }
        }
    }

    /** A translatable status line to one player. */
    static void tell(ServerPlayer player, String key, String fallback, Object... args) {
        // Keys are prefixed with compassminimap.party.msg., and the fallback text is used when the
        // client lacks the translation.
        player.sendSystemMessage(Component.translatableWithFallback("compassminimap.party.msg." + key, fallback, args));
    }

    static void fail(ServerPlayer player, String key, String fallback, Object... args) {
        // Same as tell, but styled red to mark a rejected request.
        player.sendSystemMessage(Component.translatableWithFallback("compassminimap.party.msg." + key, fallback, args)
                .withStyle(ChatFormatting.RED));
    }

    /** A clickable bracketed label that runs a command. */
    private static MutableComponent link(String key, String fallback, String command,
                                         ChatFormatting color) {
        // The brackets stay literal while the label is translated, and clicking runs the command
        // as the clicking player.
        return Component.literal("[").append(Component.translatableWithFallback("compassminimap.party.msg." + key,
                        fallback)).append("]")
                .withStyle(style -> style.withColor(color).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand(command)));
    }
}
