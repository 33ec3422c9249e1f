/*
 * Carries one user profile between the server, the app and its screens. Getters and setters expose
 * the fields, and writeToParcel with the Parcel constructor let the whole profile travel as an
 * Android Parcelable. The parcel stream writes the twenty fields in declaration order and reads
 * them back in that same order, so the two methods must always change together. Boxed numbers go
 * through writeValue and readValue, so a missing id, date or file id comes back as null.
 */
package com.velralio.profile.data.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile as the server sends it, and the body of PUT user. avatar, cover and intro are
 * server file ids. accountType is 0 for a default account, 1 for a social one and 2 for a guest.
 * following, contactBlocked and myProfile describe the user as seen by the current user.
 */
public class User implements Parcelable {

    private Long id;
    private String name;
    private String displayName;
    private String phone;
    private String formattedPhone;
    private Long regDate;
    /**
     * Boxed like id, regDate and intro, so each may hold null; writeToParcel and the Parcel
     * constructor keep that null.
     */
    private Integer avatar;
    private Integer cover;
    private Long intro;
    private String location;
    private String talents;
    private String gender;
    private String aboutMe;
    private String email;
    /**
     * These are primitives, so a User made with the no-argument constructor starts with false
     * flags and accountType 0, which the class comment reads as a default account.
     */
    private boolean emailVerified;
    private int accountType;
    private String password;
    private boolean following;
    private boolean contactBlocked;
    private boolean myProfile;

    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * There is no setter here; within this class only the Parcel constructor assigns
     * formattedPhone, and the same holds for emailVerified, accountType and password.
     */
    public String getFormattedPhone() {
        return formattedPhone;
    }

    public Long getRegDate() {
        return regDate;
    }

    public void setRegDate(Long regDate) {
        this.regDate = regDate;
    }

    public Integer getAvatar() {
        return avatar;
    }

    public void setAvatar(Integer avatar) {
        this.avatar = avatar;
    }

    public Integer getCover() {
        return cover;
    }

    public void setCover(Integer cover) {
        this.cover = cover;
    }

    public Long getIntro() {
        return intro;
    }

    /**
     * Takes a primitive long, so this setter can store a file id but can never set intro back to
     * null.
     */
    public void setIntro(long intro) {
        this.intro = intro;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTalents() {
        return talents;
    }

    public void setTalents(String talents) {
        this.talents = talents;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public int getAccountType() {
        return accountType;
    }

    public String getPassword() {
        return password;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean getContactBlocked() {
        return contactBlocked;
    }

    public void setContactBlocked(boolean contactBlocked) {
        this.contactBlocked = contactBlocked;
    }

    public boolean isMyProfile() {
        return myProfile;
    }

    public void setMyProfile(boolean myProfile) {
        this.myProfile = myProfile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps null numbers as null.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.phone);
        dest.writeString(this.formattedPhone);
        dest.writeValue(this.regDate);
        dest.writeValue(this.avatar);
        dest.writeValue(this.cover);
        dest.writeValue(this.intro);
        dest.writeString(this.location);
        dest.writeString(this.talents);
        dest.writeString(this.gender);
        dest.writeString(this.aboutMe);
        dest.writeString(this.email);
        // Each boolean goes out as one byte, 1 or 0; the constructor turns any non-zero byte back
        // into true.
        dest.writeByte(this.emailVerified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.accountType);
        dest.writeString(this.password);
        dest.writeByte(this.following ? (byte) 1 : (byte) 0);
        dest.writeByte(this.contactBlocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.myProfile ? (byte) 1 : (byte) 0);
    }

    protected User(Parcel in) {
        // readValue needs a class loader and returns Object, hence the casts. Example: a User with
        // id 42 and avatar null is written as a Long value and a null marker, and is read back
        // here as id 42 and avatar null.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.displayName = in.readString();
        this.phone = in.readString();
        this.formattedPhone = in.readString();
        this.regDate = (Long) in.readValue(Long.class.getClassLoader());
        this.avatar = (Integer) in.readValue(Integer.class.getClassLoader());
        this.cover = (Integer) in.readValue(Integer.class.getClassLoader());
        this.intro = (Long) in.readValue(Long.class.getClassLoader());
        this.location = in.readString();
        this.talents = in.readString();
        this.gender = in.readString();
        this.aboutMe = in.readString();
        this.email = in.readString();
        this.emailVerified = in.readByte() != 0;
        this.accountType = in.readInt();
        this.password = in.readString();
        this.following = in.readByte() != 0;
        this.contactBlocked = in.readByte() != 0;
        this.myProfile = in.readByte() != 0;
    }

    /**
     * Android calls createFromParcel when a User extra is read back from an Intent or Bundle.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
