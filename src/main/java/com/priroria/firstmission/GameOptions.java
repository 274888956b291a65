/*
 * Holds game settings as a target resolution, a sensitivity and COUNT native integer slots, and
 * stores them as a comma-separated string headed by format version 4. decode accepts versions 1 to
 * 4 and clamps every value, and copy round-trips through that string. persistent saves a copy with
 * the cheat slots zeroed, and dimensions derives the render size from the screen size.
 */
package com.priroria.firstmission;

final class GameOptions {

    /**
     * Each constant is an index into nativeValues, and COUNT is its length of 29.
     */
    static final int GEOMETRY=18,AIM=24,SPREAD=23,RAPID=21,CROSS=22,
    VSYNC=14,FPS=13,SPRINT=20,EFFECTS=19,
    CORPSES=17,RAGDOLL=16,MSAA=15,RENDERER=26,SWIPE=25,
    ASPECT=27,FRIENDLY=28,
    COUNT=29;
    int resolution=0;
    float sensitivity=1.5f;
    int[] nativeValues={0,0,0,0,
    0,0,-1,-1,
    -1,-1,-1,-1,
    0,0,1,1,
    -1,-1,-1,-1,
    0,0,0,0,
    0,0,0,0,
    0};

    GameOptions copy(){return decode(encode());}

    String encode(){
        // The output is "4", resolution, sensitivity and then all 29 slots: 32 fields, the length
        // decode expects for version 4.
        StringBuilder builder=new StringBuilder("4,")
                .append(resolution)
                .append(',')
                .append(sensitivity);
        for(int value:nativeValues)builder.append(',').append(value);
        return builder.toString();
    }

    /**
     * Each slot is forced into its allowed range. For example FPS 75 becomes 0, MSAA 3 becomes 1,
     * and any slot without a rule collapses to a 0/1 flag.
     */
    static int clamp(int key,int value){
        if(key==ASPECT)return Math.max(0,Math.min(3,value));
        if(key==4)return value==0?0:Math.max(50,Math.min(120,value));
        if(key==5)return value==0?0:Math.max(10,Math.min(110,value));
        if(key==FPS)return value==60||value==62||value==90||value==120||value==144||
                value==185?value:0;
        if(key==MSAA)return value==2||value==4||value==8?value:1;
        if(key==6||key==7||key==8||(key>=RAGDOLL&&key<=EFFECTS))
            return Math.max(-1,Math.min(3,value));
        if(key==11)return Math.max(-1,Math.min(16,value));
        if(key==9||key==10)return Math.max(-1,Math.min(1,value));
        return value==0?0:1;
    }

    static GameOptions decode(String encoded){
        GameOptions options=new GameOptions();
        if(encoded==null)return options;
        try{
            String[] parts=encoded.split(",",-1);
            // Older format versions stored fewer native values
            boolean v1=parts.length==16&&parts[0].equals("1");
            boolean v2=parts.length==29&&parts[0].equals("2");
            boolean v3=parts.length==31&&parts[0].equals("3");
            // Field counts are 3 header fields plus the slots: version 1 has 16 (13 slots), 2 has
            // 29 (26), 3 has 31 (28), 4 has 32 (29).
            if(!v1&&!v2&&!v3&&(parts.length!=32||!parts[0].equals("4")))return options;
            options.resolution=Integer.parseInt(parts[1]);
            if(options.resolution!=0&&options.resolution!=540&&options.resolution!=720&&
                    options.resolution!=900&&options.resolution!=1080&&
                    options.resolution!=1280&&options.resolution!=1440&&
                    options.resolution!=1620&&options.resolution!=1920&&
                    options.resolution!=2160)options.resolution=0;
            options.sensitivity=Float.parseFloat(parts[2]);
            if(!Float.isFinite(options.sensitivity))options.sensitivity=1.5f;
            options.sensitivity=Math.max(0.25f,Math.min(4f,options.sensitivity));
            // Slots that older formats lack keep their defaults.
            int nativeCount=v1?13:v2?COUNT-3:v3?COUNT-1:COUNT;
            for(int i=0;i<nativeCount;i++){
                int value=Integer.parseInt(parts[i+3]);
                // Version 1 value 1 in slots 7 and 8 is remapped to 3.
                if(v1&&(i==8||i==7)&&value==1)value=3;
                options.nativeValues[i]=clamp(i,value);
            }
        }catch(RuntimeException ignored){return new GameOptions();}
        return options;
    }

    /**
     * Example: 2400x1080 screen with 16:9 aspect: 2.22 > 1.78, so width becomes 1920. Resolution 0
     * gives scale 1280/1920 ≈ 0.667, and the result is 1280x720.
     */
    int[] dimensions(int screenWidth,int screenHeight){
        if(screenWidth<=0||screenHeight<=0)return new int[]{1280,720};
        int aspect=nativeValues[ASPECT];
        if(aspect!=0){
            float ratio=aspect==1?16f/9f:aspect==2?1.6f:4f/3f;
            if((float)screenWidth/screenHeight>ratio)
                screenWidth=Math.round(screenHeight*ratio);
            else screenHeight=Math.round(screenWidth/ratio);
        }
        // Resolution 0 caps the longer side at 1280 without upscaling; otherwise the shorter side
        // becomes the chosen resolution.
        float scale=resolution==0?Math.min(1f,1280f/Math.max(screenWidth,screenHeight)):
                (float)resolution/Math.min(screenWidth,screenHeight);
        // Keeps the output within 5120 wide and 2160 high.
        scale=Math.min(scale,Math.min(5120f/screenWidth,2160f/screenHeight));
        // Both sides are rounded to even numbers, with a floor of 320x240.
        return new int[]{Math.max(320,Math.round(screenWidth*scale/2)*2),
                Math.max(240,Math.round(screenHeight*scale/2)*2)};
    }

    void clearCheats(){
        int[] cheats={0,1,2,3,SPRINT,RAPID,CROSS,SPREAD,
                FRIENDLY};
        for(int i:cheats)nativeValues[i]=0;
    }

    /**
     * Works on a copy so the live options keep their cheat values.
     */
    String persistent(){GameOptions copy=copy();copy.clearCheats();return copy.encode();}

    /**
     * Level is clamped to 1–3. Level 2 gives slot 6 = 2, slots 7 and 8 = 2, 9 = 1, 10 = 0, 11 = 4,
     * and geometry, corpses, ragdoll and effects = 2.
     */
    void preset(int level){
        level=Math.max(1,Math.min(3,level));
        nativeValues[6]=4-level;
        nativeValues[8]=nativeValues[7]=level;
        nativeValues[9]=level>=2?1:0;
        nativeValues[10]=level==3?1:0;
        nativeValues[11]=level==1?2:level==2?4:8;
        nativeValues[EFFECTS]=nativeValues[GEOMETRY]=nativeValues[CORPSES]=nativeValues[RAGDOLL]=level;
    }
}
