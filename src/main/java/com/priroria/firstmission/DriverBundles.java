/*
 * Installs GPU driver ZIPs from a user stream or from bundled assets into filesDir/gpu-drivers.
 * Each package is first staged to a temporary file, then hashed. It is then installed through
 * DriverPackage.install, either directly or after a bare Turnip library is wrapped in a generated
 * meta.json. Packages matched to a catalog entry get a catalog-match.json record written next to
 * the installed library. Staged files are deleted in finally blocks whether installation succeeds
 * or throws.
 */
package com.priroria.firstmission;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverBundles {
    static String importAny(MainActivity activity,InputStream stream)throws Exception{
        File temporary=File.createTempFile("driver-import-",".zip",activity.getFilesDir());
        try{
            try(FileOutputStream output=new FileOutputStream(temporary)){
                byte[] buffer=new byte[65536];long copied=0;
                // Stops once more than 64 MiB (67,108,864 bytes) have been read, before the
                // oversized chunk is written.
                for(int read;(read=stream.read(buffer))!=-1;){copied+=read;if(copied>64L*1024L*1024L)throw DriverPackage.error("DRIVER_IMPORT_SIZE_LIMIT","驱动包大小超过限制。");output.write(buffer,0,read);}
                // Forces the copied bytes to storage before the file is hashed and reread.
                output.getFD().sync();
            }
            String digest=DriverRegistry.digest(temporary);JSONArray entries=manifest(activity).getJSONArray("entries");
            // The first catalog entry with an equal digest takes the verified path; with no match
            // the file is installed as a plain package without a catalog record.
            for(int index=0;index<entries.length();index++){JSONObject entry=entries.getJSONObject(index);if(digest.equals(entry.optString("sha256")))return installVerified(temporary,entry,activity.getFilesDir(),Build.VERSION.SDK_INT);}
            try(InputStream input=new FileInputStream(temporary)){return DriverPackage.install(input,new File(activity.getFilesDir(),"gpu-drivers"),Build.VERSION.SDK_INT);}
        }finally{temporary.delete();}
    }

    static JSONObject manifest(MainActivity activity)throws Exception{
        // The catalog is read through DriverCatalog.read with a 256 KiB cap.
        try(InputStream input=activity.getAssets().open("drivers/catalog-v2.json")){return new JSONObject(new String(DriverCatalog.read(input,256*1024),StandardCharsets.UTF_8));}
    }

    static String install(MainActivity activity,JSONObject entry)throws Exception{
        File staged=File.createTempFile("driver-bundled-",".zip",activity.getFilesDir());
        try{
            // Assets are copied out because installVerified needs a random-access ZipFile.
            try(InputStream input=activity.getAssets().open("drivers/packages/"+entry.getString("asset"));FileOutputStream output=new FileOutputStream(staged)){byte[] b=new byte[65536];for(int n;(n=input.read(b))!=-1;)output.write(b,0,n);output.getFD().sync();}
            if(!DriverRegistry.digest(staged).equals(entry.getString("sha256")))throw new IOException("Bundled package SHA-256 mismatch");
            return installVerified(staged,entry,activity.getFilesDir(),Build.VERSION.SDK_INT);
        }finally{staged.delete();}
    }

    /**
     * Synchronized on the class, so only one verified install runs at a time. The digest is
     * checked again here because callers pass files they have already staged.
     */
    static synchronized String installVerified(File source,JSONObject entry,File filesDir,int sdk)throws Exception{
        if(!DriverRegistry.digest(source).equals(entry.getString("sha256")))throw new IOException("Package SHA-256 mismatch");
        boolean adpkg=false;int files=0;
        try(ZipFile zip=new ZipFile(source)){
            // The scan rejects the 129th entry and any name that is absolute, holds a backslash or
            // contains "../". A package counts as adpkg if any entry name ends in meta.json or
            // metadata.json.
            for(Enumeration<? extends ZipEntry> all=zip.entries();all.hasMoreElements();){String name=all.nextElement().getName();if(++files>128)throw new IOException("Too many driver files");if(name.startsWith("/")||name.contains("\\")||name.contains("../"))throw new IOException("Unsafe driver ZIP");adpkg|=name.endsWith("meta.json")||name.endsWith("metadata.json");}
            if(adpkg){
                // The whole source file is streamed again to DriverPackage.install while the
                // ZipFile stays open.
                String directory;try(InputStream input=new FileInputStream(source))
                {directory=DriverPackage.install(input,new File(filesDir,"gpu-drivers"),sdk);}
                DriverBundles.annotate(new File(new File(filesDir,"gpu-drivers"),directory),entry);
                return directory;
            }
            // Upstream Turnip releases ship only the library; wrap it with generated metadata.
            String library=entry.optString("libraryName"),repository=entry.optString("source");
            // Without metadata, only this repository with libvulkan_freedreno.so at the ZIP root
            // is accepted.
            if(!repository.equals("nihui/mesa-turnip-android-driver")||!library.equals("libvulkan_freedreno.so")||zip.getEntry(library)==null)throw new IOException("Upstream package needs explicit Android metadata");
            byte[] module;try(InputStream input=zip.getInputStream(zip.getEntry(library))){module=DriverCatalog.read(input,64L*1024L*1024L);}
            // Generated metadata applies a minApi floor of 26 and records the upstream ZIP digest
            // and the release tag.
            JSONObject meta=new JSONObject();meta.put("name",entry.getString("name"));meta.put("minApi",Math.max(26,entry.optInt("minApi",26)));meta.put("libraryName",library);meta.put("backend","turnip");meta.put("abi","arm64-v8a");meta.put("source",repository);meta.put("packageVersion",entry.optString("tag"));meta.put("upstreamZipSha256",entry.getString("sha256"));
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            // Fixed zero timestamps keep the rebuilt archive byte-identical for the same library;
            // meta.json is written before the library.
            try(ZipOutputStream packed=new ZipOutputStream(output)){ZipEntry item=new ZipEntry("meta.json");item.setTime(0);packed.putNextEntry(item);packed.write(meta.toString().getBytes(StandardCharsets.UTF_8));packed.closeEntry();item=new ZipEntry(library);item.setTime(0);packed.putNextEntry(item);packed.write(module);packed.closeEntry();}
            String directory;try(InputStream input=new ByteArrayInputStream(output.toByteArray()))
            {directory=DriverPackage.install(input,new File(filesDir,"gpu-drivers"),sdk);}
            DriverBundles.annotate(new File(new File(filesDir,"gpu-drivers"),directory),entry);
            return directory;
        }
    }

    /**
     * Saves the normalized entry plus the installed library's digest to a temporary file, then
     * moves it over catalog-match.json with replace-existing and atomic-move options, so readers
     * see either the old record or the complete new one.
     */
    static void annotate(File directory,JSONObject entry)throws Exception{JSONObject normalized=DriverAutoPolicy.normalized(entry);normalized.put("matchedLibrarySha256",DriverRegistry.digest(new File(directory,DriverPackage.library(directory))));File temporary=new File(directory,"catalog-match.tmp");CompatIO.write(temporary,normalized.toString(2).getBytes(StandardCharsets.UTF_8));CompatIO.move(temporary,new File(directory,"catalog-match.json"),CompatIO.REPLACE_EXISTING,CompatIO.ATOMIC_MOVE);}
}
