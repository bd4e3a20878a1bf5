package net.sollazo.compassminimap.mapwall.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.WallProtocol;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Renders the queued walls frame by frame on the server thread, a slice at a time. A frame is what a
 * vanilla map shows of its area: per pixel the most common top-block map colour of the 2^scale by
 * 2^scale columns it covers, shaded by the height change to the pixel north of it, water by its depth.
 */
public final class WallRenderer {
    private static final int PIXELS = WallProtocol.MAP_PIXELS;

    private final Deque<RenderJob> queue = new ArrayDeque<>();
    /** The frame being rendered for the job at the head of the queue, or null between frames. */
    private Frame frame;
    /** The next frame number of the head job. */
    private int next;
    /** Seconds a frame takes per scale; a guess of four times the work per step of scale until frames have run. */
    private final float[] secondsPerFrame = {0.5f, 2f, 8f, 32f, 128f};
    private final boolean[] measured = new boolean[WallProtocol.MAX_SCALE + 1];

    public void add(RenderJob job) {
        queue.add(job);
    }

    /** Renders for about {@code budgetNanos}; an unfinished frame carries on in the next slice. */
    public void slice(long budgetNanos) {
        long deadline = System.nanoTime() + budgetNanos;
        while (!queue.isEmpty() && System.nanoTime() < deadline) {
            RenderJob job = queue.peek();
            if (next == job.frames.length) {
                queue.poll();
                next = 0;
                job.listener.wallDone(job);
                continue;
            }
            if (frame == null) frame = new Frame(job, job.frames[next]);
            if (!frame.render(deadline)) return;
            Frame done = frame;
            frame = null;
            measure(job.request.scale(), (System.nanoTime() - done.started) / 1e9f);
            job.listener.frameDone(job, next++, done.result());
        }
    }

    private void measure(int scale, float seconds) {
        secondsPerFrame[scale] = measured[scale] ? secondsPerFrame[scale] * 0.7f + seconds * 0.3f : seconds;
        measured[scale] = true;
    }

    public boolean busy() {
        return !queue.isEmpty();
    }

    /** Drops the player's walls; a frame already handed out stays with its listener. */
    public void cancel(UUID player) {
        RenderJob head = queue.peek();
        queue.removeIf(job -> job.player.equals(player));
        if (head != null && queue.peek() != head) {
            frame = null;
            next = 0;
        }
    }

    public float[] secondsPerFrame() {
        return secondsPerFrame.clone();
    }

    public void close() {
        queue.clear();
        frame = null;
        next = 0;
    }

    /** One 128 by 128 map picture, rendered a pixel at a time. */
    private static final class Frame {
        final RenderJob job;
        final long started = System.nanoTime();
        final int scale;
        final int originX;
        final int originZ;
        final byte[] colors = new byte[PIXELS * PIXELS];
        /** Heights of the previous pixel row; starts as the row just north of the frame. */
        final double[] northHeights = new double[PIXELS];
        final double[] rowHeights = new double[PIXELS];
        /** Chunks of the chunk row being read, by chunk x; null where none could be read. */
        final Map<Integer, LevelChunk> chunks = new HashMap<>();
        int chunkRow = Integer.MIN_VALUE;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int px;
        /** The pixel row; -1 is the row north of the frame, read for shading only. */
        int pz = -1;
        boolean mapped;

        Frame(RenderJob job, int cell) {
            this.job = job;
            WallProtocol.Request request = job.request;
            this.scale = request.scale();
            this.originX = request.originX() + cell % request.layout().cols() * request.cellBlocks();
            this.originZ = request.originZ() + cell / request.layout().cols() * request.cellBlocks();
        }

        /** Renders pixels until done (true) or past the deadline (false). */
        boolean render(long deadline) {
            while (pz < PIXELS) {
                pixel();
                if (++px == PIXELS) {
                    px = 0;
                    System.arraycopy(rowHeights, 0, northHeights, 0, PIXELS);
                    pz++;
                }
                if (System.nanoTime() >= deadline && pz < PIXELS) return false;
            }
            return true;
        }

        byte[] result() {
            return mapped ? colors : null;
        }

        private void pixel() {
            int size = 1 << scale;
            int baseX = originX + px * size, baseZ = originZ + pz * size;
            Map<MapColor, Integer> votes = new HashMap<>();
            double heights = 0;
            int depths = 0, columns = 0;
            for (int dz = 0; dz < size; dz++) {
                for (int dx = 0; dx < size; dx++) {
                    int x = baseX + dx, z = baseZ + dz;
                    LevelChunk chunk = chunk(x >> 4, z >> 4);
                    if (chunk == null) continue;
                    int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                    BlockState state = chunk.getBlockState(pos.set(x, y, z));
                    while (y > chunk.getMinY() && state.getMapColor(job.level, pos) == MapColor.NONE)
                        state = chunk.getBlockState(pos.set(x, --y, z));
                    MapColor color = state.getMapColor(job.level, pos);
                    int top = y;
                    while (y > chunk.getMinY() && !state.getFluidState().isEmpty()) {
                        state = chunk.getBlockState(pos.set(x, --y, z));
                        depths++;
                    }
                    votes.merge(color, 1, Integer::sum);
                    heights += top;
                    columns++;
                }
            }
            if (columns == 0) {
                // Unknown height: the pixel south of it is shaded as flat.
                rowHeights[px] = Double.NaN;
                return;
            }
            double height = heights / columns;
            rowHeights[px] = height;
            if (pz < 0) return;
            mapped = true;
            MapColor color = MapColor.NONE;
            int most = 0;
            for (Map.Entry<MapColor, Integer> vote : votes.entrySet()) {
                if (vote.getValue() > most) {
                    most = vote.getValue();
                    color = vote.getKey();
                }
            }
            MapColor.Brightness brightness;
            int odd = (px + pz) & 1;
            if (color == MapColor.WATER) {
                double shade = (double) depths / columns * 0.1 + odd * 0.2;
                brightness = shade < 0.5 ? MapColor.Brightness.HIGH : shade > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
            } else {
                double shade = (height - northHeights[px]) * 4.0 / (scale + 4) + (odd - 0.5) * 0.4;
                brightness = shade > 0.6 ? MapColor.Brightness.HIGH : shade < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
            }
            colors[px + pz * PIXELS] = color == MapColor.NONE ? 0 : color.getPackedId(brightness);
        }

        /** The chunk to read, kept for the chunk row; loaded chunks always, others only when saved chunks may be read. */
        private LevelChunk chunk(int cx, int cz) {
            if (cz != chunkRow) {
                chunks.clear();
                chunkRow = cz;
            }
            return chunks.computeIfAbsent(cx, key -> {
                LevelChunk loaded = job.level.getChunkSource().getChunkNow(cx, cz);
                if (loaded != null || !job.savedChunks) return loaded;
                ChunkAccess saved = job.level.getChunk(cx, cz, ChunkStatus.EMPTY, true);
                return saved instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : null;
            });
        }
    }
}
