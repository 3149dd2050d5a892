package com.evrelin.main.listener;

/**
 * Cached data changed (AppDataStore).
 */
public interface DataListener {
    void onDataChanged();
}
