package com.evrelin.core.entity;

/**
 * A dictionary value (e.g. a case type or level): its id and the name a spinner shows.
 */
public class DictValue {
    private final int id;
    private final String name;

    public DictValue(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
