/*
 * Builds file URLs for localized HTML pages. Pages come either from bundled assets, falling back
 * to the unlocalized page, or from files in internal storage located through UtilsFile.getFile.
 * assetExists checks for an asset by listing its folder.
 */
package com.dalnetix.drivesmart.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.dalnetix.drivesmart.Application;

import java.io.File;
import java.io.IOException;

public class UtilsHtml {

    private static final String TAG = UtilsHtml.class.getSimpleName();

    private static final String INVITE_NAME_FILE = "invite_message";

    /**
     * With a language-country code "xx_YY", folder "help" and name "faq", it tries
     * help/faq_xx_YY.html and falls back to help/faq.html. The fallback itself is not checked.
     */
    public static String getLocalizedUrl(String folder, String name) {

        String assets;
        String lang = UtilsLanguage.getCurrentLanguageCountryCode();

        assets = String.format("%s/%s_%s.html", folder, name, lang);
        if (!assetExists(assets)) {
            assets = String.format("%s/%s.html", folder, name);
        }

        Log.d(TAG, "asset: " + assets);
        return "file:///android_asset/" + assets;

    }


    /**
     * Uses only the language code and has no fallback. getFile creates the folder but not the
     * file, so the URL may point to a file that is not there.
     */
    public static String getLocalizedInternalUrl(String folderName, String base_name) {

        String lang = UtilsLanguage.getCurrentLanguageCode();

        String filename = String.format( "%s_%s.html", base_name, lang);

        File file = UtilsFile.getFile(folderName, filename);

        Log.d("termsConditions", "URL FILE ---> " + file.getAbsolutePath());
        return "file:///" + file.getAbsolutePath();

    }

    /**
     * Splits the path into parent and name, then lists that asset folder and looks for the name.
     * An IOException counts as not found.
     */
    private static boolean assetExists(String asset) {

        try {
            File dir = new File(asset);
            String parent = dir.getParent();

            String name = dir.getName();


            AssetManager assets = Application.getContext().getAssets();
            // A path with no parent is looked up in the asset root, listed as "".
            String strings[] = assets.list(parent != null ? parent : "");

            if (strings != null) {
                for (String str: strings) {
                    if (name.equals(str)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return false;
    }


}
