/*
 * Maps avatar indexes and chat-room names to Android drawable resource ids. Four parallel tables
 * hold one variant of the same 24 pictures each (96, online, off, 136), and each index getter
 * clamps a bad index to picture 0. Chat-room icons come from a name-keyed map filled once in the
 * static initializer; names missing from it fall back to a default chosen by room type and name
 * prefix. All state is static and is only read after class initialization, so no call order is
 * required.
 */
package com.welvidor.imichat.util;

import com.welvidor.imichat.R;

import java.util.HashMap;

public class PictureUtils {

    /**
     * Entry i in this table and in the three below all come from picture pXX with XX = i, so one
     * index picks the same picture in every variant; adding a picture means appending it to all
     * four tables in the same position.
     */
    private static final int[] IMAGE_96 = new int[]{
            R.drawable.p00,
            R.drawable.p01,
            R.drawable.p02,
            R.drawable.p03,
            R.drawable.p04,
            R.drawable.p05,
            R.drawable.p06,
            R.drawable.p07,
            R.drawable.p08,
            R.drawable.p09,
            R.drawable.p10,
            R.drawable.p11,
            R.drawable.p12,
            R.drawable.p13,
            R.drawable.p14,
            R.drawable.p15,
            R.drawable.p16,
            R.drawable.p17,
            R.drawable.p18,
            R.drawable.p19,
            R.drawable.p20,
            R.drawable.p21,
            R.drawable.p22,
            R.drawable.p23,
    };

    /**
     * Same 24 pictures as IMAGE_96, in the online variant.
     */
    private static final int[] IMAGE_ONLINE = new int[]{
            R.drawable.p00_online,
            R.drawable.p01_online,
            R.drawable.p02_online,
            R.drawable.p03_online,
            R.drawable.p04_online,
            R.drawable.p05_online,
            R.drawable.p06_online,
            R.drawable.p07_online,
            R.drawable.p08_online,
            R.drawable.p09_online,
            R.drawable.p10_online,
            R.drawable.p11_online,
            R.drawable.p12_online,
            R.drawable.p13_online,
            R.drawable.p14_online,
            R.drawable.p15_online,
            R.drawable.p16_online,
            R.drawable.p17_online,
            R.drawable.p18_online,
            R.drawable.p19_online,
            R.drawable.p20_online,
            R.drawable.p21_online,
            R.drawable.p22_online,
            R.drawable.p23_online,
    };

    /**
     * Same 24 pictures in the off variant, read by getImageOffline.
     */
    private static final int[] IMAGE_OFF = new int[]{
            R.drawable.p00_off,
            R.drawable.p01_off,
            R.drawable.p02_off,
            R.drawable.p03_off,
            R.drawable.p04_off,
            R.drawable.p05_off,
            R.drawable.p06_off,
            R.drawable.p07_off,
            R.drawable.p08_off,
            R.drawable.p09_off,
            R.drawable.p10_off,
            R.drawable.p11_off,
            R.drawable.p12_off,
            R.drawable.p13_off,
            R.drawable.p14_off,
            R.drawable.p15_off,
            R.drawable.p16_off,
            R.drawable.p17_off,
            R.drawable.p18_off,
            R.drawable.p19_off,
            R.drawable.p20_off,
            R.drawable.p21_off,
            R.drawable.p22_off,
            R.drawable.p23_off,
    };

    /**
     * Same 24 pictures in the 136 variant; its length is also the count that getImageCount
     * reports.
     */
    private static final int[] IMAGE_136 = new int[]{
            R.drawable.p00_136,
            R.drawable.p01_136,
            R.drawable.p02_136,
            R.drawable.p03_136,
            R.drawable.p04_136,
            R.drawable.p05_136,
            R.drawable.p06_136,
            R.drawable.p07_136,
            R.drawable.p08_136,
            R.drawable.p09_136,
            R.drawable.p10_136,
            R.drawable.p11_136,
            R.drawable.p12_136,
            R.drawable.p13_136,
            R.drawable.p14_136,
            R.drawable.p15_136,
            R.drawable.p16_136,
            R.drawable.p17_136,
            R.drawable.p18_136,
            R.drawable.p19_136,
            R.drawable.p20_136,
            R.drawable.p21_136,
            R.drawable.p22_136,
            R.drawable.p23_136,
    };

