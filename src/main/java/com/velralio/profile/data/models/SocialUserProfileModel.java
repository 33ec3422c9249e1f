/*
 * Holds a social login profile as seven plain string fields and moves it between screens as an
 * Android Parcelable. The no-argument constructor and the setters fill it. writeToParcel and the
 * Parcel constructor walk the fields in one fixed order. CREATOR is the entry point Android uses
 * to rebuild the object from that stream on the receiving side.
 */
package com.velralio.profile.data.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Facebook profile read at login, handed to the sign-up screen as the
 * "SocialUserProfileModel" extra.
 */
public class SocialUserProfileModel implements Parcelable {

    private String id;
    private String accountType;
    private String token;
    private String username;
    private String gender;
    private String email;
    private String imageUrl;

    public SocialUserProfileModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor exactly; writeString keeps
        // a null field null, so unset fields survive the trip.
        dest.writeString(this.id);
        dest.writeString(this.accountType);
        dest.writeString(this.token);
        dest.writeString(this.username);
        dest.writeString(this.gender);
        dest.writeString(this.email);
        dest.writeString(this.imageUrl);
    }

    /**
     * Reads the seven strings back in the order writeToParcel wrote them; swapping two lines would
     * silently put one field's value, say the token, into another, say accountType.
     */
    protected SocialUserProfileModel(Parcel in) {
        this.id = in.readString();
        this.accountType = in.readString();
        this.token = in.readString();
        this.username = in.readString();
        this.gender = in.readString();
        this.email = in.readString();
        this.imageUrl = in.readString();
    }

    /**
     * Android requires a public static CREATOR on every Parcelable and calls createFromParcel when
     * the extra is read back; newArray serves arrays of this type.
     */
    public static final Creator<SocialUserProfileModel> CREATOR = new Creator<SocialUserProfileModel>() {
        @Override
        public SocialUserProfileModel createFromParcel(Parcel source) {
            return new SocialUserProfileModel(source);
        }

        @Override
        public SocialUserProfileModel[] newArray(int size) {
            return new SocialUserProfileModel[size];
        }
    };
}
