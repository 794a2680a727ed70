/*
 * Wraps the library's image source for one URI and keeps that URI, so the view can record which
 * image it shows.
 */
package com.mirovio.check.customerview.mark.subscaleview;

import android.net.Uri;

import java.io.File;

/**
 * 图片来源：包装 subsampling-scale-image-view 库的 ImageSource，并公开其 Uri
 */
public final class ImageSource {

    private final Uri uri;
    private final com.davemorrissey.labs.subscaleview.ImageSource source;

    private ImageSource(Uri uri) {
        this.uri = uri;
        this.source = com.davemorrissey.labs.subscaleview.ImageSource.uri(uri);
    }

    /**
     * 文件路径或带 scheme 的 uri 字符串
     */
    public static ImageSource uri(String uri) {
        // A string without "://" is taken as a file path, so "/sdcard/a.png" becomes a file URI
        // for that path. Anything with a scheme is parsed as it is. A null string throws here.
        if (!uri.contains("://")) {
            return new ImageSource(Uri.fromFile(new File(uri)));
        }
        return new ImageSource(Uri.parse(uri));
    }

    public Uri getUri() {
        return uri;
    }

    com.davemorrissey.labs.subscaleview.ImageSource getSource() {
        return source;
    }
}
