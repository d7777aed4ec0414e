package com.selretro.bean;

/**
 * What one option changes: in the pref file(s) named by srcfile and count, the entries whose key is
 * one of node get key as their value. Field names are config_client's keys.
 */
public class DiyItemBean {
    private String srcfile;
    private String key;
    private int count;
    private String[] node;

    /**
     * Keeps the given node array itself, without copying it.
     */
    public static DiyItemBean createDiyItemBean(String srcfile, String key, int count, String[] node) {
        DiyItemBean bean = new DiyItemBean();
        bean.srcfile = srcfile;
        bean.key = key;
        bean.count = count;
        bean.node = node;
        return bean;
    }

    public String getSrcfile() {
        return srcfile;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    /**
     * The stored array: writing into it changes this bean.
     */
    public String[] getNode() {
        return node;
    }
}
