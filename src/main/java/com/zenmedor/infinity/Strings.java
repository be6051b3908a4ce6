/*
 * Reads three JSON assets fully into memory at construction and picks the active language: the
 * saved choice if given, else the device tag. t and guide both read from that language's entries,
 * and codes lists every locale in the strings asset.
 */
package com.zenmedor.infinity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the bundled locale strings, localized reading guide and edition-language metadata from
    the app's assets. */
final class Strings
{
    final JSONObject all;
    JSONObject guides, current; JSONArray editionLanguages = new JSONArray();
    String language;
    Strings(Context context, String saved) throws Exception
    {
        byte[] bytes;
        try (InputStream in = context.getAssets().open("locales.json"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); bytes = out.toByteArray();
        }
        all = new JSONObject(new String(bytes, "UTF-8"));
        try (InputStream in = context.getAssets().open("reading-guide.json"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); guides = new JSONObject(new String(out.toByteArray(), "UTF-8"));
        }
        try (InputStream in = context.getAssets().open("edition-languages.json"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); editionLanguages = new JSONArray(new String(out.toByteArray(), "UTF-8"));
        }
        String device = Locale.getDefault().toLanguageTag(); language = saved == null ? device : saved;
        // Example: "pt-BR" with no entry falls back to "pt" if present. Otherwise the device tag
        // alone decides: "en-US" for US English devices, "en-GB" for all others.
        if (!all.has(language)) language = all.has(language.split("-")[0]) ? language.split("-")[0] : device.startsWith("en-US") ? "en-US" : "en-GB";
        // Throws if even the fallback language is missing from the asset.
        current = all.getJSONObject(language);
    }
    /**
     * An absent guide asset, language or key all yield "".
     */
    String guide(String key) { try { if (guides == null) return ""; JSONObject data = guides.optJSONObject(language); return data == null ? "" : data.optString(key); } catch (Exception e) { return ""; } }
    /**
     * A missing key returns the key itself, so untranslated text shows its key.
     */
    String t(String key) { return current.optString(key, key); }
    String[] codes()
    {
        List<String> values = new ArrayList<>(); all.keys().forEachRemaining(values::add);
        // Sorts by each locale's name in its own language, such as "Deutsch" or "English", using
        // case-sensitive String order.
        values.sort((first, second) -> Locale.forLanguageTag(first).getDisplayName(Locale.forLanguageTag(first))
            .compareTo(Locale.forLanguageTag(second).getDisplayName(Locale.forLanguageTag(second))));
        return values.toArray(new String[0]);
    }
}
