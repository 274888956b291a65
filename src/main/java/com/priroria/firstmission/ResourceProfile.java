/*
 * Checks the iwd archive at CHINESE_FONTS, when present under the root, for three gamefonts images
 * with valid headers, returning a message for the first problem found, or null when all pass or
 * the archive is absent.
 */
package com.priroria.firstmission;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ResourceProfile {
    static final String CHINESE_FONTS = "main/localized_chinese_iw15.iwd";

    static boolean chinese(File root) { return new File(root, CHINESE_FONTS).isFile(); }

    static String error(File root) {
        if (!chinese(root)) return null;
        String[] names = { "normal", "small", "extrabig" };
        try (ZipFile archive = new ZipFile(new File(root, CHINESE_FONTS))) {
            for (String name : names) {
                String entryName = "images/gamefonts_pc_" + name + ".iwi";
                ZipEntry entry = archive.getEntry(entryName);
                if (entry == null)
                    return L.t("汉化字库不完整：") + CHINESE_FONTS + L.t(" 中缺少 ") + entryName;
                try (InputStream stream = archive.getInputStream(entry)) {
                    // Reads up to 28 header bytes, looping because one read may return fewer; a
                    // short entry leaves count below 28 and fails the check below.
                    byte[] header = new byte[28];
                    int count = 0;
                    while (count < header.length) {
                        int read = stream.read(header, count, header.length - count);
                        if (read <= 0) break;
                        count += read;
                    }
                    // Little-endian file size stored at offset 12 of the header
                    long recorded = 0;
                    for (int i = 0; i < 4; i++) {
                        recorded |= ((long) (header[12 + i] & 0xff)) << (8 * i);
                    }
                    // A valid header has I, W, i, the byte 6, and a recorded size equal to the
                    // entry's uncompressed size; for example bytes 10 27 00 00 at offset 12 give
                    // 0x2710 = 10000.
                    if (count != header.length || header[0] != 'I' || header[1] != 'W'
                            || header[2] != 'i' || header[3] != 6
                            || recorded != entry.getSize()) {
                        return L.t("汉化字体损坏或格式不匹配：") + entryName
                                + L.t("。请重新导入完整汉化补丁。");
                    }
                }
            }
        } catch (Exception error) {
            return L.t("无法读取汉化字库：") + error.getMessage();
        }
        return null;
    }
}
