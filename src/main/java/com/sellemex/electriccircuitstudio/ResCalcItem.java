/*
 * Holds the data of one item: an English title, a title, a tag and an int icon. Each text lives in
 * a StringBuffer that is created once in the constructor and reused, so setters clear and refill
 * it. Getters return that same buffer rather than a copy, so a caller's reference changes when a
 * setter is called later.
 */
package com.sellemex.electriccircuitstudio;

public class ResCalcItem
    {
    private StringBuffer englishTitle;
    private StringBuffer title;
    /**
     * Stays 0 until setIcon is called.
     */
    private int icon;
    private StringBuffer tag;

    //**********************************************
    //**********************************************
    public ResCalcItem()
        {
        // The buffers are created here so setters and getters never meet a null field.
        englishTitle = new StringBuffer();
        title = new StringBuffer();
        tag = new StringBuffer();
        }

    //**********************************************
    //**********************************************
    public void setEnglishTitle(String eT)
        {
        // Clears the whole old content before appending, so the buffer holds only the new text; a
        // null argument appends the four characters "null".
        englishTitle.delete(0, englishTitle.length());
        englishTitle.append(eT);
        }
    //**********************************************
    //**********************************************
    public StringBuffer getEnglishTitle()
        {
        // Returns the live buffer, so changes made through it also change this item.
        return(englishTitle);
        }
    //**********************************************
    //**********************************************
    public void setTitle(String t)
        {
        title.delete(0, title.length());
        title.append(t);
        }
    //**********************************************
    //**********************************************
    public StringBuffer getTitle()
        {
        return(title);
        }
    //**********************************************
    //**********************************************
    public void setIcon(int i)
    {
    icon = i;
    }
    //**********************************************
    //**********************************************
    public int getIcon()
        {
        return(icon);
        }
    //**********************************************
    //**********************************************
    public void setTag(String t)
        {
        tag.delete(0, tag.length());
        tag.append(t);
        }
    //**********************************************
    //**********************************************
    public StringBuffer getTag()
        {
        return(tag);
        }
    //**********************************************
    //**********************************************
    }
