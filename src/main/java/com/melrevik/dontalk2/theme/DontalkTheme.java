/*
 * Holds static theme state and asset loaders. The current theme number selects an asset folder,
 * and images and chat room background data are read from that folder, falling back to the
 * "default" folder for non-default themes. Theme numbers of DONTALK_THEME_DOWNLOAD_START or higher
 * count as downloaded themes, for which the theme-folder lookups return null. Default profile
 * images are cached as ConstantState in a static map that outlives theme changes until
 * clearProfileDefaultImageHash is called. The view helpers load images by name and leave the view
 * unchanged when no image is found.
 */
package com.melrevik.dontalk2.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class DontalkTheme
{
    /**
     * Numbers at or above 1000 mean a downloaded theme, and getThemeImageDrawable and
     * getThemeChatroomBackground return null for them.
     */
    public static final int DONTALK_THEME_DOWNLOAD_START 	= 1000;

    public static final int DONTALK_THEME_DEFAULT 			= 0;
    public static final int DONTALK_THEME_AKA 				= 1;
    public static final String DONTALK_THEME_NAME_DEFAULT 			= "default";
    public static final String DONTALK_THEME_NAME_AKA 				= "aka";

    public static final String MODEL_NAME_AKA = "LG-F520";
    public static final String MODEL_NAME_AKA_CN1 = "LG-H778";
    public static final String MODEL_NAME_AKA_CN2 = "LG-H779";

    /**
     * Starts at 0, the default theme; every loader reads it, and only setCurrentTheme changes it.
     */
    public static int mCurrentTheme;
    /**
     * Asset subfolder used for lookups; it keeps its old value when setCurrentTheme receives a
     * number other than 0 or 1.
     */
    public static String mCurrentThemeFolder = DONTALK_THEME_NAME_DEFAULT;

    private static final String PROFILE_DEFAULT_IMAGE_PREFIX = "img_profile_default";
    private static final String PROFILE_DEFAULT_IMAGE_SMALL_PREFIX = "img_profile_default_s_";
    private static final String PROFILE_DEFAULT_IMAGE_TINY_PREFIX = "img_profile_default_t_";
    /**
     * Maps an image name to the shared state of its decoded default profile image; entries survive
     * setCurrentTheme.
     */
    static HashMap<String, ConstantState> sProfileDefaultImageHash = new HashMap<String, ConstantState>();

    /**
     * For example, 1 selects "aka" and 0 selects "default", while 5 or 1000 change only
     * mCurrentTheme.
     */
    public static void setCurrentTheme(int theme) {
        mCurrentTheme = theme;

        if (mCurrentTheme < DONTALK_THEME_DOWNLOAD_START) {
            if (mCurrentTheme == DONTALK_THEME_DEFAULT)
                mCurrentThemeFolder = DONTALK_THEME_NAME_DEFAULT;
            else if (mCurrentTheme == DONTALK_THEME_AKA)
                mCurrentThemeFolder = DONTALK_THEME_NAME_AKA;
        }
    }

    public static int getCurrentTheme() {
        return mCurrentTheme;
    }

    /**
     * Call after switching themes so that profile images cached under the old theme are decoded
     * again.
     */
    public static void clearProfileDefaultImageHash() {
        sProfileDefaultImageHash.clear();
    }



    /**
     * PNG base names inside a theme folder, passed as imageName without the .png extension.
     */
    public static class drawable {
        public static final String intro_logo_01 = "intro_logo_01";
        public static final String intro_footer = "intro_footer";

        public static final String no_friend = "no_friend";
        public static final String default_img2 = "default_img2";

        public static final String chat_album_icon_default = "chat_album_icon_default";

        public static final String icon_badge_new = "icon_badge_new";

        public static final String icon_menu_album = "icon_menu_album";
        public static final String icon_menu_album_disable = "icon_menu_album_disable";
        public static final String icon_menu_album_press = "icon_menu_album_press";

        public static final String icon_menu_camera = "icon_menu_camera";
        public static final String icon_menu_camera_disable = "icon_menu_camera_disable";
        public static final String icon_menu_camera_press = "icon_menu_camera_press";

        public static final String icon_menu_location = "icon_menu_location";
        public static final String icon_menu_location_disable = "icon_menu_location_disable";
        public static final String icon_menu_location_press = "icon_menu_location_press";

        public static final String icon_menu_voicemail = "icon_menu_voicemail";
        public static final String icon_menu_voicemail_disable = "icon_menu_voicemail_disable";
        public static final String icon_menu_voicemail_press = "icon_menu_voicemail_press";

        public static final String icon_menu_file = "icon_menu_file";
        public static final String icon_menu_file_disable = "icon_menu_file_disable";
        public static final String icon_menu_file_press = "icon_menu_file_press";

        public static final String icon_menu_contact = "icon_menu_contact";
        public static final String icon_menu_contact_disable = "icon_menu_contact_disable";
        public static final String icon_menu_contact_press = "icon_menu_contact_press";

        public static final String chat_ic_album_empty = "chat_ic_album_empty";

        public static final String bg_no_contents = "bg_no_contents";
        public static final String icon_add_friend = "icon_add_friend";

        public static final String com_ic_tab1_off = "com_ic_tab1_off";
        public static final String com_ic_tab1_on = "com_ic_tab1_on";

        public static final String com_ic_tab2_off = "com_ic_tab2_off";
        public static final String com_ic_tab2_on = "com_ic_tab2_on";

        public static final String com_ic_tab3_off = "com_ic_tab3_off";
        public static final String com_ic_tab3_on = "com_ic_tab3_on";

        public static final String img_profile_default_non = "img_profile_default_non";
        public static final String img_profile_default_01 = "img_profile_default_01";
        public static final String img_profile_default_02 = "img_profile_default_02";
        public static final String img_profile_default_03 = "img_profile_default_03";
        public static final String img_profile_default_04 = "img_profile_default_04";

        public static final String img_profile_default_s_non = "img_profile_default_s_non";
        public static final String img_profile_default_s_01 = "img_profile_default_s_01";
        public static final String img_profile_default_s_02 = "img_profile_default_s_02";
        public static final String img_profile_default_s_03 = "img_profile_default_s_03";
        public static final String img_profile_default_s_04 = "img_profile_default_s_04";

        public static final String img_profile_default_t_non = "img_profile_default_t_non";
        public static final String img_profile_default_t_01 = "img_profile_default_t_01";
        public static final String img_profile_default_t_02 = "img_profile_default_t_02";
        public static final String img_profile_default_t_03 = "img_profile_default_t_03";
        public static final String img_profile_default_t_04 = "img_profile_default_t_04";
    }

    /**
     * Read from the theme folder, with the same fallback to "default" that images use.
     */
    public static final String background_pattern = "background_pattern.json";

    /**
     * Returns a new drawable for imageName, or null. A cached profile image is returned before the
     * theme number is checked, so it is served even for downloaded themes.
     */
    public static Drawable getThemeImageDrawable(Context context, String imageName) {
        Drawable theDrawable = null;

        if(sProfileDefaultImageHash.containsKey(imageName))
        {
            ConstantState state = sProfileDefaultImageHash.get(imageName);
            if(state != null)
                return state.newDrawable();
        }

        if (mCurrentTheme < DontalkTheme.DONTALK_THEME_DOWNLOAD_START) {

            String assetFolder = mCurrentThemeFolder;

            AssetManager am = context.getAssets();
            InputStream is = null;
            try {
                is = am.open(assetFolder + File.separator + imageName + ".png");
            } catch (IOException e) {
                // For example, under theme "aka" the name "no_friend" tries aka/no_friend.png and
                // then default/no_friend.png; under the default theme a missing file ends with
                // null.
                if (mCurrentTheme != DontalkTheme.DONTALK_THEME_DEFAULT) {

                    try {
                        is = am.open("default" + File.separator + imageName + ".png");
                    } catch (IOException e1) {

                    }
                }
            }
            if(is != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Assets are treated as xhdpi (320 dpi) and scaled to the density
                // Global.getScreenDensity reports; with 480 that is 1.5x, so a 100 px wide image
                // decodes 150 px wide.
                options.inDensity=DisplayMetrics.DENSITY_XHIGH;
                options.inTargetDensity = Global.getScreenDensity(context);
                Bitmap bMap = BitmapFactory.decodeStream(is, null, options);
                // A stream that fails to decode yields null and nothing is cached; the stream is
                // closed either way.
                if(bMap!=null){
                    theDrawable = new BitmapDrawable(context.getResources(),bMap);
                    // Cache the default profile images
                    if(imageName.startsWith(PROFILE_DEFAULT_IMAGE_PREFIX)
                            || imageName.startsWith(PROFILE_DEFAULT_IMAGE_SMALL_PREFIX)
                            || imageName.startsWith(PROFILE_DEFAULT_IMAGE_TINY_PREFIX))
                    {
                        // Only profile images are cached; other names are decoded again on every
                        // call.
                        sProfileDefaultImageHash.put(imageName, theDrawable.getConstantState());
                    }
                }
                try {
                    is.close();
                } catch (IOException e2) {

                }
            }

        }
        else {
            // Downloaded themes get no asset lookup.
            return null;
        }

        return theDrawable;
    }

    /**
     * Returns the text of background_pattern.json for the current theme, or null for a downloaded
     * theme or when neither the theme folder nor "default" has the file.
     */
    public static String getThemeChatroomBackground(Context context) {
        String str = null;

        if (mCurrentTheme < DontalkTheme.DONTALK_THEME_DOWNLOAD_START) {

            String assetFolder = mCurrentThemeFolder;

            AssetManager am = context.getAssets();
            InputStream is = null;
            try {
                is = am.open(assetFolder + File.separator + background_pattern);
            } catch (IOException e) {
                if (mCurrentTheme != DontalkTheme.DONTALK_THEME_DEFAULT) {

                    try {
                        is = am.open("default" + File.separator + background_pattern);
                    } catch (IOException e1) {

                    }
                }
            }
            if(is != null) {
                str = Utils.convertStreamToString(is);

                try {
                    is.close();
                } catch (IOException e2) {

                }
            }

        }

        return str;
    }

    /**
     * Loads patternName.png from the asset root, not from a theme folder, and tiles it in both
     * directions; returns null if the file is missing or does not decode.
     */
    public static BitmapDrawable getThemeChatroomBackgroundPattern(Context context, String patternName) {

        BitmapDrawable theDrawable = null;
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(patternName + ".png");
        } catch (IOException e) {

        }

        if(is != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Uses the same xhdpi-to-screen scaling as theme images, which sets the size of each
            // tile.
            options.inDensity=DisplayMetrics.DENSITY_XHIGH;
            options.inTargetDensity = Global.getScreenDensity(context);
            Bitmap bMap = BitmapFactory.decodeStream(is, null, options);
            if(bMap!=null)
                theDrawable = new BitmapDrawable(context.getResources(),bMap);
            try {
                is.close();
            } catch (IOException e2) {

            }
        }

        if (theDrawable != null) {
            theDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            return theDrawable;
        }

        return null;
    }

    /**
     * A missing image leaves the view's current background in place.
     */
    public static void setBackground(Context context, View v, String drawableName) {
        Drawable d = getThemeImageDrawable(context, drawableName);
        if (d != null) {
            ImageUtils.setBackground(v, d);
        }
    }

    public static void setImage(Context context, View v, String drawableName) {

        // Views that are not an ImageView are ignored before any image is loaded.
        if (!(v instanceof ImageView))
            return;
        Drawable d = getThemeImageDrawable(context, drawableName);
        if (d != null) {
            ((ImageView)v).setImageDrawable(d);
        }
    }

    public static void setBackgroundSelector(Context context, View v, String drawableId, String drawableIdPressed) {
        StateListDrawable selector = getSelectorDrawable(context, drawableId, drawableIdPressed);
        if (selector != null) {
            ImageUtils.setBackground(v, selector);
        }
    }

    /**
     * Builds a pressed/not-pressed selector and returns null when the normal image is missing, so
     * setBackgroundSelector leaves the view as it is.
     */
    private static StateListDrawable getSelectorDrawable(Context context, String drawableId, String drawableIdPressed) {
        StateListDrawable selector = new StateListDrawable();

        Drawable normalDrawable = getThemeImageDrawable(context, drawableId);
        // Both images are loaded before the null check, so the pressed one is decoded even when
        // the normal one is missing.
        Drawable pressedDrawable = getThemeImageDrawable(context, drawableIdPressed);

        if (normalDrawable == null) return null;

        // Added first because StateListDrawable uses the first entry whose states match; without a
        // pressed image only the not-pressed entry exists.
        if (pressedDrawable != null)
            selector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        selector.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);

        return selector;
    }
}
