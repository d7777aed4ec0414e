/*
 * Holds one push entry from JSON: an id, an image, a description and the item it points to, read
 * from the nested "target" object through ItemBean.parseItem. parseJson parses response text,
 * walks its "resp" array and keeps only the entries that parseItem returns as non-null.
 */
package com.selretro.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushInfoBean {
    private String id;
    private String img;
    private ItemBean itemBean;
    private String desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ItemBean getItemBean() {
        return itemBean;
    }

    public void setItemBean(ItemBean itemBean) {
        this.itemBean = itemBean;
    }

    /**
     * Unlike ItemBean.parseJson, this never returns null: empty text, invalid JSON and a missing
     * "resp" array all give an empty list.
     */
    public static List<PushInfoBean> parseJson(String jsonStr) {
        List<PushInfoBean> pushInfoBeans = new ArrayList<>();

        if (!TextUtils.isEmpty(jsonStr)) {
            // 解析数据
            try {
                JSONObject obj = new JSONObject(jsonStr);
                JSONArray respArray = obj.optJSONArray("resp");
                if (respArray != null) {
                    for (int i = 0; i < respArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) respArray.get(i);
                        PushInfoBean pushInfoBean = PushInfoBean.parseItem(jsonObject);
                        if (pushInfoBean != null) {
                            pushInfoBeans.add(pushInfoBean);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pushInfoBeans;
    }

    /**
     * The fields "_id" and "img" are optional and default to "". The fields "target" and "desc" are
     * required. If either is missing, null is returned and parseJson leaves the entry out, as the
     * callers read the nested item of every entry.
     */
    public static PushInfoBean parseItem(JSONObject jsonObject) {
        PushInfoBean pushInfoBean = new PushInfoBean();
        try {
            String _id = jsonObject.optString("_id");
            JSONObject itemJsonObject = jsonObject.getJSONObject("target");
            // ItemBean.parseItem catches its own errors and never returns null, so a target that
            // lacks one of its fields still yields an entry whose item has null strings and rank
            // 0.0.
            ItemBean itemBean = ItemBean.parseItem(itemJsonObject);
            String img = jsonObject.optString("img");
            String desc = jsonObject.getString("desc");

            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }

            // The setters run only after every read has succeeded, so the null returned from the
            // catch never leaves a half-filled bean reachable.
            pushInfoBean.setId(_id);
            pushInfoBean.setItemBean(itemBean);
            pushInfoBean.setImg(img);
            pushInfoBean.setDesc(desc);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return pushInfoBean;
    }
}
