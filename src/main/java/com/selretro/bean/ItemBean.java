/*
 * Holds one item read from JSON (id, ename, imgid, package name, preview, rank and description)
 * and turns a response object's "resp" array into a list of such items. Both parseJson overloads
 * walk that array and hand each element to parseItem, which sets either every field or none. The
 * string overload parses the text first and catches its syntax errors, while the object overload
 * takes an already parsed object.
 */
package com.selretro.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemBean {
    private String id;
    private String ename;
    private String imgid;
    private double rank;
    private String pkgName;
    private String desc;
    private String preview;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getImgid() {
        return imgid;
    }

    public void setImgid(String imgid) {
        this.imgid = imgid;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * A caller has three outcomes to tell apart: empty or null text gives an empty list, text
     * without a "resp" array gives null, and text that is not valid JSON is caught and gives an
     * empty list.
     */
    public static List<ItemBean> parseJson(String jsonStr) {
        List<ItemBean> itemBeans = null;
        // 如果json内容为空
        if (TextUtils.isEmpty(jsonStr)) {
            itemBeans = new ArrayList<>();
        } else {
            itemBeans = new ArrayList<>();
            // 解析数据
            try {
                JSONObject obj = new JSONObject(jsonStr);
                JSONArray respArray = obj.optJSONArray("resp");
                if (respArray == null) {
                    return null;
                }

                for (int i = 0; i < respArray.length(); i++) {
                    // Each element is cast to JSONObject, so the array is expected to hold only
                    // objects.
                    JSONObject jsonObject = (JSONObject) respArray.opt(i);
                    ItemBean itemBean = ItemBean.parseItem(jsonObject);
                    itemBeans.add(itemBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemBeans;
    }

    /**
     * Does the same walk as the string overload without the parsing step; the opt methods do not
     * throw, so no exception handling is needed, and a missing "resp" array still gives null.
     */
    public static List<ItemBean> parseJson(JSONObject obj) {
        List<ItemBean> itemBeans = new ArrayList<>();
        JSONArray respArray = obj.optJSONArray("resp");
        if (respArray == null) {
            return null;
        }

        for (int i = 0; i < respArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) respArray.opt(i);
            ItemBean itemBean = ItemBean.parseItem(jsonObject);
            itemBeans.add(itemBean);
        }
        return itemBeans;
    }

    public static ItemBean parseItem(JSONObject jsonObject) {
        ItemBean itemBean = new ItemBean();
        String _id;
        String ename;
        String imgid;
        String packageName;
        double rank;
        String desc;
        // Every getString read comes before any setter, so if one required key is missing, the
        // JSONException skips all setters and the caller gets a bean with null strings and rank
        // 0.0 rather than null.
        try {
            _id = jsonObject.getString("_id");
            ename = jsonObject.getString("ename");
            imgid = jsonObject.getString("imgid");
            packageName = jsonObject.getString("package");
            String preview = jsonObject.getString("preview");
            // rank is optional: optDouble yields NaN when the key is absent, so an item without
            // "rank" has rank NaN, not 0.0.
            rank = jsonObject.optDouble("rank");
            desc = jsonObject.getString("desc");

            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }

            itemBean.setId(_id);
            itemBean.setEname(ename);
            itemBean.setImgid(imgid);
            itemBean.setPkgName(packageName);
            itemBean.setPreview(preview);
            itemBean.setRank(rank);
            itemBean.setDesc(desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemBean;
    }

}
