/*
 * Registers the /party command tree with Brigadier and hands each subcommand to the party server's
 * actions object. Every executing node goes through run, which needs a player source, a running
 * PartyServer and a player accepted by actions.hasMod, and otherwise returns 0 without acting.
 * Name arguments are matched case-insensitively against the sender's pending invites or own party
 * members. Problems are reported to the player through PartyActions.fail rather than thrown. The
 * two permission arrays are parallel and are shared by the permission setter, the info listing and
 * the tab suggestions.
 */
package net.sollazo.compassminimap.party;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.Protocol;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** The /party command. */
final class PartyCommands {

    /**
     * Each name must sit at the same index as its flag in PERMISSION_FLAGS, so adding a permission
     * means adding to both arrays in the same position.
     */
    private static final String[] PERMISSIONS = {"edit_waypoints", "delete_waypoints", "erase_drawings"};
    private static final int[] PERMISSION_FLAGS = {Protocol.PERM_EDIT_WAYPOINTS, Protocol.PERM_DELETE_WAYPOINTS, Protocol.PERM_ERASE_DRAWINGS};

    private PartyCommands() {}

    @FunctionalInterface
    private interface Action {
        /**
         * Receives the resolved party server, the sending player and the raw context so the body
         * can read its own arguments.
         */
        void run(PartyServer s, ServerPlayer p, CommandContext<CommandSourceStack> c) throws CommandSyntaxException;
    }

    /**
     * Returns 1 when the action ran and 0 when it was skipped. getPlayerOrException throws a
     * CommandSyntaxException for non-player sources such as the console, so those sources never
     * reach an action.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, Action action)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        PartyServer server = PartyServer.current();
        // Skips silently, with no message, when no party server is running or hasMod rejects the
        // player.
        if (server == null || !server.actions.hasMod(player)) return 0;
        action.run(server, player, ctx);
        return 1;
    }

    /** Matches an accept/decline name against pending invites. */
    private static void answer(PartyServer s, ServerPlayer p, CommandContext<CommandSourceStack> c, boolean accept) {
        String name = StringArgumentType.getString(c, "player");
        UUID match = null;
        // The loop does not break, so if two invite names match ignoring case, the last one
        // iterated wins.
        for (Map.Entry<String, UUID> invite : s.actions.invitesByName(p.getUUID()).entrySet()) {
            if (invite.getKey().equalsIgnoreCase(name)) match = invite.getValue();
        }
        if (match == null) {
            // The failure message echoes the name as typed, not a stored spelling.
            PartyActions.fail(p, "no_invite_from", "You have no invite from %s", name);
        } else if (accept) {
            s.actions.accept(p, match);
        } else {
            s.actions.decline(p, match);
        }
    }

