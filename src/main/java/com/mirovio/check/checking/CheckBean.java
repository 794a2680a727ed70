/*
 * Holds a checked flag, a name and an image URL, and lets Android pass the object between
 * components through a Parcel. The three fields are written in one fixed order and read back in
 * that same order.
 */
package com.mirovio.check.checking;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckBean implements Parcelable {

    private boolean isCheck;
    private String name;
    private String imgUrl;

    public CheckBean(boolean isCheck, String name, String imgUrl) {
        this.isCheck = isCheck;
        this.name = name;
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public static Creator<CheckBean> getCREATOR() {
        return CREATOR;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * getStr and setStr read and write the name field.
     */
    public String getStr() {
        return name;
    }

    public void setStr(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes in as one byte, 1 or 0, and the two strings follow it. The Parcel
        // constructor must read them in exactly this order, or every field shifts.
        dest.writeByte(this.isCheck ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeString(this.imgUrl);
    }

    protected CheckBean(Parcel in) {
        this.isCheck = in.readByte() != 0;
        this.name = in.readString();
        this.imgUrl = in.readString();
    }

    public static final Parcelable.Creator<CheckBean> CREATOR = new Parcelable.Creator<CheckBean>() {
        @Override
        public CheckBean createFromParcel(Parcel source) {
            return new CheckBean(source);
        }

        @Override
        public CheckBean[] newArray(int size) {
            return new CheckBean[size];
        }
    };
}
