package com.weltatia.verosync.model;

import java.util.Iterator;
import java.util.Vector;

/**
 * Text getters turn a null field into "", so callers and isSameAs can call equals without null
 * checks.
 */
public class ErrorDetails  {

    private String detail; // detail message
    private String heading; // subject message
    private String summary; // summary message
    String          note = "";
    Vector<DetailItem> items = new Vector<DetailItem>();
    int cursor = 0;

    /**
     * Vector.get throws for an idx outside 0..getItemCount()-1.
     */
    public DetailItem getItem( int idx )
    {
        return items.get( idx );
    }


    public String getHeading() {
        if( heading == null )
            heading = "";
        return heading;
    }

    public void addItem( DetailItem detailItem )
    {
        if( detailItem != null )
            items.add( detailItem );
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }


    public void addNamedItem( String name, String value )
    {
        addItem( new DetailItem( name, value ) );
    }

    /**
     * Test for equality. (Not objects, but contents)
     */
    public boolean isSameAs( ErrorDetails rhs )
    {
        return
                rhs != null
                && rhs.getFirstValue().equals( getFirstValue() )
                && rhs.getHeading().equals( getHeading() )
                && rhs.getDetail().equals( getDetail() )
                && rhs.getNote().equals( getNote() )
                && rhs.getItemCount() == getItemCount()
                && ( rhs.getItemCount() <= 0 || getFirstItem().getValue().equals( rhs.getFirstItem().getValue() ) );
    }

    public String getDetail() {
        if( detail == null )
            detail = "";
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSummary() {
        if( summary == null )
            summary = "";
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getFirstValue()
    {
        return items == null || items.size() == 0 ? "" : items.get( 0 ).getValue();
    }

    public void setNote( String note ) {
        this.note = note;
    }

    public String getNote() {
        if( note == null )
            note = "";
        return note;
    }

    public Vector<DetailItem> getItems() {
        return items;
    }


    /**
     * Adds the space only when there is a heading, e.g. "Error" + "Disk full" gives "Error Disk
     * full" and no heading gives "Disk full".
     */
    public String getFullTitle()
    {
        String heading = getHeading();
        if( heading.length() > 0 )
            heading += " ";

        return heading + getDetail();
    }
    public String getDisplaySummary()
    {
        return getSummary();
    }

    /**
     * Resets cursor, then leaves it at 1 after reading item 0. Returns null when empty.
     */
    public DetailItem getFirstItem()
    {
        cursor = 0;
        return items != null && items.size() > 0 ? items.elementAt( cursor++ ) : null;
    }

    public boolean hasItems()
    {
        return getItemCount() > 0;
    }

    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Each string comes from DetailItem.toString, "name: value".
     */
    public String[] getItemStrings()
    {
        String[] strings = new String[ getItemCount() ];

        if( getItemCount() > 0 )
        {
            Iterator<DetailItem> iterator = getItems().iterator();
            int cursor = 0;
            while( iterator.hasNext() )
                strings[ cursor++ ] = iterator.next().toString();
        }

        return strings;
    }

    /**
     * Falls back from summary to full title to first item value, so it is "" only when all three
     * are empty.
     */
    public String toString()
    {
        return getSummary().length() > 0 ? getSummary() : getFullTitle().length() > 0 ? getFullTitle() : getFirstValue();
    }
}
