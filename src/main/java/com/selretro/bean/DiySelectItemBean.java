/*
 * Pairs a list of DiyItemBean entries with one description string; the list lives in field tab and
 * is reached through getList and setList, and createDiyItemBean only forwards to the constructor.
 */
package com.selretro.bean;

import java.util.List;

public class DiySelectItemBean {
    private List<DiyItemBean> tab;
    private String item_desc;

    public DiySelectItemBean(List<DiyItemBean> tab, String item_desc) {
        this.tab = tab;
        this.item_desc = item_desc;
    }

    public static DiySelectItemBean createDiyItemBean(List<DiyItemBean> list, String desc) {
        return new DiySelectItemBean(list, desc);
    }

    public List<DiyItemBean> getList() {
        return tab;
    }

    public void setList(List<DiyItemBean> list) {
        this.tab = list;
    }

    public String getDesc() {
        return item_desc;
    }

    public void setDesc(String desc) {
        this.item_desc = desc;
    }
}
