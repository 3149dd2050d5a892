package com.evrelin.core.entity;

/**
 * A picture type: its id and the name a spinner shows.
 */
public class UploadPicType {
    private final int id;
    private final String name;

    public UploadPicType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
