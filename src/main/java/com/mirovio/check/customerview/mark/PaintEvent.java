/*
 * Carries one MarkOperaView.Type in a public field as a paint event.
 */
package com.mirovio.check.customerview.mark;

public class PaintEvent {

    public MarkOperaView.Type type;//事件类型

    public PaintEvent(MarkOperaView.Type type) {
        this.type = type;
    }
}
