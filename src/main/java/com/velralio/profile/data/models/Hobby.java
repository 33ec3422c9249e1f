package com.velralio.profile.data.models;

/**
 * One talent tag, shown by name.
 */
public class Hobby {

    private String name;

    public Hobby(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
