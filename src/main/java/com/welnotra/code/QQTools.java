/*
 * Opens a chat link, a group card link or any URL by firing an ACTION_VIEW intent for the built
 * URI.
 */
package com.welnotra.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 跳转 QQ 聊天、QQ 群资料卡和浏览器；没有应用能打开时抛出 ActivityNotFoundException
 */
public class QQTools {

    public static void jumpToQQ(Context context, String qq) {
        start(context, "mqqwpa://im/chat?chat_type=wpa&uin=" + qq);
    }

    public static void jumpToQQGroup(Context context, String group) {
        start(context, "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&uin=" + group);
    }

    public static void openBrowser(Context context, String url) {
        start(context, url);
    }

    private static void start(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android refuses the launch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
