/*
 * Plain holder for one number-list entry: a th string, a float value, its display text and a
 * selected flag.
 */
package com.mirovio.check.checking.value;

public class NumBean {


    public String th;
    public float value;
    public String valueString;
    public boolean select;

    public NumBean(String th, float value, String valueString, boolean select) {
        this.th = th;
        this.value = value;
        this.valueString = valueString;
        this.select = select;
    }
}
