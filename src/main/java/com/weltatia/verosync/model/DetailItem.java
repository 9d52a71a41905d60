/*
 * Holds one name and value pair; each getter swaps a null field for an empty string and keeps it,
 * and toString joins them as "name: value".
 */
package com.weltatia.verosync.model;

public class DetailItem {

    private String name;
    private String value;

    public DetailItem( String name, String value )
    {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        if( name == null )
            name = "";
        return name;
    }

    public String getValue() {
        if( value == null )
            value = "";
        return value;
    }

    public String toString()
    {
        return name + ": " + value;
    }
}
