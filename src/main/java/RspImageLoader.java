/*
 * Loads an image stored as a packed resource. The extension is swapped for .rsp, and an 8-byte
 * header holding a version tag and the body length is checked. The body is read after a 16-byte
 * gap, every eighth byte from offset 16 is unscrambled, and the fixed header is written into the
 * gap before Image.createImage decodes the whole buffer. The steps pass data through shared
 * fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader {
    private byte[] pngHeader = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52};
    private byte[] buffer;
    private int dataLength;
    private int position = 0;
    private InputStream stream;

    public RspImageLoader() {
    }

    /**
     * Reads four bytes at position as a little-endian int and advances position by 4. Masking with
     * 255 turns each signed byte unsigned, so bytes 0x10, 0x00, 0x00, 0x00 give 16.
     */
    private int readInt() {
        return (this.buffer[this.position++] + 256 & 255) + ((this.buffer[this.position++] + 256 & 255) << 8) + ((this.buffer[this.position++] + 256 & 255) << 16) + ((this.buffer[this.position++] + 256 & 255) << 24);
    }

    public void reset() {
        this.position = 0;
        buffer = null;
        dataLength = 0;
    }

    public Image loadImage(String sourcePath) {
        Image newImage = null;
        String imageName = sourcePath;
        // Cuts at the first dot, so "title.png" becomes "title.rsp", while a name without a dot
        // just gets ".rsp" added.
        int dotIndex = imageName.indexOf(".");
        if (dotIndex > -1) {
            imageName = imageName.substring(0, dotIndex);
        }
        try {
            stream = getClass().getResourceAsStream(new StringBuffer().append(imageName).append(".rsp").toString());
            if (stream == null) {
                System.out.println(new StringBuffer().append(imageName).append(".rsp not exist!").toString());
                return null;
            }
            buffer = new byte[8];
            stream.read(buffer, 0, 8);
            position = 0;
            int versionCheck = readInt();
            // version tag "1.20" stored little-endian
            if (versionCheck != '1' + ('.' << 8) + ('2' << 16) + ('0' << 24)) {
                System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20.");
                stream.close();
                return null;
            }
            // The total includes the 16 header bytes, so a stored body length of 1000 gives a
            // 1016-byte buffer.
            dataLength = 16 + readInt();
            buffer = null;
            buffer = new byte[dataLength];
            // The body lands at offset 16, leaving room for the restored header; readFully reads
            // on until the body is complete.
            new DataInputStream(stream).readFully(buffer, 16, dataLength - 16);
            position = 0;
            stream.close();
        } catch (IOException ioException) {
            System.out.println(new StringBuffer().append("Resource() error:").append(ioException).toString());
        }
        // every 8th byte of the packed data is scrambled
        for (int i = 16; i < dataLength; i += 8) {
            // Subtracts 0xAA, then inverts the bits. A stored 0x00 becomes ~(-170) = 169, kept as
            // byte 0xA9.
            buffer[i] = (byte) (~(buffer[i] - 0xAA));
        }
        // restore the PNG signature and IHDR header
        for (int i = 0; i < 16; i++) {
            buffer[i] = pngHeader[i];
        }
        newImage = Image.createImage(buffer, 0, dataLength);
        // Dropping the buffer lets the packed bytes be collected once the Image exists.
        buffer = null;
        return newImage;
    }
}
