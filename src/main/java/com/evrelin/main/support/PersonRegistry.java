/*
 * Keeps PersonInfo records keyed by integer uid in one shared sparse array, plus a current id, all
 * behind a lazily created single instance.
 */
package com.evrelin.main.support;

import android.util.SparseArray;

import com.evrelin.core.entity.PersonInfo;

//按ID保存人员信息
public class PersonRegistry {
    private SparseArray<PersonInfo> persons = new SparseArray<>();

    private static PersonRegistry instance;
    public static PersonRegistry getInstance() {
        if (instance == null)
            instance = new PersonRegistry();
        return instance;
    }

    private PersonRegistry() {

    }

    public void putPerson(int uid, PersonInfo personInfo) {
        // Putting an existing uid replaces its record; getPerson returns null for a uid never put.
        persons.put(uid, personInfo);
    }

    public PersonInfo getPerson(int uid) {
        return persons.get(uid);
    }

    /**
     * Stays 0 until setCurrentId is called.
     */
    private int currentId = 0;
    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public int getCurrentId() {
        return currentId;
    }
}
