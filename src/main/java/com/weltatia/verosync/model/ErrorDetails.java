/*
 * Collects a person's names, a company and an ordered list of name and value detail items, and
 * builds display text from them. Getters turn null fields into "" and store that, so later reads
 * and comparisons never see null. isSameAs compares contents rather than identity, and toString
 * uses the first non-empty of display name, full name and first item value. getFirstItem resets a
 * shared cursor field, so calling it, directly or through isSameAs, leaves cursor at 1 on a
 * non-empty list.
 */
package com.weltatia.verosync.model;

import java.util.Iterator;
import java.util.Vector;

public class ErrorDetails  {

    private String familyName;
    private String givenName;
    private String displayName;
    String          company = "";
    /**
     * Kept in insertion order; getItems returns this same Vector, so anything a caller adds to it
     * changes this object.
     */
    Vector<DetailItem> items = new Vector<DetailItem>();
    /**
     * Position after the item last handed out by getFirstItem; only getFirstItem sets it.
     */
    int cursor = 0;

    /**
     * Throws ArrayIndexOutOfBoundsException when idx is outside 0 to getItemCount()-1, as
     * Vector.get does.
     */
    public DetailItem getItem( int idx )
    {
        return items.get( idx );
    }


    public String getGivenName() {
        if( givenName == null )
            givenName = "";
        return givenName;
    }

    /**
     * Null items are ignored, so the count grows only for real items.
     */
    public void addItem( DetailItem detailItem )
    {
        if( detailItem != null )
            items.add( detailItem );
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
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
        // Display name is not compared, and past the count only the first item's value is checked,
        // so two objects whose lists differ after the first item still count as the same.
        return
                rhs != null
                && rhs.getFirstValue().equals( getFirstValue() )
                && rhs.getGivenName().equals( getGivenName() )
                && rhs.getFamilyName().equals( getFamilyName() )
                && rhs.getCompany().equals( getCompany() )
                && rhs.getItemCount() == getItemCount()
                && ( rhs.getItemCount() <= 0 || getFirstItem().getValue().equals( rhs.getFirstItem().getValue() ) );
    }

    public String getFamilyName() {
        if( familyName == null )
            familyName = "";
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getDisplayName() {
        if( displayName == null )
            displayName = "";
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstValue()
    {
        return items == null || items.size() == 0 ? "" : items.get( 0 ).getValue();
    }

    public void setCompany( String company ) {
        this.company = company;
    }

    public String getCompany() {
        if( company == null )
            company = "";
        return company;
    }

    public Vector<DetailItem> getItems() {
        return items;
    }


    /**
     * Adds the space only when there is a given name, e.g. "Ada" + "Lovelace" gives "Ada Lovelace"
     * and no given name gives "Lovelace".
     */
    public String getFullName()
    {
        String givenName = getGivenName();
        if( givenName.length() > 0 )
            givenName += " ";

        return givenName + getFamilyName();
    }

    public DetailItem getFirstItem()
    {
        cursor = 0;
        // Sets cursor to 0, returns element 0 and leaves cursor at 1; an empty list gives null.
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

    public String[] getItemStrings()
    {
        // Each entry is the item's toString, e.g. "size: 12"; with no items the result is a
        // zero-length array, not null.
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
     * Falls back from display name to full name to first item value, so it is "" only when all
     * three are empty.
     */
    public String toString()
    {
        return getDisplayName().length() > 0 ? getDisplayName() : getFullName().length() > 0 ? getFullName() : getFirstValue();
    }
}
