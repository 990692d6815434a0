/*
 * Looks up per-section settings in the gbsettings.sections object of the settings.json asset. The
 * object is loaded on the first call and kept in a static field. Each getter fetches its section
 * through getSection and reads one key, falling back to the JSON defaults.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings per section, read once from the asset settings.json. A section or key
 * that the file lacks reads as false, and as no type.
 */
public class Settings {
    private static JSONObject sSections;

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // A missing type reads as an empty string and matches no ModuleType; "Live" and "live"
        // both give LIVE.
        String type = getSection(sectionId).optString("type");
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equalsIgnoreCase(type)) {
                return moduleType;
            }
        }
        return null;
    }

    private static synchronized JSONObject getSection(String sectionId) {
        // The load runs once under the class lock and needs GBApplication's context, so it can't
        // happen before the Application's onCreate. A failed read throws and leaves sSections
        // null, so the next call tries again.
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The \\A delimiter matches only at the start of the input, so next() returns the
                // whole file as one string.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }
}
