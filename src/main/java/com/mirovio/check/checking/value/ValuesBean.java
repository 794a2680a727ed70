/*
 * Holds one selectable value string with an isTop flag. Entries are compared by the numeric value
 * of that string, and a bean can be written to and rebuilt from a Parcel.
 */
package com.mirovio.check.checking.value;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class ValuesBean implements Comparable<ValuesBean>, Parcelable {

    private String values;
    private boolean isTop;

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the value strings and ignores isTop; any other type falls back to
        // identity.
        if (obj instanceof ValuesBean) {
            ValuesBean other = (ValuesBean) obj;
            return other.getValues().equals(values);
        } else {
            return super.equals(obj);
        }
    }

    /** Follows equals: equal value strings give equal hash codes. */
    @Override
    public int hashCode() {
        return values == null ? 0 : values.hashCode();
    }

    @Override
    public String toString() {
        return "ValuesBean{" +
                "values='" + values + '\'' +
                ", isTop=" + isTop +
                '}';
    }

    public ValuesBean(String values, boolean isTop) {
        this.values = values;
        this.isTop = isTop;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    @Override
    public int compareTo(@NonNull ValuesBean o) {
        // Parses both strings as doubles, so "10" sorts after "9", unlike string order. A
        // non-numeric or null value throws.
        return Double.compare(Double.parseDouble(this.values), Double.parseDouble(o.values));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: the string first, then isTop as one
        // byte, 1 or 0.
        dest.writeString(this.values);
        dest.writeByte(this.isTop ? (byte) 1 : (byte) 0);
    }

    protected ValuesBean(Parcel in) {
        this.values = in.readString();
        // Any non-zero byte reads back as true.
        this.isTop = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ValuesBean> CREATOR = new Parcelable.Creator<ValuesBean>() {
        @Override
        public ValuesBean createFromParcel(Parcel source) {
            return new ValuesBean(source);
        }

        @Override
        public ValuesBean[] newArray(int size) {
            return new ValuesBean[size];
        }
    };
}
