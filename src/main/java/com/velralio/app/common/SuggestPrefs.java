/*
 * Singleton holding counters and timestamps in one named PrefStore. Every getter defaults to 0
 * when its key is absent, and every setter writes its single key through a fresh editor and
 * applies it at once.
 */
package com.velralio.app.common;

import com.velralio.app.App;

public final class SuggestPrefs {
   //A singleton class that holds prefs for the Suggest Followers Dialog
    private static SuggestPrefs instance = new SuggestPrefs();
    private PrefStore prefs;

    public static SuggestPrefs getInstance() {
        return instance;
    }

    /**
     * The store is built lazily, so the eagerly created singleton does not touch
     * App.getAppContext() during class loading.
     */
    public PrefStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefStore(App.getAppContext(), "SUGGEST_FOLLOWERS_DIALOG");
        }
        return prefs;
    }

    public long getMinDate(){
        return getPrefs().getLong("minDate", 0);
    }

    public void setMinDate(long minDate){
        getPrefs().editor().putLong("minDate", minDate).apply();
    }

    public int getLaunchCount(){
        return getPrefs().getInt("launchCount", 0);
    }

    public void setLaunchCount(int count){
        getPrefs().editor().putInt("launchCount", count).apply();
    }

    public long getDate(){
        return getPrefs().getLong("date", 0);
    }

    public void setDate(long date){
        getPrefs().editor().putLong("date", date).apply();
    }

    public int getFollowersCount(){
        return getPrefs().getInt("followersCount", 0);
    }

    public void setFollowersCount(int count){
        getPrefs().editor().putInt("followersCount", count).apply();
    }

    public int getRatingShownCount(){
        return getPrefs().getInt("ratingShownCount", 0);
    }

    public void setRatingShownCount(int count){
        getPrefs().editor().putInt("ratingShownCount", count).apply();
    }
}
