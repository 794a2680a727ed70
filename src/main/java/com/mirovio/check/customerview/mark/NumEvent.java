/*
 * Holds a score event: the question number th, the score text, a sure flag and an int from, all
 * public and mutable. toString prints every field.
 */
package com.mirovio.check.customerview.mark;

public class NumEvent {

    public String th;//题号
    public String score;//分数
    public boolean sure;
    public int from;

    public NumEvent(String th, String score, boolean sure, int from) {
        this.th = th;
        this.score = score;
        this.sure = sure;
        this.from = from;
    }

    @Override
    public String toString() {
        return "NumEvent{" +
                "th='" + th + '\'' +
                ", score='" + score + '\'' +
                ", sure=" + sure +
                ", from=" + from +
                '}';
    }
}
