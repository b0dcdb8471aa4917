/*
 * Returns fixed user-facing strings in simplified Chinese, traditional Chinese or English for each
 * TextKey. initLocale reads the default Locale and sets two static flags. getText then picks a
 * variant per key, testing simplified first, then traditional, else English. Until initLocale
 * runs, both flags stay false and every key yields English. A later locale change is seen only
 * after another initLocale call. Several values are patterns meant for String.format.
 */
package com.torsavo.pass.common;

import java.util.Locale;

public class LocalizedText {
    /**
     * Set only by initLocale. If both flags end up true, simplified wins because getText tests it
     * first.
     */
    private static boolean isChineseSimplified = false;
    private static boolean isChineseTraditional = false;

    /**
     * Each constant names one string. Every constant currently has a case in getText, and a new
     * constant needs its own case there as well.
     */
    public enum TextKey {
        MY_LOCATION_OK,
        MY_LOCATION_CANCEL,
        MY_LOCATION_RETRY,
        MY_LOCATION_SETTING,
        MY_LOCATION_OPEN,
        MY_LOCATION_NOT_INITED,
        MY_LOCATION_REQUEST_WAITING,
        MY_LOCATION_NOT_LOGIN,
        MY_LOCATION_LOGIN_WAITING,
        MY_LOCATION_LOGIN_FAILED,
        MY_LOCATION_LOGIN_SUCCESS,
        MY_LOCATION_LOGIN_CANCEL,
        MY_LOCATION_LOGOUT_SUCCESS,
        MY_LOCATION_UPDATE_VERSION,
        MY_LOCATION_UPDATE_NOW,
        MY_LOCATION_UPDATE_LATER,
        MY_LOCATION_DOWNLOAD_NOW,
        MY_LOCATION_DOWNLOAD_ING,
        MY_LOCATION_DOWNLOAD_ING_TIP,
        MY_LOCATION_DOWNLOAD_FAILED,
        MY_LOCATION_INSTALL,
        MY_LOCATION_PLAY,
        MY_LOCATION_USER_CENTER,
        MY_LOCATION_CHECK_NETWORK,
        MY_LOCATION_TIP,
        MY_LOCATION_TIP_BIG_INFO,
        MY_LOCATION_TIP_OPEN_INFO,
        MY_LOCATION_TIP_INSTALL,
        MY_LOCATION_TIP_INSTALL_FAILED,
        MY_LOCATION_TIP_OPEN_FLOAT,
        MY_LOCATION_TIP_DOWNLOAD_ING,
        MY_LOCATION_ORDER,
        MY_LOCATION_ORDER_FAILED,
        MY_LOCATION_ORDER_SUCCESS,
        MY_LOCATION_ORDER_CANCEL,
        MY_LOCATION_ORDER_FAILED_TIP,
        MY_LOCATION_ORDER_CANCEL_TIP,
        MY_LOCATION_TORSAVO,
        MY_LOCATION_TORSAVO_SLOGAN,
    }

