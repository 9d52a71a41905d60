/*
 * A name with a selected flag; SelectableNameAdapter highlights the rows whose flag is set.
 */
package com.weltatia.verosync.model;

public class SelectableItem {
    
    String name = "";
    
    boolean selected = false;
    
    public SelectableItem(String name) {
        this.name = name;
    }
    
    /**
     * A null name becomes "" for good on first read.
     */
    public String getName() {
        if (this.name == null) {
            this.name = "";
        }
        return this.name;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public boolean isSelected() {
        return this.selected;
    }
}
