package com.mirovio.check.bean;

/**
 * The image URL of a paper given again by /mark/regionImgUrl.
 */
public class ReloadImgBean {
    private String image;

    public String getImage() {
        return image;
    }
}
