/*
 * Parses a binary sprite description and draws it. load must run first: it reads a header of field
 * widths and counts, then the region table, then each part's anchors and sub-part records, then
 * the sequences of frame and duration pairs. advanceSequence steps a caller-held four-int state
 * through a sequence, and paintAnimPart draws each sub-part of a part from the caller's images,
 * applying flips and rotation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
    private short[] regions;
    private short[][] animParts;
    private short[][] sequences;
    private short[][] anchorX;
    private short[][] anchorY;
    private byte[] sequenceLengths;
    public byte[] sequenceExtra;
    public int fileVersion;
    public int[] extraIndices;

    public final void load(DataInputStream dis) throws Exception {
        this.fileVersion = dis.readInt();

        // Width codes for readValue (0 byte, 1 short, anything else int) alternate with counts.
        // Region, part and sequence counts are unsigned shorts; the extra-index count is an
        // unsigned byte.
        int regionByteWidth = readValue(dis, 0, true);
        int regionCount = readValue(dis, 1, true);
        int anchorByteWidth = readValue(dis, 0, true);
        int animPartCount = readValue(dis, 1, true);
        int partByteWidth = readValue(dis, 0, true);
        int frameByteWidth = readValue(dis, 0, true);
        int sequenceCount = readValue(dis, 1, true);
        int seqExtraByteWidth = readValue(dis, 0, true);
        int extraIndexCount = readValue(dis, 0, true);

        this.extraIndices = new int[extraIndexCount];
        for (int i = 0; i < extraIndexCount; i++) {
            this.extraIndices[i] = dis.readUnsignedShort();
        }

        // Each region has five values, read as image index, x, y, width and height; region r
        // starts at r * 5.
        this.regions = new short[regionCount * 5];
        for (int i = 0; i < regionCount * 5; i++) {
            this.regions[i] = (short) readValue(dis, regionByteWidth, true);
        }

        this.animParts = new short[animPartCount][];
        this.anchorX = new short[animPartCount][];
        this.anchorY = new short[animPartCount][];

        for (int i = 0; i < animPartCount; i++) {
            int flags = readValue(dis, 0, false);
            this.anchorX[i] = new short[4];
            this.anchorY[i] = new short[4];

            // A nonzero high nibble means four anchorX values follow, and a nonzero low nibble
            // means four anchorY values follow; absent values stay 0.
            int xFlag = (flags >> 4) & 0xFF;
            if (xFlag > 0) {
                for (int j = 0; j < 4; j++) {
                    this.anchorX[i][j] = (short) readValue(dis, anchorByteWidth, false);
                }
            }

            int yFlag = flags & 0x0F;
            if (yFlag > 0) {
                for (int j = 0; j < 4; j++) {
                    this.anchorY[i][j] = (short) readValue(dis, anchorByteWidth, false);
                }
            }

            // Each sub-part is four shorts: an unsigned flags byte, then the region index, x
            // offset and y offset.
            int subPartCount = readValue(dis, 1, true);
            this.animParts[i] = new short[subPartCount * 4];
            for (int j = 0; j < subPartCount * 4; j++) {
                if (j % 4 == 0) {
                    this.animParts[i][j] = (short) readValue(dis, 0, true);
                } else {
                    this.animParts[i][j] = (short) readValue(dis, partByteWidth, false);
                }
            }
        }

        this.sequences = new short[sequenceCount][];
        this.sequenceLengths = new byte[sequenceCount];
        this.sequenceExtra = new byte[sequenceCount * 5];

        for (int i = 0; i < sequenceCount; i++) {
            int seqLength = readValue(dis, 1, false);
            this.sequenceLengths[i] = (byte) seqLength;
            this.sequences[i] = new short[seqLength * 2];
            for (int j = 0; j < seqLength; j++) {
                this.sequences[i][j * 2] = (short) readValue(dis, frameByteWidth, false);
                this.sequences[i][j * 2 + 1] = (short) readValue(dis, 0, false);
            }

            // Slot 0 takes the high nibble of the flags. Slots 1 to 4 are read only when the low
            // nibble is nonzero and otherwise stay 0.
            int flags = readValue(dis, 0, false);
            this.sequenceExtra[i * 5 + 0] = (byte) ((flags & 0xF0) >> 4);
            if ((flags & 0x0F) != 0) {
                for (int j = 1; j < 5; j++) {
                    this.sequenceExtra[i * 5 + j] = (byte) readValue(dis, seqExtraByteWidth, false);
                }
            }
        }
    }

    private static int readValue(DataInputStream dis, int byteWidth, boolean unsigned) throws IOException {
        if (byteWidth == 0) {
            return unsigned ? dis.readUnsignedByte() : dis.readByte();
        }
        if (byteWidth == 1) {
            return unsigned ? dis.readUnsignedShort() : dis.readShort();
        }
        // For width codes other than 0 and 1 an int is read, and the unsigned flag is ignored.
        return dis.readInt();
    }

    public final int getFrameIndex(int animId, int frameId) {
        // Masked to 0..255, so a stored 300 yields 44.
        return this.sequences[animId][frameId << 1] & 0xFF;
    }

    /**
     * state holds the frame value, sequence id, step and tick count. Each call adds a tick, and
     * the step advances once ticks reach its duration, so a duration of 3 takes three calls. Past
     * the last step it goes back to 0 when looping or stays on the last step otherwise; true is
     * returned only in that case.
     */
    public final boolean advanceSequence(int[] state, boolean loop) {
        state[3]++;
        int animId = state[1];
        int frameIdx = state[2];
        if (state[3] < this.sequences[animId][(frameIdx << 1) + 1]) {
            return false;
        }
        state[2]++;
        boolean wrapped = false;
        if (state[2] > this.sequenceLengths[animId] - 1) {
            if (loop) {
                state[2] = 0;
            } else {
                state[2]--;
            }
            wrapped = true;
        }
        state[0] = this.getFrameIndex(animId, state[2]);
        state[3] = 0;
        return wrapped;
    }

    public final void paintAnimPart(Graphics g, Image[] images, int x, int y, int partId, boolean flipX, boolean flipY) {
        short[] part = this.animParts[partId];
        g.getClipWidth();
        g.getClipHeight();

        for (int idx = 0; idx < part.length; idx += 4) {
            int regionI = part[idx + 1] * 5;
            int rawFlags = part[idx] & 0xFF;

            short imageIndex = this.regions[regionI];
            short regionX = this.regions[regionI + 1];
            short regionY = this.regions[regionI + 2];
            short regionW = this.regions[regionI + 3];
            short regionH = this.regions[regionI + 4];

            // Part flag bits 1 and 2 toggle the caller's flips and bit 4 rotates; the offsets are
            // mirrored only by the caller's flips.
            boolean finalFlipX = flipX ^ ((rawFlags & 1) != 0);
            boolean finalFlipY = flipY ^ ((rawFlags & 2) != 0);
            boolean rotation = (rawFlags & 4) != 0;

            int posX = flipX ? x - part[idx + 2] : x + part[idx + 2];
            int posY = flipY ? y - part[idx + 3] : y + part[idx + 3];

            // a rotated region swaps its drawn width and height
            short w = rotation ? regionH : regionW;
            short h = rotation ? regionW : regionH;
            // A flipped axis is drawn from its far edge, so the position moves back by the drawn
            // size. On x this happens when the flip and the rotation differ.
            int drawX = posX - (finalFlipX ^ rotation ? w : 0);
            int drawY = posY - (finalFlipY ? h : 0);

            int transform;
            int rotFlag;
            // Without rotation: 2 for an x flip, 1 for a y flip, 3 for both. With rotation: 4,
            // plus 1 without an x flip and plus 2 with a y flip, so a rotation with no flips gives
            // 5.
            if (rotation) {
                transform = (finalFlipX ? 0 : 1) + (finalFlipY ? 2 : 0);
                rotFlag = 4;
            } else {
                transform = finalFlipX ? 2 : 0;
                rotFlag = finalFlipY ? 1 : 0;
            }

            GameCanvas.drawRegion(g, images[imageIndex], regionX, regionY, regionW, regionH, transform + rotFlag, drawX, drawY, 0);
        }
    }

    /**
     * When flipped, entries 0 and 2 swap places and change sign, while entries 1 and 3 stay as
     * they are. With {-5, a, 10, b}, index 0 gives -10 and index 2 gives 5.
     */
    public final short getAnchorX(int partId, int idx, boolean flipX) {
        if (flipX) {
            if (idx == 0) {
                return (short) (-this.anchorX[partId][2]);
            } else if (idx == 2) {
                return (short) (-this.anchorX[partId][0]);
            } else {
                return this.anchorX[partId][idx];
            }
        }
        return this.anchorX[partId][idx];
    }

    /**
     * Applies the same swap of entries 0 and 2 to anchorY, controlled by the same flipX flag.
     */
    public final short getAnchorY(int partId, int idx, boolean flipX) {
        if (flipX) {
            if (idx == 0) {
                return (short) (-this.anchorY[partId][2]);
            } else if (idx == 2) {
                return (short) (-this.anchorY[partId][0]);
            } else {
                return this.anchorY[partId][idx];
            }
        }
        return this.anchorY[partId][idx];
    }
}
