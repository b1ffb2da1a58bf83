package com.bravetor.melomania.melomania;

/**
 * Plain data holder. Unset strings are null and published is false.
 */
public class GameObject {
    public String id;
    public String name;
    public String declare;

    public boolean published;
}
