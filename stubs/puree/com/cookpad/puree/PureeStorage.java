/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The logs an output holds until they are sent. A locked storage is not flushed: a flush locks it
 * while its batch is out, and an output may lock it too.
 */
public class PureeStorage {
    private final List<JsonObject> logs = new ArrayList<>();
    private boolean locked;

    synchronized void insert(JsonObject log) {
        logs.add(log);
    }

    /** The oldest logs, at most limit of them. */
    synchronized List<JsonObject> select(int limit) {
        return new ArrayList<>(logs.subList(0, Math.min(limit, logs.size())));
    }

    synchronized void delete(List<JsonObject> batch) {
        logs.subList(0, batch.size()).clear();
    }

    /** Locks the storage; false when it was locked already. */
    public synchronized boolean lock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public synchronized void unlock() {
        locked = false;
    }

    static JsonArray toJsonArray(List<JsonObject> batch) {
        JsonArray array = new JsonArray();
        for (JsonObject log : batch) {
            array.add(log.deepCopy());
        }
        return array;
    }
}
