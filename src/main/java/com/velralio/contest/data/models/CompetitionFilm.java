/*
 * Extends Film with the fields the server attaches to a contest entry: its category, two
 * timestamps, a vote count, and the voted and followingUser flags. The getters and setters only
 * hold these values; nothing is computed.
 */
package com.velralio.contest.data.models;

import com.velralio.movies.data.models.Film;

public class CompetitionFilm extends Film {

    private String category;
    private Long addDate;
    private Long competitionDate;
    private Long filmId;
    /**
     * These primitive flags read as false whenever they were never set.
     */
    private boolean followingUser;
    /**
     * Boxed, so it stays null when no vote count was set, and callers that unbox it must check
     * first.
     */
    private Integer votes;
    private boolean voted;

    public boolean isFollowingUser() {
        return followingUser;
    }

    public void setFollowingUser(boolean followingUser) {
        this.followingUser = followingUser;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getAddDate() {
        return addDate;
    }

    public void setAddDate(Long addDate) {
        this.addDate = addDate;
    }

    public Integer getVotes() {
        return votes;
    }

    public void setVotes(Integer votes) {
        this.votes = votes;
    }

    public boolean getVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public Long getCompetitionDate() {
        return competitionDate;
    }

    public void setCompetitionDate(Long competitionDate) {
        this.competitionDate = competitionDate;
    }

    public Long getFilmId() {
        return filmId;
    }

    public void setFilmId(Long filmId) {
        this.filmId = filmId;
    }
}
