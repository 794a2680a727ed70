package com.mirovio.check.customerview.mark;

/**
 * Posted when a marking screen closes; Mark.onExit sends it to the page as JSON ({"code":"401"},
 * or {} when code is null).
 */
public class FinishEvent {
    private String code;

    public FinishEvent(String code) {
        this.code = code;
    }
}
