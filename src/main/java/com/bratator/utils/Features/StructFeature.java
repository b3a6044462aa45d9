/*
 * Mutable record of one on-demand module: the name used for install queries, a display title, and
 * the flags the manager reads and updates.
 */
package com.bratator.utils.Features;

public class StructFeature
{
    public String s_name;

    public String s_title = null;
    public boolean s_installed = false;
    public boolean s_is_app = false;
    public boolean s_is_necessary = false;
    public String[] s_list_activity = null;


    public StructFeature(String name) {
        s_name = name;
    }
    public String getTitle(){
        return (this.s_title != null) ? this.s_title : this.s_name;
    }
}
