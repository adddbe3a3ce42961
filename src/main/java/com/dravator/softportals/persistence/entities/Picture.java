/*
 * Pairs an image string with its type. Instances are built through the constructor, and Gson can
 * serialize both exposed fields.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

public class Picture {

    @Expose
    private String image64;

    @Expose
    private String imageType;

    public Picture(String image64, String imageType) {
        this.image64 = image64;
        this.imageType = imageType;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImage64() {
        return image64;
    }
}
