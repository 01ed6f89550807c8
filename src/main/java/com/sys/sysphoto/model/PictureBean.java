/*
 * The picture being edited and its text. The composing fragments read it from their arguments
 * under "ArgsPictureBean" and split date on "-" into year, month and day.
 */
package com.sys.sysphoto.model;

import java.io.File;
import java.io.Serializable;

/**
 * 编辑中的图片及其文字
 */
public class PictureBean implements Serializable {

    public String date;
    public String location;
    public String title;
    public String description;
    public File picture;
    public String personId;
    public String eventId;
    public String pictureId;

    public PictureBean() {
    }
}
