/*
 * Wraps a payload of type T with request fields; version, cmd, pageType and sign keep their fixed
 * defaults, and each constructor sets only the token, paging values and data it takes.
 */
package com.mirovio.check.bean;

public class RequestBean<T> {
    private String version = "1000";
    private String cmd = "product.test";
    private String pageType = "2";
    private int pageSize;
    private int pageNumber;
    private String sign = "***********";
    private T data;
    private String reSubmitToken;

    public RequestBean(String reSubmitToken,T data) {
        this.reSubmitToken = reSubmitToken;
        this.data = data;
    }

    /**
     * pageSize and pageNumber stay 0 and reSubmitToken stays null.
     */
    public RequestBean(T data) {
        this.data = data;
    }

    public RequestBean(int page,int pageSize,T data) {
        this.pageSize = pageSize;
        this.pageNumber = page;
        this.data = data;
    }

    /**
     * Fixes the page size at 10: new RequestBean(3, data) gives pageNumber 3 and pageSize 10.
     */
    public RequestBean(int page,T data) {
        this.pageSize = 10;
        this.pageNumber = page;
        this.data = data;
    }
}
