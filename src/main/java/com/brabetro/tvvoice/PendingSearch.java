/*
 * Keeps at most one pending search, a package name and a query stamped with the time it was saved,
 * in a private preferences file. save overwrites any earlier entry. load returns the entry only
 * while it is complete and fresh, and otherwise wipes the file and returns null. clear empties the
 * file.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.content.SharedPreferences;

final class PendingSearch {
    private static final String FILE = "pending_search";

    static final class Item {
        final String packageName;
        final String query;

        Item(String packageName, String query) {
            this.packageName = packageName;
            this.query = query;
        }
    }

    static void save(Context context, String packageName, String query) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString("package", packageName)
                .putString("query", query)
                .putLong("created", System.currentTimeMillis())
                .apply();
    }

    static Item load(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String packageName = preferences.getString("package", "");
        String query = preferences.getString("query", "");
        long created = preferences.getLong("created", 0L);
        // Missing keys read back as empty strings or time 0, so an incomplete entry fails here. An
        // entry saved at 1000 ms and read at 31001 ms is 30001 ms old, which is over the 30 s
        // limit, so it is dropped.
        if (packageName.length() == 0 || query.length() == 0 ||
                System.currentTimeMillis() - created > 30_000L) {
            clear(context);
            return null;
        }
        return new Item(packageName, query);
    }

    static void clear(Context context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
