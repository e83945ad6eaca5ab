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
 * The logs an output holds until they are sent. A locked storage is not flushed. Locks add up: a
 * flush holds one while its batch is out, and an output may hold its own; each unlock releases one.
 */
public class PureeStorage {
    private final List<JsonObject> logs = new ArrayList<>();
    private int locks;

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

    public synchronized void lock() {
        locks++;
    }

    public synchronized void unlock() {
        if (locks > 0) {
            locks--;
        }
    }

    /** Takes a lock only when there is none; false when the storage was locked. */
    synchronized boolean lockIfUnlocked() {
        if (locks > 0) {
            return false;
        }
        locks++;
        return true;
    }

    static JsonArray toJsonArray(List<JsonObject> batch) {
        JsonArray array = new JsonArray();
        for (JsonObject log : batch) {
            array.add(log.deepCopy());
        }
        return array;
    }
}
