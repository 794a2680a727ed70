/*
 * Describes one marking task from the task list: identifiers, counts, values named token, server
 * and version, and review data. It travels between Android components as a Parcelable:
 * writeToParcel and the Parcel constructor walk the same fields in the same order, so any new
 * parceled field must be added to both at the same position.
 */
package com.mirovio.check.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * 任务列表
 * ru	String	表示当前任务的Ru
 * examGuid	String	表示当前任务的ExamGuid
 * examName	String	考试名称
 * teacherGuid	String	表示当前任务的TeacherGuid
 * km	String	examGuid对应的试卷类型上的一个科目代码
 * th	String	examGuid对应的试卷类型上的一个题号
 * teacherCount	int	表示需要批改当前ru+examGuid+km+th的数量
 * paperCount	int	表示需要批改当前ru+examGuid的考生数量
 */
public class TaskListBean implements Parcelable {
    private String ru;
    private String examName;
    private String examGuid;
    private String teacherGuid;
    private String km;//科目代码
    private String th;//考试的试卷的一个题号
    private int teacherCount;
    private int paperCount;
    private int total;
    private String version;

    private int count;
    private String mess;//全量提示需要批阅，ru，examGuid考生老师对象

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Declared after its accessors; together with version, server and yjType it is parceled right
     * after mess.
     */
    private String token;
    private String server;
    private String yjType;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getYjType() {
        return yjType;
    }

    public void setYjType(String yjType) {
        this.yjType = yjType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the boxed value, which is null when no review was ever set.
     */
    public Integer getReview() {
        return review;
    }

    public void setReview(Integer review) {
        this.review = review;
    }

    /**
     * A plain int, yet it is written with writeValue and read back as an Integer that is unboxed
     * on assignment.
     */
    private int index;
    private Integer review;
    /**
     * Holds a Gson JsonObject as given; toString prints it as JSON text.
     */
    private JsonObject reviewParams;

    /**
     * Includes every field, token among them, so the output carries the token value.
     */
    @Override
    public String toString() {
        return "TaskListBean{" +
                "ru='" + ru + '\'' +
                ", examName='" + examName + '\'' +
                ", examGuid='" + examGuid + '\'' +
                ", teacherGuid='" + teacherGuid + '\'' +
                ", km='" + km + '\'' +
                ", th='" + th + '\'' +
                ", teacherCount=" + teacherCount +
                ", paperCount=" + paperCount +
                ", total=" + total +
                ", count=" + count +
                ", mess='" + mess + '\'' +
                ", token='" + token + '\'' +
                ", version='" + version + '\'' +
                ", server='" + server + '\'' +
                ", yjType='" + yjType + '\'' +
                ", index=" + index +
                ", review=" + review +
                ", reviewParams=" + reviewParams +
                '}';
    }

    public JsonObject getReviewParams() {
        return reviewParams;
    }

    public void setReviewParams(JsonObject reviewParams) {
        this.reviewParams = reviewParams;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getExamGuid() {
        return examGuid;
    }

    public void setExamGuid(String examGuid) {
        this.examGuid = examGuid;
    }

    public String getTeacherGuid() {
        return teacherGuid;
    }

    public void setTeacherGuid(String teacherGuid) {
        this.teacherGuid = teacherGuid;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getTh() {
        return th;
    }

    public void setTh(String th) {
        this.th = th;
    }

    public int getTeacherCount() {
        return teacherCount;
    }

    public void setTeacherCount(int teacherCount) {
        this.teacherCount = teacherCount;
    }

    public int getPaperCount() {
        return paperCount;
    }

    public void setPaperCount(int paperCount) {
        this.paperCount = paperCount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    /**
     * Leaves the counts and index at 0 and every reference, review included, at null.
     */
    public TaskListBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: the six Strings ru through th, the four ints, the five Strings mess through
        // yjType, then index and review as values; the constructor below reads in this order.
        dest.writeString(this.ru);
        dest.writeString(this.examName);
        dest.writeString(this.examGuid);
        dest.writeString(this.teacherGuid);
        dest.writeString(this.km);
        dest.writeString(this.th);
        dest.writeInt(this.teacherCount);
        dest.writeInt(this.paperCount);
        dest.writeInt(this.total);
        dest.writeInt(this.count);
        dest.writeString(this.mess);
        dest.writeString(this.token);
        dest.writeString(this.version);
        dest.writeString(this.server);
        dest.writeString(this.yjType);
        // writeValue records a type tag before each value, which lets readValue restore index and
        // review; a null review is written as a null tag.
        dest.writeValue(this.index);
        dest.writeValue(this.review);
    }

    protected TaskListBean(Parcel in) {
        this.ru = in.readString();
        this.examName = in.readString();
        this.examGuid = in.readString();
        this.teacherGuid = in.readString();
        this.km = in.readString();
        this.th = in.readString();
        this.teacherCount = in.readInt();
        this.paperCount = in.readInt();
        this.total = in.readInt();
        this.count = in.readInt();
        this.mess = in.readString();
        this.token = in.readString();
        this.version = in.readString();
        this.server = in.readString();
        this.yjType = in.readString();
        // readValue gives back the Integer stored by writeValue, and the cast result is unboxed
        // into the int field.
        this.index = (Integer) in.readValue(Integer.class.getClassLoader());
        // Stays boxed, so a null review survives the round trip as null.
        this.review = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Lets Android rebuild TaskListBean objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TaskListBean> CREATOR = new Parcelable.Creator<TaskListBean>() {
        @Override
        public TaskListBean createFromParcel(Parcel source) {
            return new TaskListBean(source);
        }

        @Override
        public TaskListBean[] newArray(int size) {
            return new TaskListBean[size];
        }
    };
}
