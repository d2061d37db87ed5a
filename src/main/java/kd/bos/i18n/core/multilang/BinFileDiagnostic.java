/*
 * Command-line diagnostic that copies the i18n_data.bin entry out of a fixed JAR to a fixed local
 * file, then reads that copy back and walks its header, its first index entries and the start of
 * its string pool. extractBinFromJar must run first because diagnoseBinFile only reads from the
 * output path. Every field is decoded big-endian through one ByteBuffer whose position is set by
 * hand, and nothing is written back or returned.
 */
package kd.bos.i18n.core.multilang;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class BinFileDiagnostic {
    public static void main(String[] args) throws IOException {
        String jarPath = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang\\jar_embedded_form_output\\integ-meta-resource-zh_TW.jar";
        String outputPath = "C:\\temp\\i18n_data.bin";

        // 步骤1：解压出bin文件
        extractBinFromJar(jarPath, outputPath);

        // 步骤2：诊断bin文件结构
        diagnoseBinFile(outputPath);
    }

    // ========== 从JAR包中解压i18n_data.bin ==========
    private static void extractBinFromJar(String jarPath, String outputPath) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            JarEntry entry = jar.getJarEntry("i18n_data.bin");
            // The exception propagates out of main, so the diagnosis step never runs when the
            // entry is missing.
            if (entry == null) throw new IllegalStateException("JAR not i18n_data.bin");

            try (InputStream is = jar.getInputStream(entry);
                 FileOutputStream fos = new FileOutputStream(outputPath)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 only at end of stream and may fill less than the 4 KB buffer, so
                // only bytesRead bytes are written on each pass.
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    // ========== 诊断bin文件结构 ==========
    private static void diagnoseBinFile(String binPath) throws IOException {
        // 1. 读取整个文件到内存
        byte[] data = Files.readAllBytes(Paths.get(binPath));
        ByteBuffer buf = ByteBuffer.wrap(data);
        // The six header reads below consume 4+2+4+4+4+4 = 22 bytes in big-endian order.
        buf.order(ByteOrder.BIG_ENDIAN);

        // 2. 读取头部
        int magic = buf.getInt();          // 魔术字
        short version = buf.getShort();     // 版本号
        int formCount = buf.getInt();       // 表单数量
        int formIndexOffset = buf.getInt(); // 索引偏移
        int dataSize = buf.getInt();        // 数据段大小
        int stringPoolOffset = buf.getInt(); // 字符串池偏移
        System.out.println("magic: " + magic);
        System.out.println("version: " + version);
        System.out.println("formCount: " + formCount);
        System.out.println("formIndexOffset: " + formIndexOffset);
        System.out.println("dataSize: " + dataSize);
        System.out.println("stringPoolOffset: " + stringPoolOffset);

        // 3. 验证魔术字
        if (magic != 1245923662) {
            // Any other value ends the diagnosis, before the index or pool offsets taken from the
            // header are used.
            System.out.println("magic number mismatch, expected 1245923662");
            return;
        }

        // 4. 读取索引表（前3个条目）
        for (int i = 0; i < Math.min(3, formCount); i++) {
            // Entries are taken as 4+2+4+4 bytes each, so with the index at offset 22, entry 2
            // starts at 22 + 2*14 = 50.
            int entryPos = formIndexOffset + i * 14; // 每个条目14字节
            // An entry that would run past the end of the data is skipped, which keeps the getInt
            // calls below from throwing BufferUnderflowException.
            if (entryPos + 14 <= data.length) { // 越界保护
                byte[] entryBytes = new byte[14];
                System.arraycopy(data, entryPos, entryBytes, 0, 14);
                // Positions the shared buffer absolutely, so these reads do not depend on where
                // the header reads left it.
                buf.position(entryPos);

                int formId = buf.getInt();      // 表单ID
                short keyCount = buf.getShort();  // Key数量
                int keysOffset = buf.getInt();    // Key数组偏移
                int valuesOffset = buf.getInt();  // Value数组偏移
                System.out.println("entry " + i + ": formId=" + formId + ", keyCount=" + keyCount
                        + ", keysOffset=" + keysOffset + ", valuesOffset=" + valuesOffset
                        + ", bytes=" + bytesToHex(entryBytes));
            }
        }

        // 5. 读取字符串池（仅前50字节）
        int poolStart = stringPoolOffset;
        // Caps the sample at 50 bytes or whatever remains, so a 30-byte file with the pool at 10
        // yields 20. An out-of-range offset can make this negative or too large, which is why the
        // copy sits behind the bounds check below.
        int poolSize = Math.min(50, data.length - poolStart); // 安全读取
        if (poolStart >= 0 && poolStart < data.length) {
            byte[] poolPrefix = new byte[poolSize];
            System.arraycopy(data, poolStart, poolPrefix, 0, poolSize);
            System.out.println("pool start: " + bytesToHex(poolPrefix));
        }
    }

    // ========== 辅助方法：字节转十六进制 ==========
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits and a space, and trim then drops the
            // final space, so {0x0A, 0xFF} gives "0A FF".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
