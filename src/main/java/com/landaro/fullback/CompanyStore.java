package com.landaro.fullback;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.regex.Pattern;

/**
 * The one place that knows which company origin the app points at.
 * With no value stored, origin() returns null.
 */
final class CompanyStore {
    private CompanyStore() {}

    private static final String FILE = "fullback_company";

    /** The hub origin, adopted once on upgrade if a session still lives there. */
    static final String TAH = "https://northwind.example";

    /**
     * At least one dot is required. Each label is letters, digits or inner hyphens, with no port
     * or path.
     */
    private static final Pattern HOST = Pattern.compile(
            "^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$");

    /** Normalise whatever somebody typed into "https://host" or null. */
    static String clean(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase();
        if (!s.startsWith("https://")) return null; // https only
        s = s.substring("https://".length());
        // Only one trailing slash is removed; any other path then fails the pattern.
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        // The 120-character limit counts the host without the scheme.
        if (!HOST.matcher(s).matches() || s.length() > 120) return null;
        return "https://" + s;
    }

    static String host(String origin) {
        // Expects a value already passed through clean().
        return origin == null ? null : origin.substring("https://".length());
    }

    /** Null until a company is set. Callers must handle null (show the screen). */
    static String origin(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The stored value is cleaned again on every read.
        String o = clean(p.getString("origin", null));
        // Upgrade path, tried once: with no stored origin, a live session
        // at the hub means the hub was the one in use.
        if (o == null && !p.contains("migrated")) {
            // The flag is written before the cookie check, so the check runs at most once even if
            // it throws.
            p.edit().putBoolean("migrated", true).apply();
            try {
                String c = CookieManager.getInstance().getCookie(TAH);
                if (c != null && c.contains("session_id")) {
                    save(ctx, TAH, "nwp", "Northwind Partners");
                    return TAH;
                }
            } catch (Throwable ignored) {}
        }
        return o;
    }

    static String name(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("name", "");
    }

    static String code(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("code", "");
    }

    /**
     * Store a company. Returns false if the origin is not a valid https host.
     */
    static boolean save(Context ctx, String origin, String code, String name) {
        String o = clean(origin);
        if (o == null) return false;
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString("origin", o)
                .putString("code", code == null ? "" : code)
                .putString("name", name == null ? "" : name)
                .putBoolean("migrated", true)
                .apply();
        return true;
    }

    static void clear(Context ctx) {
        // migrated stays true so clearing does not bring back the hub adoption.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .remove("origin").remove("code").remove("name")
                .putBoolean("migrated", true)
                .apply();
    }
}
