/*
 * Loads a firmware image and cuts it for sending: init reads the whole stream and appends one
 * check byte, the XOR of every image byte, then setFileBlockSize splits the result into blocks of
 * that size and each block into chunks of at most 20 bytes. Calls have to go getByFileName, init,
 * setFileBlockSize, then the getters; getNumberOfBytes needs init, and the block getters need
 * setFileBlockSize. Calling setFileBlockSize again rebuilds the blocks and the total chunk count
 * from scratch.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 固件升级文件读取类
 * 升级数据为固件内容加一个校验字节（所有字节的异或），按块分割，每块再按20字节分片发送
 */
public class FileUtils {
    private static final int FILE_CHUNK_SIZE = 20;

    private final InputStream inputStream;
    private byte[] bytes;
    private int fileBlockSize;
    private int totalChunkCount;
    private byte[][][] blocks;

    private FileUtils(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static FileUtils getByFileName(String fileName) throws IOException {
        return new FileUtils(new FileInputStream(fileName));
    }

    /**
     * 读取固件并在末尾加上校验字节
     */
    public void init() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        byte crc = 0;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            for (int i = 0; i < read; i++) {
                // XOR over every byte read: 01 02 04 gives 07, so the XOR of the whole output,
                // check byte included, is 0.
                crc ^= buffer[i];
            }
        }
        // The check byte becomes part of bytes, and so of the last block.
        out.write(crc);
        bytes = out.toByteArray();
    }

    /**
     * 设置块大小并分块
     */
    public void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
        totalChunkCount = 0;
        // Rounds up: 820 bytes in 240-byte blocks gives (820 + 239) / 240 = 4 blocks, the last one
        // 100 bytes.
        blocks = new byte[(bytes.length + fileBlockSize - 1) / fileBlockSize][][];
        for (int i = 0; i < blocks.length; i++) {
            int blockStart = i * fileBlockSize;
            int blockEnd = Math.min(blockStart + fileBlockSize, bytes.length);
            // Chunks in this block, rounded up: a 240-byte block gives 12, the 100-byte last block
            // gives 5.
            int chunks = (blockEnd - blockStart + FILE_CHUNK_SIZE - 1) / FILE_CHUNK_SIZE;
            blocks[i] = new byte[chunks][];
            for (int j = 0; j < chunks; j++) {
                int chunkStart = blockStart + j * FILE_CHUNK_SIZE;
                // Chunks never cross a block end, so a short block can end with a short chunk.
                blocks[i][j] = Arrays.copyOfRange(bytes, chunkStart, Math.min(chunkStart + FILE_CHUNK_SIZE, blockEnd));
            }
            totalChunkCount += chunks;
        }
    }

    public int getFileBlockSize() {
        return fileBlockSize;
    }

    public int getNumberOfBytes() {
        return bytes.length;
    }

    public int getNumberOfBlocks() {
        return blocks.length;
    }

    public byte[][] getBlock(int index) {
        return blocks[index];
    }

    public int getChunksPerBlockCount() {
        // Counts the chunks of a full block only; the last block can have fewer, as
        // getBlock(getNumberOfBlocks() - 1).length shows.
        return (fileBlockSize + FILE_CHUNK_SIZE - 1) / FILE_CHUNK_SIZE;
    }

    public int getTotalChunkCount() {
        return totalChunkCount;
    }

    /**
     * Closes only the input stream; init leaves it open.
     */
    public void close() throws IOException {
        inputStream.close();
    }
}
