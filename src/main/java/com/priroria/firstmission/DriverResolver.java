/*
 * Decides whether a driver package, described by a JSON item, can run on a device described by a
 * JSON object at a given Android API level. It returns a localized reason for the first failed
 * check, or null when the package fits. gpuFamily sorts the device GPU by name substring or vendor
 * id, and model does whole-token model matching. The trial entry point skips the package's own
 * gpuModels list and always treats SwiftShader as diagnostic-only.
 */
package com.priroria.firstmission;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverResolver {
    static String gpuFamily(JSONObject d) {
        String gpu = d.optString("gpu").toLowerCase(Locale.ROOT); long v=d.optLong("vendorId");
        // Names containing maleoon are classed Unknown before any vendor-id test can claim them.
        if (gpu.contains("maleoon")) return "Unknown";
        if (gpu.contains("adreno") || v==0x5143L) return "Turnip";
        if (gpu.contains("mali") || gpu.contains("immortalis") || v==0x13B5L) return "PanVK";
        if (gpu.contains("xclipse") || v==0x1002L) return "RADV/Xclipse";
        if (gpu.contains("powervr") || v==0x1010L) return "PowerVR";
        return "Unknown";
    }
    /**
     * Case-insensitive match that may not follow a letter or digit, nor be followed by a digit:
     * "G72" matches "Mali-G72 MP3" but not "Mali-G720".
     */
    static boolean model(String gpu,String m){return Pattern.compile("(?i)(?<![A-Za-z0-9])"+
            Pattern.quote(m)+"(?![0-9])").matcher(gpu).find();}
    static String trialIncompatibility(JSONObject item,JSONObject d,int api){return compatibility(item,d,api,true,true);}
    static String incompatibility(JSONObject item,JSONObject d,int api,boolean profile){return compatibility(item,d,api,profile,false);}
    /**
     * Checks run in order and the first failure wins, so device-info and family checks come before
     * node checks.
     */
    static String compatibility(JSONObject item,JSONObject d,int api,boolean profile,boolean trial){
        if(item.optInt("minApi",24)>api)return L.t("此驱动需要更高的Android版本。")+" API "+item.optInt("minApi");
        if(!AngleCompatibility.available(api))return L.t(
                "本版Vulkan/ANGLE需要Android 11或更高版本；当前系统使用OpenGL ES。");
        String family=DriverRegistry.family(item);
        // With profile false, SwiftShader passes at once without any device checks.
        if(family.equals("SwiftShader"))return profile?L.t(
                "SwiftShader仅用于诊断，不用于游戏启用。"):null;
        if(d.optString("gpu").isEmpty())return L.t("请先读取本设备GPU与内核信息。");
        if(!family.equals(gpuFamily(d)))return L.t("驱动与GPU系列不匹配。");
        JSONArray models=item.optJSONArray("gpuModels");boolean model=false;
        // A non-empty gpuModels list passes if any one entry matches the device name.
        if(!trial&&models!=null&&models.length()>0){for(int i=0;i<models.length();i++)model|=model(d.optString("gpu"),models.optString(i));
            if(!model)return L.t("此驱动包不匹配当前GPU型号。");}
        if(family.equals("Turnip")&&!d.optBoolean("kgslNode"))return L.t("KGSL内核节点不可访问。");
        if(family.equals("PanVK")){
            if(!d.optBoolean("maliNode"))return L.t("mali_kbase节点不可访问。");
            String frontend=item.optString("panvkFrontend"),context=(item.optString("profile")+" "+item.optString("libraryName")+" "+item.optString("source")).toLowerCase(Locale.ROOT);
            // Bifrost job-manager builds cover older Mali models; the rest target Valhall and newer
            boolean jm=frontend.equals("bifrost-jm")||context.contains("bifrost")||context.contains("vulkan.mali")
                    ||context.contains("jimvulkan/mali-panvk");String[] supported=jm?new String[]{"G52","G72","G76"}:new String[]{"G610","G710","G615","G715","G720","G925","G725","G625"};
            boolean compatibleModel=false;for(String candidate:supported)compatibleModel|=model(d.optString("gpu"),candidate);
            // These frontends also accept the extra models listed in DriverAutoPolicy.JM on top of
            // the chosen list.
            if(frontend.equals("universal-v9-v13")||frontend.equals("jm-v9"))for(String candidate:DriverAutoPolicy.JM)
                compatibleModel|=model(d.optString("gpu"),candidate);if(!compatibleModel)return L.t("此PanVK内核配置不匹配当前GPU。");
        }
        if(family.equals("RADV/Xclipse")&&(!d.optString("drmDriver").equals("amdgpu")||d.optString("drmNode").isEmpty()))
            return L.t("需要可访问的amdgpu DRM内核接口。");
        if(family.equals("PowerVR")){
            if(!d.optString("drmDriver").contains("powervr")||d.optString("drmNode").isEmpty())
                return L.t("Mesa PVR内核接口不兼容，保留系统驱动。");
            String bvnc=d.optString("bvnc");if(bvnc.isEmpty()||!bvnc.equals(item.optString("bvnc")))
                return L.t("PowerVR BVNC未确认或不匹配。");
        }
        // Reached only when both the package and the device GPU are Unknown, since any family
        // mismatch already returned above.
        if(family.equals("Unknown"))return L.t(
                "未识别驱动系列，请使用带明确元数据的Android驱动包。");
        return null;
    }
}
