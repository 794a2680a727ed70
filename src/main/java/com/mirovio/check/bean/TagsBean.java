package com.mirovio.check.bean;

/**
 * A label chosen in the label dialog, posted on EventBus.
 */
public class TagsBean {
    private String label;

    public TagsBean(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
