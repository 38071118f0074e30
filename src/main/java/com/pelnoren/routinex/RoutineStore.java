/*
 * Stores all routines as one JSON array string under a single key. Every change loads the whole
 * list, edits it in memory and writes it all back with apply; find, upsert and remove match
 * entries by id.
 */
package com.pelnoren.routinex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 例程持久化（SharedPreferences 存 JSON 数组） */
public class RoutineStore {

    private static final String PREF = "routinex";
    private static final String KEY_ITEMS = "items";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<Routine> load(Context c) {
        List<Routine> list = new ArrayList<>();
        // With nothing stored yet, "[]" gives an empty list.
        String raw = sp(c).getString(KEY_ITEMS, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                list.add(Routine.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            // 损坏就当空
        }
        return list;
    }

    public static void save(Context c, List<Routine> list) {
        JSONArray arr = new JSONArray();
        for (Routine r : list) {
            try {
                arr.put(r.toJson());
            } catch (Exception ignored) {
            }
        }
        sp(c).edit().putString(KEY_ITEMS, arr.toString()).apply();
    }

    public static Routine find(Context c, String id) {
        if (id == null) return null;
        for (Routine r : load(c)) {
            if (id.equals(r.id)) return r;
        }
        return null;
    }

    public static void upsert(Context c, Routine r) {
        List<Routine> list = load(c);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            // Replaces the first entry with the same id; if none exists, the routine is appended.
            if (list.get(i).id.equals(r.id)) {
                list.set(i, r);
                found = true;
                break;
            }
        }
        if (!found) list.add(r);
        save(c, list);
    }

    public static void remove(Context c, String id) {
        List<Routine> list = load(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
                break;
            }
        }
        // Writes back even when no entry matched.
        save(c, list);
    }
}
