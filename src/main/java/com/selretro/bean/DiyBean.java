package com.selretro.bean;

import java.util.List;

/**
 * One DIY setting of the wallpaper. The field names are the keys of config_client, which is written
 * from these beans with Gson and read back by DiySettingActivity.initConfig.
 */
public class DiyBean {
    private String name;
    private String desc;
    /** The chosen option in item. */
    private int index;
    private List<DiySelectItemBean> item;

    /**
     * Keeps the given list itself, so later changes to it show in the bean.
     */
    public static DiyBean createDiyBean(String name, String desc, List<DiySelectItemBean> item, int index) {
        DiyBean bean = new DiyBean();
        bean.name = name;
        bean.desc = desc;
        bean.item = item;
        bean.index = index;
        return bean;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The list held by the bean, not a copy. Its config_client key is item.
     */
    public List<DiySelectItemBean> getSelectItemBeanList() {
        return item;
    }
}
