/*
 * Holds a scanned building's palette and cell grid and converts it to and from a gzip-compressed
 * byte form. The compact constructor checks the sizes and palette indices and clones the cell
 * array, so decode can hand it raw values and let it reject bad ones. Cells are written as
 * variable-length integers shifted up by one, so air becomes 0 and fits in a single byte.
 */
package io.github.quadetec.endercraftbuildings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Immutable block grid of a scanned building. Y is up; cells are indexed by (y * length + z) * width + x.
// Each cell is a palette index or -1 for air.
record Blueprint(int width, int height, int length, List<String> palette, int[] cells) {

    /**
     * Each dimension must lie in 1..32, which also lets encode store each one in a single byte.
     */
    static final int MAX_SIZE = 32;
    static final int EMPTY = -1;

    private static final int FORMAT = 1;

    Blueprint {
        if (width < 1 || height < 1 || length < 1
                || width > MAX_SIZE || height > MAX_SIZE || length > MAX_SIZE) {
            throw new IllegalArgumentException("Blueprint size out of range");
        }
        // List.copyOf throws on null entries, and later changes to the caller's list do not reach
        // this record.
        palette = List.copyOf(palette);
        if (cells.length != width * height * length) {
            throw new IllegalArgumentException("Cell count mismatch");
        }
        // Indices are checked against the copied palette, so every stored cell is either EMPTY or
        // a valid index.
        for (int cell : cells) {
            if (cell < EMPTY || cell >= palette.size()) {
                throw new IllegalArgumentException("Bad palette index");
            }
        }
        // The clone is taken after validation, so a caller that changes its array later cannot
        // alter the stored grid; cells() below returns a copy for the same reason.
        cells = cells.clone();
    }

    int index(int x, int y, int z) {
        // Example with width 3 and length 4: cell (x=2, y=1, z=3) maps to (1*4+3)*3+2 = 23.
        return (y * length + z) * width + x;
    }

    int cell(int x, int y, int z) {
        return cells[index(x, y, z)];
    }

    int blockCount() {
        int count = 0;
        for (int cell : cells) {
            if (cell != EMPTY) {
                count++;
            }
        }
        return count;
    }

    public int[] cells() {
        return cells.clone();
    }

    byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(FORMAT);
            out.writeByte(width);
            out.writeByte(height);
            out.writeByte(length);
            writeVarInt(out, palette.size());
            for (String entry : palette) {
                out.writeUTF(entry);
            }
            for (int cell : cells) {
                // Adding one keeps every value non-negative: air (-1) is written as 0 and palette
                // index 0 as 1, whereas -1 fed through the unsigned shift would take five bytes.
                writeVarInt(out, cell + 1);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    static Blueprint decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readUnsignedByte() != FORMAT) {
                throw new IllegalArgumentException("Unknown blueprint format");
            }
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            int length = in.readUnsignedByte();
            int paletteSize = readVarInt(in);
            // Bounding the palette by the cell count caps the list allocation before any entries
            // are read, since a grid cannot use more distinct indices than it has cells.
            if (paletteSize < 0 || paletteSize > width * height * length) {
                throw new IllegalArgumentException("Bad palette size");
            }
            ArrayList<String> palette = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                palette.add(in.readUTF());
            }
            int[] cells = new int[width * height * length];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = readVarInt(in) - 1;
            }
            // Dimensions, indices and cell count are rechecked by the constructor, which throws
            // the same IllegalArgumentException used for corrupt input.
            return new Blueprint(width, height, length, palette, cells);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Corrupt blueprint", exception);
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Emits seven bits per byte, low bits first, and sets the high bit while more bytes
        // follow; 300 becomes 0xAC then 0x02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Reads at most five bytes (shifts 0 to 28); a fifth byte that still has its continuation
        // bit makes it throw, which decode reports as a corrupt blueprint.
        for (int shift = 0; shift < 35; shift += 7) {
            int next = in.readUnsignedByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    @Override
    public boolean equals(Object other) {
        // Records compare array components by reference, so equals and hashCode are overridden to
        // compare cell contents instead.
        return other instanceof Blueprint that && width == that.width && height == that.height
                && length == that.length && palette.equals(that.palette)
                && Arrays.equals(cells, that.cells);
    }

    @Override
    public int hashCode() {
        return 31 * palette.hashCode() + Arrays.hashCode(cells);
    }
}
