/*
 * Holds one page of CheckingBean records together with index, total and malloc values, through
 * plain getters and setters with no logic.
 */
package com.mirovio.check.bean;

import java.util.List;

public class CheckingListBean {
    private int index;
    private int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isMalloc() {
        return malloc;
    }

    public void setMalloc(boolean malloc) {
        this.malloc = malloc;
    }

    /**
     * Declared after its accessors; false until setMalloc is called.
     */
    private boolean malloc;
  /**
   * Null until setList is called.
   */
  private List<CheckingBean>list;

    public List<CheckingBean> getList() {
        return list;
    }

    public void setList(List<CheckingBean> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "CheckingListBean{" +
                ", total=" + total +
                ", index=" + index +
                ", malloc=" + malloc +
                ", list=" + list +
                '}';
    }
}
