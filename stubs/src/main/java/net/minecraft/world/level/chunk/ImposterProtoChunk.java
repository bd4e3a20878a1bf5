// Stand-in for Minecraft's ImposterProtoChunk: a generated chunk read from storage, handed out where a ProtoChunk is asked for.
package net.minecraft.world.level.chunk;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    public ImposterProtoChunk(LevelChunk wrapped) {
        super(wrapped.getPos(), wrapped.getLevel());
        this.wrapped = wrapped;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }
}
