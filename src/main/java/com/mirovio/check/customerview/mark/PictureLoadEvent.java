/*
 * Wraps a single Uri in a public field as a picture-load event.
 */
package com.mirovio.check.customerview.mark;

import android.net.Uri;

public class PictureLoadEvent {

    public Uri uri;

    public PictureLoadEvent(Uri uri) {
        this.uri = uri;
    }
}
