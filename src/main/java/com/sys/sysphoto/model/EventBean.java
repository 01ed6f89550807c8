/*
 * A serializable event record made only of strings, with the start date kept as separate year,
 * month and day strings.
 */
package com.sys.sysphoto.model;

import java.io.Serializable;

/**
 * 事件
 */
public class EventBean implements Serializable {

    public String startYear;
    public String startMonth;
    public String startDay;
    public String title;
    public String description;
    public String thumbnail;
    public String imageUrl;
    public String location;
    public String style;
    public String id;
    public String creatorId;
    public String ownPersonId;
    public String pictureId;

    public EventBean() {
    }
}
