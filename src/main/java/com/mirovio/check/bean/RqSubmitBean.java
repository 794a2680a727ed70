/*
 * Carries the values for submitting one marking result: task identifiers, question number, scores,
 * tags and marks, all as strings, filled either through the no-arg constructor and setters or
 * through the nine-argument constructor.
 */
package com.mirovio.check.bean;

//{
// "teacherGuid":"表示任务中的TeacherGuid",
// "ru":"表示任务中的Ru",
// "examGuid":"表示任务中的ExamGuid",
// "scores":"JSONObeject形式{99:-2,22:-1}题号:错因代码(-2错因代码待定,-1得分)",
// "regionGuid":"表示任务中的RegionGuid",
// "tags":"表示发布考点及批语的内容，根据批改类型分别为：【-1：无】【0：解答题考点多选】【1：填空题的一个考点】【2：选择题，无】\n",
// "yjType":"表示任务中的YjType",
// "th":"表示试卷类型上的题号"
// }
public class RqSubmitBean {

    /**
     * Every value is kept as a String, so structured content such as the scores map must already
     * be turned into text before it is set.
     */
    private String teacherGuid;
    private String ru;
    private String examGuid;
    private String scores;
    private String regionGuid;
    private String tags;
    private String yjType;
    private String th;
    /**
     * marks has no entry in the sample above; it is set only through the full constructor or
     * setMarks.
     */
    private String marks;

    public RqSubmitBean() {
    }

    /**
     * Arguments are positional and all Strings, so swapped values still compile; the order is
     * teacherGuid, ru, examGuid, scores, regionGuid, tags, yjType, th, marks.
     */
    public RqSubmitBean(String teacherGuid, String ru, String examGuid, String scores, String regionGuid,
                        String tags, String yjType, String th, String marks) {
        this.teacherGuid = teacherGuid;
        this.ru = ru;
        this.examGuid = examGuid;
        this.scores = scores;
        this.regionGuid = regionGuid;
        this.tags = tags;
        this.yjType = yjType;
        this.th = th;
        this.marks = marks;
    }

    public String getTeacherGuid() {
        return teacherGuid;
    }

    public void setTeacherGuid(String teacherGuid) {
        this.teacherGuid = teacherGuid;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getExamGuid() {
        return examGuid;
    }

    public void setExamGuid(String examGuid) {
        this.examGuid = examGuid;
    }

    public String getScores() {
        return scores;
    }

    public void setScores(String scores) {
        this.scores = scores;
    }

    public String getRegionGuid() {
        return regionGuid;
    }

    public void setRegionGuid(String regionGuid) {
        this.regionGuid = regionGuid;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getYjType() {
        return yjType;
    }

    public void setYjType(String yjType) {
        this.yjType = yjType;
    }

    public String getTh() {
        return th;
    }

    public void setTh(String th) {
        this.th = th;
    }

    public String getMarks() {
        return marks;
    }

    public void setMarks(String marks) {
        this.marks = marks;
    }
}
