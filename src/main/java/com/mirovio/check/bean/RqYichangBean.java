/*
 * Carries the fields of one exception report for a question, all as strings, set once through the
 * single constructor.
 */
package com.mirovio.check.bean;

//{
//        "ru":"表示任务中的Ru",
//        "examGuid":"表示任务中的ExamGuid",
//        "km":"表示试卷类型上的科目代码",
//        "th":"表示试卷类型上的题号",
//        "regionGuid":"表示任务中的RegionGuid",
//        "teacherGuid":"表示任务中的TeacherGuid",
//        "yjType":"表示任务中的YjType",
//        "errType":"表示异常类型0-无法识别 1-答非所问 2-未找到题 3-未找到答案 4-其他"
//        }
public class RqYichangBean {

    /**
     * There are no getters or setters, so after construction these values can be read only by code
     * that reads fields directly, such as reflection-based serializers.
     */
    private String ru;
    private String examGuid;
    private String km;
    private String th;
    private String regionGuid;
    private String teacherGuid;
    private String yjType;
    private String errType;//0-无法识别 1-答非所问 2-未找到题 3-未找到答案 4-其他

    public RqYichangBean(String ru, String examGuid, String km, String th, String regionGuid, String teacherGuid, String yjType, String errType) {
        this.ru = ru;
        this.examGuid = examGuid;
        this.km = km;
        this.th = th;
        this.regionGuid = regionGuid;
        this.teacherGuid = teacherGuid;
        this.yjType = yjType;
        this.errType = errType;
    }
}
