/*
 * Stores a list of AxaLink objects in a private preferences file, one key per link, and rebuilds
 * the list from it. Each link is saved as a single ';'-joined string inside a string set, and
 * getAxaLinksFromPreferences splits it back into five fields. getInstance must run before the
 * static read method, since the preferences are opened only in the constructor.
 */
package com.dalnetix.drivesmart.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetix.drivesmart.model.AxaLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinksPreferences {

    public static final String KEY_FIRST_CONNECTION = "first_connection";

    private static Context context;
    private static SharedPreferences linksPreferences;
    private static SharedPreferences.Editor editor;
    private static LinksPreferences instance = null;


    private LinksPreferences() {

        linksPreferences = context.getSharedPreferences(
                "LinkPreferences", Context.MODE_PRIVATE);
        editor = linksPreferences.edit();

    }

    public static LinksPreferences getInstance(Context _context) {

        context = _context;

        if (instance == null) {
            instance = new LinksPreferences();
        }

        return instance;
    }


    public static List<AxaLink> getAxaLinksFromPreferences() {

        List<AxaLink> links = new ArrayList<AxaLink>();

        // Every key in the file is read and cast to a string set, so the file must hold only item
        // entries; the list follows the map's iteration order, not the item numbers.
        Map<String, ?> keys = linksPreferences.getAll();

        if (keys.size() > 0) {

            for (Map.Entry<String, ?> entry : keys.entrySet()) {

                Set<String> hash_links = (Set<String>) entry.getValue();
                // The limit -1 keeps empty fields, so "u;n;b;2;i;" splits into six parts with an
                // empty last one, and index 3 then selects AxaLinkTypes.values()[2].
                String[] link_values = hash_links.iterator().next().split(";", -1);

                AxaLink link = new AxaLink(link_values[0], link_values[1], link_values[2], AxaLink
                        .AxaLinkTypes.values()[Integer.parseInt(link_values[3])], link_values[4]);
                links.add(link);

            }

        }

        return links;

    }

    /**
     * Drops the links saved before, then writes keys item0 to itemN-1 and commits each one
     * separately.
     */
    public void insertItemInPreferences(List<AxaLink> links) {

        editor.clear().commit();

        for (int i = 0; i < links.size(); i++) {

            AxaLink link = links.get(i);
            // Ordered values to make it easy to read it
            Set<String> set = new HashSet<String>();
            // Values must not contain ';', and the type is stored by ordinal, so reordering
            // AxaLinkTypes changes what saved links read back as.
            set.add(link.getImageURL() + ";" + link.getName() + ";" + link.getBundleId() + ";" +
                    link.getType().ordinal() + ";" + link.getIosId2() + ";");
            editor.putStringSet("item" + i, set).commit();

        }

    }

}
