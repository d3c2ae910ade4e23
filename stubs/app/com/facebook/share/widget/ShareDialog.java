// Stand-in for the Facebook SDK: shares Open Graph content by handing it to the installed Facebook app.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;

import java.util.Map;

public final class ShareDialog {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private ShareDialog() {
    }

    /**
     * True only for Open Graph content, once FacebookSdk is initialized, on a device where the
     * Facebook app is installed and enabled.
     */
    public static boolean canShow(Class<?> contentType) {
        Context context = FacebookSdk.getApplicationContext();
        if (contentType != ShareOpenGraphContent.class || context == null)
            return false;
        try {
            return context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0).applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the Facebook app with the action type under "action_type" and each string property of
     * the preview object as an extra under its own name ("og:title" and so on).
     */
    public static void show(Activity activity, ShareOpenGraphContent content) {
        ShareOpenGraphAction action = content.getAction();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra("action_type", action.getActionType());
        ShareOpenGraphObject object = action.getObject(content.getPreviewPropertyName());
        if (object != null) {
            for (Map.Entry<String, String> property : object.getStrings().entrySet())
                intent.putExtra(property.getKey(), property.getValue());
        }
        activity.startActivity(intent);
    }
}
