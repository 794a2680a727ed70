/*
 * Holds a user code and password pair, set only by the constructor and exposed by no getters.
 */
package com.mirovio.check.bean;

public class loginBean {

    private String usercode;
    private String password;

    public loginBean(String usercode, String password) {
        this.usercode = usercode;
        this.password = password;
    }
}
