/*
 * Static name tables for loading images. Other code refers to each file by its position in
 * spriteFiles or backgroundFiles, and sceneTilesets maps each scene to the backgroundFiles
 * positions it draws. Because every reference is a position, reordering or inserting entries
 * shifts the meaning of every later index and of every number in sceneTilesets.
 */
package unnamed;

public final class ResourceNames {
    /**
     * Positions 0 to 72. The first entry is a GIF and the rest are PNGs, so the loader must accept
     * both formats.
     */
    public static final String[] spriteFiles = {
        "waker.gif", "she.png", "bian_fu.png", "lei_yi.png", "xiong_yao.png", "yao_tou.png", "wu_qi.png", "dun.png", "xiao_yao_texiao.png", "chu_chang_1.png",
        "xiong_yao_chu.png", "ha_ma.png", "yaoguaitexiao.png", "langyao.png", "langyao_chu.png", "gui_huo.png", "huai_jin1.png", "xuan_qing.png", "qing_lang.png", "qing_lang3.png",
        "qing_lang2.png", "npc_13.png", "npc_12.png", "npc_11.png", "npc_10.png", "npc_9.png", "npc_8.png", "npc_7.png", "npc_6.png", "npc_5.png",
        "npc_4.png", "npc_3.png", "npc_2.png", "npc_1.png", "huai_jin.png", "yan_shuang.png", "jian_zhu_wu.png", "jia_ju2.png", "shen_xiang.png", "ja_ju.png", 
        "shu3.png", "shu2.png", "shui_jing.png", "jiu_you_yao_yu2.png", "mu_zhuang.png", "jian_zhu_wu1.png", "zha_lan.png", "tong_cheng.png", "ying_zi.png", "fang_zi.png",
        "zhu_zi_fu_tou.png", "qi.png", "pailou.png", "jiaolou.png", "gang.png", "zhu_zi.png", "shu.png", "wei_qiang.png", "xiang_lu.png", "sheng_ji.png",
        "guang_2.png", "box.png", "hurtNum1.png", "hurtNum2.png", "hurtNum3.png", "xue_guang.png", "door_.png", "door.png", "cun_chu.png", "fu_yu_.png", "guang_1.png",
        "guang_3.png", "fu_yu.png"
    };

    /**
     * Positions 0 to 17. Every value in sceneTilesets falls in that range, and sceneTilesets
     * covers scenes 0 to 57. For example, scene 2 is {15, 17}, which uses "cun_zi_di_biao.png" and
     * then "tong_cheng2.png".
     */
    public static final String[] backgroundFiles = {
        "yin_ju_di_2.png", "yin_ju_di.png", "shan_men.png", "bg_langanzhuzi.png", "bg_yuxumen.png", "cheng_huang_miao.png", "cheng_huang_miao_2.png", "DEMOchutu.png", "DEMOchutu2.png", "bai_yan_dong.png",
        "mao_wu.png", "cheng_huang_miao_45.png", "jiu_you_yao_yu_2.png", "jiu_you_yao_yu.png", "jiu_you_yao_yu_shi_nei.png", "cun_zi_di_biao.png", "shan_yao.png", "tong_cheng2.png"
    };

    /**
     * By scene, the tileset of each drawn plane as a position in backgroundFiles; a plane that
     * repeats the previous one's tileset shares its image.
     */
    public static final int[][] sceneTilesets = {
        { 8, 7 }, { 8, 7 }, { 15, 17 }, { 8, 7 }, { 8, 7 }, { 11, 3 },
        { 9, 9 }, { 9, 9 }, { 9, 9 }, { 9, 9 }, { 9, 9 }, { 11, 3 },
        { 6, 5 }, { 16, 16 }, { 8, 7 }, { 8, 7 }, { 15, 15 }, { 14, 14 },
        { 13, 12 }, { 13, 12 }, { 13, 12 }, { 13, 12 }, { 13, 12 }, { 13, 12 },
        { 13, 12 }, { 13, 12 }, { 2, 2 }, { 11, 3 }, { 1, 0 }, { 10, 0 },
        { 9, 9 }, { 9, 9 }, { 9, 9 }, { 9, 9 }, { 9, 9 }, { 9, 9 },
        { 9, 9 }, { 1, 0 }, { 8, 7 }, { 8, 7 }, { 8, 7 }, { 2, 2 },
        { 4, 3 }, { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 },
        { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 }, { 6, 5 },
        { 4, 3 }, { 2, 2 }, { 1, 0 }
    };
}
