/*
 * Parses assets/metadata.json once, in the constructor, into public fields and lookup maps. Theme
 * and SearchBarMode fill theme and searchBarMode, and each Modules entry becomes a Module. The
 * Twitter and Forum arrays become metadata objects keyed by Guid, which the get methods look up,
 * returning null for an unknown Guid. Every key read with a get method is required: a missing key
 * or wrong type throws JSONException and the constructor fails.
 */
package com.appyet.metadata;

import android.content.Context;

import com.appyet.data.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the app's settings from assets/metadata.json. */
public class MetadataManager {
    public final List<Module> modules = new ArrayList<>();
    public final MetadataTheme theme = new MetadataTheme();
    public final int searchBarMode;
    /**
     * Keyed by Guid, so a later entry with the same Guid replaces an earlier one.
     */
    private final Map<String, MetadataModuleTwitter> twitter = new HashMap<>();
    private final Map<String, MetadataModuleForum> forums = new HashMap<>();

    public MetadataManager(Context context) throws IOException, JSONException {
        JSONObject root = new JSONObject(read(context.getAssets().open("metadata.json")));
        JSONObject themeJson = root.getJSONObject("Theme");
        theme.ActionBarBgColor = themeJson.getString("ActionBarBgColor");
        theme.FloatActionButtonBgColor = themeJson.getString("FloatActionButtonBgColor");
        theme.IsDark = themeJson.getBoolean("IsDark");
        // Stored as read; LayoutSettings gives 1 and 2 as the meaningful values.
        searchBarMode = root.getInt("SearchBarMode");

        JSONArray moduleArray = root.getJSONArray("Modules");
        for (int i = 0; i < moduleArray.length(); i++) {
            JSONObject m = moduleArray.getJSONObject(i);
            modules.add(new Module(m.getLong("ModuleId"), m.getString("Guid"), m.getString("Name"), m.getString("Type")));
        }
        JSONArray twitterArray = root.getJSONArray("Twitter");
        for (int i = 0; i < twitterArray.length(); i++) {
            JSONObject m = twitterArray.getJSONObject(i);
            MetadataModuleTwitter metadata = new MetadataModuleTwitter();
            metadata.Guid = m.getString("Guid");
            metadata.ConsumerKey = m.getString("ConsumerKey");
            metadata.ConsumerSecret = m.getString("ConsumerSecret");
            metadata.TimelineType = m.getString("TimelineType");
            metadata.TimelineTypeValue1 = m.getString("TimelineTypeValue1");
            // The only optional key: when an entry omits it, TimelineTypeValue2 stays null.
            metadata.TimelineTypeValue2 = m.optString("TimelineTypeValue2", null);
            twitter.put(metadata.Guid, metadata);
        }
        JSONArray forumArray = root.getJSONArray("Forum");
        for (int i = 0; i < forumArray.length(); i++) {
            JSONObject m = forumArray.getJSONObject(i);
            MetadataModuleForum metadata = new MetadataModuleForum();
            metadata.Guid = m.getString("Guid");
            metadata.Url = m.getString("Url");
            metadata.ConsumerKey = m.getString("ConsumerKey");
            metadata.ConsumerSecret = m.getString("ConsumerSecret");
            forums.put(metadata.Guid, metadata);
        }
    }

    public MetadataModuleTwitter getTwitterMetadata(String guid) {
        return twitter.get(guid);
    }

    public MetadataModuleForum getForumMetadata(String guid) {
        return forums.get(guid);
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8;
     * try-with-resources closes the asset stream even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read blocks until at least one byte arrives, so only the -1
            // at end of stream ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once the whole file is collected, so a multi-byte character split
            // across two chunks still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
