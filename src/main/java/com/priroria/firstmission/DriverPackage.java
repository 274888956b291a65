/*
 * Installs a driver package read from a stream and returns a directory id derived from the SHA-256
 * of the archive bytes. The stream is copied into a scratch directory under the install root with
 * a size cap, checked for a ZIP signature, and its central directory is validated. Then each entry
 * is extracted with path, size and CRC checks. The single metadata root found is checked for a
 * valid library name, minimum API, an AArch64 ELF shared object and no glibc dependencies, then
 * moved into place under a thread lock and a file lock. Any failure surfaces as an ImportException
 * whose code names the failing phase, and the scratch directory is removed in every outcome.
 */
package com.priroria.firstmission;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class DriverPackage {

    /**
     * Byte caps: 64 MiB for the copied archive, 64 MiB for any one extracted entry and 128 MiB for
     * all extracted entries together.
     */
    static final long COPY_LIMIT = 64L << 20;
    static final long FILE_LIMIT = 64L << 20;
    static final long TOTAL_LIMIT = 128L << 20;

    /**
     * Only an ImportException passed directly yields its own code; any other throwable, including
     * one that merely wraps an ImportException, maps to the generic install code.
     */
    static String failureCode(final Throwable error) {
        if (error instanceof ImportException) {
            return ((ImportException) error).code;
        }
        return "DRIVER_IMPORT_INSTALL_FAILED";
    }

    /**
     * Returns "driver-" followed by 64 hex digits. The stream is closed by the copy step, and
     * androidApi is compared against the package's minApi.
     */
    static String install(
            final InputStream input,
            final File root,
            final int androidApi
    ) throws Exception {
        if (input == null) throw error("DRIVER_IMPORT_URI_OPEN_FAILED", "无法读取驱动文件。");
        File temp = null;
        // Tracks the current phase so that a foreign exception is rethrown under that phase's
        // code; for example, a missing libraryName throws from getString while stage is
        // LAYOUT_INVALID, so it surfaces as DRIVER_IMPORT_LAYOUT_INVALID.
        String stage = "DRIVER_IMPORT_INSTALL_FAILED";
        try {
            File parent = root.getCanonicalFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw error("DRIVER_IMPORT_INSTALL_FAILED", "无法创建驱动目录。");
            }
            // The scratch directory sits inside the install root, so the final move of the driver
            // stays within one directory tree.
            temp = CompatIO.createTempDirectory(parent, ".driver-")
                .getCanonicalFile();
            File archive = new File(temp, "driver.zip");
            File payload = new File(temp, "payload");
            stage = "DRIVER_IMPORT_COPY_FAILED";
            // This digest covers only the raw archive bytes and later names the install directory,
            // so importing the same archive twice yields the same id.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0L;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream source = input;
                 FileOutputStream output = new FileOutputStream(archive)) {
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Checked once per 64 KiB chunk. The InterruptedIOException is not an
                    // ImportException, so it is reported as DRIVER_IMPORT_COPY_FAILED.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    copied += read;
                    // The cap is tested before the chunk is written, so the file on disk never
                    // exceeds it: exactly 64 MiB passes, and one byte more fails.
                    if (copied > COPY_LIMIT) {
                        throw error("DRIVER_IMPORT_SIZE_LIMIT", "驱动包大小超过限制。");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            if (copied == 0L) {
                throw error("DRIVER_IMPORT_FILE_EMPTY", "驱动文件为空。");
            }
            stage = "DRIVER_IMPORT_NOT_ZIP";
            try (RandomAccessFile magic = new RandomAccessFile(archive, "r")) {
                // Reads the first four bytes big-endian and reverses them into the little-endian
                // unsigned value ZIP uses; files shorter than four bytes get 0 and fail. Only a
                // local file header or an end-of-central-directory record (an empty archive) is
                // accepted here.
                long n = magic.length() < 4L
                    ? 0L : (Integer.reverseBytes(magic.readInt()) & 0xffffffffL);
                if (n != 0x04034b50L && n != 0x06054b50L) {
                    throw error("DRIVER_IMPORT_NOT_ZIP", "所选文件不是有效的ZIP驱动包。");
                }
            }
            stage = "DRIVER_IMPORT_ZIP_CORRUPT";
            validateCentralDirectory(archive);
            if (!payload.mkdir()) {
                throw error("DRIVER_IMPORT_INSTALL_FAILED", "无法创建驱动目录。");
            }
            long total = 0L;
            int count = 0;
            // Holds canonical output paths, so two names that resolve to the same file, such as
            // "a/b" and "a/./b", are rejected as duplicates.
            Set<File> seen = new HashSet<>();
            try (ZipFile zip = new ZipFile(archive)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Mirrors the 128-entry cap already enforced on the central directory count.
                    if (++count > 128) {
                        throw error("DRIVER_IMPORT_SIZE_LIMIT", "驱动包文件过多。");
                    }
                    String name = entry.getName();
                    // Backslashes, leading slashes, colons and any ".." segment are rejected from
                    // the raw name before anything touches the file system.
                    if (name.indexOf('\\') >= 0 || name.startsWith("/")
                            || name.indexOf(':') >= 0
                            || Arrays.asList(name.split("/")).contains("..")) {
                        throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包路径无效。");
                    }
                    // Canonicalizing resolves "." segments and existing links. A file entry named
                    // "." resolves to payload itself and is refused, and only directory entries
                    // may map onto payload.
                    File output = new File(payload, name).getCanonicalFile();
                    if (!CompatIO.within(payload, output)
                            || (!entry.isDirectory()
                                && output.equals(payload))
                            || !seen.add(output)) {
                        throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包路径重复或越界。");
                    }
                    if (entry.isDirectory()) {
                        if (!output.isDirectory() && !output.mkdirs()) {
                            throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包路径重复或越界。");
                        }
                        continue;
                    }
                    // getSize is -1 when the size is unknown; a known size is required because it
                    // is compared against the extracted byte count below.
                    if (entry.getSize() < 0L
                            || entry.getSize() > FILE_LIMIT) {
                        throw error("DRIVER_IMPORT_SIZE_LIMIT", "驱动包大小超过限制。");
                    }
                    // Parent directories are created for files whose directory entries are absent
                    // or appear later in the archive.
                    if (!output.getParentFile().isDirectory()
                            && !output.getParentFile().mkdirs()) {
                        throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包路径重复或越界。");
                    }
                    long entryBytes = 0L;
                    CRC32 crc = new CRC32();
                    try (InputStream entryInput = zip.getInputStream(entry);
                         FileOutputStream entryOutput
                             = new FileOutputStream(output)) {
                        int read;
                        while ((read = entryInput.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            entryBytes += read;
                            total += read;
                            // Both caps are tested before the chunk is written; total accumulates
                            // across all entries, so two 64 MiB entries fill the 128 MiB budget
                            // and any further byte fails.
                            if (entryBytes > FILE_LIMIT
                                    || total > TOTAL_LIMIT) {
                                throw error("DRIVER_IMPORT_SIZE_LIMIT", "驱动包大小超过限制。");
                            }
                            crc.update(buffer, 0, read);
                            entryOutput.write(buffer, 0, read);
                        }
                        entryOutput.getFD().sync();
                    }
                    // The byte count and CRC must both match the recorded values, which catches
                    // truncated or altered entry data.
                    if (entryBytes != entry.getSize()
                            || crc.getValue() != entry.getCrc()) {
                        throw error("DRIVER_IMPORT_ZIP_CORRUPT",
                            "驱动ZIP损坏或读取不完整。");
                    }
                }
            }
            stage = "DRIVER_IMPORT_LAYOUT_INVALID";
            ArrayList<File> roots = new ArrayList<>();
            // Searches payload and up to two levels below it; exactly one directory holding
            // meta.json or metadata.json must be found.
            findRoots(payload, 0, roots);
            if (roots.size() != 1) {
                throw error("DRIVER_IMPORT_LAYOUT_INVALID", "驱动包目录结构不支持或存在多个驱动。");
            }
            File driver = roots.get(0);
            // meta.json takes precedence when both files exist.
            File metadataFile = new File(driver, "meta.json");
            if (!metadataFile.isFile()) {
                metadataFile = new File(driver, "metadata.json");
            }
            // Caps the metadata at 64 KiB before it is read wholly into memory.
            if (metadataFile.length() > 64L * 1024L) {
                throw error("DRIVER_IMPORT_LAYOUT_INVALID",
                    "驱动包目录结构不支持或存在多个驱动。");
            }
            JSONObject metadata = new JSONObject(new String(
                CompatIO.readAllBytes(metadataFile), StandardCharsets.UTF_8));
            String library = metadata.getString("libraryName");
            // The pattern allows no slash, so the library must be a plain file name directly
            // inside the driver directory.
            if (!library.matches("[A-Za-z0-9_.-]+\\.so")) {
                throw error("DRIVER_IMPORT_LAYOUT_INVALID", "驱动库名称无效。");
            }
            // A package without minApi defaults to 0 and passes on every API level.
            if (metadata.optInt("minApi", 0) > androidApi) {
                throw error("DRIVER_IMPORT_API_UNSUPPORTED", "此驱动需要更高的Android版本。");
            }
            File selected = new File(driver, library);
            if (!selected.isFile()) {
                throw error("DRIVER_IMPORT_LIBRARY_MISSING", "驱动包缺少所需的驱动库。");
            }
            stage = "DRIVER_IMPORT_ABI_UNSUPPORTED";
            byte[] header = new byte[20];
            // 64 bytes is the ELF64 header size, which also covers the header fields
            // requireAndroidBionic reads at offsets up to 57.
            if (selected.length() < 64L) {
                throw error("DRIVER_IMPORT_ABI_UNSUPPORTED", "请选择Android ARM64驱动。");
            }
            try (DataInputStream data
                     = new DataInputStream(new FileInputStream(selected))) {
                data.readFully(header);
            }
            // ELF magic, 64-bit, little endian, ET_DYN, machine 183 (AArch64)
            if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L'
                    || header[3] != 'F' || header[4] != 2 || header[5] != 1
                    || header[16] != 3 || header[17] != 0
                    || (header[18] & 0xff) != 183 || header[19] != 0) {
                throw error("DRIVER_IMPORT_ABI_UNSUPPORTED", "请选择Android ARM64驱动。");
            }
            requireAndroidBionic(selected);
            stage = "DRIVER_IMPORT_INSTALL_FAILED";
            // These names are reserved for files written below, so a package that ships them is
            // rejected rather than having them overwritten.
            if (new File(driver, "selected-library.txt").exists()
                    || new File(driver, "display-name.txt").exists()) {
                throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包路径重复或越界。");
            }
            CompatIO.write(new File(driver, "selected-library.txt"),
                library.getBytes(StandardCharsets.UTF_8));
            // The version falls back through version, packageVersion and driverVersion; for
            // example name "Foo" with only packageVersion "1.0" gives "Foo 1.0", and with no
            // fields set the result is "Android Vulkan " with a trailing space.
            String display = metadata.optString("name", "Android Vulkan") + " "
                + metadata.optString("version", metadata.optString("packageVersion",
                    metadata.optString("driverVersion", "")));
            CompatIO.write(new File(driver, "display-name.txt"),
                display.getBytes(StandardCharsets.UTF_8));
            JSONObject installInfo = new JSONObject();
            installInfo.put("importedAt", System.currentTimeMillis());
            installInfo.put("abi", "arm64-v8a");
            installInfo.put("librarySha256", fileDigest(selected));
            CompatIO.write(new File(driver, "install-info.json"),
                installInfo.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest.digest()) {
                hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            String id = "driver-" + hash;
            File target = new File(parent, id);
            // synchronized serializes threads in this JVM, which matters because FileLock throws
            // when the same JVM already holds an overlapping lock; the file lock itself serializes
            // separate processes.
            synchronized (DriverPackage.class) {
                try (RandomAccessFile lockFile = new RandomAccessFile(
                         new File(parent, ".install.lock"), "rw");
                     FileLock lock = lockFile.getChannel().lock()) {
                    // An existing target that selected the same library is treated as already
                    // installed and its id is returned; the fresh extraction is then discarded
                    // with the scratch directory.
                    if (!target.exists()) {
                        CompatIO.move(driver, target, CompatIO.ATOMIC_MOVE);
                    } else if (target.isDirectory()
                                   && library(target).equals(library)) {
                        return id;
                    } else {
                        throw error("DRIVER_IMPORT_INSTALL_FAILED", "驱动安装失败。");
                    }
                }
            }
            return id;
        } catch (final ImportException exception) {
            throw exception;
        } catch (final Exception exception) {
            String message = stage.equals("DRIVER_IMPORT_COPY_FAILED")
                ? "驱动文件复制失败。"
                : stage.equals("DRIVER_IMPORT_ZIP_CORRUPT")
                ? "驱动ZIP损坏或读取不完整。"
                : stage.equals("DRIVER_IMPORT_ABI_UNSUPPORTED")
                ? "请选择Android ARM64驱动。"
                : stage.equals("DRIVER_IMPORT_LAYOUT_INVALID")
                ? "驱动包目录结构不支持或存在多个驱动。"
                : "驱动安装失败。";
            throw new ImportException(stage, message, exception);
        } finally {
            // On success the driver directory has already been moved out, so only the leftover
            // archive and payload are removed.
            if (temp != null) remove(temp);
        }
    }

    /**
     * Adds the directory itself and then recurses, so a metadata file at two nesting levels yields
     * two roots and install rejects the package. The depth cutoff stops at two levels below the
     * starting directory.
     */
    static void findRoots(
            final File directory,
            final int depth,
            final ArrayList<File> roots
    ) {
        if (new File(directory, "meta.json").isFile()
                || new File(directory, "metadata.json").isFile()) {
            roots.add(directory);
        }
        if (depth >= 2) return;
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) findRoots(child, depth + 1, roots);
        }
    }

    // Checks the end-of-central-directory record and every central directory entry
    static void validateCentralDirectory(final File archive)
            throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
            long length = input.length();
            // The end record is 22 bytes followed by a comment of at most 65535 bytes, so only
            // that tail has to be searched.
            int tail = (int) Math.min(length, 22L + 65535L);
            byte[] bytes = new byte[tail];
            input.seek(length - tail);
            input.readFully(bytes);
            int position = -1;
            // Scans backwards, accepting a signature only when its comment length reaches exactly
            // the end of the file; with no comment, the match is at tail - 22.
            for (int i = tail - 22; i >= 0; i--) {
                if (u32(bytes, i) == 0x06054b50L
                        && i + 22 + u16(bytes, i + 20) == tail) {
                    position = i;
                    break;
                }
            }
            if (position < 0) {
                throw error("DRIVER_IMPORT_ZIP_CORRUPT", "驱动ZIP损坏或读取不完整。");
            }
            input.seek((length - tail) + position);
            byte[] eocd = new byte[22];
            input.readFully(eocd);
            int entries = u16(eocd, 10);
            long centralSize = u32(eocd, 12);
            long centralOffset = u32(eocd, 16);
            // Disk numbers must be 0 and the per-disk count must equal the total; the all-ones
            // values are ZIP64 markers, which are refused.
            if (u16(eocd, 4) != 0 || u16(eocd, 6) != 0
                    || u16(eocd, 8) != entries
                    || entries == 0xffff || centralSize == 0xffffffffL
                    || centralOffset == 0xffffffffL) {
                throw error("DRIVER_IMPORT_LAYOUT_INVALID", "驱动包目录结构不支持或存在多个驱动。");
            }
            if (entries > 128) {
                throw error("DRIVER_IMPORT_SIZE_LIMIT", "驱动包文件过多。");
            }
            long centralEnd = centralOffset + centralSize;
            // The central directory must end exactly where the end record begins, so no bytes may
            // lie between them.
            if (centralEnd != length - tail + position) {
                throw error("DRIVER_IMPORT_ZIP_CORRUPT", "驱动ZIP损坏或读取不完整。");
            }
            input.seek(centralOffset);
            for (int i = 0; i < entries; i++) {
                byte[] header = new byte[46];
                input.readFully(header);
                if (u32(header, 0) != 0x02014b50L) {
                    throw error("DRIVER_IMPORT_ZIP_CORRUPT", "驱动ZIP损坏或读取不完整。");
                }
                // The high 16 bits of the external attributes carry the Unix mode; only regular
                // files, directories or no mode pass, so links and device entries are refused, as
                // is general-purpose flag bit 0 (encryption).
                int unixMode = (int) (u32(header, 38) >>> 16) & 0xf000;
                if ((u16(header, 8) & 1) != 0
                        || (unixMode != 0 && unixMode != 0x8000
                                && unixMode != 0x4000)) {
                    throw error("DRIVER_IMPORT_ZIP_UNSAFE", "驱动包含不支持的链接或文件类型。");
                }
                // Each header is 46 fixed bytes followed by the name, extra field and comment,
                // whose lengths sit at offsets 28, 30 and 32.
                long next = input.getFilePointer()
                    + u16(header, 28)
                    + u16(header, 30)
                    + u16(header, 32);
                if (next > centralEnd) {
                    throw error("DRIVER_IMPORT_ZIP_CORRUPT", "驱动ZIP损坏或读取不完整。");
                }
                input.seek(next);
            }
            // The walk must consume exactly centralSize bytes, so a recorded entry count that
            // understates the headers present is caught here.
            if (input.getFilePointer() != centralEnd) {
                throw error("DRIVER_IMPORT_ZIP_CORRUPT", "驱动ZIP损坏或读取不完整。");
            }
        }
    }

    /**
     * Little-endian reads: bytes 0x50 0x4b give 0x4b50.
     */
    static int u16(final byte[] value, final int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    static long u32(final byte[] value, final int offset) {
        return u16(value, offset)
            | ((long) u16(value, offset + 2) << 16);
    }

    /**
     * Children are deleted before their directory, and delete failures are ignored.
     */
    static void remove(final File file) {
        if (CompatIO.isDirectory(file, CompatIO.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) remove(child);
            }
        }
        file.delete();
    }

    /**
     * Returns the whole file as the library name; install compares it by exact equality.
     */
    static String library(final File driver) throws IOException {
        return new String(CompatIO.readAllBytes(
            new File(driver, "selected-library.txt")), StandardCharsets.UTF_8);
    }

    /**
     * Hex SHA-256 of the extracted library, stored in install-info.json.
     */
    static String fileDigest(final File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    // Rejects libraries whose DT_NEEDED entries point at desktop glibc
    static void requireAndroidBionic(final File driver) throws Exception {
        byte[] elf = CompatIO.readAllBytes(driver);
        ByteBuffer read = ByteBuffer.wrap(elf).order(ByteOrder.LITTLE_ENDIAN);
        // ELF64 header fields: program header table offset at 32, entry size at 54 and entry count
        // at 56.
        long phOffset = read.getLong(32);
        int phSize = read.getShort(54) & 0xffff;
        int phCount = read.getShort(56) & 0xffff;
        if (phCount == 0) return;
        if (phSize < 56 || phCount > 128
                || phOffset < 0 || phOffset + (long) phCount * phSize > elf.length) {
            throw error("DRIVER_IMPORT_ABI_UNSUPPORTED", "驱动ELF段表无效。");
        }
        long dynamicOffset = 0L;
        long dynamicSize = 0L;
        for (int i = 0; i < phCount; i++) {
            int offset = (int) (phOffset + (long) i * phSize);
            // Type 2 is the dynamic segment; its file offset is at +8 and its size at +32. If
            // several are present, the last one wins.
            if (read.getInt(offset) == 2) {
                dynamicOffset = read.getLong(offset + 8);
                dynamicSize = read.getLong(offset + 32);
            }
        }
        // A library with no dynamic segment has no DT_NEEDED entries and passes.
        if (dynamicOffset == 0L) return;
        if (dynamicOffset < 0 || dynamicSize < 0
                || dynamicOffset + dynamicSize > elf.length
                || dynamicSize > 64 * 1024) {
            throw error("DRIVER_IMPORT_ABI_UNSUPPORTED", "驱动ELF动态表无效。");
        }
        long stringTable = 0L;
        ArrayList<Long> neededNames = new ArrayList<>();
        // Dynamic entries are 16-byte tag/value pairs ending at tag 0; tag 5 gives the string
        // table address and tag 1 the string offset of each needed library.
        for (long cursor = dynamicOffset;
                cursor + 16L <= dynamicOffset + dynamicSize; cursor += 16L) {
            int offset = (int) cursor;
            long tag = read.getLong(offset);
            long value = read.getLong(offset + 8);
            if (tag == 0L) break;
            if (tag == 5L) stringTable = value;
            if (tag == 1L) neededNames.add(value);
        }
        long delta = -1L;
        // The string table address is converted to a file offset through the type 1 (load) segment
        // that contains it: segment offset plus the address's distance from the segment start.
        for (int i = 0; i < phCount; i++) {
            int offset = (int) (phOffset + (long) i * phSize);
            long virtual = read.getLong(offset + 16);
            long memory = read.getLong(offset + 32);
            if (read.getInt(offset) == 1 && stringTable >= virtual
                    && stringTable - virtual < memory) {
                delta = read.getLong(offset + 8) + stringTable - virtual;
            }
        }
        for (Long nameOffset : neededNames) {
            long absolute = nameOffset + delta;
            // delta stays -1 when no load segment contains the string table, so any needed entry
            // then fails.
            if (delta < 0 || absolute < 0 || absolute >= elf.length) {
                throw error("DRIVER_IMPORT_ABI_UNSUPPORTED", "驱动ELF依赖表无效。");
            }
            int start = (int) absolute;
            int end = start;
            // Names stop at the first NUL, at 256 bytes or at the end of the file.
            while (end < elf.length && elf[end] != 0
                    && end - absolute < 256) end++;
            String name = new String(elf, start, end - start, StandardCharsets.US_ASCII);
            if (name.equals("libc.so.6") || name.equals("libm.so.6")
                    || name.startsWith("ld-linux")
                    || name.equals("libpthread.so.0")) {
                throw error("DRIVER_IMPORT_ABI_UNSUPPORTED",
                    "不支持桌面Linux驱动，请使用Android Bionic驱动包。");
            }
        }
    }
    /**
     * Patches the array in place and returns it. The first NUL-terminated "libvulkan.so" is zeroed
     * across all 13 bytes and overwritten with the 11 bytes of "libc4vk.so" and its NUL, leaving
     * two trailing zeros. The index skips past each match, so matches never overlap, and anything
     * other than exactly one match throws.
     */
    static byte[] bindAngle(byte[] bytes) throws IOException {
        byte[] source = "libvulkan.so\0".getBytes(StandardCharsets.US_ASCII);
        byte[] target = "libc4vk.so\0".getBytes(StandardCharsets.US_ASCII);
        int matches = 0;
        for (int index = 0; index <= bytes.length - source.length; index++) {
            int offset = 0;
            while (offset < source.length && bytes[index + offset] == source[offset]) {
                offset++;
            }
            if (offset != source.length) continue;
            Arrays.fill(bytes, index, index + source.length, (byte) 0);
            System.arraycopy(target, 0, bytes, index, target.length);
            matches++;
            index += source.length - 1;
        }
        if (matches != 1) {
            throw new IOException(L.t("ANGLE驱动绑定失败。"));
        }
        return bytes;
    }
    /**
     * Carries a machine-readable code beside the message; the message ends with the code in
     * brackets, for example "... [DRIVER_IMPORT_FILE_EMPTY]".
     */
    static final class ImportException extends IOException {
        final String code;
        
        ImportException(
                final String code,
                final String message,
                final Throwable cause
        ) {
            super(L.t(message) + " [" + code + "]", cause);
            this.code = code;
        }
    }

    /**
     * Builds the exception without a cause for the caller to throw.
     */
    static ImportException error(
            final String code,
            final String message
    ) {
        return new ImportException(code, message, null);
    }
}
