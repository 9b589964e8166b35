/*
 * Serializable holder for one numbered checkpoint: latitude, longitude, title, description and
 * URL.
 */
package com.minerix.beans;

import java.io.Serializable;

public class CheckpointItem implements Serializable {

    public double latitude;
    public double longitude;
    public int number;
    public String title;
    public String description;
    public String url;

}
