/*
 * Describes one contest stage as an id, a description and two time windows: the whole stage and
 * its voting period. None of the four bound getters returns null, so callers can compare a
 * timestamp against them directly.
 */
package com.velralio.contest.data.models;

// Missing start bounds read as Long.MIN_VALUE and missing end bounds as Long.MAX_VALUE.
public class ContestStep {
    private Integer id;
    private String description;
    private Long start;
    private Long voteStart;

    /**
     * With no vote start set, a check such as now >= getVoteStart() holds for every now, since no
     * long is smaller.
     */
    public Long getVoteStart() {
        return voteStart == null ? Long.MIN_VALUE : voteStart;
    }

    public void setVoteStart(Long voteStart) {
        this.voteStart = voteStart;
    }

    public Long getVoteEnd() {
        return voteEnd == null ? Long.MAX_VALUE : voteEnd;
    }

    public void setVoteEnd(Long voteEnd) {
        this.voteEnd = voteEnd;
    }

    private Long voteEnd;
    private Long end;

    public Long getStart() {
        return start == null ? Long.MIN_VALUE : start;
    }

    /**
     * Passing null stores no bound, so getStart then reports the open lower end rather than zero.
     */
    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end == null ? Long.MAX_VALUE : end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