    /**
     * Matches substrings of Locale.toString, which joins language, country and script, as in zh_CN
     * or zh_TW_#Hant. zh_HK sets only traditional. zh_SG with no script sets neither and falls
     * back to English. zh_TW_#Hans sets both, so getText returns simplified text.
     */
    public static void initLocale(){
        String currentLanguage = Locale.getDefault().toString();
        isChineseSimplified = currentLanguage.contains("zh_CN") || currentLanguage.contains("Hans");
        isChineseTraditional = currentLanguage.contains("zh_TW") || currentLanguage.contains("zh_HK") || currentLanguage.contains("Hant");
    }
    /**
     * A null key throws NullPointerException at the switch, as any switch over an enum does.
     */
    public static String getText(TextKey key) {
        String text = "";
        // 根据语言选择文本
        switch (key) {
            // Every case has this shape: a nested conditional testing simplified, then
            // traditional, with English as the fallback, so exactly one of the three strings is
            // chosen.
            case MY_LOCATION_OK:
                text = isChineseSimplified ? "确定" : isChineseTraditional ? "確定" : "OK";
                break;
            case MY_LOCATION_CANCEL:
                text = isChineseSimplified ? "取消" : isChineseTraditional ? "取消" : "Cancel";
                break;
            case MY_LOCATION_RETRY:
                text = isChineseSimplified ? "重试" : isChineseTraditional ? "重試" : "Retry";
                break;
            case MY_LOCATION_SETTING:
                text = isChineseSimplified ? "设置" : isChineseTraditional ? "設定" : "Setting";
                break;
            case MY_LOCATION_OPEN:
                text = isChineseSimplified ? "前往开启" : isChineseTraditional ? "前往開啟" : "Open";
                break;
            case MY_LOCATION_NOT_INITED:
                text = isChineseSimplified ? "未初始化通行证，请先初始化" :
                        isChineseTraditional ? "未初始化通行證，請先初始化" : "Uninitialized, Please initialize";
                break;
            case MY_LOCATION_REQUEST_WAITING:
                text = isChineseSimplified ? "正在请求，请稍候..." :
                        isChineseTraditional ? "正在請求，請稍候..." : "Please wait...";
                break;
            case MY_LOCATION_NOT_LOGIN:
                text = isChineseSimplified ? "用户未登录，请先登录" :
                        isChineseTraditional ? "用戶未登錄，請先登錄" : "Please login";
                break;
            case MY_LOCATION_LOGIN_WAITING:
                text = isChineseSimplified ? "正在登陆，请稍候..." :
                        isChineseTraditional ? "正在登陸，請稍候..." : "Logging in, Please wait...";
                break;
            case MY_LOCATION_LOGIN_FAILED:
                text = isChineseSimplified ? "登录失败" :
                        isChineseTraditional ? "登錄失敗" : "Login failed";
                break;
            case MY_LOCATION_LOGIN_SUCCESS:
                text = isChineseSimplified ? "登录成功" :
                        isChineseTraditional ? "登錄成功" : "Login successful";
                break;
            case MY_LOCATION_LOGIN_CANCEL:
                text = isChineseSimplified ? "登录取消" :
                        isChineseTraditional ? "登錄取消" : "Login cancel";
                break;
            case MY_LOCATION_LOGOUT_SUCCESS:
                text = isChineseSimplified ? "注销成功" :
                        isChineseTraditional ? "註銷成功" : "Logout successful";
                break;
            // The %s takes a version string; with "2.1" the English form reads New Version (2.1).
            case MY_LOCATION_UPDATE_VERSION:
                text = isChineseSimplified ? "版本更新（%s）" :
                        isChineseTraditional ? "版本更新（%s）" : "New Version (%s)";
                break;
            case MY_LOCATION_UPDATE_NOW:
                text = isChineseSimplified ? "立即更新" : isChineseTraditional ? "立即更新" : "Update";
                break;
            case MY_LOCATION_UPDATE_LATER:
                text = isChineseSimplified ? "以后再说" : isChineseTraditional ? "以后再说" : "Later";
                break;
            case MY_LOCATION_DOWNLOAD_NOW:
                text = isChineseSimplified ? "立即下载" : isChineseTraditional ? "立即下載" : "Download";
                break;
            // The English variant starts with a space, unlike the Chinese ones.
            case MY_LOCATION_DOWNLOAD_ING:
                text = isChineseSimplified ? "后台下载中，请稍后..." :
                        isChineseTraditional ? "後台下載中，請稍後..." : " Downloading...";
                break;
            // Takes three integers: percent, downloaded and total, followed by a literal M, and %%
            // prints one percent sign. With 45, 9 and 20, the English text is "
            // Downloading...45%(9/20M)", including its leading space.
            case MY_LOCATION_DOWNLOAD_ING_TIP:
                text = isChineseSimplified ? "正在下载：%d%%(%d/%dM)" :
                        isChineseTraditional ? "正在下載：%d%%(%d/%dM)" : " Downloading...%d%%(%d/%dM)";
                break;
            case MY_LOCATION_DOWNLOAD_FAILED:
                text = isChineseSimplified ? "下载失败" : isChineseTraditional ? "下载失败" : "Download failed";
                break;
            case MY_LOCATION_INSTALL:
                text = isChineseSimplified ? "安装更新" : isChineseTraditional ? "安裝更新" : "Install";
                break;
            case MY_LOCATION_PLAY:
                text = isChineseSimplified ? "进入游戏" : isChineseTraditional ? "進入遊戲" : "Play";
                break;
            case MY_LOCATION_USER_CENTER:
                text = isChineseSimplified ? "用户中心" : isChineseTraditional ? "用戶中心" : "User Center";
                break;
            case MY_LOCATION_CHECK_NETWORK:
                text = isChineseSimplified ? "当前网络不可用，请检查网络" :
                        isChineseTraditional ? "當前網絡不可用，請檢查網絡" : "Please check the network";
                break;
            case MY_LOCATION_TIP:
                text = isChineseSimplified ? "提示" : isChineseTraditional ? "提示" : "Tip";
                break;
            case MY_LOCATION_TIP_BIG_INFO:
                text = isChineseSimplified ? "当前金额不可使用该方式，请选择其他方式！" :
                        isChineseTraditional ? "當前金額不可使用該方式，請選擇其他方式！" : "This method is not available for the current amount. Please choose another method!";
                break;
            // The English text is shorter than the Chinese ones, which ask the user to install the
            // related app first.
            case MY_LOCATION_TIP_OPEN_INFO:
                text = isChineseSimplified ? "未安装相关应用，请先安装" :
                        isChineseTraditional ? "未安裝相關應用，請先安裝" : "Not Support";
                break;
            case MY_LOCATION_TIP_INSTALL:
                text = isChineseSimplified ? "如未安装成功，请重试" :
                        isChineseTraditional ? "如未安裝成功，請重試" : "If it is not installed successfully, please try again";
                break;
            case MY_LOCATION_TIP_INSTALL_FAILED:
                text = isChineseSimplified ? "安装失败，需要打开未知来源权限，请去设置中开启权限" :
                        isChineseTraditional ? "安裝失敗，需要打開未知來源權限，請去設定中開啟權限" : "Installation failed, you need to open the unknown source permission, please go to the settings to open the permission";
                break;
            case MY_LOCATION_TIP_OPEN_FLOAT:
                text = isChineseSimplified ? "开启悬浮窗权限，获得更多游戏体验哦~" :
                        isChineseTraditional ? "開啟懸浮窗權限，獲得更多遊戲體驗哦~" : "Open the floating window permission to get more game experience";
                break;
            // One-integer pattern used by NotificationHelper.showProgress; 37 gives "
            // Downloading...37%" in English.
            case MY_LOCATION_TIP_DOWNLOAD_ING:
                text = isChineseSimplified ? "正在下载：%d%%" :
                        isChineseTraditional ? "正在下載：%d%%" : " Downloading...%d%%";
                break;
            case MY_LOCATION_ORDER:
                text = isChineseSimplified ? "收银台" : isChineseTraditional ? "收銀台" : "Cash Register";
                break;
            case MY_LOCATION_ORDER_FAILED:
                text = isChineseSimplified ? "下单失败" : isChineseTraditional ? "下單失敗" : "Order failed";
                break;
            case MY_LOCATION_ORDER_SUCCESS:
                text = isChineseSimplified ? "下单成功" : isChineseTraditional ? "下單成功" : "Order successful";
                break;
            case MY_LOCATION_ORDER_CANCEL:
                text = isChineseSimplified ? "下单取消" : isChineseTraditional ? "下單取消" : "Order cancel";
                break;
            // Ends with a colon, and in English with a trailing space as well, so a reason can be
            // appended directly.
            case MY_LOCATION_ORDER_FAILED_TIP:
                text = isChineseSimplified ? "下单失败：" : isChineseTraditional ? "下單失敗：" : "Order failed : ";
                break;
            // The Chinese variants add a further instruction that the English text leaves out.
            case MY_LOCATION_ORDER_CANCEL_TIP:
                text = isChineseSimplified ? "下单取消，如成功却未到账请联系客服" :
                        isChineseTraditional ? "下單取消，如成功卻未到賬請聯繫客服" : "Order cancel";
                break;
            // Used by NotificationHelper as its notification channel name.
            case MY_LOCATION_TORSAVO:
                text = isChineseSimplified ? "示例工作室" :
                        isChineseTraditional ? "示例工作室" : "SAMPLE STUDIO";
                break;
            // Used by NotificationHelper as the channel description.
            case MY_LOCATION_TORSAVO_SLOGAN:
                text = isChineseSimplified ? "SAMPLE STUDIO | 只玩精品" :
                        isChineseTraditional ? "SAMPLE STUDIO | 只玩精品" : "Only Play Boutique Game";
                break;
        }

        return text;
    }
}
