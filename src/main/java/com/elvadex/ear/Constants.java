package com.elvadex.ear;

/**
 * Shared constants: string keys for playback, video and ad settings, the duration setting bounds 5
 * and 60, and ad placement identifiers grouped by ad network. Keys and limits are static final.
 * Most ad identifiers and appLaunchStartAdInit are plain static fields, so any class can reassign
 * them at runtime and every reader sees the change.
 */
public class Constants {
    public static final String BuglyAppID = "YOUR_BUGLY_APP_ID";
    public static final String NONE_OPTION = "none_option";     //不使用热启动
    public static final String ITEMS_PER_AD = "items_per_ad";   //每多少项目采用广告
    public static final String ENABLE_DETAIL_PAGE = "enable_detail_page"; //是否跳转详情页播放
    public static final String ENABLE_USER_CONTROL = "enable_user_control"; //是否允许用户切换上一个或下一个视频
    public static final String NEED_PROGRESS = "need_progress"; //是否需要视频进度条
    public static final String TOKEN = "token";
    public static final String DETAIL_PAGE_MUTED = "detail_page_muted"; //是否在详情页也静音
    public static final String NEED_COVER = "need_cover"; //是否需要封面
    public static final String BUTTON_BIND_TO_CUSTOM_VIDEO = "button_bind_to_custom_video"; //是否将callToAction的点击事件绑定在自定义的按钮上
    public static final String BUTTON_BIND_TO_CUSTOM_VIEW = "button_bind_to_custom_view"; //视频列表是否需要将消息等按钮放在view上
    public static final String MAX_VIDEO_DURATION = "maxVideoDuration";//视频最长时长
    public static final String MIN_VIDEO_DURATION = "minVideoDuration";//视频最短时长
    public static final int VIDEO_DURATION_SETTING_MAX = 60; //视频最长时长设置项最大值
    public static final int VIDEO_DURATION_SETTING_MIN = 5; //视频最短时长设置项最短值
    public static final int LOW_BATTERY_VAL = 6;
    public static final String PLAY_NETWORK = "network";
    public static final String PLAY_MUTE = "mute";
    public static final String LOAD_AD_COUNT = "load_ad_count"; //搜索结果页面需要展示多少广告
    /**
     * This is a compile-time constant, so code that branches on it is fixed at build time. Classes
     * that use it must be recompiled when it changes.
     */
    public static final boolean NO_AD = false;

    //横幅广告
    public static String TurboBannerAd = "YOUR_TURBO_BANNER_AD_ID";
    //插屏广告
    public static  String TurboInterstitialAd = "YOUR_TURBO_INTERSTITIAL_AD_ID";
    //开屏广告
    public static  String TurboSplashAd = "YOUR_TURBO_SPLASH_AD_ID";
    // APPID
    public static  String TurboAdId = "YOUR_TURBO_APP_ID";
    // 测试id
    public static String TestTurboBannerAd = "YOUR_TEST_TURBO_BANNER_AD_ID";
    /**
     * The Test group mirrors the Turbo banner, interstitial, splash and app identifiers one for
     * one.
     */
    public static  String TestTurboInterstitialAd = "YOUR_TEST_TURBO_INTERSTITIAL_AD_ID";
    public static  String TestTurboSplashAd = "YOUR_TEST_TURBO_SPLASH_AD_ID";
    public static  String TestTurboAdId = "YOUR_TEST_TURBO_APP_ID";

    //AD+
    public static String AdsPlusAppId="YOUR_ADSPLUS_APP_ID";
    public static String AdsPlusSplashAd="YOUR_ADSPLUS_SPLASH_AD_ID";
    public static String AdsPlusBannerAd="YOUR_ADSPLUS_BANNER_AD_ID";

    //Adgo
    public static String ADGoAppId="YOUR_ADGO_APP_ID";
    public static String ADGoSlashAd="YOUR_ADGO_SPLASH_AD_ID";
    public static String ADGoBannerAd="YOUR_ADGO_BANNER_AD_ID";
    //UC
    public static final String POS_ID = "YOUR_UNION_POS_ID";
    public static final String UNION_AD_LAUNCH_ID = "YOUR_UNION_LAUNCH_AD_ID";//广告位id
    public static final String UNION_AD_BANNER_POST_ID = "YOUR_UNION_BANNER_AD_ID";//广告位id
    /**
     * Unlike the other union identifiers, UNION_APPID is not final and can be reassigned.
     */
    public static String UNION_APPID="YOUR_UNION_APP_ID";
    /**
     * Mutable flag shared through this class. It starts false and any code can set it.
     */
    public static boolean appLaunchStartAdInit = false;

    //Demo
    public static String ProductTurboAdId="YOUR_PRODUCT_TURBO_APP_ID";
    public static String ProductTurboSplashAd="YOUR_PRODUCT_TURBO_SPLASH_AD_ID";
    public static  String ProductTurboInterstitialAd="YOUR_PRODUCT_TURBO_INTERSTITIAL_AD_ID";
    public static  String ProductTurboBannerAd="YOUR_PRODUCT_TURBO_BANNER_AD_ID";
}
