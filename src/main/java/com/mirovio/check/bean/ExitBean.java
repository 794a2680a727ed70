package com.mirovio.check.bean;

/**
 * Posted on EventBus to close the marking screens; code "401" means the session expired.
 */
public class ExitBean {
    private String code;

    public ExitBean(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
