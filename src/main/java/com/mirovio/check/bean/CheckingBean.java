/*
 * Holds one examinee's record (ids, code, image address, marked flag, class and student names,
 * total score, per-question scores and an overall comment) and carries it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the fields in one
 * fixed order, so a field added to one must be added to the other at the same position. The nested
 * ScoresBean and SiblingsBean are Serializable, which lets the scores list travel inside the
 * parcel as serialized values.
 */
package com.mirovio.check.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheckingBean implements Parcelable {
    /**
     * id : 146114001
     * code : 5109010103173114
     * image : http:/xxxxxxxxxxxxxxxx
     * marked : false
     * className : 一年级一班
     * scores :
     */

    private String guid;
    private int id;
    private String code;
    private String image;
    private boolean marked;
    private String className;
    private String studentName;
    private String marks;//扫码后返回考生总分
    /**
     * May be null on an object built with the no-arg constructor; after a round trip through a
     * Parcel it is never null, because the Parcel constructor always creates a list first.
     */
    private List<ScoresBean> scores;//考生题号所选考点及批语

    private String mess;//考生综合性评语

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getMarks() {
        return marks;
    }

    public void setMarks(String marks) {
        this.marks = marks;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }


    /**
     * Serializable rather than Parcelable: writeList stores each element through Java
     * serialization, so every field, including the tags and siblings lists and their elements,
     * must itself be serializable.
     */
    public static class ScoresBean implements Serializable {
        /**
         * th : 0
         * self : 跑步的姿势不准确，左摆臂的高度不够
         * tags : []
         * siblings : []
         */

        private String th;
        private String self;
        private List<?> tags;
        private List<SiblingsBean> siblings;

        @Override
        public String toString() {
            return "ScoresBean{" +
                    "th='" + th + '\'' +
                    ", self='" + self + '\'' +
                    ", tags=" + tags +
                    ", siblings=" + siblings +
                    '}';
        }

        /**
         * Leaves tags and siblings null; only the four-argument constructor sets them.
         */
        public ScoresBean(String th, String self) {
            this.th = th;
            this.self = self;
        }

        /**
         * Sets only th; self, tags and siblings stay null.
         */
        public ScoresBean(String th) {
            this.th = th;
        }

        public ScoresBean(String th, String self, List<?> tags, List<SiblingsBean> siblings) {
            this.th = th;
            this.self = self;
            this.tags = tags;
            this.siblings = siblings;
        }

        public String getTh() {
            return th;
        }

        public void setTh(String th) {
            this.th = th;
        }

        public String getSelf() {
            return self;
        }

        public void setSelf(String self) {
            this.self = self;
        }

        public List<?> getTags() {
            return tags;
        }

        public void setTags(List<?> tags) {
            this.tags = tags;
        }

        /**
         * Named getSibling though it returns the whole siblings list; setSibling below replaces
         * that list.
         */
        public List<SiblingsBean> getSibling() {
            return siblings;
        }

        public void setSibling(List<SiblingsBean> siblings) {
            this.siblings = siblings;
        }

        /**
         * Serializable so that it can be written as part of its parent ScoresBean.
         */
        public static class SiblingsBean implements Serializable {
            /**
             * value : 考生第一个考点
             * type : 0
             */

            private String value;
            private String type;

            @Override
            public String toString() {
                return "SiblingsBean{" +
                        "value='" + value + '\'' +
                        ", type='" + type + '\'' +
                        '}';
            }


            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }
        }
    }

    /**
     * Debug text covering the identifying fields, the scores list and mess; marks is not part of
     * it.
     */
    @Override
    public String toString() {
        return "CheckingBean{" +
                "guid='" + guid + '\'' +
                ", id=" + id +
                ", code='" + code + '\'' +
                ", image='" + image + '\'' +
                ", marked=" + marked +
                ", className='" + className + '\'' +
                ", studentName='" + studentName + '\'' +
                ", scores=" + scores +
                ", mess=" + mess +
                '}';
    }

    /**
     * Leaves every field at its default: null references, id 0 and marked false.
     */
    public CheckingBean() {
    }

    public List<ScoresBean> getScores() {

        return scores;
    }

    public void setScores(List<ScoresBean> scores) {
        this.scores = scores;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is guid, id, code, image, marked, className, studentName, marks, scores,
        // mess; the Parcel constructor reads in exactly this order.
        dest.writeString(this.guid);
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeString(this.image);
        // The flag travels as one byte, 1 for true and 0 for false; reading treats any non-zero
        // byte as true.
        dest.writeByte(this.marked ? (byte) 1 : (byte) 0);
        dest.writeString(this.className);
        dest.writeString(this.studentName);
        dest.writeString(this.marks);
        // A null list is written as a length of -1 and comes back as an empty list.
        dest.writeList(this.scores);
        dest.writeString(this.mess);
    }

    protected CheckingBean(Parcel in) {
        this.guid = in.readString();
        this.id = in.readInt();
        this.code = in.readString();
        this.image = in.readString();
        this.marked = in.readByte() != 0;
        this.className = in.readString();
        this.studentName = in.readString();
        this.marks = in.readString();
        // readList only adds to an existing list, so the list is created here first, which is why
        // scores is never null after unparceling.
        this.scores = new ArrayList<ScoresBean>();
        // The ScoresBean class loader is used to resolve the element classes while reading.
        in.readList(this.scores, ScoresBean.class.getClassLoader());
        this.mess = in.readString();
    }

    /**
     * Lets Android rebuild CheckingBean objects and arrays from a Parcel through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CheckingBean> CREATOR = new Parcelable.Creator<CheckingBean>() {
        @Override
        public CheckingBean createFromParcel(Parcel source) {
            return new CheckingBean(source);
        }

        @Override
        public CheckingBean[] newArray(int size) {
            return new CheckingBean[size];
        }
    };
}
