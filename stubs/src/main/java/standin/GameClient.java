// Stand-in host: the client launcher. It opens the GL window, builds the mod through its Forge entry, starts the
// integrated server, logs the player in, then runs ticks and frames and reads typed lines as the player's input.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.sollazo.compassminimap.client.CompassMinimapForge;

/**
 * Input lines: chat or a /command, {@code key <name>} (a GLFW key name such as M, F1 or ESCAPE),
 * {@code click <x> <y> [button]}, {@code drag <x1> <y1> <x2> <y2> [button]}, {@code scroll <x> <y> <amount>},
 * {@code type <text>}, {@code run <n> ticks}, {@code print} (the text drawn in the last frame),
 * {@code as <name> <command or chat>}, {@code as <name> sends waypoint|drawing|preview|share ...} (that person's mod
 * message, see {@link RemoteGame#sends}), {@code use <x> <y> <z>} (right-click that block with the main hand),
 * {@code place <x> <y> <z>} (put the held block there), {@code stop}. A world the mod asks for on the title screen's
 * first tick (its developer dumps) is opened instead of the default one, and the game then runs until the mod stops it.
 */
public final class GameClient {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final String PLAYER = "Steve";

    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final LocalGame local;
    private final RemoteGames others;
    private final PrintStream out;
    /** The world is one the mod asked for at the start: the mod runs the game until it stops it. */
    private final boolean modsWorld;
    private final Camera camera = new Camera();
    private GuiRenderState lastFrame = new GuiRenderState();
    private Screen shown;
    private int chatShown;
    private int toastsShown;
    private int actionBarShown;
    /** Where the pointer is: where the last click, drag or scroll left it. */
    private int mouseX = -1;
    private int mouseY = -1;

    private GameClient(Minecraft minecraft, MinecraftServer server, LocalGame local, PrintStream out, boolean modsWorld) {
        this.minecraft = minecraft;
        this.modsWorld = modsWorld;
        this.server = server;
        this.local = local;
        this.out = out;
        this.others = new RemoteGames(server, out);
    }

    /** Opens the window, builds the mod, starts the world in the game folder and logs the player in. */
    public static GameClient start(Path gameDir, PrintStream out) throws InterruptedException {
        GameDir.set(gameDir);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start: is there a display?");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Compass Minimap", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("No OpenGL 3.2 window could be opened");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        Window window = new Window(handle, WIDTH, HEIGHT);
        window.setGuiScale(2);
        Minecraft minecraft = new Minecraft(window);

        ModLoader.load(CompassMinimapForge.class, CompassMinimapForge::new);
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(minecraft.options));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(reload);
        for (ResourceManagerReloadListener listener : reload.listeners()) listener.onResourceManagerReload(new ResourceManager() { });
        ClientCommandHandler.init();

        // The game starts on the title screen; on its first tick the mod may ask for a fresh world of its own.
        minecraft.setScreen(new TitleScreen());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.runTasks();
        WorldOpenFlows.FreshLevel fresh = minecraft.createWorldOpenFlows().takeFreshLevel();
        MinecraftServer server = fresh == null
                ? new MinecraftServer(gameDir.resolve("saves").resolve("world"), DedicatedServer.SEED,
                        Commands.CommandSelection.INTEGRATED)
                : new MinecraftServer(gameDir.resolve("saves").resolve(fresh.name()), fresh.options().seed(),
                        fresh.dimensions().apply(RegistryAccess.BUILTIN).flat(), Commands.CommandSelection.INTEGRATED);
        server.getPlayerList().op(PLAYER, 4);
        server.start();
        minecraft.setSingleplayerServer(server);
        GameProfile profile = new GameProfile(RemoteGame.offlineId(PLAYER), PLAYER);
        LocalGame local = new LocalGame(minecraft, server, profile, out);
        GameClient client = new GameClient(minecraft, server, local, out, fresh != null);
        server.join(profile, local);
        minecraft.setScreen(null);
        client.tick();
        return client;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The other people on the server, joined by name. */
    public RemoteGames others() {
        return others;
    }

    /** What the last frame drew. */
    public GuiRenderState lastFrame() {
        return lastFrame;
    }

