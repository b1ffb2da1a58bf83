/*
 * Plain holder for a level's name, id and count, with no behavior.
 */
package com.bravetor.melomania.melomania;

public class Leveler {
    String level_name;
    String level_id;

    Integer level_count;
}
