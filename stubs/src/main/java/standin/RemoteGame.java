// Stand-in host: another person's game with the mod installed, joined by name; it prints what it receives.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.sollazo.compassminimap.net.Chunks;
import net.sollazo.compassminimap.net.ModChannel;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import net.sollazo.compassminimap.platform.ServerPlatformImpl;

/**
 * Answers the mod's login query with the protocol version, says hello with the mod's own Wire, and prints chat
 * lines, inventory slots and the type of each mod message; it runs no other client code.
 */
public final class RemoteGame implements Remote {
    private final MinecraftServer server;
    private final String name;
    private final PrintStream out;
    private final Chunks.Assembler assembler = new Chunks.Assembler(16 * 1024 * 1024);
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private ServerPlayer player;

    public RemoteGame(MinecraftServer server, String name, PrintStream out) {
        this.server = server;
        this.name = name;
        this.out = out;
    }

    /** An offline player's id, as a server without accounts makes it from the name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins the server; null when the login was refused. */
    public ServerPlayer join() {
        return server.join(new GameProfile(offlineId(name), name), this);
    }

    public ServerPlayer player() {
        return player;
    }

    /** Sends one mod message, split into parts as the mod sends them. */
    public void send(byte[] message) {
        for (byte[] part : Chunks.split(message)) {
            byte[] bytes = PayloadTypeRegistry.playC2S().encode(new ServerPlatformImpl.Payload(part), new FriendlyByteBuf());
            ServerPlayer sender = player;
            server.execute(() -> ServerPlayNetworking.receive(sender, ModChannel.ID, bytes));
        }
    }

    /**
     * Sends a mod message of this game's own, typed as "waypoint <name> <x> <y> <z>" (its id follows from the name),
     * "drawing <x1> <z1> <x2> <z2>" (a line), "preview <x1> <z1> <x2> <z2>" or "preview done", or
     * "share <x1> <z1> <x2> <z2>" (a line offered to everyone).
     */
    public void sends(String typed) {
        String[] words = typed.split(" ");
        Wire.Writer message;
        switch (words[0]) {
            case "waypoint" -> {
                message = new Wire.Writer(Protocol.WAYPOINT_PUT).uuid(player.getUUID());
                new Protocol.WaypointData(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1],
                        Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        "minecraft:overworld", 0x5A8CF0, false, "").write(message);
            }
            case "drawing" -> {
                message = new Wire.Writer(Protocol.DRAWING_EDIT).uuid(player.getUUID());
                Protocol.writeIds(message, List.of());
                Protocol.writeDrawings(message, List.of(line(words)));
            }
            case "preview" -> {
                message = new Wire.Writer(Protocol.PREVIEW).bool(words.length > 2);
                if (words.length > 2) line(words).write(message);
            }
            case "share" -> {
                message = new Wire.Writer(Protocol.SHARE_DRAWINGS).optionalUuid(null).string(name + "'s line");
                Protocol.writeDrawings(message, List.of(line(words)));
            }
            default -> {
                out.println("No such mod message: " + typed);
                return;
            }
        }
        send(message.toBytes());
    }

    /** A purple line on the overworld's surface between the two points typed after the message's name. */
    private static Protocol.DrawingData line(String[] words) {
        double[] points = new double[4];
        for (int i = 0; i < 4; i++) points[i] = Double.parseDouble(words[i + 1]);
        return new Protocol.DrawingData(UUID.randomUUID(), System.currentTimeMillis(), "minecraft:overworld",
                Integer.MIN_VALUE, "line", 0x8E24AA, 2.0F, false, points, "");
    }

    @Override
    public byte[] loginQuery(ResourceLocation channel, byte[] body) {
        return channel.equals(ModChannel.LOGIN) ? new FriendlyByteBuf().writeVarInt(Protocol.VERSION).array() : null;
    }

    @Override
    public void joined(ServerPlayer player) {
        this.player = player;
        out.println("[" + name + "] joined");
        send(new Wire.Writer(Protocol.HELLO).varInt(Protocol.VERSION).toBytes());
    }

    @Override
    public void payload(ResourceLocation channel, byte[] bytes) {
        if (!channel.equals(ModChannel.ID)) return;
        ServerPlatformImpl.Payload payload = (ServerPlatformImpl.Payload) PayloadTypeRegistry.playS2C()
                .decode(channel, new FriendlyByteBuf(bytes));
        byte[] message = assembler.add(payload.data());
        if (message == null) return;
        received.add(message);
        out.println("[" + name + "] mod message " + new Wire.Reader(message).varInt());
    }

    /** The mod messages of this type received so far, each read up to just after its type. */
    public List<Wire.Reader> received(int type) {
        List<Wire.Reader> readers = new ArrayList<>();
        for (byte[] message : received) {
            Wire.Reader reader = new Wire.Reader(message);
            if (reader.varInt() == type) readers.add(reader);
        }
        return readers;
    }

    @Override
    public void system(Component message, boolean overlay) {
        out.println("[" + name + "] " + (overlay ? "(action bar) " : "") + message.getString());
    }

    @Override
    public void chat(Component message, UUID sender) {
        system(message, false);
    }

    @Override
    public void slot(int slot, ItemStack stack) {
        out.println("[" + name + "] slot " + slot + ": " + stack);
    }

    @Override
    public void chunk(LevelChunk chunk) {
    }

    @Override
    public void forgetChunk(int x, int z) {
    }

    @Override
    public void disconnected(Component reason) {
        out.println("[" + name + "] disconnected: " + reason.getString());
    }

    @Override
    public Set<ResourceLocation> channels() {
        return Set.of(ModChannel.ID);
    }
}
