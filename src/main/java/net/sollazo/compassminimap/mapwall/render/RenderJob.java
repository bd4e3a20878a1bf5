package net.sollazo.compassminimap.mapwall.render;

import java.util.UUID;

import net.sollazo.compassminimap.net.WallProtocol;
import net.minecraft.server.level.ServerLevel;

/** One accepted wall request on its way through the {@link WallRenderer}. */
public final class RenderJob {
    /** Told, on the server thread, about each finished frame and then about the end of the wall. */
    public interface Listener {
        /** {@code colors} holds the frame's 128 by 128 map colours, or is null when nothing could be mapped. */
        void frameDone(RenderJob job, int frame, byte[] colors);

        void wallDone(RenderJob job);
    }

    public final UUID player;
    /** The request as the server accepted it; listeners compare it by identity. */
    public final WallProtocol.Request request;
    public final ServerLevel level;
    /** Whether chunks that are not loaded may be read from the world. */
    public final boolean savedChunks;
    public final Listener listener;
    /** The layout cell (row * cols + col) of each of the job's frames, in reading order. */
    public final int[] frames;

    public RenderJob(UUID player, WallProtocol.Request request, ServerLevel level, boolean savedChunks, Listener listener) {
        this.player = player;
        this.request = request;
        this.level = level;
        this.savedChunks = savedChunks;
        this.listener = listener;
        WallProtocol.Layout layout = request.layout();
        this.frames = new int[layout.count()];
        int frame = 0;
        for (int row = 0; row < layout.rows(); row++)
            for (int col = 0; col < layout.cols(); col++)
                if (layout.has(col, row)) frames[frame++] = row * layout.cols() + col;
    }
}