    /**
     * An index outside 0..length-1 falls back to entry 0 rather than throwing; e.g. index 24 or -1
     * returns p00_online, while 23 returns p23_online.
     */
    public static int getImageOnline(int index) {
        return (index >= 0 && index < IMAGE_ONLINE.length) ? IMAGE_ONLINE[index] : IMAGE_ONLINE[0];
    }

    public static int getImage96(int index) {
        return (index >= 0 && index < IMAGE_96.length) ? IMAGE_96[index] : IMAGE_96[0];
    }

    public static int getImageOffline(int index) {
        return (index >= 0 && index < IMAGE_OFF.length) ? IMAGE_OFF[index] : IMAGE_OFF[0];
    }

    public static int getImage136(int index) {
        return (index >= 0 && index < IMAGE_136.length) ? IMAGE_136[index] : IMAGE_136[0];
    }

    /**
     * Returns 24, so valid indexes for every getter are 0 to 23; this relies on all four tables
     * staying the same length.
     */
    public static int getImageCount() {
        return IMAGE_136.length;
    }

    /**
     * The null initializer runs before the static block below because it comes first in the
     * source, so the block's map replaces it; moving the static block above this declaration would
     * leave the field null.
     */
    private static HashMap<String, Integer> mChatroomIConMap = null;

    /**
     * 根据聊天室name获取小头像，无对应设为默认
     */
    public static int getChatroomIconResId(String resourcesName, int chatRoomType) {
        // Lookup is exact and case-sensitive: "MakeFriends" finds its icon but "makefriends"
        // misses and takes the fallback path below. A map hit wins whatever chatRoomType is.
        Integer resId = mChatroomIConMap.get(resourcesName);
        if (resId != null) {
            return resId;
        }
        // room type 4 always falls back to the plain default icon
        if (chatRoomType == 4) {
            return R.drawable.chatroom_default;
        }
        // Reached only for names not in the map and room types other than 4, e.g. "vip007" has no
        // entry, so a type-1 room gets chatroom_vipdefault. A null name also reaches this call
        // unless the room type is 4, so callers must pass a non-null name.
        if (resourcesName.startsWith("vip")) {
            return R.drawable.chatroom_vipdefault;
        }
        // Any other unmapped name with a non-4 type, e.g. "chongqing2", gets this icon.
        return R.drawable.chatroom_videodefault;
    }

