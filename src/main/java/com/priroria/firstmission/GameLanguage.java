/*
 * Maps game language ids to the game's own language numbers and picks the zone folder to load. IDS
 * and NATIVE are parallel arrays, so index() gives the position used in both, falling back to 0
 * (auto) for unknown ids.
 */
package com.priroria.firstmission;

import java.io.File;

final class GameLanguage {
    static final String[] IDS={"auto","chinese","taiwanese","english","russian","japanese"};
    static final int[] NATIVE={-1,11,9,0,6,10};

    /**
     * Returns "" for auto, or the id when its folder holds all three fast files (with an _mp
     * suffix for multiplayer). Otherwise it returns english for Chinese, or null when no folder
     * has all three.
     */
    static String zone(File data,String id,boolean mp){
        if(id.equals("auto"))return "";
        String suffix=mp?"_mp":"";
        File selected=new File(data,"zone/"+id);
        if(new File(selected,"code_post_gfx"+suffix+".ff").isFile()
                &&new File(selected,"common"+suffix+".ff").isFile()
                &&new File(selected,"ui"+suffix+".ff").isFile())return id;
        // Chinese resource profiles may run on top of the English zone files
        if(id.equals("chinese")&&ResourceProfile.chinese(data)&&ResourceProfile.error(data)==null){
            File english=new File(data,"zone/english");
            if(new File(english,"code_post_gfx"+suffix+".ff").isFile()
                    &&new File(english,"common"+suffix+".ff").isFile()
                    &&new File(english,"ui"+suffix+".ff").isFile())return "english";
        }
        return null;
    }

    static int index(String id){
        for(int i=0;i<IDS.length;i++)if(IDS[i].equals(id))return i;
        return 0;
    }
}
