package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation of /a.bin: flags (bit 0: no images), the sprite files it draws from (indexes into
 * ResourceNames.spriteFiles), its frame size and its sequences of frame numbers.
 */
public final class Animation {
    public int flags;
    public short[] frames;

    public void read(DataInputStream in) throws IOException {
        flags = in.readUnsignedByte();
        // The frame count is a single unsigned byte, so there are at most 255 frame numbers.
        frames = new short[in.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
    }
}
