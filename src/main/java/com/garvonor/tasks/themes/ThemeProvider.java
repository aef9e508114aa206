/*
 * Registry of theme keys and display names, and the factory that turns a key into a Theme. Base
 * themes are always offered; the PACK1 set is offered only while the store item
 * themepack_violetshades is unlocked, and is then listed first. getThemeNames and getThemeClasses
 * build their lists in the same order, so index i in one matches index i in the other. getTheme
 * resolves Random, replaces keys not currently offered with DEFAULT_THEME, and loads class Theme
 * plus the key by reflection, returning Fallback if that fails.
 */
package com.garvonor.tasks.themes;

import android.util.Log;

import com.garvonor.tasks.backend.GtiStoreManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ThemeProvider {
	private static final String TAG = "ThemeProvider";
	
	public static final String DEFAULT_THEME = "Heat";
	
	private static final Map<String, String> BASE_THEMES = new LinkedHashMap<>();
    private static final Map<String, String> PACK1_THEMES = new LinkedHashMap<>();
    /**
     * Pack keys first, then base keys, regardless of unlock state, so getNameForTheme also names
     * locked themes; it gives null for unknown keys.
     */
    private static final Map<String, String> ALL_THEMES = new LinkedHashMap<>();
    static {
        BASE_THEMES.put("Heat", "Heat Map");

        BASE_THEMES.put("Sapphire", "Sapphire Blue");
        BASE_THEMES.put("Grassy", "Grassy Green");
        BASE_THEMES.put("Firey", "Firey Red");

        BASE_THEMES.put("Purple", "Pure Purple");
        BASE_THEMES.put("Eggplant", "Eggplant");
        BASE_THEMES.put("Mono", "Mono");

        BASE_THEMES.put("HoloBlue", "Holo (Blue)");

        BASE_THEMES.put("HoloGreen", "Holo (Green)");
        BASE_THEMES.put("HoloRed", "Holo (Red)");

        BASE_THEMES.put("White", "White");
        BASE_THEMES.put("Gold", "Gold");

        BASE_THEMES.put("Random", "Random");
        
        PACK1_THEMES.put("Cyan", "Cyan");
        PACK1_THEMES.put("NavyBlue", "Navy Blue");
        PACK1_THEMES.put("DarkPurple", "Dark Purple");
        PACK1_THEMES.put("Platinum", "Platinum");
        PACK1_THEMES.put("PrettyPink", "Pretty Pink");

        ALL_THEMES.putAll(PACK1_THEMES);
        ALL_THEMES.putAll(BASE_THEMES);
    }
    
    /**
     * Gets all the themes currently visible to the user, which are user-facing names.
     */
    public static List<String> getThemeNames() {
        List<String> themes = new ArrayList<>();
        if(GtiStoreManager.hasItemUnlocked("themepack_violetshades")) {
        	themes.addAll(PACK1_THEMES.values());
        }
        themes.addAll(BASE_THEMES.values());
        return themes;
    }

    /**
     * Returns keys that correspond to the user-facing names from {@link #getThemeNames()}.
     */
    public static List<String> getThemeClasses() {
        List<String> themes = new ArrayList<>();
        if(GtiStoreManager.hasItemUnlocked("themepack_violetshades")) {
        	themes.addAll(PACK1_THEMES.keySet());
        }
        themes.addAll(BASE_THEMES.keySet());
        return themes;
    }

    /**
     * Returns the user-facing name
     */
    public static String getNameForTheme(String key) {
        return ALL_THEMES.get(key);
    }

    /**
     * Returns one of the current theme keys.
     */
    public static String getRandomTheme() {
        List<String> list = getThemeClasses();
        Random r = new Random(System.currentTimeMillis());
        // The list always holds at least the 13 base keys, so nextInt never gets 0; it can pick
        // Random itself, which getTheme handles.
        int i = r.nextInt(list.size());
        return list.get(i);
    }

    public static Theme getTheme(String theme) {
        // getRandomTheme can draw Random again, since it is one of the keys, so this loops until
        // it returns something else.
        while("Random".equals(theme)) {
            theme = getRandomTheme(); //Find a non-random theme.
        }

        // Checked against the keys offered now, so a pack key such as DarkPurple while the pack is
        // locked becomes Heat.
        if(!getThemeClasses().contains(theme)) theme = DEFAULT_THEME; // Let's ignore invalid values.

        try {
            // The key names the class: Heat loads ThemeHeat and White loads ThemeWhite; each needs
            // a public no-argument constructor for newInstance.
            return (Theme) Class.forName("com.garvonor.tasks.themes.Theme" + theme).newInstance();
        } catch( InstantiationException e) {
            Log.e(TAG, "Failed to instantiate theme " + theme);
            e.printStackTrace();

            // There were issues instantiating this theme; use the default fallback.
            return new Fallback();
        } catch(IllegalAccessException e) {
            Log.e(TAG,"Failed to access theme " + theme);
            e.printStackTrace();

            return new Fallback();
        } catch(ClassNotFoundException e) {
            Log.e(TAG,"No such theme as " + theme);
            e.printStackTrace();

            return new Fallback();
        }
    }

    /**
     * Subclass of ThemeHoloBlue, so it shares that class's static colors and loads them itself if
     * no ThemeHoloBlue has been built yet.
     */
    public static class Fallback extends ThemeHoloBlue {}
}
