/*
 * A family member record that can be passed between components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep the same field order, because a parcel stores values by
 * position and not by name. A new field has to be added at the same place in both.
 */
package com.sys.sysphoto.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 家庭成员
 */
public class FamilyMember implements Parcelable {

    public String id;
    public String nickname;
    public String avatarUrl;
    public int photoAmount;
    public int eventAmount;
    public String surname;
    public String name;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public String sex;
    public int state;

    /**
     * state is not set here, so a member built with this constructor has state 0 until it is
     * assigned.
     */
    public FamilyMember(String id, String nickname, String avatarUrl, int photoAmount, int eventAmount,
                        String surname, String name, int birthYear, int birthMonth, int birthDay, String sex) {
        this.id = id;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.photoAmount = photoAmount;
        this.eventAmount = eventAmount;
        this.surname = surname;
        this.name = name;
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.sex = sex;
    }

    protected FamilyMember(Parcel in) {
        id = in.readString();
        nickname = in.readString();
        avatarUrl = in.readString();
        photoAmount = in.readInt();
        eventAmount = in.readInt();
        surname = in.readString();
        name = in.readString();
        birthYear = in.readInt();
        birthMonth = in.readInt();
        birthDay = in.readInt();
        sex = in.readString();
        // state is read last because writeToParcel writes it last.
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeInt(photoAmount);
        dest.writeInt(eventAmount);
        dest.writeString(surname);
        dest.writeString(name);
        dest.writeInt(birthYear);
        dest.writeInt(birthMonth);
        dest.writeInt(birthDay);
        dest.writeString(sex);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * The Parcelable contract requires this static CREATOR, which the framework calls to rebuild
     * members and arrays from a parcel.
     */
    public static final Creator<FamilyMember> CREATOR = new Creator<FamilyMember>() {
        @Override
        public FamilyMember createFromParcel(Parcel in) {
            return new FamilyMember(in);
        }

        @Override
        public FamilyMember[] newArray(int size) {
            // The new array holds only nulls, for the framework to fill.
            return new FamilyMember[size];
        }
    };
}
