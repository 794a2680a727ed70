package com.mirovio.check.bean;

/**
 * An analytics event of the marking screen (e.g. "paperSubmit"), posted on EventBus.
 */
public class CheckingNotifyBean {
    private String eventId;

    public CheckingNotifyBean(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return "CheckingNotifyBean{" +
                "eventId='" + eventId + '\'' +
                '}';
    }
}
