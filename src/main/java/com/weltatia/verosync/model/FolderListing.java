/*
 * Holds the entries of one folder, starting with an up entry when the parent folder has a
 * non-negative id. Both entry getters sort the list in place by the entries' natural order and
 * return that same list, so anyone already holding it sees the new order.
 */
package com.weltatia.verosync.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListing  {

    String name;
    List<BrowserEntry> entries = new ArrayList<BrowserEntry>();
    FolderEntry parentFolder;
    int selectedIndex;

    public FolderListing(final FolderEntry parentFolder) {
        this.parentFolder = parentFolder;

        // A null parent or a negative id adds no up entry.
        if (parentFolder != null && parentFolder.id >= 0)
            addEntry(new UpEntry(parentFolder.getName()));
    }


    private List<BrowserEntry> sortEntries(List<BrowserEntry> entries) {
        if( entries != null ) {
            Collections.sort(entries);
        }
        return entries;
    }

    public List<BrowserEntry> getEntries()
    {
        return getSortedEntries();
    }

    public void setSelectedIndex( int index )
    {
        this.selectedIndex = index;
    }

    public void addEntry( BrowserEntry entry )
    {
        entries.add( entry );
    }

    public void setName( String name )
    {
        this.name = name;
    }


    public List<BrowserEntry> getSortedEntries()
    {
        return sortEntries( entries );
    }

    public String getName() {
        if(name == null )
            name = "";
        return name;
    }
}
