/*
 * Small java.io helpers for bounded reads, synced writes, temporary directories, rename-based
 * moves, and canonical-path containment and symlink checks, plus unsigned 64-bit parsing and
 * comparison. The option constants are plain ints passed as varargs; move is the only method that
 * reads them, and only REPLACE_EXISTING changes its behavior.
 */
package com.priroria.firstmission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.UUID;

final class CompatIO {
    static final int ATOMIC_MOVE=1,REPLACE_EXISTING=2,NOFOLLOW_LINKS=3;

    // Falls back to a single-byte read whenever the stream reports zero bytes read.
    static byte[] readPrefix(InputStream input,int max)throws IOException{
        byte[] buffer=new byte[max];int used=0;
        while(used<max){
            int read=input.read(buffer,used,max-used);
            if(read<0)break;
            if(read!=0){used+=read;continue;}
            // read() blocks until a byte arrives or the stream ends, so a stream that keeps
            // returning 0 cannot make the loop spin.
            int one=input.read();
            if(one<0)break;
            buffer[used++]=(byte)one;
        }
        // The result is shorter than max only when the stream ended first; with max 4 and three
        // bytes left, a 3-byte copy is returned.
        return used==max?buffer:Arrays.copyOf(buffer,used);
    }

    static long parseUnsignedLong(String value,int radix){
        BigInteger parsed=new BigInteger(value,radix);
        // Rejects negatives and anything above 2^64−1. longValue keeps the low 64 bits, so
        // "ffffffffffffffff" in radix 16 returns -1.
        if(parsed.signum()<0||parsed.bitLength()>64)throw new NumberFormatException("Unsigned 64-bit range");
        return parsed.longValue();
    }

    /**
     * Flipping the sign bit maps unsigned order onto signed order: 0 becomes Long.MIN_VALUE and -1
     * (2^64−1) becomes Long.MAX_VALUE.
     */
    static int compareUnsigned(long left,long right){return Long.compare(left^Long.MIN_VALUE,right^Long.MIN_VALUE);}

    static byte[] readAllBytes(File input)throws IOException{
        // The 128 MiB cap is checked once before opening and again while reading, in case the file
        // grows in between.
        final long maxBytes=128L<<20;if(input.length()>maxBytes)throw new IOException("File exceeds read limit");
        try(InputStream stream=new FileInputStream(input);ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[65536];for(int read;(read=stream.read(buffer))!=-1;){if(output.size()+read>maxBytes)throw new IOException("File exceeds read limit");output.write(buffer,0,read);}return output.toByteArray();}
    }

    static void write(File output,byte[]data)throws IOException{
        try(FileOutputStream stream=new FileOutputStream(output)){stream.write(data);stream.getFD().sync();}
    }

    static File createTempDirectory(File parent,String prefix)throws IOException{
        // mkdir fails when the name already exists, so a collision just tries another UUID, up to
        // 32 attempts.
        for(int attempt=0;attempt<32;attempt++){File directory=new File(parent,prefix+UUID.randomUUID());if(directory.mkdir())return directory;}
        throw new IOException("Cannot create temporary directory");
    }

    static void move(File source,File target,int... options)throws IOException{
        boolean replace=false;for(int option:options)if(option==REPLACE_EXISTING)replace=true;
        // Options other than REPLACE_EXISTING have no effect; the move itself is a single
        // renameTo.
        if(!replace&&target.exists())throw new IOException("Destination already exists");
        if(!source.renameTo(target))throw new IOException("Atomic publish failed: "+target.getName());
    }

    static boolean within(File root,File path)throws IOException{
        String parent=root.getCanonicalPath(),child=path.getCanonicalPath();
        // Appending the separator keeps /a/bc from counting as inside /a/b.
        return child.equals(parent)||child.startsWith(parent+File.separator);
    }

    static String relative(File root,File path)throws IOException{
        if(!within(root,path))throw new IOException("Path outside root");
        String parent=root.getCanonicalPath(),child=path.getCanonicalPath();
        // Removes the root path and its following separator.
        return child.equals(parent)?"":child.substring(parent.length()+1);
    }

    static boolean isSymbolicLink(File candidate)throws IOException{
        // With the parent canonicalized, the absolute path keeps a final symlink while the canonical path resolves it.
        File parent=candidate.getAbsoluteFile().getParentFile();if(parent==null)return false;
        File normalizedCandidate=new File(parent.getCanonicalFile(),candidate.getName());
        return !normalizedCandidate.getAbsoluteFile().equals(normalizedCandidate.getCanonicalFile());
    }

    static boolean isDirectory(File candidate,int... options){
        // Symlinked directories, and any path whose check throws, count as not a directory.
        try{return candidate.isDirectory()&&!isSymbolicLink(candidate);}catch(IOException e){return false;}
    }

    static boolean deleteIfExists(File target)throws IOException{
        // A dangling symlink reports exists()==false, but the link check still lets it be deleted.
        if(!target.exists()&&!isSymbolicLink(target))return false;
        if(!target.delete())throw new IOException("Cannot delete file");return true;
    }
}
