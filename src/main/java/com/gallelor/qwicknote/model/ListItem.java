package com.gallelor.qwicknote.model;

/**
 * The type List item.
 */
public class ListItem {
    /**
     * The Heading.
     */
	public String heading;
    /**
     * The Content.
     */
    public String content;
}
