package com.bravetor.melomania.melomania;

import java.util.List;

/**
 * Holder for a list of games. The list is null until assigned.
 */
public class Games {
    public List<GameObject> games;
}
