package com.mirovio.check.bean;

/**
 * The server's wrapper: status (200 is success), message and the data of type T.
 */
public class ResponseBean<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
