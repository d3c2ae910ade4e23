/*
 * Static helpers for the app's views: unit conversion, a cached screen size, locale-aware
 * formatting, styled dialogs and toasts, tooltip placement, immersive and 9:16 layouts, and
 * launching other activities. getScreenSize fills a static cache on its first call, and
 * showTooltip and setSixteenNineLayout both read it, so later calls keep the first size even after
 * a rotation. Labels from createLabel are measured up front, so showTooltip can place them by
 * height before adding them to a parent. Each launch or share helper checks canHandleIntent before
 * it starts an activity.
 */
package com.WELRIVIO.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiUtils
{
    /**
     * Filled by the first getScreenSize call and never reset.
     */
    private static Point screenSize = null;
    
    public static int dpToPx(Context context, float dp){

       // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 5 dp at
       // density 1.5 gives 7.5 + 0.5 = 8 px.
       return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    public static Point getScreenSize(Context context)
    {
        if (screenSize == null)
        {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            screenSize = new Point();
            // From API 17 the real size is used, which includes system decoration such as the
            // navigation bar; older levels fall back to the deprecated width and height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                display.getRealSize(screenSize);
            else
            {
                screenSize.x = display.getWidth();
                screenSize.y = display.getHeight();
            }
        }
        
        return screenSize;
    }
    
    /**
     * Builds a centered, initially hidden label for showTooltip; textSize is taken in raw pixels,
     * not scaled units.
     */
    public static TextView createLabel(Context context, Drawable drawable, String text, float textSize, int textColor)
    {
        int padding = UiUtils.dpToPx(context, 5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TextView textView = new TextView(context);
        textView.setBackground(drawable);
        textView.setMaxWidth(0);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        // Measuring unspecified lets showTooltip read the measured height before any layout pass.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textView.setVisibility(View.GONE);
        
        return textView;
    }
    
    public static String formatPercent(float value)
    {
        // Percent formatting multiplies by 100, so 0.25 renders as 25 percent, with the sign and
        // spacing of the system locale rather than the app's.
        return NumberFormat.getPercentInstance(Resources.getSystem().getConfiguration().locale).format(value);
    }
    
    public static String formatDuration(long seconds)
    {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // Under one hour the output is minutes:seconds, so 125 gives 02:05. From 3600 up, hours
        // come first: for 3725, 3725 / 3600 = 1, 125 / 60 = 2 and 125 % 60 = 5, giving 01:02:05.
        // Hours are not capped.
        if (seconds < 3600)
            return String.format(locale, "%02d:%02d", seconds / 60, seconds % 60);
        else
            return String.format(locale, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 3600) % 60);
    }

    public static String formatDate(Date date)
    {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pattern = ((SimpleDateFormat)dateFormat).toPattern();
        System.out.println("DateString system format " + pattern);
        String dateString = dateFormat.format(date);
        // Shortens the first four-digit run to two digits by taking its value mod 100 and
        // zero-padding it, so 1905 becomes 05; replace swaps every occurrence of that run, not
        // only the first.
        Pattern p = Pattern.compile("\\d\\d\\d\\d");
        Matcher m = p.matcher(dateString);
        if (m.find())
        {
            int fourDigitsYear = Integer.valueOf(m.group(0));
            dateString = dateString.replace(m.group(0), String.format(locale, "%02d", fourDigitsYear % 100));
        }
        System.out.println("App DateString " + Locale.getDefault().getDisplayLanguage() + " - " + dateString);
        
        return dateString;
    }

    public static void showDialog(Activity activity, String title, String message, String okText, DialogInterface.OnClickListener onClickListener)
    {
        try
        {
            int padding = UiUtils.dpToPx(activity, 5);
            TextView titleTextView = new TextView(activity);
            titleTextView.setText(title);
            titleTextView.setTextColor(Color.WHITE);
            titleTextView.setPadding(padding, padding, padding, padding);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Neither back nor a touch outside dismisses the dialog; only the positive button
            // closes it.
            AlertDialog dialog = new AlertDialog.Builder(activity).setCustomTitle(titleTextView).setMessage(message).setCancelable(false).setPositiveButton(okText, onClickListener).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // The window is shown while it cannot take focus, the immersive flags are set on its
            // decor view, and only then is focus allowed back.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // Looked up after show(), once the dialog's content exists; if the view is missing,
            // the size change is skipped.
            TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);
            if (messageTextView != null)
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            
            setImmersiveMode(dialog.getWindow());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void showToast(Context context, String text)
    {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // getView can return null, and centerText then does nothing, because null is an instance
        // of neither type.
        centerText(toast.getView());
        toast.show();
    }
    
    /**
     * Walks the view tree depth-first and centers every TextView it finds; other leaf views are
     * left as they are.
     */
    private static void centerText(View v)
    {
        if(v instanceof TextView)
            ((TextView)v).setGravity(Gravity.CENTER);
        else if(v instanceof ViewGroup)
        {
            ViewGroup vg=(ViewGroup)v;
            int count = vg.getChildCount();
            for(int i = 0; i < count; ++i)
                centerText(vg.getChildAt(i));
        }
    }
    
    public static void setViewEnabled(View view, boolean enabled)
    {
        if (view != null)
        {
            view.setEnabled(enabled);
            view.setClickable(enabled);
            // Disabled views are drawn at half alpha; a null view is ignored.
            view.setAlpha(enabled ? 1 : 0.5f);
        }
    }
    
    public static void showTooltip(ViewGroup parent, View view, TextView tooltip)
    {
        Context context = parent.getContext();
        Point screenSize = UiUtils.getScreenSize(context);
        // The screen's vertical midpoint decides the side: if the view's center is at or above it,
        // the tooltip goes below the view, otherwise above.
        float halfOfHeightScene = screenSize.y / 2f;
        if (view != null)
        {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // Example: a screen height of 1920 puts the midpoint at 960; a view at y 400 with
            // height 200 has its center at 500, so the tooltip goes 50 dp below the view's bottom
            // edge.
            boolean layoutBelowView = location[1] + view.getMeasuredHeight() / 2f <= halfOfHeightScene;
            float initialPositionForTooltipY;
            if (layoutBelowView)
            {
                initialPositionForTooltipY = location[1] + view.getMeasuredHeight();
                initialPositionForTooltipY += UiUtils.dpToPx(context, 50);
                float finalTooltipY = initialPositionForTooltipY + tooltip.getMeasuredHeight();
                // If the tooltip would reach the screen bottom, it is moved up to the view's top y
                // instead and overlaps the view.
                if (finalTooltipY >= screenSize.y)
                    initialPositionForTooltipY = location[1];
                tooltip.setY(initialPositionForTooltipY);
            }
            else
            {
                initialPositionForTooltipY = location[1] - tooltip.getMeasuredHeight();
                initialPositionForTooltipY -= UiUtils.dpToPx(context, 20);
                // Above the view the gap is 20 dp; if that puts the tooltip at or past the top
                // edge, it falls back to the view's top y.
                if (initialPositionForTooltipY <= 0)
                    initialPositionForTooltipY = location[1];
                tooltip.setY(initialPositionForTooltipY);
            }
        }
        else
            tooltip.setY(halfOfHeightScene - tooltip.getMeasuredHeight() / 2);
        
        // The tooltip is added on each call, so it must go through removeTooltip before it is
        // shown again; adding a view that already has a parent throws.
        parent.addView(tooltip);
    }
    
    public static void removeTooltip(ViewGroup parent, TextView tooltip)
    {
        parent.removeView(tooltip);
    }
    
    public static void setImmersiveMode(Window window)
    {
        // Hides the status and navigation bars in sticky immersive mode.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    public static void setSixteenNineLayout(RelativeLayout layout)
    {
        Point screenSize = UiUtils.getScreenSize(layout.getContext());
        // 0.5625 is 9/16, the target width-to-height ratio. Example: 1080x2160 gives 2160 * 0.5625
        // = 1215 > 1080, so the layout becomes 1080 wide and round(1080 / 0.5625) = 1920 tall;
        // 1200x1920 gives 1080 < 1200, so it also becomes 1080x1920. The params are FrameLayout
        // ones and center the layout.
        if (layout != null && screenSize.x != (screenSize.y * 0.5625f))
            if (screenSize.x > (screenSize.y * 0.5625f))
                layout.setLayoutParams(new FrameLayout.LayoutParams(Math.round(screenSize.y * 0.5625f), screenSize.y, Gravity.CENTER));
            else if (screenSize.x < (screenSize.y * 0.5625f))
                layout.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 0.5625f), Gravity.CENTER));
    }

    public static boolean isRtlLocale()
    {
        // Direction is judged from the first character of the default locale's display name,
        // written in that locale's own language.
        byte b = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
        return b == Character.DIRECTIONALITY_RIGHT_TO_LEFT || b == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
    
    public static boolean canHandleIntent(Activity activity, Intent intent)
    {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity draws on for an implicit intent.
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static String formatNumber(long number)
    {
        return NumberFormat.getNumberInstance(Resources.getSystem().getConfiguration().locale).format(number);
    }

    public static String getDataDir(Context context)
    {
        String dataDir = null;
        try
        {
            // Returns null if the package lookup fails, after printing the stack trace.
            dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return dataDir;
    }
    
    public static void launchEmail(Activity activity, String[] email, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // The mailto data limits handlers to email apps; the recipients, subject and body travel
        // as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (canHandleIntent(activity, intent))
            activity.startActivity(intent);
    }
    
    public static void launchFacebook(Activity activity, String profileUrl)
    {
        Intent intent = null;
        try
        {
            // The app URI is used only when that package is installed and enabled; a missing
            // package throws NameNotFoundException, which is swallowed, leaving the web URL as the
            // fallback.
            ApplicationInfo ai = activity.getPackageManager().getPackageInfo("com.facebook.katana", 0).applicationInfo;
            if (ai.enabled)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + profileUrl));
        }
        catch (Exception e) { }
        if (intent == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
        
        if (canHandleIntent(activity, intent))
            activity.startActivity(intent);
    }
    
    public static void launchTwitter(Activity activity, String profileUrl, String userId)
    {
        Intent intent = null;
        try
        {
            // Same pattern as launchFacebook: when the package is enabled, the app's user URI
            // keyed by userId is used; otherwise the profile URL is.
            ApplicationInfo ai = activity.getPackageManager().getPackageInfo("com.twitter.android", 0).applicationInfo;
            if (ai.enabled)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + userId));
        }
        catch (Exception e) { }
        if (intent == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
        
        if (canHandleIntent(activity, intent))
            activity.startActivity(intent);
    }
    
    public static void shareFacebook(Activity activity, String text, Uri screenshot)
    {
        Intent intent = null;
        try
        {
            ApplicationInfo ai = activity.getPackageManager().getPackageInfo("com.facebook.katana", 0).applicationInfo;
            // The share goes only through the installed app; if the app is missing or disabled, no
            // activity is started.
            if (ai.enabled)
            {
                intent = new Intent();
                intent.setPackage("com.facebook.katana");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "AAAAAAAAAA");
                intent.putExtra(Intent.EXTRA_STREAM, screenshot);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        catch (Exception e) { }
    
        // The chooser is built only after the intent resolves to at least one activity.
        if (intent != null && canHandleIntent(activity, intent))
            activity.startActivity(Intent.createChooser(intent, "send"));
    }
    
    public static void shareTwitter(Activity activity, String url, String text)
    {
        Intent intent = null;
        try
        {
            ApplicationInfo ai = activity.getPackageManager().getPackageInfo("com.twitter.android", 0).applicationInfo;
            if (ai.enabled)
            {
                // In the app path only text is sent; url is used only by the web fallback.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("com.twitter.android");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
        }
        catch (Exception e) { }
        if (intent == null)
        {
            // Percent signs are escaped before newlines, so the % in the inserted %0a is not
            // escaped again: 50%, a newline, then ok becomes 50%25%0aok, which is appended to url
            // as is.
            text = text.replace("%", "%25");
            text = text.replace("\n", "%0a");
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + text));
        }
        
        if (canHandleIntent(activity, intent))
            activity.startActivity(intent);
    }
}
