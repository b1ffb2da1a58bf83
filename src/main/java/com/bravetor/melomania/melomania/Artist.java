/*
 * Plain data record for one puzzle artist; Core joins word1, word2 and word3 into the name it uses
 * inside its per-artist preference keys.
 */
package com.bravetor.melomania.melomania;

public class Artist {
    public int id;
    public String word1;
    public String word2;
    public String word3;
    public String hint;
    public String url1;
    public String url2;
    public String url3;
    public String song1;
    public String song2;
    public String song3;
    public String variant1;
    public String variant2;
    public String variant3;
    public String variant4;
    public String answerFormat;
    public String ownGameName;
    public String ownGamePackage;
}
