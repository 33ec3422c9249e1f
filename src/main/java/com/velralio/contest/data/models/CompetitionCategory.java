/*
 * Holds one contest category as an id and name pair. It can be built empty and filled through
 * setters, or built with both values through the two-argument constructor.
 */
package com.velralio.contest.data.models;

/**
 * A contest category, for example {"id":3,"name":"Comedy"}. Id 0 stands for all categories.
 */
public class CompetitionCategory {

    private int id;

    private String name;

    public CompetitionCategory() {
    }

    public CompetitionCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
