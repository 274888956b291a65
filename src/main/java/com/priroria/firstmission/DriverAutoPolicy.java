/*
 * Decides whether a catalog driver release may be installed automatically, and rewrites its
 * metadata. rejection checks the entry's digest, GitHub URL and asset name against one of four
 * known sources and screens the GPU string. It then passes a copy built by normalized to
 * DriverResolver.incompatibility. normalized sets family, backend, model lists and a minimum API
 * floor for each source.
 */
package com.priroria.firstmission;

import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverAutoPolicy {
    /**
     * Model lists that models turns into JSON arrays; JM is appended to CSF only for rc3-and-later
     * tags.
     */
    static final String[] CSF={"G610","G710","G615","G715","G720","G925"};
    static final String[] JM={"G57","G68","G77","G78","G78AE"};
    static final String[] BIFROST={"G52","G72","G76"};

    static JSONArray models(String[] values){JSONArray result=new JSONArray();for(String value:values)result.put(value);return result;}

    /**
     * Whole-string match: rc3 through rc9 pass, while rc2 and rc10 fail.
     */
    static boolean rc3(String tag){return tag.matches("panvk-kbase-v0\\.1\\.0-rc[3-9]");}

    static JSONObject normalized(JSONObject entry)throws Exception{
        // Works on a reparsed copy so the caller's entry is never changed.
        JSONObject result=new JSONObject(entry.toString());
        String source=result.optString("source"),tag=result.optString("tag");
        if(source.equals("zenithblue-oss/panvk-kbase-android")){
            JSONArray models=models(CSF);
            if(rc3(tag))for(String model:JM)models.put(model);
            // Raises minApi to at least 35: 33 becomes 35, 36 stays, and a missing value gives 35.
            return result.put("family","PanVK").put("backend","panvk").put("gpuModels",models)
                .put("panvkFrontend",rc3(tag)?"universal-v9-v13":"csf").put("minApi",Math.max(35,result.optInt("minApi",35)));
        }
        if(source.equals("JimVulkan/mali-panvk"))return result.put("family","PanVK").put("backend","panvk").put("gpuModels",models(BIFROST)).put("panvkFrontend","bifrost-jm").put("minApi",Math.max(31,result.optInt("minApi",31)));
        if(source.equals("nihui/mesa-turnip-android-driver"))return result.put("family","Turnip").put("backend","turnip").put("minApi",Math.max(26,result.optInt("minApi",26)));
        if(source.equals("JimVulkan/radv-xclipse"))return result.put("family","RADV/Xclipse").put("backend","radv").put("gpuModels",models(new String[]{"Xclipse"}));
        return result;
    }

    static String rejection(JSONObject entry,JSONObject device,int sdk){
        // Any exception, such as a missing or malformed url or a failure inside normalized, falls
        // to the catch and yields the incomplete-info message.
        try{
            if(!entry.optString("sha256").matches("[0-9a-f]{64}"))return"缺少发布包校验值";
            String source=entry.optString("source"),asset=entry.optString("asset");
            URL url=new URL(entry.getString("url"));
            if(!url.getProtocol().equals("https")||url.getUserInfo()!=null||!url.getHost().equals("github.com")||!url.getPath().startsWith("/"+source+"/releases/download/"))return"发布来源不匹配";
            // Without an explicit asset, the last path segment is used, so
            // .../v1/radv-xclipse-1.zip gives radv-xclipse-1.zip.
            if(asset.isEmpty())asset=url.getPath().substring(url.getPath().lastIndexOf('/')+1);
            boolean assetAllowed=(source.equals("zenithblue-oss/panvk-kbase-android")&&asset.startsWith("PanVK-Kbase-Android-")&&asset.endsWith(".adpkg.zip"))
                ||(source.equals("JimVulkan/mali-panvk")&&asset.startsWith("mali-panvk-")&&asset.endsWith(".zip"))
                ||(source.equals("nihui/mesa-turnip-android-driver")&&asset.startsWith("mesa-turnip-android-")&&asset.endsWith(".zip"))
                ||(source.equals("JimVulkan/radv-xclipse")&&asset.startsWith("radv-xclipse-")&&asset.endsWith(".zip"));
            if(!assetAllowed)return"此发布包尚未配置自动安装规则";
            String gpu=device.optString("gpu").toLowerCase(Locale.ROOT);
            if(gpu.contains("maleoon"))return"Maleoon暂使用系统驱动";
            // The lookahead forbids a fourth digit: "adreno (tm) 740" matches, but "adreno 7400"
            // and "adreno 530" do not.
            if(source.equals("nihui/mesa-turnip-android-driver")&&!gpu.matches(".*adreno[^0-9]*[678][0-9]{2}(?![0-9]).*"))return"此Adreno型号不在Turnip自动匹配范围";
            return DriverResolver.incompatibility(normalized(entry),device,sdk,true);
        }catch(Exception ignored){return"发布包信息不完整";}
    }

    /**
     * Retries on a manual run, when nothing was tried yet, the clock went backwards, or at least
     * 86,400,000 ms (24 h) have passed.
     */
    static boolean retry(long lastAttempt,long now,boolean manual){return manual||lastAttempt==0||now<lastAttempt||now-lastAttempt>=86_400_000L;}
}
