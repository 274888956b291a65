/*
 * Fetches, verifies and installs a fixed set of CoD4x zone files and, for a full game install, a
 * companion iwd archive. An asset is skipped when the file on disk already has its expected
 * SHA-256; otherwise it is read through a Source with a 2 MiB cap, hash-checked, and written with
 * fsync into a temporary directory inside the target tree. Only after every needed asset is staged
 * are old files moved into a timestamped backup directory and the staged ones renamed into place,
 * and the temporary directory is emptied and removed on every exit path. Both installers are
 * static synchronized, so they share the class lock and never run at the same time.
 */
package com.priroria.firstmission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Cod4xResources {
    /**
     * Supplies asset bytes by bare file name; PINNED is the network implementation, and callers
     * may pass any other source.
     */
    interface Source { InputStream open(String asset) throws Exception; }
    static final String REVISION="17182c7bf04b859dea5c0db4acdb0b83c28d6dd2";
    static final String IWD="jcod4x_00.iwd";
    static final String IWD_HASH="8188b0bedb08aebbd51aad023ed6bb8a0e9fb996d682ae5c787407bfb66e3733";
    /**
     * FILES and HASHES are parallel: HASHES[i] is the lowercase hex SHA-256 expected for FILES[i].
     */
    static final String[] FILES={"cod4x_patchv2.ff","cod4x_patch.ff","cod4x_ambfix.ff"};
    static final String[] HASHES={"02a834ca1c1278ec9bd2113f402850454f5c39aa787603dc5132cbb114fda01a","e55cd5dfe89833b80ca4b37c0ca6f18c0056fcac9d97eb08003307c55645e71d","a94db0826dbfeca936209bf3b43c2eab6ff6f3480a86ecb9a4e76c766b70eacd"};
    /**
     * Two lowercase hex digits per byte; b&255 stops negative bytes from sign-extending, so byte
     * 0xFF prints as "ff".
     */
    static String sha(byte[]d)throws Exception{StringBuilder s=new StringBuilder();for(byte b:MessageDigest.getInstance("SHA-256").digest(d))s.append(String.format(Locale.ROOT,"%02x",b&255));return s.toString();}
    /**
     * A missing file fails isFile, and a file over 2 MiB fails the length test before it is read
     * or hashed.
     */
    static boolean matches(File f,int i)throws Exception{return f.isFile()&&f.length()<=2097152L&&sha(CompatIO.readAllBytes(f)).equals(HASHES[i]);}
    /**
     * Downloads an asset from the pinned revision; shared by install(File) and the launcher's
     * multiplayer patch install.
     */
    static final Source PINNED=a->{URLConnection c=new URL("https://raw.githubusercontent.com/callofduty4x/CoD4x_Client_pub/"+REVISION+"/assets/cod4x/zone/"+a).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(30000);return c.getInputStream();};
    static void install(File d)throws Exception{install(d,PINNED);}
    static synchronized void install(File d,Source s)throws Exception{
        if(!d.isDirectory()&&!d.mkdirs())throw new IOException(d.toString());
        // Staging sits inside d, so each publish is a rename within the same directory tree.
        File staging=CompatIO.createTempDirectory(d,".cod4x-staging-");
        try{boolean[] changed=new boolean[FILES.length];
            // changed marks each file that was fetched. The size test runs before each write, so
            // 2,097,000 buffered bytes followed by a 1,000-byte chunk is rejected. Any failure in
            // this loop throws before a file in d is touched.
            for(int i=0;i<FILES.length;++i){File f=new File(d,FILES[i]);if(!matches(f,i)){changed[i]=true;ByteArrayOutputStream b=new ByteArrayOutputStream();try(InputStream in=s.open(FILES[i])){byte[]a=new byte[65536];for(int r;(r=in.read(a))!=-1;){if(b.size()+r>2097152)throw new IOException(L.t("COD4x资源过大。"));b.write(a,0,r);}}byte[]m=b.toByteArray();if(!sha(m).equals(HASHES[i]))throw new IOException(L.t("COD4x资源校验失败。"));try(FileOutputStream o=new FileOutputStream(new File(staging,FILES[i]))){o.write(m);o.getFD().sync();}}}
            File backup=new File(d,"cod4x-backup-"+System.currentTimeMillis());
            // The old file must move to backup first because CompatIO.move refuses an existing
            // destination without REPLACE_EXISTING. If publishing fails, only that file's backup
            // is moved back before rethrowing.
            for(int i=0;i<FILES.length;++i)if(changed[i]){File actual=new File(d,FILES[i]);if(actual.exists()){if(!backup.isDirectory()&&!backup.mkdirs())throw new IOException(L.t("无法备份旧COD4x资源：")+FILES[i]);CompatIO.move(actual,new File(backup,FILES[i]),CompatIO.ATOMIC_MOVE);}try{CompatIO.move(new File(staging,FILES[i]),actual,CompatIO.ATOMIC_MOVE);}catch(Exception fatal){File old=new File(backup,FILES[i]);if(old.isFile())CompatIO.move(old,actual,CompatIO.ATOMIC_MOVE);throw fatal;}}
        }finally{File[]left=staging.listFiles();if(left!=null)for(File f:left)f.delete();staging.delete();}
    }

    // Installs the companion iwd and the CoD4x zone files together; if publishing fails, every file already published is rolled back.
    static synchronized void installGame(File game,File cod4x,Source s)throws Exception{
        // Requires both the game's main directory and the cod4x directory to exist already.
        File main=new File(game,"main");if(!main.isDirectory()||!cod4x.isDirectory())throw new IOException(L.t("请先导入正版多人游戏资源。"));
        // Index 0 is the iwd, which goes into main; indexes 1 to 3 are the zone files, which go
        // into cod4x.
        String[]names=new String[]{IWD,FILES[0],FILES[1],FILES[2]};String[]hashes=new String[]{IWD_HASH,HASHES[0],HASHES[1],HASHES[2]};File[]targets=new File[]{new File(main,IWD),new File(cod4x,FILES[0]),new File(cod4x,FILES[1]),new File(cod4x,FILES[2])};
        // The per-index flags record how far each asset got, and the rollback reads them.
        File bundle=CompatIO.createTempDirectory(game,".cod4x-bundle-");File backup=new File(game,"cod4x-backup-"+System.currentTimeMillis());boolean[]written=new boolean[names.length],backedUp=new boolean[names.length],published=new boolean[names.length];
        // A target that exists but is not a regular file, such as a directory, aborts the install.
        // Only the iwd (i==0) also gets its archive contents checked.
        try{for(int i=0;i<names.length;i++){if(targets[i].exists()&&!targets[i].isFile())throw new IOException(L.t("COD4x资源校验失败。"));if(targets[i].isFile()&&targets[i].length()<=2097152&&sha(CompatIO.readAllBytes(targets[i])).equals(hashes[i]))continue;written[i]=true;ByteArrayOutputStream buf=new ByteArrayOutputStream();try(InputStream in=s.open(names[i])){byte[]b=new byte[65536];for(int r;(r=in.read(b))!=-1;){if(buf.size()+r>2097152)throw new IOException(L.t("COD4x资源过大。"));buf.write(b,0,r);}}byte[]data=buf.toByteArray();if(!sha(data).equals(hashes[i]))throw new IOException(L.t("COD4x资源校验失败。"));if(i==0)verifyCompanion(data);try(FileOutputStream o=new FileOutputStream(new File(bundle,names[i]))){o.write(data);o.getFD().sync();}}
            // On a failure at index i, the rollback walks j from i down to 0, deleting each
            // published file and restoring each backup. Rollback errors are attached as
            // suppressed, so the original exception is the one thrown.
            for(int i=0;i<names.length;i++)if(written[i]){try{if(targets[i].exists()&&!targets[i].isFile())throw new IOException(L.t("COD4x资源校验失败。"));if(targets[i].exists()){if(!backup.isDirectory()&&!backup.mkdirs())throw new IOException(L.t("无法备份旧COD4x资源：")+names[i]);CompatIO.move(targets[i],new File(backup,names[i]),CompatIO.ATOMIC_MOVE);backedUp[i]=true;}CompatIO.move(new File(bundle,names[i]),targets[i],CompatIO.ATOMIC_MOVE);published[i]=true;}catch(Exception bad){for(int j=i;j>=0;j--)try{if(published[j])CompatIO.deleteIfExists(targets[j]);if(backedUp[j])CompatIO.move(new File(backup,names[j]),targets[j],CompatIO.ATOMIC_MOVE);}catch(Exception rollback){bad.addSuppressed(rollback);}throw bad;}}
        }finally{File[]left=bundle.listFiles();if(left!=null)for(File f:left)f.delete();bundle.delete();}
    }
    /**
     * Every entry is scanned, and ok reflects the last entry named images/radar_mp.iwi: its first
     * three bytes must be 'I','W','i'. An archive without that entry fails.
     */
    static void verifyCompanion(byte[]data)throws IOException{boolean ok=false;try(ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(data))){for(ZipEntry e;(e=z.getNextEntry())!=null;){if(e.getName().equals("images/radar_mp.iwi")){byte[]h=CompatIO.readPrefix(z,4);ok=h.length==4&&h[0]=='I'&&h[1]=='W'&&h[2]=='i';}z.closeEntry();}}if(!ok)throw new IOException(L.t("COD4x资源校验失败。"));}
}