    private static void permission(PartyServer s, ServerPlayer p, CommandContext<CommandSourceStack> c) {
        UUID member = member(s, p, StringArgumentType.getString(c, "player"));
        // member has already sent the not_member message, so returning here only stops the
        // command.
        if (member == null) return;
        // Lower-casing with the root locale keeps matching stable whatever the server's default
        // locale is. For example, "Edit_Waypoints" still matches "edit_waypoints".
        String name = StringArgumentType.getString(c, "permission").toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (PERMISSIONS[i].equals(name)) {
                // For example, "delete_waypoints" is index 1, so PERM_DELETE_WAYPOINTS is granted
                // or revoked according to the allowed argument.
                s.actions.setPermission(p, member, PERMISSION_FLAGS[i], BoolArgumentType.getBool(c, "allowed"));
                return;
            }
        }
        PartyActions.fail(p, "unknown_permission", "Unknown permission %s", name);
    }

    /** Resolves a member name within the sender's own party. */
    private static UUID member(PartyServer s, ServerPlayer p, String name) {
        // Returns null both when the sender has no party and when no member name matches, and both
        // cases send the same not_member message.
        Party party = s.byMember.get(p.getUUID());
        if (party != null) {
            for (Party.Member m : party.members.values()) {
                // The first member whose name matches ignoring case is returned.
                if (m.name.equalsIgnoreCase(name)) return m.id;
            }
        }
        PartyActions.fail(p, "not_member", "That player is not in your party");
        return null;
    }

    private static void info(PartyServer s, ServerPlayer p) {
        Party party = s.byMember.get(p.getUUID());
        if (party == null) {
            PartyActions.tell(p, "none", "You are not in a party. /party create makes one");
            return;
        }
        // The header text depends on whether the party is owned, with an English fallback when the
        // translation key is missing.
        MutableComponent msg = Component.translatableWithFallback(
                party.owned ? "compassminimap.party.msg.info_owned"
                            : "compassminimap.party.msg.info",
                party.owned ? "Party with an owner:" : "Party without an owner:");
        for (Party.Member m : party.members.values()) {
            // A member counts as online when the sessions map has an entry for their id.
            boolean online = s.sessions.containsKey(m.id);
            // The leader is marked with a star and every other member with a bullet. Offline
            // members are drawn grey.
            MutableComponent line = Component.literal("\n " + (m.id.equals(party.leader) ? "\u2605 " : "\u2022 ") + m.name)
                    .withStyle(online ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            // Permissions are listed only in owned parties, and never for the leader.
            if (party.owned && !m.id.equals(party.leader)) {
                StringBuilder perms = new StringBuilder();
                for (int i = 0; i < PERMISSIONS.length; i++) {
                    if ((m.permissions & PERMISSION_FLAGS[i]) != 0) {
                        // The first set flag opens with " (" and later ones are joined with ", ".
                        // For example, the edit and erase flags give " (edit_waypoints,
                        // erase_drawings)".
                        perms.append(perms.length() == 0 ? " (" : ", ").append(PERMISSIONS[i]);
                    }
                }
                // Members with no flags get no parentheses at all.
                if (perms.length() > 0) {
                    line.append(Component.literal(perms + ")").withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            msg.append(line);
        }
        p.sendSystemMessage(msg);
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Suggests every player name the sender currently has an invite from.
        var inviters = (com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack>) (ctx, builder) -> {
            PartyServer s = PartyServer.current();
            // getPlayer yields null for non-player sources, so suggestions fall back to an empty
            // list instead of throwing.
            ServerPlayer p = ctx.getSource().getPlayer();
            return net.minecraft.commands.SharedSuggestionProvider.suggest(
                    s == null || p == null ? java.util.List.<String>of()
                            : s.actions.invitesByName(p.getUUID()).keySet(), builder);
        };
        // Suggests the names of the sender's party members.
        var members = (com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack>) (ctx, builder) -> {
            PartyServer s = PartyServer.current();
            ServerPlayer p = ctx.getSource().getPlayer();
            Party party = s == null || p == null ? null : s.byMember.get(p.getUUID());
            return net.minecraft.commands.SharedSuggestionProvider.suggest(
                    party == null ? java.util.List.<String>of()
                            : party.members.values().stream().map(m -> m.name).toList(), builder);
        };

        // A bare /party shows the info listing. Invite takes an online player selector, while
        // accept, decline, kick and permission take a plain word, so offline members and inviters
        // can still be named.
        dispatcher.register(Commands.literal("party")
                .executes(ctx -> run(ctx, (s, p, c) -> info(s, p)))
                .then(Commands.literal("create")
                        .executes(ctx -> run(ctx, (s, p, c) -> s.actions.create(p, false)))
                        .then(Commands.literal("owned")
                                .executes(ctx -> run(ctx, (s, p, c) -> s.actions.create(p, true)))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> run(ctx, (s, p, c) ->
                                        s.actions.invite(p, EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(inviters)
                                .executes(ctx -> run(ctx, (s, p, c) -> answer(s, p, c, true)))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(inviters)
                                .executes(ctx -> run(ctx, (s, p, c) -> answer(s, p, c, false)))))
                .then(Commands.literal("leave")
                        .executes(ctx -> run(ctx, (s, p, c) -> s.actions.leave(p))))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(members)
                                .executes(ctx -> run(ctx, (s, p, c) -> {
                                    UUID member = member(s, p, StringArgumentType.getString(c, "player"));
                                    // The kick happens only when the name resolved to a member,
                                    // because member has already reported the failure otherwise.
                                    if (member != null) s.actions.kick(p, member);
                                }))))
                .then(Commands.literal("permission")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(members)
                                .then(Commands.argument("permission", StringArgumentType.word())
                                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(PERMISSIONS, builder))
                                        .then(Commands.argument("allowed", BoolArgumentType.bool())
                                                .executes(ctx -> run(ctx, PartyCommands::permission)))))));
    }
}
