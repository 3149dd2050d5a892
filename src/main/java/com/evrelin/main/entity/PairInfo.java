package com.evrelin.main.entity;

public class PairInfo {
    /**
     * Label starts null, while count starts at 0.
     */
    public String label;
    public int count = 0;
}
