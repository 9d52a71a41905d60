package com.weltatia.verosync.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entries of one folder listing. A tree whose parent folder's id is >= 0 starts with an UpEntry,
 * and reads return the list sorted.
 */
public class NodeTree
{
    String name;
    int folderId;

    List<BrowserEntry> nodes = new ArrayList<BrowserEntry>();
    FolderEntry parentFolder;

    public NodeTree(FolderEntry parent)
    {
        parentFolder = parent;
        // A null parentFolder or a negative id leaves the list empty.
        if ((parent != null) && (parent.id >= 0))
            this.addNode(new UpEntry(parent.getName()));
    }

    //=============================
    //
    // sort
    //
    // helper method that sorts a given
    // list of browser nodes and then
    // returns a reference to the same passed
    // in list
    //
    //=============================

    private List<BrowserEntry> sortNodes(List<BrowserEntry>  nodes)
    {
        // Sorts in place and returns the same list, so callers reorder and share the tree's own
        // entries. The UpEntry's position depends on BrowserEntry ordering.
        if (nodes != null)
            Collections.sort(nodes);
        return nodes;
    }

    public BrowserEntry getNode(int index)
    {
        // An out-of-range or negative index returns null instead of throwing.
        return ((nodes == null) || (nodes.size() == 0) || (index < 0) || (index >= nodes.size())) ?
                null : nodes.get(index);
    }

    public List<BrowserEntry> getNodes()
    {
        return getSortedNodes();
    }

    public void addNode(BrowserEntry node) {
        nodes.add(node);
    }

    public void setName(String name)
    {
        this.name = name;
    }


    //=============================
    //
    // getSortedNodes
    //
    //=============================

    public List<BrowserEntry> getSortedNodes()
    {
        return sortNodes(nodes);
    }


    public void setFolderId(int folderId)
    {
        this.folderId = folderId;
    }

    /**
     * Matches files only, by exact case-sensitive name. An empty name returns false.
     */
    public boolean containsFile(String fileName)
    {
        if (!TextUtils.isEmpty(fileName)) {

            for(BrowserEntry node : nodes)
            {
                if (node.isFile() && node.getName().equals(fileName))
                    return true;
            }
        }
        return false;
    }

    public FolderEntry getParentFolder() {
        return parentFolder;
    }

    public String getName() {
        // Never returns null. The first call stores "" when no name was set.
        if (name == null)
            name = "";
        return name;
    }

    public int getFolderId() {
        return folderId;
    }
}
