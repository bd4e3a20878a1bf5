// Stand-in for Minecraft's client: the one game instance holding the window, the managers, the world and the open screen; the launcher drives it.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options;
    public final Gui gui;
    public final Font font;
    public final GameRenderer gameRenderer;
    /** Public as a host's access widener makes it. */
    public RenderTarget mainRenderTarget;

    private final Window window;
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers;
    private final BlockColors blockColors;
    private final BlockRenderDispatcher blockRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemModelResolver itemModelResolver;
    private final ToastManager toastManager;
    private final SoundManager soundManager;
    private final WorldOpenFlows worldOpenFlows;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private Overlay overlay;
    private volatile boolean running = true;

    /** Called by the launcher once its GL window is open; becomes the instance. */
    public Minecraft(Window window) {
        instance = this;
        this.window = window;
        this.options = new Options();
        this.mainRenderTarget = new TextureTarget("main", window.getWidth(), window.getHeight(), true);
        this.textureManager = new TextureManager();
        this.font = new Font();
        this.renderBuffers = new RenderBuffers();
        this.blockColors = new BlockColors();
        this.blockRenderer = new BlockRenderDispatcher();
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.itemModelResolver = new ItemModelResolver();
        this.gameRenderer = new GameRenderer(this);
        this.toastManager = new ToastManager(this);
        this.soundManager = new SoundManager();
        this.gui = new Gui(this);
        this.worldOpenFlows = new WorldOpenFlows();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** Closes the open screen (its removed() runs) and opens the given one, or none. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** The link to the server while in a world, else null. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The entry of the server joined from the server list, null in singleplayer. */
    public ServerData getCurrentServer() {
        return connection == null ? null : connection.getServerData();
    }

    /** The integrated server of a singleplayer world, else null. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** The loading overlay shown over everything (resource reload), else null. */
    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** The world creation and opening actions; a fresh-level request waits there for the launcher. */
    public WorldOpenFlows createWorldOpenFlows() {
        return worldOpenFlows;
    }

    /** Queues a task for the game thread; runTasks runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks in order; the launcher calls it on the game thread each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Asks the game loop to end. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