    /** One game tick and one frame, at twenty ticks a second. */
    public void tick() throws InterruptedException {
        long next = System.nanoTime() + 50_000_000L;
        minecraft.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.level != null) minecraft.level.tick();
        if (minecraft.player != null) minecraft.player.tick();
        if (minecraft.screen != null) minecraft.screen.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.runTasks();
        frame();
        report();
        long wait = next - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
    }

    private void frame() {
        GL11.glClearColor(0, 0, 0, 1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        Window window = minecraft.getWindow();
        if (minecraft.level != null && minecraft.player != null) {
            camera.setup(minecraft.level, minecraft.player, false, false, 1.0F);
            PoseStack view = new PoseStack();
            view.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
            view.mulPose(Axis.YP.rotationDegrees(camera.getYRot() + 180.0F));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                    window.getWidth() / (float) window.getHeight(), 0.05F, 1024.0F);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, view, projection, camera));
        }
        GuiRenderState state = new GuiRenderState();
        GuiGraphics graphics = new GuiGraphics(minecraft, state);
        if (!minecraft.options.hideGui) minecraft.gui.render(graphics, 1.0F);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, runsNormally -> 1.0F));
        if (minecraft.screen != null) minecraft.screen.render(graphics, mouseX, mouseY, 1.0F);
        lastFrame = state;
        GLFW.glfwSwapBuffers(window.getWindow());
        GLFW.glfwPollEvents();
    }

    /** Prints new chat lines, action-bar messages and toasts, and a screen that opened or closed. */
    private void report() {
        List<Component> chat = minecraft.gui.getChat().messages();
        for (; chatShown < chat.size(); chatShown++) out.println("[chat] " + chat.get(chatShown).getString());
        List<Component> actionBar = minecraft.gui.overlayMessages();
        for (; actionBarShown < actionBar.size(); actionBarShown++) out.println("[action bar] " + actionBar.get(actionBarShown).getString());
        List<SystemToast> toasts = minecraft.getToastManager().toasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            out.println("[toast] " + toasts.get(toastsShown).title().getString() + ": " + toasts.get(toastsShown).message().getString());
        }
        if (minecraft.screen != shown) {
            shown = minecraft.screen;
            out.println(shown == null ? "Screen closed" : "Screen: " + shown.getClass().getSimpleName());
        }
    }

    /** Runs one typed line, then a tick. */
    public void line(String line) throws InterruptedException {
        line = line.strip();
        if (line.isEmpty()) return;
        String[] words = line.split(" ");
        switch (words[0]) {
            case "run" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
                return;
            }
            case "key" -> key(words[1]);
            case "click" -> click(number(words, 1), number(words, 2), words.length > 3 ? Integer.parseInt(words[3]) : 0);
            case "drag" -> drag(number(words, 1), number(words, 2), number(words, 3), number(words, 4),
                    words.length > 5 ? Integer.parseInt(words[5]) : 0);
            case "scroll" -> {
                point(number(words, 1), number(words, 2));
                if (minecraft.screen != null) minecraft.screen.mouseScrolled(number(words, 1), number(words, 2), 0, number(words, 3));
            }
            case "type" -> {
                for (char c : line.substring(5).toCharArray()) if (minecraft.screen != null) minecraft.screen.charTyped(c, 0);
            }
            case "print" -> {
                for (GuiRenderState.Drawn drawn : lastFrame.drawn()) {
                    if (drawn instanceof GuiRenderState.Text text) {
                        out.println("text " + Math.round(text.x()) + "," + Math.round(text.y()) + " " + text.text());
                    }
                }
            }
            case "use" -> rightClick(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            case "place" -> rightClick(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]) - 1, Integer.parseInt(words[3])));
            case "as" -> others.run(line);
            default -> say(line);
        }
        tick();
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    /** A chat line or a command, as typed into the chat. */
    private void say(String line) {
        if (minecraft.getConnection() == null) return;
        if (!line.startsWith("/")) minecraft.getConnection().sendChat(line);
        else if (!ClientCommandHandler.runCommand(line.substring(1))) minecraft.getConnection().sendCommand(line.substring(1));
    }

    /**
     * Right-clicks the top face of the block at pos with the main hand: the game's right-click-block event, then the
     * server's use of the held item there (a held block item is placed on that face, at the position above).
     */
    private void rightClick(BlockPos pos) {
        if (minecraft.player == null) return;
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(minecraft.player, InteractionHand.MAIN_HAND, hit))) return;
        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        server.submit(() -> {
            player.useItemOn(InteractionHand.MAIN_HAND, hit);
            return null;
        }).join();
    }

    /** Presses and releases a key: to the open screen, else to the key mappings (F1 hides the GUI, T opens the chat). */
    private void key(String name) throws InterruptedException {
        int code;
        try {
            code = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(java.util.Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            out.println("No such key: " + name);
            return;
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        InputConstants.setKeyDown(code, true);
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(code, 0, 0);
        } else {
            if (code == GLFW.GLFW_KEY_F1) minecraft.options.hideGui = !minecraft.options.hideGui;
            if (code == GLFW.GLFW_KEY_T) minecraft.setScreen(new ChatScreen(""));
            KeyMapping.set(key, true);
            KeyMapping.click(key);
            tick();
            KeyMapping.set(key, false);
        }
        InputConstants.setKeyDown(code, false);
    }

    private void point(double x, double y) {
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
    }

    private void click(double x, double y, int button) {
        point(x, y);
        Screen screen = minecraft.screen;
        if (screen == null) return;
        screen.mouseClicked(x, y, button);
        release(screen, x, y, button);
    }

    private void drag(double x1, double y1, double x2, double y2, int button) {
        point(x2, y2);
        Screen screen = minecraft.screen;
        if (screen == null) return;
        screen.mouseClicked(x1, y1, button);
        double x = x1, y = y1;
        for (int step = 1; step <= 4; step++) {
            double nx = x1 + (x2 - x1) * step / 4, ny = y1 + (y2 - y1) * step / 4;
            screen.mouseDragged(nx, ny, button, nx - x, ny - y);
            x = nx;
            y = ny;
        }
        release(screen, x2, y2, button);
    }

    private void release(Screen screen, double x, double y, int button) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button))) {
            screen.mouseReleased(x, y, button);
        }
    }

    /** Leaves the world, stops the server and shuts the game down. */
    public void stop() throws InterruptedException {
        minecraft.runTasks();
        if (minecraft.player != null) local.leave();
        server.halt();
        MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
        minecraft.runTasks();
        GLFW.glfwDestroyWindow(minecraft.getWindow().getWindow());
        out.println("Game stopped");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        GameClient client = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        if (client.modsWorld) {
            while (client.minecraft.isRunning()) client.tick();
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) client.line(line);
        }
        client.stop();
    }
}
