/*
 * Loads control images from a file that is either one PNG, used as the default image, or a zip of
 * root-level PNGs named default, stick, knob or a number. image looks up a control's key by name,
 * mapping -1 to stick and falling back to default. read enforces entry-count and total-size limits
 * while streaming, readAll caps each image's bytes, and decode checks type and dimensions and
 * downsamples before building the Bitmap.
 */
package com.priroria.firstmission;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ControlStyle {
    final HashMap<String, Bitmap> images = new HashMap<>();

    Bitmap image(int key) {
        // A missing key falls back to default; if that is also absent, the result is null.
        Bitmap result = images.get(key == -1 ? "stick" : Integer.toString(key));
        return result != null ? result : images.get("default");
    }

    Bitmap knob() { return images.get("knob"); }

    static ControlStyle read(File file) throws IOException {
        ControlStyle style = new ControlStyle();
        // A path that is not a file yields an empty style rather than an error.
        if (!file.isFile()) return style;
        if (file.length() > 16 * 1024 * 1024L)
            throw new IOException(L.t("样式文件超过16MB。"));
        try (InputStream raw = new BufferedInputStream(new FileInputStream(file))) {
            // Peeks at the first two bytes and rewinds, so the chosen reader still sees the whole
            // stream.
            raw.mark(8);
            int first = raw.read(), second = raw.read();
            raw.reset();
            // A plain PNG file becomes the default image; anything else is read as a zip package
            if (first == 0x89 && second == 'P') {
                style.images.put("default", decode(readAll(raw, 2 * 1024 * 1024)));
                return style;
            }
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                // entries also counts directories, so the limit of 48 covers them. bytes adds up
                // decompressed sizes, with each entry already capped at 2 MB.
                int entries = 0, bytes = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    if (++entries > 48) throw new IOException(L.t("样式包文件过多。"));
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (!name.matches("(default|stick|knob|[0-9]{1,4})\\.png"))
                        throw new IOException(L.t("只允许根目录 PNG：default、stick、knob 或按键编号。"));
                    byte[] data = readAll(zip, 2 * 1024 * 1024);
                    bytes += data.length;
                    if (bytes > 16 * 1024 * 1024)
                        throw new IOException(L.t("样式解压后过大。"));
                    // Strips ".png" to get the lookup key; for example, "1010.png" becomes "1010".
                    String key = name.substring(0, name.length() - 4);
                    if (style.images.containsKey(key))
                        throw new IOException(L.t("样式包有重复图片。"));
                    style.images.put(key, decode(data));
                }
            }
        }
        // A zip containing only directories arrives here with no images.
        if (style.images.isEmpty()) throw new IOException(L.t("未找到有效PNG图片。"));
        return style;
    }

    static byte[] readAll(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Checked before writing, so the output never goes past max; an input of exactly max
            // bytes passes.
            if (output.size() + count > max)
                throw new IOException(L.t("图片或样式包超过大小限制。"));
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the header, to check type and size.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (!"image/png".equals(bounds.outMimeType) || bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2048 || bounds.outHeight > 2048)
            throw new IOException(L.t("请使用不超过2048×2048的PNG。"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Downsample until both sides fit within 512 pixels
        while (bounds.outWidth / options.inSampleSize > 512 || bounds.outHeight / options.inSampleSize > 512) {
            if (options.inSampleSize < 1) options.inSampleSize = 1;
            options.inSampleSize *= 2;
        }
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (result == null) throw new IOException(L.t("PNG解码失败。"));
        return result;
    }
}
