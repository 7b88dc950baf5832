package com.welvidor.imichat;

public final class R {
    public static final class anim {
        public static final int call_anim=0x7f040000;
        public static final int logining_anim=0x7f040001;
        /** IM聊天时播放录音的动画效果(接收端界面)

         */
        public static final int play_receive_audio_anim=0x7f040002;
        /** IM聊天时播放录音的动画效果(发送端界面)

         */
        public static final int play_send_audio_anim=0x7f040003;
        public static final int push_up_in=0x7f040004;
        public static final int push_up_out=0x7f040005;
        public static final int slide_left_out=0x7f040006;
        public static final int slide_right_in=0x7f040007;
    }
    public static final class array {
        /** 黑名单界面黑名单列表上的长按菜单

         */
        public static final int menu_blocklist_longclick_array=0x7f080005;
        /** 好友列表界面联系人列表上的长按菜单

         */
        public static final int menu_contactsfriendlist_longclick_array=0x7f080004;
        /** 好友列表界面好友列表上的长按菜单

         */
        public static final int menu_friendlist_longclick_array=0x7f080003;
        /** 分组聊天界面的长按菜单

         */
        public static final int menu_group_longclick_array=0x7f080000;
        /** 分组聊天界面的黑名单组上的长按菜单

         */
        public static final int menu_group_longclick_black_array=0x7f080002;
        /** 分组聊天界面的默认分组组上的长按菜单

         */
        public static final int menu_group_longclick_default_array=0x7f080001;
        /** 个人资料里性别的可选列表

         */
        public static final int person_profile_geder_array=0x7f080006;
        public static final int system_setting_content=0x7f080009;
        public static final int system_setting_title=0x7f080008;
        public static final int system_setting_vedio=0x7f080007;
    }
    public static final class attr {
        public static final int default_screen=0x7f010000;
    }
    public static final class color {
        public static final int black=0x7f060007;
        public static final int email_checked_color=0x7f060002;
        public static final int email_unchecked_color=0x7f060001;
        public static final int len_word_color=0x7f060004;
        public static final int normal_color=0x7f060003;
        public static final int p2p_rcv_msg_color=0x7f060006;
        public static final int p2p_snd_msg_color=0x7f060005;
        public static final int profile_word_color=0x7f060000;
    }
    public static final class drawable {
        public static final int add_friend_button=0x7f020000;
        public static final int add_friend_hold=0x7f020001;
        public static final int add_friend_normal=0x7f020002;
        public static final int app_bg=0x7f020003;
        public static final int app_icon=0x7f020004;
        public static final int app_icon_offline=0x7f020005;
        public static final int app_icon_online=0x7f020006;
        public static final int audio=0x7f020007;
        public static final int audio_hold=0x7f020008;
        public static final int authenticated=0x7f020009;
        public static final int bg_all=0x7f02000a;
        public static final int bg_call=0x7f02000b;
        public static final int bg_callbox=0x7f02000c;
        public static final int bg_fill=0x7f02000d;
        public static final int bg_video=0x7f02000e;
        public static final int bgc=0x7f02000f;
        public static final int bottom_bg=0x7f020010;
        public static final int box_host=0x7f020011;
        public static final int box_host_hold=0x7f020012;
        public static final int box_host_normal=0x7f020013;
        public static final int box_me=0x7f020014;
        public static final int box_me_hold=0x7f020015;
        public static final int box_me_normal=0x7f020016;
        public static final int box_person=0x7f020017;
        public static final int box_person_hold=0x7f020018;
        public static final int box_person_normal=0x7f020019;
        public static final int box_to_me=0x7f02001a;
        public static final int box_to_me_hold=0x7f02001b;
        public static final int box_to_me_normal=0x7f02001c;
        public static final int btn_guide=0x7f02001d;
        public static final int button_a=0x7f02001e;
        public static final int button_a_hold=0x7f02001f;
        public static final int button_a_normal=0x7f020020;
        public static final int button_b=0x7f020021;
        public static final int button_b_hold=0x7f020022;
        public static final int button_b_normal=0x7f020023;
        public static final int call_1=0x7f020024;
        public static final int call_10=0x7f020025;
        public static final int call_2=0x7f020026;
        public static final int call_3=0x7f020027;
        public static final int call_4=0x7f020028;
        public static final int call_5=0x7f020029;
        public static final int call_6=0x7f02002a;
        public static final int call_7=0x7f02002b;
        public static final int call_8=0x7f02002c;
        public static final int call_9=0x7f02002d;
        public static final int chat_emotion_select=0x7f02002e;
        public static final int chat_emotion_select_selected=0x7f02002f;
        public static final int chat_end_video=0x7f020030;
        public static final int chat_member_recom=0x7f020031;
        public static final int chat_selectimg=0x7f020032;
        public static final int chat_system_announce=0x7f020033;
        public static final int chat_takephoto=0x7f020034;
        public static final int chat_video=0x7f020035;
        public static final int chatroom_chongqing=0x7f020036;
        public static final int chatroom_dapin=0x7f020037;
        public static final int chatroom_default=0x7f020038;
        public static final int chatroom_dongbei=0x7f020039;
        public static final int chatroom_english002=0x7f02003a;
        public static final int chatroom_english003=0x7f02003b;
        public static final int chatroom_flower=0x7f02003c;
        public static final int chatroom_flower_hold=0x7f02003d;
        public static final int chatroom_flower_normal=0x7f02003e;
        public static final int chatroom_hunanhubei=0x7f02003f;
        public static final int chatroom_jimoyue=0x7f020040;
        public static final int chatroom_laobingqing=0x7f020041;
        public static final int chatroom_laosjin=0x7f020042;
        public static final int chatroom_lovechat=0x7f020043;
        public static final int chatroom_makefriends=0x7f020044;
        public static final int chatroom_malatang=0x7f020045;
        public static final int chatroom_member_icon_compere=0x7f020046;
        public static final int chatroom_member_icon_hide=0x7f020047;
        public static final int chatroom_member_num=0x7f020048;
        public static final int chatroom_nanbei=0x7f020049;
        public static final int chatroom_nanshennv=0x7f02004a;
        public static final int chatroom_nightclub=0x7f02004b;
        public static final int chatroom_nvshengq=0x7f02004c;
        public static final int chatroom_portuguese=0x7f02004d;
        public static final int chatroom_qshou=0x7f02004e;
        public static final int chatroom_random=0x7f02004f;
        public static final int chatroom_random_hold=0x7f020050;
        public static final int chatroom_random_normal=0x7f020051;
        public static final int chatroom_romantic=0x7f020052;
        public static final int chatroom_russianchat=0x7f020053;
        public static final int chatroom_shibo=0x7f020054;
        public static final int chatroom_shoes=0x7f020055;
        public static final int chatroom_shoes_hold=0x7f020056;
        public static final int chatroom_shoes_normal=0x7f020057;
        public static final int chatroom_shwlaile=0x7f020058;
        public static final int chatroom_tangqin=0x7f020059;
        public static final int chatroom_taxiang=0x7f02005a;
        public static final int chatroom_time=0x7f02005b;
        public static final int chatroom_tongling=0x7f02005c;
        public static final int chatroom_videodefault=0x7f02005d;
        public static final int chatroom_vip003=0x7f02005e;
        public static final int chatroom_vip004=0x7f02005f;
        public static final int chatroom_vip005=0x7f020060;
        public static final int chatroom_vip006=0x7f020061;
        public static final int chatroom_vip008=0x7f020062;
        public static final int chatroom_vip011=0x7f020063;
        public static final int chatroom_vip012=0x7f020064;
        public static final int chatroom_vip013=0x7f020065;
        public static final int chatroom_vip014=0x7f020066;
        public static final int chatroom_vip015=0x7f020067;
        public static final int chatroom_vip016=0x7f020068;
        public static final int chatroom_vip017=0x7f020069;
        public static final int chatroom_vip018=0x7f02006a;
        public static final int chatroom_vip019=0x7f02006b;
        public static final int chatroom_vip020=0x7f02006c;
        public static final int chatroom_vip021=0x7f02006d;
        public static final int chatroom_vip022=0x7f02006e;
        public static final int chatroom_vip023=0x7f02006f;
        public static final int chatroom_vip024=0x7f020070;
        public static final int chatroom_vip025=0x7f020071;
        public static final int chatroom_vip026=0x7f020072;
        public static final int chatroom_vip027=0x7f020073;
        public static final int chatroom_vip028=0x7f020074;
        public static final int chatroom_vip029=0x7f020075;
        public static final int chatroom_vip030=0x7f020076;
        public static final int chatroom_vip031=0x7f020077;
        public static final int chatroom_vip032=0x7f020078;
        public static final int chatroom_vip033=0x7f020079;
        public static final int chatroom_vip034=0x7f02007a;
        public static final int chatroom_vip035=0x7f02007b;
        public static final int chatroom_vip036=0x7f02007c;
        public static final int chatroom_vip037=0x7f02007d;
        public static final int chatroom_vip038=0x7f02007e;
        public static final int chatroom_vip039=0x7f02007f;
        public static final int chatroom_vip040=0x7f020080;
        public static final int chatroom_vipdefault=0x7f020081;
        public static final int chatroom_voice=0x7f020082;
        public static final int chatroom_xbbuluo=0x7f020083;
        public static final int chatroom_xiangyue=0x7f020084;
        public static final int chatroom_xiaosanv=0x7f020085;
        public static final int chatroom_xueyue=0x7f020086;
        public static final int chatroom_xyzbjing=0x7f020087;
        public static final int chatroom_yiqizhen=0x7f020088;
        public static final int chatroom_yixiang=0x7f020089;
        public static final int chatroom_zhanyoulian=0x7f02008a;
        public static final int check_box=0x7f02008b;
        public static final int check_box_hold=0x7f02008c;
        public static final int check_box_normal=0x7f02008d;
        public static final int collapse=0x7f02008e;
        public static final int connect_error=0x7f02008f;
        public static final int edit_text_bg=0x7f020090;
        public static final int emo_000_angry=0x7f020091;
        public static final int emo_001_panic=0x7f020092;
        public static final int emo_002_apathy=0x7f020093;
        public static final int emo_003_applause=0x7f020094;
        public static final int emo_004_surprised=0x7f020095;
        public static final int emo_005_agony=0x7f020096;
        public static final int emo_006_cry=0x7f020097;
        public static final int emo_007_frustrated=0x7f020098;
        public static final int emo_008_embarassed=0x7f020099;
        public static final int emo_009_kiss=0x7f02009a;
        public static final int emo_010_laugh=0x7f02009b;
        public static final int emo_011_pity=0x7f02009c;
        public static final int emo_012_mischief=0x7f02009d;
        public static final int emo_013_drooling=0x7f02009e;
        public static final int emo_014_shy=0x7f02009f;
        public static final int emo_015_smile=0x7f0200a0;
        public static final int emo_016_depressed=0x7f0200a1;
        public static final int emo_017_sweating=0x7f0200a2;
        public static final int emo_018_chuckle=0x7f0200a3;
        public static final int emo_019_yawn=0x7f0200a4;
        public static final int emo_020_bye=0x7f0200a5;
        public static final int emo_021_like=0x7f0200a6;
        public static final int emo_022_victory=0x7f0200a7;
        public static final int emo_023_present=0x7f0200a8;
        public static final int emo_024_rice=0x7f0200a9;
        public static final int emo_025_moon=0x7f0200aa;
        public static final int emo_026_sun=0x7f0200ab;
        public static final int expandar=0x7f0200ac;
        public static final int fangda=0x7f0200ad;
        public static final int ffc=0x7f0200ae;
        public static final int guide_android=0x7f0200af;
        public static final int guide_foot1=0x7f0200b0;
        public static final int guide_foot2=0x7f0200b1;
        public static final int guide_foot3=0x7f0200b2;
        public static final int guide_page1_image=0x7f0200b3;
        public static final int guide_page1_image_en=0x7f0200b4;
        public static final int guide_page2_icon1=0x7f0200b5;
        public static final int guide_page2_icon2=0x7f0200b6;
        public static final int guide_page2_icon3=0x7f0200b7;
        public static final int guidebtn=0x7f0200b8;
        public static final int guidebtn_hold=0x7f0200b9;
        public static final int home=0x7f0200ba;
        public static final int icon=0x7f0200bb;
        public static final int icon_bg=0x7f0200bc;
        public static final int icon_bg_hold=0x7f0200bd;
        public static final int icon_bg_normal=0x7f0200be;
        public static final int imi_icon_80=0x7f0200bf;
        public static final int imi_icon_l=0x7f0200c0;
        public static final int index_bg=0x7f0200c1;
        public static final int index_bg1=0x7f0200c2;
        public static final int index_heart=0x7f0200c3;
        public static final int index_hold=0x7f0200c4;
        public static final int index_normal=0x7f0200c5;