    static {
        // Filled once when the class is initialized and never modified afterwards, so concurrent
        // reads through getChatroomIconResId need no locking.
        mChatroomIConMap = new HashMap<String, Integer>();

        // Only the listed vip numbers have their own icon; gaps in the sequence such as vip007 or
        // vip009 resolve through the "vip" prefix fallback instead.
        mChatroomIConMap.put("vip003", R.drawable.chatroom_vip003);
        mChatroomIConMap.put("vip004", R.drawable.chatroom_vip004);
        mChatroomIConMap.put("vip005", R.drawable.chatroom_vip005);
        mChatroomIConMap.put("vip006", R.drawable.chatroom_vip006);
        mChatroomIConMap.put("vip008", R.drawable.chatroom_vip008);
        mChatroomIConMap.put("vip011", R.drawable.chatroom_vip011);
        mChatroomIConMap.put("vip012", R.drawable.chatroom_vip012);
        mChatroomIConMap.put("vip013", R.drawable.chatroom_vip013);
        mChatroomIConMap.put("vip014", R.drawable.chatroom_vip014);
        mChatroomIConMap.put("vip015", R.drawable.chatroom_vip015);
        mChatroomIConMap.put("vip016", R.drawable.chatroom_vip016);
        mChatroomIConMap.put("vip017", R.drawable.chatroom_vip017);
        mChatroomIConMap.put("vip018", R.drawable.chatroom_vip018);
        mChatroomIConMap.put("vip019", R.drawable.chatroom_vip019);
        mChatroomIConMap.put("vip020", R.drawable.chatroom_vip020);
        mChatroomIConMap.put("vip021", R.drawable.chatroom_vip021);
        mChatroomIConMap.put("vip022", R.drawable.chatroom_vip022);
        mChatroomIConMap.put("vip023", R.drawable.chatroom_vip023);
        mChatroomIConMap.put("vip024", R.drawable.chatroom_vip024);
        mChatroomIConMap.put("vip025", R.drawable.chatroom_vip025);
        mChatroomIConMap.put("vip026", R.drawable.chatroom_vip026);
        mChatroomIConMap.put("vip027", R.drawable.chatroom_vip027);
        mChatroomIConMap.put("vip028", R.drawable.chatroom_vip028);
        mChatroomIConMap.put("vip029", R.drawable.chatroom_vip029);
        mChatroomIConMap.put("vip030", R.drawable.chatroom_vip030);
        mChatroomIConMap.put("vip031", R.drawable.chatroom_vip031);
        mChatroomIConMap.put("vip032", R.drawable.chatroom_vip032);
        mChatroomIConMap.put("vip033", R.drawable.chatroom_vip033);
        mChatroomIConMap.put("vip034", R.drawable.chatroom_vip034);
        mChatroomIConMap.put("vip035", R.drawable.chatroom_vip035);
        mChatroomIConMap.put("vip036", R.drawable.chatroom_vip036);
        mChatroomIConMap.put("vip037", R.drawable.chatroom_vip037);
        mChatroomIConMap.put("vip038", R.drawable.chatroom_vip038);
        mChatroomIConMap.put("vip039", R.drawable.chatroom_vip039);
        mChatroomIConMap.put("vip040", R.drawable.chatroom_vip040);

        // Keys must match the room name exactly as callers pass it, including case.
        mChatroomIConMap.put("chongqing", R.drawable.chatroom_chongqing);
        mChatroomIConMap.put("dapin", R.drawable.chatroom_dapin);
        mChatroomIConMap.put("dongbei", R.drawable.chatroom_dongbei);
        mChatroomIConMap.put("english002", R.drawable.chatroom_english002);
        mChatroomIConMap.put("english003", R.drawable.chatroom_english003);
        mChatroomIConMap.put("hunanhubei", R.drawable.chatroom_hunanhubei);
        mChatroomIConMap.put("jimoyue", R.drawable.chatroom_jimoyue);
        mChatroomIConMap.put("laobingqing", R.drawable.chatroom_laobingqing);
        mChatroomIConMap.put("laosjin", R.drawable.chatroom_laosjin);
        mChatroomIConMap.put("lovechat", R.drawable.chatroom_lovechat);
        mChatroomIConMap.put("MakeFriends", R.drawable.chatroom_makefriends);
        mChatroomIConMap.put("malatang", R.drawable.chatroom_malatang);
        mChatroomIConMap.put("nanbei", R.drawable.chatroom_nanbei);
        mChatroomIConMap.put("nanshennv", R.drawable.chatroom_nanshennv);
        mChatroomIConMap.put("nightclub", R.drawable.chatroom_nightclub);
        mChatroomIConMap.put("nvshengq", R.drawable.chatroom_nvshengq);
        mChatroomIConMap.put("portuguese", R.drawable.chatroom_portuguese);
        mChatroomIConMap.put("qshou", R.drawable.chatroom_qshou);
        mChatroomIConMap.put("romantic", R.drawable.chatroom_romantic);
        mChatroomIConMap.put("russianchat", R.drawable.chatroom_russianchat);
        mChatroomIConMap.put("shibo", R.drawable.chatroom_shibo);
        mChatroomIConMap.put("shwlaile", R.drawable.chatroom_shwlaile);
        mChatroomIConMap.put("tangqin", R.drawable.chatroom_tangqin);
        mChatroomIConMap.put("taxiang", R.drawable.chatroom_taxiang);
        mChatroomIConMap.put("tongling", R.drawable.chatroom_tongling);
        mChatroomIConMap.put("xbbuluo", R.drawable.chatroom_xbbuluo);
        mChatroomIConMap.put("xiangyue", R.drawable.chatroom_xiangyue);
        mChatroomIConMap.put("xiaosanv", R.drawable.chatroom_xiaosanv);
        mChatroomIConMap.put("xueyue", R.drawable.chatroom_xueyue);
        mChatroomIConMap.put("xyzbjing", R.drawable.chatroom_xyzbjing);
        mChatroomIConMap.put("yiqizhen", R.drawable.chatroom_yiqizhen);
        mChatroomIConMap.put("yixiang", R.drawable.chatroom_yixiang);
        mChatroomIConMap.put("zhanyoulian", R.drawable.chatroom_zhanyoulian);
    }

}
