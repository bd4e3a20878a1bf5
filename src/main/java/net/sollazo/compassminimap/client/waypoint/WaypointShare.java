/*
 * Shares waypoints as plain chat text and turns such text back into a clickable import. encode
 * writes a line "name, Position (x, y, z), dimension, #RRGGBB", and send posts it as chat, as a
 * msg command or through the party client. find parses that shape from incoming chat and game
 * messages, and the listeners in register append a link that runs the client command built by
 * command. The add branch validates its arguments and stores the result in pendingPrompt, and the
 * next tick with a player present opens the confirmation screen. clickedLink lets callers
 * recognise left clicks on these links in the chat screen.
 */
package net.sollazo.compassminimap.client.waypoint;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.party.DrawingShare;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.screen.waypoint.WaypointConfirmScreen;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class WaypointShare {
    private WaypointShare() {}

    private static final String COMMAND = "compassminimap_waypoint";
    /**
     * Builds the command handled by the "drawings" branch below, with the offer number as its only
     * argument.
     */
    public static String drawingsCommand(int offer) { return "/" + COMMAND + " drawings " + offer; }

    /**
     * The marker find searches for; chatSafeName strips it from names so the first occurrence in a
     * message is the real position.
     */
    private static final String POSITION = ", Position (";

    /**
     * Groups 1 to 3 are x, y and z, group 4 the readable dimension name of up to 48 chars, group 5
     * an optional bracketed namespaced id and group 6 an optional hex color; ", Position (10, 64,
     * -20), Nether, #4EC9D9" gives 10, 64, -20, "Nether" and 0x4EC9D9.
     */
    private static final Pattern SHARED = Pattern.compile(
            ", Position \\((-?\\d{1,8}), (-?\\d{1,5}), (-?\\d{1,8})\\), "
            + "([A-Za-z0-9](?:[A-Za-z0-9 '_-]{0,46}[A-Za-z0-9'_-])?)(?: \\[([a-z0-9_.-]{1,63}:[a-z0-9_./-]{1,63})\\])?"
            + "(?:, #([0-9A-Fa-f]{6}))?");
    /**
     * encode does not append raw ids longer than this, so the receiver must resolve the readable
     * name instead.
     */
    private static final int MAX_SHARED_ID = 64;
    private static final Pattern COLOR_TOKEN = Pattern.compile("#[0-9A-Fa-f]{6}");
    /**
     * -1 cannot collide with a parsed color, since parsed colors have six hex digits and range
     * from 0 to 0xFFFFFF.
     */
    public static final int NO_COLOR = -1;
    /**
     * Sender prefix endings: find takes the name from after the last of any of them, and
     * chatSafeName removes them from outgoing names.
     */
    private static final String[] PREFIX_ENDS = {"> ", ": ", "\u00bb "};

    private static final int MAX_HORIZONTAL = Waypoint.MAX_HORIZONTAL;
    private static final int MAX_VERTICAL = Waypoint.MAX_VERTICAL;
    /**
     * A longer outgoing message is refused with an error instead of being sent.
     */
    private static final int MAX_CHAT_LENGTH = 256;
    private static final int MAX_DIMENSION_NAME = 48;

    public record Shared(String name, int x, int y, int z, String dimension, int color) {}

    /**
     * Set by the add command and consumed on the next tick; only one prompt is held, so a second
     * add before that tick replaces the first.
     */
    private static Shared pendingPrompt;

    public static void register() {
        // Returning true keeps the message unchanged, and returning false drops it after it has
        // been re-posted with the link.
        Events.CHAT.add((message, sender) -> {
            Optional<Shared> shared = find(message.getString());
            if (shared.isEmpty()) return true;
            // re-post the message with the link appended and drop the original
            Minecraft.getInstance().gui.getChat().addMessage(message.copy().append(link(shared.get(), isOwn(sender))));
            return false;
        });
        // Game messages are replaced by a changed copy, and their link is never marked as the
        // user's own.
        Events.GAME_MESSAGE.add(message -> find(message.getString())
                .<Component>map(shared -> message.copy().append(link(shared, false)))
                .orElse(message));
        Events.TICK.add(mc -> {
            if (pendingPrompt != null && mc.player != null) {
                Shared shared = pendingPrompt;
                pendingPrompt = null;
                // The field is cleared before the screen opens, so each prompt is shown once.
                mc.setScreen(new WaypointConfirmScreen(shared));
            }
        });
    }

    public static <S> LiteralArgumentBuilder<S> command(BiConsumer<S, Component> feedback) {
        return LiteralArgumentBuilder.<S>literal(COMMAND)
                .then(LiteralArgumentBuilder.<S>literal("drawings")
                        .then(RequiredArgumentBuilder.<S, Integer>argument("offer", IntegerArgumentType.integer(0))
                                .executes(context -> {
                                    // When take returns false the offer is gone, so the command
                                    // reports that and returns 0.
                                    if (DrawingShare.take(IntegerArgumentType.getInteger(context, "offer"))) return 1;
                                    feedback.accept(context.getSource(), Component.translatable("compassminimap.share.drawings_gone"));
                                    return 0;
                                })))
                .then(LiteralArgumentBuilder.<S>literal("own")
                        .executes(context -> {
                            feedback.accept(context.getSource(), Component.translatable("compassminimap.share.own"));
                            return 0;
                        }))
                .then(LiteralArgumentBuilder.<S>literal("add")
                        .then(RequiredArgumentBuilder.<S, Integer>argument("x", IntegerArgumentType.integer(-MAX_HORIZONTAL, MAX_HORIZONTAL))
                                .then(RequiredArgumentBuilder.<S, Integer>argument("y", IntegerArgumentType.integer(-MAX_VERTICAL, MAX_VERTICAL))
                                        .then(RequiredArgumentBuilder.<S, Integer>argument("z", IntegerArgumentType.integer(-MAX_HORIZONTAL, MAX_HORIZONTAL))
                                                .then(RequiredArgumentBuilder.<S, String>argument("waypoint", StringArgumentType.greedyString())
                                                        .executes(context -> {
                                                            // The greedy tail reads "dimension [#RRGGBB] name":
                                                            // "minecraft:the_nether #4EC9D9 Base camp" gives
                                                            // dimension minecraft:the_nether, color 0x4EC9D9 and
                                                            // name "Base camp".
                                                            String[] parts = StringArgumentType.getString(context, "waypoint").split(" ", 2);
                                                            int color = NO_COLOR;
                                                            if (parts.length == 2) {
                                                                String[] rest = parts[1].split(" ", 2);
                                                                // A color token needs a name after it, so
                                                                // "minecraft:the_end #4EC9D9" alone keeps "#4EC9D9"
                                                                // as the name.
                                                                if (rest.length == 2 && COLOR_TOKEN.matcher(rest[0]).matches()) {
                                                                    color = Integer.parseInt(rest[0].substring(1), 16);
                                                                    parts[1] = rest[1];
                                                                }
                                                            }
                                                            if (parts.length < 2
                                                                    || ResourceLocation.tryParse(parts[0]) == null
                                                                    || parts[1].isBlank()) {
                                                                feedback.accept(context.getSource(),
                                                                        Component.translatable("compassminimap.share.invalid"));
                                                                return 0;
                                                            }
                                                            Shared shared = new Shared(Waypoint.cleanName(parts[1]),
                                                                    IntegerArgumentType.getInteger(context, "x"),
                                                                    IntegerArgumentType.getInteger(context, "y"),
                                                                    IntegerArgumentType.getInteger(context, "z"),
                                                                    parts[0], color);
                                                            // Duplicates are matched by exact position and
                                                            // dimension only, not by name.
                                                            if (alreadySaved(shared)) {
                                                                feedback.accept(context.getSource(),
                                                                        Component.translatable("compassminimap.share.exists"));
                                                                return 0;
                                                            }
                                                            pendingPrompt = shared;
                                                            return 1;
                                                        }))))));
    }

    public static String clickedLink(Screen screen, double x, double y, int button) {
        // Only left clicks made inside the chat screen count.
        if (button != 0 || !(screen instanceof ChatScreen)) return null;
        Style style = Minecraft.getInstance().gui.getChat().getClickedComponentStyleAt(x, y);
        ClickEvent click = style == null ? null : style.getClickEvent();
        String command = click == null ? null : Compat.commandOf(click);
        // Only this class's commands are returned, without their leading slash; any other click
        // command gives null.
        return command != null && command.startsWith("/" + COMMAND + " ") ? command.substring(1) : null;
    }

    public static String encode(Waypoint waypoint) {
        String dimension = dimensionName(waypoint.dimension());
        // append the raw id when the readable dimension name is ambiguous
        if (!uniqueDimensionName(waypoint.dimension()) && waypoint.dimension().length() <= MAX_SHARED_ID) {
            dimension = dimension + " [" + waypoint.dimension() + "]";
        }
        // With a unique dimension name, "Base" at 10, 64, -20 in the nether with color 0xFF4EC9D9
        // gives "Base, Position (10, 64, -20), Nether, #4EC9D9", and Locale.ROOT keeps the digits
        // ASCII.
        return String.format(Locale.ROOT, "%s" + POSITION + "%d, %d, %d), %s, #%06X", chatSafeName(waypoint.name()),
                waypoint.x(), waypoint.y(), waypoint.z(), dimension, waypoint.color() & 0xFFFFFF);
    }

    private static boolean uniqueDimensionName(String dimension) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection there are no levels to compare against, so the name counts as unique.
        if (connection == null) return true;
        String name = dimensionName(dimension);
        boolean known = false;
        for (ResourceKey<Level> level : connection.levels()) {
            String id = level.location().toString();
            // The dimension's own level is skipped, and any other level whose readable name
            // matches, ignoring case, makes it ambiguous; an id not found among the levels returns
            // false.
            if (id.equals(dimension)) { known = true; continue; }
            if (dimensionName(id).equalsIgnoreCase(name)) return false;
        }
        return known;
    }

    private static String chatSafeName(String name) {
        // Section signs become spaces, so shared names carry no formatting codes.
        String safe = name.replace('\u00A7', ' ');
        for (String end : PREFIX_ENDS) safe = safe.replace(end, " ");
        safe = safe.replace(POSITION, " ").strip();
        return safe.isEmpty() ? "?" : safe;
    }

    public static void send(Waypoint waypoint, String target) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        String line = encode(waypoint);

        PlayerInfo player = target == null ? null : connection.getPlayerInfo(target);
        // The party client is used for broadcasts and for targets that are listed players, while
        // an unlisted target falls through to a direct message.
        if (PartyClient.get().enabled() && (target == null || player != null)) {
            PartyClient.get().shareWaypoint(player == null ? null : player.getProfile().getId(), line);
            return;
        }

        // The direct-message form has no leading slash because it goes through sendCommand below.
        String message = target == null ? line : "msg " + target + " " + line;
        // Target names must be 1 to 16 letters, digits or underscores; any other name is refused
        // before anything is sent.
        if (target != null && !target.matches("[A-Za-z0-9_]{1,16}")) {
            Minecraft.getInstance().gui.getChat()
                    .addMessage(Component.translatable("compassminimap.share.bad_name", target)
                            .withStyle(ChatFormatting.RED));
            return;
        }
        // The limit covers the whole message, so a direct message leaves less room for the line
        // than a broadcast does.
        if (message.length() > MAX_CHAT_LENGTH) {
            Minecraft.getInstance().gui.getChat()
                    .addMessage(Component.translatable("compassminimap.share.too_long").withStyle(ChatFormatting.RED));
            return;
        }
        if (target == null) connection.sendChat(message); else connection.sendCommand(message);
    }

    public static String dimensionName(String dimension) {
        String known = switch (dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> null;
        };
        if (known != null) return known;

        ResourceLocation id = ResourceLocation.tryParse(dimension);
        String path = id == null ? dimension : id.getPath();
        StringBuilder name = new StringBuilder();
        // Other ids are title-cased from their path, so "mymod:deep_dark/caves" becomes "Deep Dark
        // Caves"; only the first letter of each word changes.
        for (String word : path.split("[_/.\\-]+")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        String readable = name.isEmpty() ? dimension : name.toString();
        // Names are cut to 48 chars, the longest dimension name the SHARED pattern accepts.
        return readable.length() > MAX_DIMENSION_NAME ? readable.substring(0, MAX_DIMENSION_NAME).strip() : readable;
    }

    private static Optional<String> resolveDimension(String name) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            // Loaded levels are searched first so modded dimensions resolve by readable name, and
            // the three vanilla ids are the fallback.
            for (ResourceKey<Level> level : connection.levels()) {
                String id = level.location().toString();
                if (dimensionName(id).equalsIgnoreCase(name)) return Optional.of(id);
            }
        }
        for (String id : new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"}) {
            if (dimensionName(id).equalsIgnoreCase(name)) return Optional.of(id);
        }
        return Optional.empty();
    }

    public static Optional<Shared> find(String text) {
        int at = text == null ? -1 : text.indexOf(POSITION);
        // A result of 0 is rejected as well, because a name has to come before the marker.
        if (at <= 0) return Optional.empty();
        Matcher match = SHARED.matcher(text);
        // The pattern must match exactly at the first marker; text after the match is ignored.
        if (!match.find(at) || match.start() != at) return Optional.empty();
        // the waypoint name runs from the end of the sender prefix up to the position
        String before = text.substring(0, at);
        int nameStart = 0;
        for (String end : PREFIX_ENDS) {
            int prefixEnd = before.lastIndexOf(end);
            // The latest prefix ending of any kind wins, so "<Player> Base, Position (…" yields
            // the raw name "Base".
            if (prefixEnd >= 0) nameStart = Math.max(nameStart, prefixEnd + end.length());
        }
        String raw = before.substring(nameStart).strip();
        // A raw name longer than 32 chars rejects the whole share instead of being truncated.
        if (raw.isEmpty() || raw.length() > Waypoint.MAX_NAME_LENGTH) return Optional.empty();
        String name = Waypoint.cleanName(raw);
        try {
            int x = Integer.parseInt(match.group(1));
            int y = Integer.parseInt(match.group(2));
            int z = Integer.parseInt(match.group(3));
            int color = match.group(6) == null ? NO_COLOR : Integer.parseInt(match.group(6), 16);
            // The pattern allows up to 99,999,999 horizontally, so out-of-range values reject the
            // share rather than being clamped later.
            if (Math.abs(x) > MAX_HORIZONTAL || Math.abs(z) > MAX_HORIZONTAL || Math.abs(y) > MAX_VERTICAL) {
                return Optional.empty();
            }
            // A bracketed id that parses wins; otherwise the readable name is resolved, and an
            // unknown name makes the result empty.
            Optional<String> dimension = match.group(5) != null && ResourceLocation.tryParse(match.group(5)) != null
                    ? Optional.of(match.group(5))
                    : resolveDimension(match.group(4).strip());
            return dimension.map(id -> new Shared(name, x, y, z, id, color));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static boolean isOwn(UUID sender) {
        Minecraft mc = Minecraft.getInstance();
        // A null sender or a missing local player never counts as the user's own.
        return sender != null && mc.player != null && sender.equals(mc.player.getUUID());
    }

    private static boolean alreadySaved(Shared shared) {
        for (Waypoint waypoint : WaypointStore.get().all()) {
            if (waypoint.x() == shared.x() && waypoint.y() == shared.y() && waypoint.z() == shared.z()
                    && waypoint.dimension().equals(shared.dimension())) {
                return true;
            }
        }
        return false;
    }

    private static Component link(Shared shared, boolean own) {
        // For the share traced above this gives "/compassminimap_waypoint add 10 64 -20
        // minecraft:the_nether #4EC9D9 Base", and for NO_COLOR the token is left out, matching how
        // the add branch parses it.
        String command = own ? "/" + COMMAND + " own"
                : String.format(Locale.ROOT, "/%s add %d %d %d %s %s%s", COMMAND, shared.x(), shared.y(), shared.z(),
                        shared.dimension(),
                        shared.color() == NO_COLOR ? "" : String.format(Locale.ROOT, "#%06X ", shared.color()),
                        shared.name());
        Component hover = Component.translatable(own ? "compassminimap.share.own" : "compassminimap.share.hover");
        return Component.literal(" ")
                .append(Component.translatable("compassminimap.share.link")
                        .withStyle(style -> style.withColor(ChatFormatting.GREEN).withUnderlined(true)
                                .withClickEvent(Compat.runCommand(command))
                                .withHoverEvent(Compat.showText(hover.copy().withStyle(ChatFormatting.WHITE)))));
    }
}