        /** 大分割线



         */
        public static final int line01=0x7f0200c6;
        /** 小分割线



         */
        public static final int line02=0x7f0200c7;
        public static final int list_icon=0x7f0200c8;
        public static final int login_1=0x7f0200c9;
        public static final int login_2=0x7f0200ca;
        public static final int login_3=0x7f0200cb;
        public static final int login_4=0x7f0200cc;
        public static final int login_5=0x7f0200cd;
        public static final int login_6=0x7f0200ce;
        public static final int login_logo=0x7f0200cf;
        public static final int login_logo_cn=0x7f0200d0;
        public static final int mapgps=0x7f0200d1;
        public static final int member_recom_hold=0x7f0200d2;
        public static final int member_recom_normal=0x7f0200d3;
        public static final int menu_about=0x7f0200d4;
        public static final int menu_add_group=0x7f0200d5;
        public static final int menu_addblock=0x7f0200d6;
        public static final int menu_addfriend=0x7f0200d7;
        public static final int menu_addnick=0x7f0200d8;
        public static final int menu_buddy_delmessage=0x7f0200d9;
        public static final int menu_clear=0x7f0200da;
        public static final int menu_flower=0x7f0200db;
        public static final int menu_map=0x7f0200dc;
        public static final int menu_member=0x7f0200dd;
        public static final int menu_messagechat=0x7f0200de;
        public static final int menu_profile=0x7f0200df;
        public static final int menu_quit=0x7f0200e0;
        public static final int menu_reco=0x7f0200e1;
        public static final int menu_record_off=0x7f0200e2;
        public static final int menu_record_on=0x7f0200e3;
        public static final int menu_refresh=0x7f0200e4;
        public static final int menu_shoes=0x7f0200e5;
        public static final int menu_sys_option=0x7f0200e6;
        public static final int menu_upgrade=0x7f0200e7;
        public static final int menu_video_close=0x7f0200e8;
        public static final int menu_video_open=0x7f0200e9;
        public static final int menu_videochat=0x7f0200ea;
        public static final int noread=0x7f0200eb;
        public static final int p00=0x7f0200ec;
        public static final int p00_136=0x7f0200ed;
        public static final int p00_off=0x7f0200ee;
        public static final int p00_online=0x7f0200ef;
        public static final int p01=0x7f0200f0;
        public static final int p01_136=0x7f0200f1;
        public static final int p01_off=0x7f0200f2;
        public static final int p01_online=0x7f0200f3;
        public static final int p02=0x7f0200f4;
        public static final int p02_136=0x7f0200f5;
        public static final int p02_off=0x7f0200f6;
        public static final int p02_online=0x7f0200f7;
        public static final int p03=0x7f0200f8;
        public static final int p03_136=0x7f0200f9;
        public static final int p03_off=0x7f0200fa;
        public static final int p03_online=0x7f0200fb;
        public static final int p04=0x7f0200fc;
        public static final int p04_136=0x7f0200fd;
        public static final int p04_off=0x7f0200fe;
        public static final int p04_online=0x7f0200ff;
        public static final int p05=0x7f020100;
        public static final int p05_136=0x7f020101;
        public static final int p05_off=0x7f020102;
        public static final int p05_online=0x7f020103;
        public static final int p06=0x7f020104;
        public static final int p06_136=0x7f020105;
        public static final int p06_off=0x7f020106;
        public static final int p06_online=0x7f020107;
        public static final int p07=0x7f020108;
        public static final int p07_136=0x7f020109;
        public static final int p07_off=0x7f02010a;
        public static final int p07_online=0x7f02010b;
        public static final int p08=0x7f02010c;
        public static final int p08_136=0x7f02010d;
        public static final int p08_off=0x7f02010e;
        public static final int p08_online=0x7f02010f;
        public static final int p09=0x7f020110;
        public static final int p09_136=0x7f020111;
        public static final int p09_off=0x7f020112;
        public static final int p09_online=0x7f020113;
        public static final int p10=0x7f020114;
        public static final int p10_136=0x7f020115;
        public static final int p10_off=0x7f020116;
        public static final int p10_online=0x7f020117;
        public static final int p11=0x7f020118;
        public static final int p11_136=0x7f020119;
        public static final int p11_off=0x7f02011a;
        public static final int p11_online=0x7f02011b;
        public static final int p12=0x7f02011c;
        public static final int p12_136=0x7f02011d;
        public static final int p12_off=0x7f02011e;
        public static final int p12_online=0x7f02011f;
        public static final int p13=0x7f020120;
        public static final int p13_136=0x7f020121;
        public static final int p13_off=0x7f020122;
        public static final int p13_online=0x7f020123;
        public static final int p14=0x7f020124;
        public static final int p14_136=0x7f020125;
        public static final int p14_off=0x7f020126;
        public static final int p14_online=0x7f020127;
        public static final int p15=0x7f020128;
        public static final int p15_136=0x7f020129;
        public static final int p15_off=0x7f02012a;
        public static final int p15_online=0x7f02012b;
        public static final int p16=0x7f02012c;
        public static final int p16_136=0x7f02012d;
        public static final int p16_off=0x7f02012e;
        public static final int p16_online=0x7f02012f;
        public static final int p17=0x7f020130;
        public static final int p17_136=0x7f020131;
        public static final int p17_off=0x7f020132;
        public static final int p17_online=0x7f020133;
        public static final int p18=0x7f020134;
        public static final int p18_136=0x7f020135;
        public static final int p18_off=0x7f020136;
        public static final int p18_online=0x7f020137;
        public static final int p19=0x7f020138;
        public static final int p19_136=0x7f020139;
        public static final int p19_off=0x7f02013a;
        public static final int p19_online=0x7f02013b;
        public static final int p20=0x7f02013c;
        public static final int p20_136=0x7f02013d;
        public static final int p20_off=0x7f02013e;
        public static final int p20_online=0x7f02013f;
        public static final int p21=0x7f020140;
        public static final int p21_136=0x7f020141;
        public static final int p21_off=0x7f020142;
        public static final int p21_online=0x7f020143;
        public static final int p22=0x7f020144;
        public static final int p22_136=0x7f020145;
        public static final int p22_off=0x7f020146;
        public static final int p22_online=0x7f020147;
        public static final int p23=0x7f020148;
        public static final int p23_136=0x7f020149;
        public static final int p23_off=0x7f02014a;
        public static final int p23_online=0x7f02014b;
        public static final int personal_profile_text=0x7f02014c;
        public static final int photo_hold=0x7f02014d;
        public static final int photo_normal=0x7f02014e;
        public static final int picture_hold=0x7f02014f;
        public static final int picture_normal=0x7f020150;
        public static final int playamr1=0x7f020151;
        public static final int playamr2=0x7f020152;
        public static final int playamr3=0x7f020153;
        public static final int playedamr1=0x7f020154;
        public static final int playedamr2=0x7f020155;
        public static final int playedamr3=0x7f020156;
        public static final int press=0x7f020157;
        public static final int progress_horizontal=0x7f020158;
        public static final int progressbar_bg=0x7f020159;
        public static final int pset=0x7f02015a;
        public static final int pupobg=0x7f02015b;
        public static final int quickdel=0x7f02015c;
        public static final int quickdel_hold=0x7f02015d;
        public static final int quickdel_nomal=0x7f02015e;
        public static final int read=0x7f02015f;
        public static final int search_account=0x7f020160;
        public static final int search_buddy=0x7f020161;
        public static final int search_call=0x7f020162;
        public static final int search_intelligent_match=0x7f020163;
        public static final int search_nick=0x7f020164;
        public static final int shownext=0x7f020165;
        public static final int smile=0x7f020166;
        public static final int smile_bg=0x7f020167;
        public static final int smile_hold=0x7f020168;
        public static final int smile_normal=0x7f020169;
        public static final int suoxiao=0x7f02016a;
        public static final int tab1_normal=0x7f02016b;
        public static final int tab1_over=0x7f02016c;
        public static final int tab2_new_normal=0x7f02016d;
        public static final int tab2_new_over=0x7f02016e;
        public static final int tab2_normal=0x7f02016f;
        public static final int tab2_over=0x7f020170;
        public static final int tab3_normal=0x7f020171;
        public static final int tab3_over=0x7f020172;
        public static final int tab4_normal=0x7f020173;
        public static final int tab4_over=0x7f020174;
        public static final int tab_bg=0x7f020175;
        public static final int tab_selected_bg=0x7f020176;
        public static final int title_bg=0x7f020177;
        public static final int toolbar_bg=0x7f020178;
        public static final int toolbar_text_edit=0x7f020179;
        public static final int unauthenticated=0x7f02017a;
        public static final int video_call=0x7f02017b;
        public static final int video_call_hold=0x7f02017c;
        public static final int video_call_normal=0x7f02017d;
        public static final int video_end=0x7f02017e;
        public static final int video_end_hold=0x7f02017f;
        public static final int video_end_normal=0x7f020180;
        public static final int voice_hold=0x7f020181;
        public static final int voice_hold_bg=0x7f020182;
        public static final int voice_normal=0x7f020183;
        public static final int voice_pop_bg=0x7f020184;
        public static final int voice_timeout=0x7f020185;
        public static final int voice_unread=0x7f020186;
        public static final int volume1=0x7f020187;
        public static final int volume2=0x7f020188;
        public static final int volume3=0x7f020189;
        public static final int volume4=0x7f02018a;
        public static final int volume5=0x7f02018b;
        public static final int volume6=0x7f02018c;
    }
    public static final class id {
        public static final int MessageListWrap=0x7f0b0037;
        public static final int TabLayout_Four=0x7f0b0104;
        public static final int TabLayout_Three=0x7f0b0105;
        public static final int TabLayout_Two=0x7f0b0106;
        public static final int TabLayout_search=0x7f0b00f4;
        public static final int TabLayout_session=0x7f0b004e;
        public static final int Tabs=0x7f0b00b0;
        public static final int add_friend_btn=0x7f0b00e0;
        public static final int add_remark=0x7f0b010e;
        public static final int app_2=0x7f0b0088;
        public static final int app_bottom=0x7f0b0089;
        public static final int app_title=0x7f0b000b;
        public static final int app_top=0x7f0b0035;
        public static final int audio_image=0x7f0b0061;
        public static final int avwaithint=0x7f0b0063;
        public static final int big=0x7f0b00fd;
        public static final int bind_email_body=0x7f0b000c;
        public static final int bind_email_edit=0x7f0b000d;
        public static final int bind_email_note_view=0x7f0b000f;
        public static final int black_list_linear=0x7f0b0011;
        public static final int black_list_view=0x7f0b0013;
        public static final int block_user_icon=0x7f0b0014;
        public static final int block_user_remark=0x7f0b0015;
        public static final int block_user_signature=0x7f0b0016;
        public static final int body=0x7f0b00ec;
        public static final int btnInputContacts=0x7f0b00ab;
        public static final int btn_email_check=0x7f0b0010;
        public static final int buddy_list=0x7f0b0019;
        public static final int buddy_name=0x7f0b003f;
        public static final int buddy_note=0x7f0b001f;
        public static final int buddy_profile_title=0x7f0b0020;
        public static final int buddy_remark=0x7f0b0022;
        public static final int buddy_remark_bottom=0x7f0b0023;
        public static final int buddy_remark_cancel=0x7f0b0025;
        public static final int buddy_remark_ok=0x7f0b0024;
        public static final int buddy_say=0x7f0b007e;
        public static final int buddy_show=0x7f0b0050;
        public static final int buddy_tab_title=0x7f0b0018;
        public static final int call_anim=0x7f0b0040;
        public static final int call_box=0x7f0b003d;
        public static final int chat_attach_audio_show=0x7f0b002b;
        public static final int chat_audio=0x7f0b002a;
        public static final int chat_audio_hint=0x7f0b0028;
        public static final int chat_audioimg=0x7f0b0029;
        public static final int chat_av_connect_med=0x7f0b0030;
        public static final int chat_av_full_view=0x7f0b0065;
        public static final int chat_av_waiting_med=0x7f0b002d;
        public static final int chat_av_windows=0x7f0b0042;
        public static final int chat_bottom_linear=0x7f0b005f;
        public static final int chat_header_flower=0x7f0b0074;
        public static final int chat_header_flower_icon=0x7f0b0073;
        public static final int chat_header_layout_timer=0x7f0b004a;
        public static final int chat_header_member_num=0x7f0b006c;
        public static final int chat_header_member_num_icon=0x7f0b006b;
        public static final int chat_header_shoes=0x7f0b0076;
        public static final int chat_header_shoes_icon=0x7f0b0075;
        public static final int chat_header_timer=0x7f0b0048;
        public static final int chat_header_timer_icon=0x7f0b006d;
        public static final int chat_header_title=0x7f0b004c;
        public static final int chat_icon=0x7f0b00b1;
        public static final int chat_list_header=0x7f0b0066;
        public static final int chat_list_header_text=0x7f0b0067;
        public static final int chat_message=0x7f0b00b2;
        public static final int chat_message_buddy=0x7f0b0080;
        public static final int chat_message_me=0x7f0b0083;
        public static final int chat_msgitem=0x7f0b007d;
        public static final int chat_nick=0x7f0b005d;
        public static final int chat_protrate=0x7f0b005c;
        public static final int chat_relative3=0x7f0b0064;
        public static final int chat_selectimage=0x7f0b0027;
        public static final int chat_send_button=0x7f0b0057;
        public static final int chat_smile_button=0x7f0b0054;
        public static final int chat_takephoto=0x7f0b0026;
        public static final int chat_textview=0x7f0b005b;
        public static final int chat_title_buddy=0x7f0b007f;
        public static final int chat_title_me=0x7f0b0082;
        public static final int chat_video=0x7f0b005e;
        public static final int chat_video_linear=0x7f0b0060;
        public static final int chat_video_linear1=0x7f0b0062;
        public static final int chat_window_body=0x7f0b0036;
        public static final int chat_window_rootview=0x7f0b0059;
        public static final int chat_window_top=0x7f0b0034;
        public static final int chatav_wait=0x7f0b005a;
        public static final int chatbuddy_header_img_1=0x7f0b0033;
        public static final int chatbuddy_header_img_2=0x7f0b0031;
        public static final int chatbuddy_header_img_3=0x7f0b0049;
        public static final int chatbuddy_header_img_4=0x7f0b003c;
        public static final int chatbuddy_header_img_full=0x7f0b003b;
        public static final int chatbuddy_header_network=0x7f0b0047;
        public static final int chatbuddy_header_timer=0x7f0b004b;
        public static final int chatbuddy_remoteview_linearlayout=0x7f0b0032;
        public static final int chatmessage_del=0x7f0b0056;
        public static final int chatroom=0x7f0b0077;
        public static final int chatroom_group_count=0x7f0b006a;
        public static final int chatroom_group_name=0x7f0b0069;
        public static final int chatroom_header_img_full=0x7f0b0072;
        public static final int chatroom_header_img_normal=0x7f0b0070;
        public static final int chatroom_item_count=0x7f0b007b;
        public static final int chatroom_item_name=0x7f0b007a;
        public static final int chatroom_list=0x7f0b0079;
        public static final int chatroom_member_name=0x7f0b007c;
        public static final int chatroom_notice_line=0x7f0b0071;
        public static final int chatroom_remoteview_linearlayout=0x7f0b006f;
        public static final int chatroom_window_rootview=0x7f0b006e;
        public static final int check_email_icon=0x7f0b00d4;
        public static final int check_text=0x7f0b00d5;
        public static final int contacts_invite_cancle=0x7f0b0087;
        public static final int contacts_invite_ok=0x7f0b0086;
        public static final int contactsmember_check=0x7f0b008a;
        public static final int contentPanel=0x7f0b0003;
        public static final int countdowntext=0x7f0b0006;
        public static final int disconnect=0x7f0b0041;
        public static final int displayname_title=0x7f0b0012;
        public static final int downloadbar=0x7f0b0090;
        public static final int downloading=0x7f0b008e;
        public static final int downloading_logo_imgview=0x7f0b008d;
        public static final int edit_buddy_remark=0x7f0b0021;
        public static final int email_del=0x7f0b000e;
        public static final int emo_window=0x7f0b0058;
        public static final int expand_indicator=0x7f0b0068;
        public static final int friend_remark=0x7f0b001d;
        public static final int friend_signature=0x7f0b001e;
        public static final int full_view=0x7f0b003a;
        public static final int guide_btn_ok=0x7f0b009a;
        public static final int guide_edit_len=0x7f0b0099;
        public static final int guide_editbtn_del=0x7f0b0098;
        public static final int guide_foot1_image=0x7f0b009d;
        public static final int guide_foot1_image1=0x7f0b009e;
        public static final int guide_foot1_image2=0x7f0b00a7;
        public static final int guide_nikename_edit=0x7f0b0097;
        public static final int guide_page1=0x7f0b0092;
        public static final int guide_page1_image=0x7f0b009b;
        public static final int guide_page2=0x7f0b0093;
        public static final int guide_page2_image1=0x7f0b009f;
        public static final int guide_page2_line1=0x7f0b00a0;
        public static final int guide_page2_line2=0x7f0b00a2;
        public static final int guide_page2_line3=0x7f0b00a4;
        public static final int guide_page2_textView1=0x7f0b00a6;
        public static final int guide_page2_title1=0x7f0b00a1;
        public static final int guide_page2_title2=0x7f0b00a3;
        public static final int guide_page2_title3=0x7f0b00a5;
        public static final int guide_page3=0x7f0b0094;
        public static final int guide_shared_body=0x7f0b0096;
        public static final int guide_textView1=0x7f0b009c;
        public static final int headIcon=0x7f0b001c;
        public static final int head_protrait=0x7f0b00a8;
        public static final int icon=0x7f0b0007;
        public static final int image_id=0x7f0b003e;
        public static final int imi_logo=0x7f0b0001;
        public static final int inside_call_anim=0x7f0b002e;
        public static final int inside_call_text=0x7f0b002f;
        public static final int ipEdit=0x7f0b0085;
        public static final int item_image=0x7f0b00a9;
        public static final int label=0x7f0b00dd;
        public static final int laudioimage=0x7f0b00b6;
        public static final int lchat_message=0x7f0b00b7;
        public static final int lchat_voice_read=0x7f0b00bc;
        public static final int leftrelative1=0x7f0b00b4;
        public static final int leftrelative2=0x7f0b00b5;
        public static final int llinearprogress=0x7f0b00b9;
        public static final int local_say=0x7f0b0081;
        public static final int logining=0x7f0b008c;
        public static final int logining_anim_imgview=0x7f0b00ad;
        public static final int logining_logo_imgview=0x7f0b00ac;
        public static final int logining_tip_textview=0x7f0b00ae;
        public static final int lper=0x7f0b00bb;
        public static final int lphoto=0x7f0b00b8;
        public static final int lprogress=0x7f0b00ba;
        public static final int main_list=0x7f0b001a;
        public static final int mchat_icon=0x7f0b00be;
        public static final int mchat_message=0x7f0b00bf;
        public static final int menuAbout=0x7f0b011c;
        public static final int menuAddFriend=0x7f0b0111;
        public static final int menuBuddyAdd=0x7f0b010f;
        public static final int menuBuddyAddToBlackList=0x7f0b011f;
        public static final int menuBuddySendAddress=0x7f0b011e;
        public static final int menuClear=0x7f0b0117;
        public static final int menuExit=0x7f0b011d;
        public static final int menuMemberList=0x7f0b0116;
        public static final int menuProfile=0x7f0b0119;
        public static final int menuQueryProfile=0x7f0b0112;
        public static final int menuReco=0x7f0b0118;
        public static final int menuSystemSet=0x7f0b011a;
        public static final int menuToggleCamera=0x7f0b0113;
        public static final int menuToggleRecord=0x7f0b0120;
        public static final int menuUpgrade=0x7f0b011b;
        public static final int menuVideoOpt=0x7f0b0110;
        public static final int menuVoteFlowers=0x7f0b0114;
        public static final int menuVoteShoes=0x7f0b0115;
        public static final int message=0x7f0b0005;
        public static final int message_input=0x7f0b0055;
        public static final int message_inputstate=0x7f0b004d;
        public static final int messagenum=0x7f0b0053;
        public static final int modify_birth_icon=0x7f0b00d9;
        public static final int modify_email_icon=0x7f0b00d6;
        public static final int modify_nick_icon=0x7f0b00ce;
        public static final int modify_sex_icon=0x7f0b00d1;
        public static final int modify_sig_icon=0x7f0b00dc;
        public static final int mrelative=0x7f0b00bd;
        public static final int msg_item=0x7f0b00b3;
        public static final int msg_list=0x7f0b0038;
        public static final int myprofile_account_key=0x7f0b00ca;
        public static final int myprofile_account_value=0x7f0b00cb;
        public static final int myprofile_birth_key=0x7f0b00d7;
        public static final int myprofile_birth_value=0x7f0b00d8;
        public static final int myprofile_email_key=0x7f0b00d2;
        public static final int myprofile_email_value=0x7f0b00d3;
        public static final int myprofile_head_portrait=0x7f0b00c8;
        public static final int myprofile_nickname_key=0x7f0b00cc;
        public static final int myprofile_nickname_title=0x7f0b00c9;
        public static final int myprofile_nickname_value=0x7f0b00cd;
        public static final int myprofile_sex_key=0x7f0b00cf;
        public static final int myprofile_sex_value=0x7f0b00d0;
        public static final int myprofile_signature_key=0x7f0b00da;
        public static final int myprofile_signature_value=0x7f0b00db;
        public static final int netView=0x7f0b0084;
        public static final int new_register_title=0x7f0b00df;
        public static final int nickname=0x7f0b0052;
        public static final int note=0x7f0b00de;
        public static final int ok=0x7f0b00f3;
        public static final int option_title=0x7f0b0002;
        public static final int other_account_key=0x7f0b00e4;
        public static final int other_account_value=0x7f0b00e5;
        public static final int other_birth_key=0x7f0b00e8;
        public static final int other_birth_value=0x7f0b00e9;
        public static final int other_nick_key=0x7f0b00e2;
        public static final int other_nick_value=0x7f0b00e3;
        public static final int other_profile_protrait=0x7f0b00e1;
        public static final int other_sex_key=0x7f0b00e6;
        public static final int other_sex_value=0x7f0b00e7;
        public static final int other_signature_key=0x7f0b00ea;
        public static final int other_signature_value=0x7f0b00eb;
        public static final int p2p_remoteview_linearlayout=0x7f0b0046;
        public static final int person_account=0x7f0b008b;
        public static final int progressNumber=0x7f0b008f;
        public static final int random=0x7f0b0078;
        public static final int rchat_message=0x7f0b00c2;
        public static final int reco_imi_logo=0x7f0b00ef;
        public static final int reco_message=0x7f0b00ed;
        public static final int reco_option_title=0x7f0b00f0;
        public static final int reco_title=0x7f0b00ee;
        public static final int register_prompt=0x7f0b00f2;
        public static final int relativeLayout1=0x7f0b0095;
        public static final int rightrelative1=0x7f0b00c0;
        public static final int rightrelative2=0x7f0b00c1;
        public static final int rlinearprogress=0x7f0b00c4;
        public static final int rmsg_type=0x7f0b00c7;
        public static final int rper=0x7f0b00c6;
        public static final int rphoto=0x7f0b00c3;
        public static final int rprogress=0x7f0b00c5;
        public static final int scrollView=0x7f0b0004;
        public static final int search_type_list=0x7f0b00f5;
        public static final int session_list=0x7f0b004f;
        public static final int session_time=0x7f0b0051;
        public static final int shared_body=0x7f0b0108;
        public static final int shared_btn_cancel=0x7f0b010d;
        public static final int shared_btn_ok=0x7f0b010c;
        public static final int shared_del=0x7f0b010a;
        public static final int shared_edit=0x7f0b0109;
        public static final int shared_len=0x7f0b010b;
        public static final int show_image=0x7f0b00fa;
        public static final int show_image_relative=0x7f0b00f9;
        public static final int show_linear=0x7f0b00fb;
        public static final int showimg_back=0x7f0b00f8;
        public static final int showimg_bottom=0x7f0b00f6;
        public static final int showimg_send=0x7f0b00f7;
        public static final int small=0x7f0b00fc;
        public static final int space=0x7f0b0091;
        public static final int stub_chat_av_coonected=0x7f0b0045;
        public static final int stub_chat_av_waiting=0x7f0b0043;
        public static final int stub_chat_av_waiting_two=0x7f0b0044;
        public static final int sysprofile_item_check=0x7f0b0102;
        public static final int sysprofile_item_content=0x7f0b0100;
        public static final int sysprofile_item_label=0x7f0b0101;
        public static final int sysprofile_item_title=0x7f0b00ff;
        public static final int system_profile_list=0x7f0b0103;
        public static final int tabFlipper=0x7f0b00af;
        public static final int tab_myfriend_list=0x7f0b0017;
        public static final int tab_title=0x7f0b0000;
        public static final int text1=0x7f0b0008;
        public static final int text2=0x7f0b0009;
        public static final int text_first_char_hint=0x7f0b001b;
        public static final int text_two=0x7f0b0107;
        public static final int time=0x7f0b000a;
        public static final int toolbar=0x7f0b0039;
        public static final int txtMsg=0x7f0b00aa;
        public static final int voiceimage=0x7f0b00fe;
        public static final int volumnimg=0x7f0b002c;
        public static final int webview=0x7f0b00f1;
    }
    public static final class layout {
        public static final int app_top_title=0x7f030000;
        public static final int auto_exit_count_down_view=0x7f030001;
        public static final int backgroud_notification=0x7f030002;
        public static final int bind_email=0x7f030003;
        public static final int black_list=0x7f030004;
        public static final int black_list_item=0x7f030005;
        public static final int buddy_list=0x7f030006;
        public static final int buddy_list_item=0x7f030007;
        public static final int buddy_note=0x7f030008;
        public static final int buddy_profile_pre=0x7f030009;
        public static final int buddy_remark_edit=0x7f03000a;
        public static final int chat_attachbar=0x7f03000b;
        public static final int chat_audioimg=0x7f03000c;
        public static final int chat_av=0x7f03000d;
        public static final int chat_av_connected=0x7f03000e;
        public static final int chat_av_header_title=0x7f03000f;
        public static final int chat_av_invited=0x7f030010;
        public static final int chat_av_waiting=0x7f030011;
        public static final int chat_av_windows=0x7f030012;
        public static final int chat_header_max=0x7f030013;
        public static final int chat_header_med=0x7f030014;
        public static final int chat_header_min=0x7f030015;
        public static final int chat_header_preview=0x7f030016;
        public static final int chat_header_title=0x7f030017;
        public static final int chat_session=0x7f030018;
        public static final int chat_session_item=0x7f030019;
        public static final int chat_toolbar=0x7f03001a;
        public static final int chat_windows=0x7f03001b;
        public static final int chat_windows_list_header=0x7f03001c;
        public static final int chatroom_group_item=0x7f03001d;
        public static final int chatroom_groupchat_header_med=0x7f03001e;
        public static final int chatroom_groupchat_header_min=0x7f03001f;
        public static final int chatroom_groupchat_windows=0x7f030020;
        public static final int chatroom_header_med=0x7f030021;
        public static final int chatroom_list=0x7f030022;
        public static final int chatroom_list_item=0x7f030023;
        public static final int chatroom_member_item=0x7f030024;
        public static final int chatroom_member_list=0x7f030025;
        public static final int chatroom_msg_item=0x7f030026;
        public static final int chatroom_toolbar=0x7f030027;
        public static final int chatroom_windows=0x7f030028;
        public static final int choose_server=0x7f030029;
        public static final int contactsmember_bottom=0x7f03002a;
        public static final int contactsmember_invite=0x7f03002b;
        public static final int contactsmember_invite_item=0x7f03002c;
        public static final int contactsmember_title=0x7f03002d;
        public static final int download=0x7f03002e;
        public static final int downloading_notification=0x7f03002f;
        public static final int guide=0x7f030030;
        public static final int guide_editpage=0x7f030031;
        public static final int guide_imagepage=0x7f030032;
        public static final int guide_imagepage2=0x7f030033;
        public static final int head_protrait=0x7f030034;
        public static final int head_protrait_item=0x7f030035;
        public static final int inputcontacts=0x7f030036;
        public static final int logining=0x7f030037;
        public static final int main=0x7f030038;
        public static final int msg_item=0x7f030039;
        public static final int msg_item_adapter=0x7f03003a;
        public static final int myprofile=0x7f03003b;
        public static final int newregister_buddy_result_item=0x7f03003c;
        public static final int newregister_buddy_result_list=0x7f03003d;
        public static final int other_profile=0x7f03003e;
        public static final int popup_char_hint=0x7f03003f;
        public static final int reco_background=0x7f030040;
        public static final int recommend_webview=0x7f030041;
        public static final int register_prompt=0x7f030042;
        public static final int search_friend=0x7f030043;
        public static final int search_friend_item=0x7f030044;
        public static final int search_friend_result_item=0x7f030045;
        public static final int search_friend_result_list=0x7f030046;
        public static final int showimage=0x7f030047;
        public static final int showvolumn=0x7f030048;
        public static final int system_profile_item=0x7f030049;
        public static final int system_profile_main=0x7f03004a;
        public static final int tablayout_four=0x7f03004b;
        public static final int tablayout_three=0x7f03004c;
        public static final int tablayout_two=0x7f03004d;
        public static final int text_edit=0x7f03004e;
    }
    public static final class menu {
        public static final int add_remark_menu=0x7f0a0000;
        public static final int buddy_profile=0x7f0a0001;
        public static final int chatav=0x7f0a0002;
        public static final int chatroom=0x7f0a0003;
        public static final int groupchat=0x7f0a0004;
        public static final int main=0x7f0a0005;
        public static final int p2pmessage=0x7f0a0006;
    }
    public static final class string {
        /** 正在获取语音及IM服务地址

         */
        public static final int Login_process_init=0x7f070053;
        /** 正在注册默认昵称

         */
        public static final int Login_process_register=0x7f070054;
        public static final int about_imi=0x7f0700e5;
        public static final int account_limit=0x7f07014f;
        /** 显示当前认证到的账号

         */
        public static final int account_str=0x7f0700c4;
        /** 添加备注时显示的字符串

         */
        public static final int add_remark_str=0x7f0700d8;
        public static final int add_to_group=0x7f07014c;
        public static final int addnote_success=0x7f0700db;
        public static final int app_name=0x7f070000;
        public static final int apply_attach=0x7f07014a;
        public static final int apply_attach_limit=0x7f070149;
        public static final int apply_cancle=0x7f0700b1;
        public static final int apply_hint_msg=0x7f07014b;
        public static final int apply_send=0x7f0700b0;
        public static final int apply_send_ok=0x7f0700b2;
        /** 申请发送进度条显示

         */
        public static final int apply_send_progress=0x7f0700af;
        /** 添加发送进度条标题栏

         */
        public static final int apply_send_title_progress=0x7f0700ae;
        public static final int apptitle_addgroup=0x7f070005;
        public static final int apptitle_editremark=0x7f070006;
        /** 搜索页的页面标题

         */
        public static final int apptitle_search_account=0x7f070008;
        /** 搜索页的页面标题

         */
        public static final int apptitle_search_nick=0x7f070007;
        public static final int as_closed_insession_prompt_content=0x7f070198;
        /** 录音超时时显示

         */
        public static final int audiorecordtmrout=0x7f070123;
        /** 邮箱修改界面提示信息

         */
        public static final int bind_email_hint=0x7f0700cd;
        public static final int bind_email_note=0x7f0700ce;
        /** 个人资料中的绑定邮箱字符串

         */
        public static final int bind_email_str=0x7f0700cc;
        /** 个人资料中的生日字符串

         */
        public static final int birth_str=0x7f0700c8;
        public static final int black_list_content1=0x7f0700be;
        public static final int black_list_content2=0x7f0700bf;
        public static final int black_list_title=0x7f0700bb;
        public static final int block_user_delete=0x7f0700bc;
        public static final int btn_cancel=0x7f070003;
        public static final int btn_ok=0x7f070004;
        public static final int btn_query=0x7f070002;
        public static final int btn_save=0x7f070072;
        public static final int buddy_app_hint=0x7f0700e2;
        public static final int buddy_app_str=0x7f0700e3;
        public static final int buddy_apply=0x7f070146;
        public static final int buddy_apply_mine=0x7f070148;
        public static final int buddy_block_message=0x7f0700ad;
        public static final int buddy_block_title=0x7f0700ac;
        /** 修改备注界面的分组相关字符串

         */
        public static final int buddy_group_name=0x7f0700dd;
        public static final int buddy_note=0x7f0700da;
        public static final int buddy_note_hint=0x7f0700dc;
        /** 查询资料/加好友时的错误提示

         */
        public static final int buddy_num_limit=0x7f07009c;
        /** 好友离线

         */
        public static final int buddy_offline=0x7f07009b;
        /** 查询其他账号错误提示

         */
        public static final int buddy_other_num_limit=0x7f07009d;
        public static final int buddy_reflash_netbusy=0x7f07009f;
        /** 网络情况良好时刷新好友资料

         */
        public static final int buddy_reflash_sucess=0x7f07009e;
        public static final int buddylinearlayout_addfail=0x7f07007f;
        public static final int buddylinearlayout_block_success=0x7f070084;
        public static final int buddylinearlayout_cfm_cancelblock=0x7f07008c;
        public static final int buddylinearlayout_defaultgroup=0x7f070082;
        public static final int buddylinearlayout_delete_msg=0x7f07008a;
        public static final int buddylinearlayout_fail=0x7f070086;
        public static final int buddylinearlayout_groupname_notnull=0x7f07007e;
        public static final int buddylinearlayout_listview_title=0x7f070078;
        public static final int buddylinearlayout_loading_msg=0x7f07007a;
        public static final int buddylinearlayout_loading_title=0x7f070079;
        public static final int buddylinearlayout_luckmessage=0x7f070091;
        public static final int buddylinearlayout_maxgroupcount=0x7f07007c;
        public static final int buddylinearlayout_msg_addblacklist=0x7f070087;
        public static final int buddylinearlayout_msg_blacklistfull=0x7f070089;
        public static final int buddylinearlayout_msg_cancealllblock=0x7f07008e;
        public static final int buddylinearlayout_msg_deletegroup=0x7f070081;
        public static final int buddylinearlayout_newregisterbuddy_many=0x7f070093;
        public static final int buddylinearlayout_newregisterbuddy_one=0x7f070092;
        public static final int buddylinearlayout_newregisterbuddy_title=0x7f070094;
        public static final int buddylinearlayout_noextragroup=0x7f070090;
        public static final int buddylinearlayout_query_fail=0x7f070097;
        public static final int buddylinearlayout_samegroupname=0x7f07007d;
        public static final int buddylinearlayout_setblock_message=0x7f070099;
        public static final int buddylinearlayout_setblock_title=0x7f070098;
        public static final int buddylinearlayout_success=0x7f070085;
        public static final int buddylinearlayout_tab_title=0x7f07007b;
        public static final int buddylinearlayout_title_blacklist=0x7f07008d;
        public static final int buddylinearlayout_title_cancelblock=0x7f07008b;
        public static final int buddylinearlayout_title_delete=0x7f070083;
        public static final int buddylinearlayout_title_editgroup=0x7f070080;
        public static final int buddylinearlayout_title_movegroup=0x7f07008f;
        public static final int buddylinearlayout_title_prompt=0x7f070088;
        public static final int buddylinearlayout_wait_cancleblock=0x7f070096;
        public static final int buddylinearlayout_wait_query=0x7f070095;
        public static final int call_buddy=0x7f0701a1;
        public static final int chat_apply_message=0x7f070105;
        public static final int chat_buddy_apply=0x7f070102;
        public static final int chat_button_back=0x7f0700b4;
        public static final int chat_button_send=0x7f0700b3;
        public static final int chat_camera_err=0x7f070144;
        public static final int chat_connect_waiting=0x7f07018a;
        public static final int chat_delete_message=0x7f0700ff;
        public static final int chat_delete_title=0x7f0700fe;
        public static final int chat_dial_find_no_body=0x7f070197;
        public static final int chat_dial_incorrect_phonenum=0x7f070196;
        public static final int chat_input_hint=0x7f0700b5;
        public static final int chat_listv_header_text=0x7f070131;
        public static final int chat_me=0x7f0700fc;
        public static final int chat_me_stop_audio=0x7f070193;
        public static final int chat_member_acp=0x7f070103;
        public static final int chat_member_fail=0x7f070104;
        public static final int chat_message_limit=0x7f07014e;
        public static final int chat_other_busy=0x7f07018f;
        public static final int chat_other_cancel=0x7f07018c;
        public static final int chat_other_exit=0x7f07018b;
        public static final int chat_other_not_support=0x7f070190;
        public static final int chat_other_offline=0x7f07018e;
        public static final int chat_p2p_buddy_attach=0x7f070145;
        public static final int chat_p2p_other_contact=0x7f07013f;
        public static final int chat_p2p_pic_uploaderr=0x7f070142;
        /** p2p聊天中图片上传中、下载中字符串

         */
        public static final int chat_p2p_pic_uploading=0x7f070141;
        public static final int chat_p2p_pos_state_err=0x7f070143;
        public static final int chat_p2p_sound_del=0x7f07013d;
        public static final int chat_p2p_upload_error=0x7f07013e;
        public static final int chat_p2p_voice_downloading=0x7f070140;
        public static final int chat_peer_start_audio=0x7f070191;
        public static final int chat_peer_stop_audio=0x7f070192;
        public static final int chat_sms_message=0x7f070101;
        public static final int chat_sms_title=0x7f070100;
        public static final int chat_system=0x7f0700fd;
        /** 会话界面时间显示格式

         */
        public static final int chat_timer_format=0x7f070163;
        public static final int chat_waiting_send_title=0x7f070074;
        public static final int chatamr=0x7f07011d;
        public static final int chataudiooff=0x7f07011b;
        public static final int chataudioon=0x7f07011a;
        public static final int chataudiorecordtmrout=0x7f070122;
        public static final int chataudiorecordtmrshort=0x7f070124;
        public static final int chatcallbecanceled=0x7f07013a;
        /** 聊天过程中被邀请一方被终止通话字符串

         */
        public static final int chatcallbeover=0x7f07013c;
        /** 聊天过程中邀请一方等待音视频时，对方取消／退出／下线时弹框字符串

         */
        public static final int chatcallcancel=0x7f070139;
        public static final int chatcallinvitedmsg=0x7f070138;
        public static final int chatcallinvitemsg=0x7f070137;
        /** 聊天过程中邀请一方被终止通话字符串

         */
        public static final int chatcallover=0x7f07013b;
        public static final int chatcamera=0x7f070118;
        public static final int chatclosevideo=0x7f070136;
        public static final int chatconnecting=0x7f070135;
        public static final int chatcutdial=0x7f070114;
        public static final int chatfileerr=0x7f070132;
        public static final int chatmsgstateread=0x7f070112;
        public static final int chatmsgstatesent=0x7f070111;
        public static final int chatmsgstatewait=0x7f070110;
        public static final int chatnickname=0x7f070115;
        public static final int chatnofile=0x7f07012f;
        public static final int chatoffline=0x7f070117;
        public static final int chatonline=0x7f070116;
        public static final int chatpic=0x7f07011c;
        public static final int chatpicerr=0x7f07011f;
        public static final int chatpos=0x7f07011e;
        public static final int chatpossending=0x7f070130;
        public static final int chatroom_all=0x7f07015c;
        /** 会话列表中群公告内容文字

         */
        public static final int chatroom_annotation=0x7f070161;
        public static final int chatroom_change_nickname=0x7f070155;
        public static final int chatroom_compere=0x7f07015f;
        public static final int chatroom_count_format=0x7f070151;
        public static final int chatroom_i=0x7f07015d;
        public static final int chatroom_i_say=0x7f070159;
        public static final int chatroom_i_say_to=0x7f07015a;
        public static final int chatroom_i_whisper_to=0x7f07015b;
        public static final int chatroom_label=0x7f070150;
        public static final int chatroom_limit_full=0x7f070194;
        public static final int chatroom_list_waiting=0x7f070174;
        public static final int chatroom_me=0x7f07015e;
        public static final int chatroom_member_annotation=0x7f070162;
        public static final int chatroom_random=0x7f070160;
        public static final int chatroom_say=0x7f070156;
        public static final int chatroom_say_to=0x7f070157;
        public static final int chatroom_system=0x7f070153;
        /** 聊天室公告名称字符串

         */
        public static final int chatroom_system_bulletin=0x7f070152;
        public static final int chatroom_system_name=0x7f070154;
        public static final int chatroom_vote_full=0x7f070195;
        public static final int chatroom_whisper_to=0x7f070158;
        public static final int chatselpic=0x7f070119;
        public static final int chatsession_del=0x7f070109;
        public static final int chatsession_num=0x7f07010a;
        public static final int chattextinput=0x7f070121;
        public static final int chattextnull=0x7f070120;
        public static final int chattoofase=0x7f070133;
        public static final int chatvedioopenfile=0x7f07012c;
        public static final int chatvideo=0x7f070113;
        public static final int chatvideoconnectwaiting=0x7f070134;
        public static final int chatvideocut=0x7f07012e;
        public static final int close_chatbuddy_window=0x7f0700f0;
        public static final int close_chatroom_window_msg=0x7f070165;
        public static final int close_chatroom_window_title=0x7f070164;
        public static final int contacts_announce1=0x7f0700ec;
        public static final int contacts_announce2=0x7f0700ed;
        public static final int dial_call=0x7f0701a2;
        public static final int dialog_btn_accept=0x7f07019c;
        public static final int dialog_btn_cancel=0x7f07000a;
        public static final int dialog_btn_continue=0x7f07000c;
        public static final int dialog_btn_deny=0x7f07019e;
        public static final int dialog_btn_disconnect=0x7f07019d;
        public static final int dialog_btn_later=0x7f070022;
        public static final int dialog_btn_network_setting=0x7f07000f;
        public static final int dialog_btn_ok=0x7f070009;
        public static final int dialog_btn_quit=0x7f07000b;
        public static final int dialog_btn_relogin=0x7f07019b;
        public static final int dialog_btn_update=0x7f070021;
        public static final int dialog_msg_call_invited=0x7f0701a0;
        public static final int dialog_msg_exit_by_offsite_login=0x7f07019a;
        public static final int dialog_msg_groupchat_call_invited=0x7f0701af;
        public static final int dialog_title_call_invited=0x7f07019f;
        public static final int dialog_title_exit_by_offsite_login=0x7f070199;
        public static final int download_complete=0x7f070019;
        public static final int download_fail=0x7f070018;
        public static final int download_prompt_background=0x7f07001b;
        public static final int download_prompt_press=0x7f07001a;
        public static final int downloading=0x7f070017;
        /** 修改昵称界面后面的“*”提示

         */
        public static final int edit_nick_star=0x7f0700d5;
        public static final int edit_remark_str=0x7f0700d9;
        public static final int email_check_str=0x7f0700cf;
        public static final int email_check_toast_str=0x7f0700d0;
        public static final int email_checked_str=0x7f0700ca;
        /** 个人资料界面邮箱字符串

         */
        public static final int email_str=0x7f0700c7;
        public static final int email_unchecked_str=0x7f0700cb;
        public static final int exit_content=0x7f07000e;
        public static final int filedowning=0x7f07012d;
        public static final int getmapposerr=0x7f070126;
        public static final int groupchat_get_chatroom_list=0x7f0701c1;
        public static final int groupchatwindow_announce=0x7f0701b3;
        public static final int guide_btn_ok=0x7f0701b8;
        public static final int guide_edite_notice=0x7f0701b9;
        public static final int guide_nikename_edit=0x7f0701ba;
        public static final int guide_page1_a=0x7f0701b4;
        public static final int guide_page1_b=0x7f0701b5;
        public static final int guide_page2_a=0x7f0701b6;
        public static final int guide_page2_b=0x7f0701b7;
        public static final int guide_page2_context1=0x7f0701be;
        public static final int guide_page2_context2=0x7f0701bf;
        public static final int guide_page2_context3=0x7f0701c0;
        public static final int guide_page2_title1=0x7f0701bb;
        public static final int guide_page2_title2=0x7f0701bc;
        public static final int guide_page2_title3=0x7f0701bd;
        /** 个人资料界面头像字符串

         */
        public static final int head_protrait=0x7f0700b9;
        public static final int hint_dial_call=0x7f0701a3;
        public static final int hint_search_account=0x7f070069;
        public static final int hint_search_nick=0x7f070068;
        public static final int imchat_notification_call_cancel=0x7f0701ad;
        public static final int imchat_notification_call_invited=0x7f0701ac;
        public static final int imchat_notification_download_complete=0x7f0701a9;
        public static final int imchat_notification_download_fail=0x7f0701aa;
        public static final int imchat_notification_downloading=0x7f0701a8;
        public static final int imchat_notification_nsufficient_storage_space=0x7f0701ab;
        public static final int input_nick_hint=0x7f0700d3;
        public static final int input_sig_hint=0x7f0700d4;
        /** 获取手机号码请稍等

         */
        public static final int inputcontacts_waiting=0x7f07009a;
        public static final int invite_contacts=0x7f0700e9;
        public static final int invite_contacts_msg=0x7f0700ea;
        public static final int invite_contacts_select=0x7f0700eb;
        public static final int invite_friend=0x7f0700e6;
        public static final int invite_msg=0x7f0700e7;
        public static final int invite_sms_context=0x7f0701b1;
        public static final int invite_sms_info=0x7f0700e8;
        public static final int kick_off=0x7f070168;
        public static final int kick_off_reason_advertise=0x7f07016b;
        public static final int kick_off_reason_rules=0x7f07016c;
        public static final int kick_off_reason_spam=0x7f07016a;
        public static final int kick_off_reason_uncourteous=0x7f070169;
        public static final int login_process_start=0x7f070055;
        public static final int mappos_url=0x7f07012a;
        public static final int menu_about=0x7f070043;
        public static final int menu_add_group=0x7f070032;
        public static final int menu_buddy_add=0x7f070035;
        public static final int menu_buddy_addToBlackList=0x7f07003a;
        public static final int menu_buddy_chatMessage=0x7f070038;
        public static final int menu_buddy_delMessage=0x7f07003b;
        public static final int menu_buddy_delSession=0x7f07003d;
        public static final int menu_buddy_profile=0x7f070039;
        public static final int menu_buddy_remove=0x7f07003e;
        public static final int menu_buddy_sendAddress=0x7f07003c;
        public static final int menu_buddy_videoChat=0x7f070036;
        public static final int menu_cancel=0x7f07004a;
        public static final int menu_chat_clear=0x7f070179;
        public static final int menu_chat_member_addfriend=0x7f070186;
        public static final int menu_chat_member_clip=0x7f070187;
        public static final int menu_chat_member_delete=0x7f070188;
        public static final int menu_chat_member_porprate=0x7f070185;
        public static final int menu_chat_member_resend=0x7f070189;
        public static final int menu_chat_member_send_sms=0x7f070184;
        public static final int menu_chatroom_member_add=0x7f070181;
        public static final int menu_chatroom_member_call=0x7f07017f;
        public static final int menu_chatroom_member_cancel_hide=0x7f070183;
        public static final int menu_chatroom_member_copy=0x7f07017c;
        public static final int menu_chatroom_member_hide=0x7f070182;
        public static final int menu_chatroom_member_say_to=0x7f07017d;
        public static final int menu_chatroom_member_view=0x7f070180;
        public static final int menu_chatroom_member_whisper_to=0x7f07017e;
        public static final int menu_confirm=0x7f070049;
        public static final int menu_confirm_download=0x7f07004c;
        public static final int menu_confirm_exit=0x7f070046;
        public static final int menu_download_prompt=0x7f07004b;
        public static final int menu_exit=0x7f070048;
        public static final int menu_friendlist_longclick=0x7f070034;
        public static final int menu_group_longclick=0x7f070033;
        public static final int menu_imi_recommend=0x7f07003f;
        /** 程序下载或loading时的提示信息

         */
        public static final int menu_loading_exit=0x7f070047;
        public static final int menu_loading_prompt=0x7f070045;
        public static final int menu_member_list=0x7f070178;
        /** 好友列表界面鼠标长点菜单

         */
        public static final int menu_newbuddy_chatMessage=0x7f070037;
        public static final int menu_newbuddy_remark=0x7f0700e4;
        public static final int menu_profile=0x7f070040;
        public static final int menu_quit=0x7f070044;
        public static final int menu_refresh=0x7f070031;
        public static final int menu_sys_option=0x7f070041;
        public static final int menu_toggle_bg_camera=0x7f07004d;
        public static final int menu_toggle_ff_camera=0x7f07004e;
        public static final int menu_toggle_record_off=0x7f07004f;
        public static final int menu_toggle_record_on=0x7f070050;
        public static final int menu_upgrade=0x7f070042;
        public static final int menu_video_close=0x7f07017b;
        public static final int menu_video_open=0x7f07017a;
        public static final int menu_video_opt=0x7f070177;
        public static final int menu_vote_flower=0x7f070175;
        public static final int menu_vote_shoes=0x7f070176;
        /** 退出房间时提示信息

         */
        public static final int message_prompt_auto_exit=0x7f07016f;
        public static final int message_prompt_chatroom_other_exit=0x7f07018d;
        public static final int message_prompt_connecting_error=0x7f070170;
        public static final int message_prompt_connecting_failure=0x7f070171;
        public static final int message_prompt_connecting_timeout=0x7f070172;
        /** 退出时的提示，例如连接超时



         */
        public static final int message_prompt_connection_timeout=0x7f07016d;
        public static final int message_prompt_insufficient_storage_space=0x7f07002a;
        public static final int message_prompt_other_no_response=0x7f07016e;
        public static final int message_prompt_prohibit_enter_chatroom=0x7f070173;
        public static final int modify_birth_str=0x7f0700d7;
        public static final int modify_sex_str=0x7f0700d6;
        public static final int modify_sig_str=0x7f0700d2;
        public static final int msg_save_progress=0x7f0700aa;
        /** 我的好友字符串



         */
        public static final int mybuddy=0x7f07014d;
        public static final int myinfo=0x7f0700b6;
        public static final int networksettingisclose=0x7f070125;
        public static final int newmessage_annotation=0x7f0700ef;
        public static final int newregister_annotation=0x7f0700ee;
        /** 个人资料中的昵称字符串

         */
        public static final int nick_str=0x7f0700c5;
        public static final int nickname_limit=0x7f0700a1;
        public static final int nickname_null=0x7f0700ab;
        public static final int no_connection_prompt=0x7f070011;
        public static final int no_connection_title=0x7f070010;
        public static final int nosdcard=0x7f07012b;
        public static final int note_send_by_sms=0x7f0701b2;
        public static final int notification_offline=0x7f0701a5;
        public static final int notification_running=0x7f0701a4;
        public static final int notification_status_offline=0x7f0701a7;
        public static final int notification_status_online=0x7f0701a6;
        /** 个人资料界面短信认证字符串

         */
        public static final int personal_profile_note=0x7f070073;
        public static final int personalprofileactivity_nickname=0x7f0700a7;
        public static final int personalprofileactivity_nickname_toast=0x7f0700a8;
        public static final int personalprofileactivity_save_fail=0x7f0700a6;
        /** 信息保存第一次设置成功是的提示

         */
        public static final int personalprofileactivity_save_success=0x7f0700a4;
        public static final int personalprofileactivity_save_tile=0x7f0700a5;
        public static final int personalprofileactivity_sensitive=0x7f0700a9;
        public static final int personalprofileactivity_signature_limit=0x7f0700a2;
        public static final int process_dealwith=0x7f070075;
        public static final int prompt_title=0x7f07000d;
        public static final int prompt_toggle_bg_camera=0x7f070052;
        public static final int prompt_toggle_ff_camera=0x7f070051;
        public static final int register_prompt=0x7f070014;
        public static final int register_prompt_confirm=0x7f070016;
        public static final int register_prompt_title=0x7f070015;
        public static final int save=0x7f0700b7;
        public static final int save_prompt=0x7f0700a3;
        public static final int sdcarderror=0x7f070029;
        public static final int search_Result=0x7f070060;
        public static final int search_account_hint=0x7f0700e1;
        public static final int search_account_no_compatibility=0x7f070064;
        /** 账号搜索界面账号的字符串

         */
        public static final int search_account_str=0x7f0700df;
        public static final int search_annotation=0x7f07006c;
        public static final int search_fail=0x7f070062;
        public static final int search_intelligent_common_friends=0x7f07006e;
        public static final int search_intelligent_familiar=0x7f07006d;
        public static final int search_intelligent_match_no_compatibility=0x7f070065;
        public static final int search_intelligent_note=0x7f070070;
        public static final int search_intelligent_recommend=0x7f07006f;
        public static final int search_label=0x7f07006a;
        public static final int search_nick_hint=0x7f0700e0;
        public static final int search_nick_no_compatibility=0x7f070063;
        /** 昵称搜索界面昵称的字符串

         */
        public static final int search_nick_str=0x7f0700de;
        public static final int search_result_annotation=0x7f07006b;
        public static final int search_result_title=0x7f070067;
        public static final int search_searching=0x7f070061;
        public static final int search_sort_account_label=0x7f070058;
        public static final int search_sort_account_note=0x7f07005d;
        public static final int search_sort_buddy_label=0x7f070057;
        public static final int search_sort_buddy_note=0x7f07005c;
        public static final int search_sort_dial_label=0x7f070056;
        public static final int search_sort_dial_note=0x7f07005b;
        public static final int search_sort_intelligent_match_label=0x7f07005a;
        public static final int search_sort_intelligent_match_note=0x7f07005f;
        public static final int search_sort_nick_label=0x7f070059;
        public static final int search_sort_nick_note=0x7f07005e;
        public static final int search_title=0x7f070066;
        public static final int send_sms_by_imi=0x7f0701b0;
        public static final int session_addmemberfail=0x7f0700f7;
        public static final int session_addmemberok=0x7f0700f6;
        public static final int session_attach_amr=0x7f070128;
        public static final int session_attach_pic=0x7f070127;
        public static final int session_dayago=0x7f07010c;
        /** 会话中进行删除会话记录操作时的弹框显示

         */
        public static final int session_delete_message=0x7f070107;
        public static final int session_delete_title=0x7f070106;
        public static final int session_hourago=0x7f07010d;
        public static final int session_i_say=0x7f0700f2;
        public static final int session_mappos=0x7f070129;
        public static final int session_memberinvite=0x7f0700f5;
        public static final int session_memberinvite_msg=0x7f0700fa;
        public static final int session_memberinvite_note=0x7f0700fb;
        public static final int session_memberinvitefail=0x7f0700f9;
        public static final int session_memberinviteok=0x7f0700f8;
        public static final int session_minuteago=0x7f07010e;
        public static final int session_monthago=0x7f07010b;
        public static final int session_nousername_i_say=0x7f0700f4;
        public static final int session_nousername_say=0x7f0700f3;
        public static final int session_say=0x7f0700f1;
        public static final int session_secondago=0x7f07010f;
        public static final int sessionlinearlayout_tab_title=0x7f0700a0;
        public static final int setting_hd_mode_prompt=0x7f0701ae;
        public static final int settings_description=0x7f070071;
        public static final int sex_str=0x7f0700c6;
        /** 个人资料中的签名字符串

         */
        public static final int sig_str=0x7f0700c9;
        public static final int sim_state_error_prompt=0x7f070013;
        public static final int sim_state_error_title=0x7f070012;
        public static final int sms_offline_title=0x7f0700c3;
        public static final int sms_title=0x7f070108;
        public static final int sms_toast_str=0x7f0700ba;
        public static final int system_search_title=0x7f0700c2;
        public static final int system_setting=0x7f070001;
        public static final int systemgroup_block=0x7f070077;
        public static final int systemgroup_buddy=0x7f070076;
        public static final int tab_buddy=0x7f07002d;
        public static final int tab_chatroom=0x7f070030;
        public static final int tab_log=0x7f07002e;
        public static final int tab_search=0x7f07002f;
        public static final int un_re_add=0x7f070147;
        /** 解除黑名单界面按钮字符串

         */
        public static final int unblock_user=0x7f0700bd;
        public static final int unsave=0x7f0700b8;
        public static final int upgrad_cancel_confirm=0x7f070026;
        public static final int upgrad_cancel_confirm_no=0x7f070028;
        public static final int upgrad_cancel_confirm_yes=0x7f070027;
        public static final int upgrad_cancel_must=0x7f070023;
        public static final int upgrad_cancel_must_no=0x7f070025;
        public static final int upgrad_cancel_must_yes=0x7f070024;
        public static final int upgrad_must=0x7f07001e;
        public static final int upgrad_no=0x7f070020;
        public static final int upgrad_restart=0x7f07001d;
        public static final int upgrad_title=0x7f07001f;
        public static final int upgrad_waiting=0x7f07001c;
        public static final int vedio_mode_default=0x7f0700c1;
        public static final int vedio_mode_title=0x7f0700c0;
        public static final int voice_end_indication=0x7f07002c;
        public static final int voice_start_indication=0x7f07002b;
        public static final int waiting_enter_chatroom=0x7f070166;
        public static final int waiting_get_chatroom_list=0x7f070167;
        public static final int waiting_title=0x7f0700d1;
    }
    public static final class style {
        public static final int Dialog_Fullscreen=0x7f090001;
        public static final int Theme=0x7f090000;
    }
    public static final class styleable {
        /** Attributes that can be used with a GuideView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GuideView_default_screen com.welvidor.imichat.R.attr#default_screen}</code></td><td></td></tr>
           </table>
           @see #GuideView_default_screen
         */
        public static final int[] GuideView={
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.welvidor.imichat.R.attr#default_screen}
          attribute's value can be found in the {@link #GuideView} array.
          @attr name com.welvidor.imichat:default_screen
        */
        public static final int GuideView_default_screen=0;
    };
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
