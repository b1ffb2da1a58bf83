/*
 * Plain data holder for one level, filled by Gson from a declare file in SubLevelsShow.
 */
package com.bravetor.melomania.melomania;

import java.util.List;

public class Level {

    public String id;
    public String name;
    public List<Artist> artists;
    public String ad_description;

    public String tracks_count;
    public String desc;
    public String ad_url;
}
