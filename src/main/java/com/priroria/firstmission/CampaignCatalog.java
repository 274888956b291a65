/*
 * Pairs campaign map names with display titles by index, so MAPS and NAMES must keep the same
 * length and order. resource finds a map's file in directory/zone or in any direct subfolder of
 * zone. available combines an index bounds check with that lookup.
 */
package com.priroria.firstmission;

import java.io.File;

final class CampaignCatalog {

static final String[] MAPS = { "killhouse", "cargoship", "coup", "blackout", "armada",
    "bog_a", "hunted", "ac130", "bog_b", "airlift", "aftermath",
    "village_assault", "scoutsniper", "sniperescape", "village_defend",
    "ambush", "icbm", "launchfacility_a", "launchfacility_b", "jeepride",
    "airplane" };

static final String[] NAMES = { "新兵训练 · F.N.G.", "货船行动 · Crew Expendable",
    "政变 · The Coup", "黑夜行动 · Blackout", "查理不冲浪 · Charlie Don't Surf",
    "沼泽 · The Bog", "猎杀 · Hunted", "死神天降 · Death From Above", "战猪 · War Pig",
    "震撼与敬畏 · Shock and Awe", "余波 · Aftermath", "安全屋 · Safehouse",
    "双狙人 · All Ghillied Up", "一击致命 · One Shot, One Kill", "热浪 · Heat",
    "父债子偿 · The Sins of the Father", "最后通牒 · Ultimatum", "孤注一掷 · All In",
    "作战室禁止打斗 · No Fighting in the War Room", "游戏结束 · Game Over",
    "高空俱乐部 · Mile High Club" };

static File resource(File directory, String name) {
    File zone = new File(directory, "zone");
    File file = new File(zone, name);
    // The zone folder itself is checked first. listFiles returns null when zone is missing or not
    // a directory.
    if (file.isFile()) return file; File[] locales = zone.listFiles();
    if (locales != null) for (File locale : locales) { file = new File(locale, name);
        // The first match in listFiles order wins, and that order is unspecified.
        if (locale.isDirectory() && file.isFile()) return file; }
    return null;
}

/**
 * An out-of-range index gives false instead of an array exception.
 */
static boolean available(File directory, int index) { return index >= 0 && index < MAPS.length
    && resource(directory, MAPS[index] + ".ff") != null; }
}
