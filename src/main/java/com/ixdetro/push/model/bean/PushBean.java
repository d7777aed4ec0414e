/*
 * Holds one push message (id, image, layout type, description and target item) and parses lists of
 * them from JSON. parseJson expects an object whose resp array holds item objects, and it hands
 * each one to parseItem, which reads _id, target, img, type and desc.
 */
package com.ixdetro.push.model.bean;

import android.text.TextUtils;

import com.selretro.bean.ItemBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBean {
	public String id;
	public String img;
	public String type;
	public String desc;
	public ItemBean itemBean;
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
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
	
	public static List<PushBean> parseJson(String json) {
		List<PushBean> beans = new ArrayList<PushBean>();
		// Null or empty input returns an empty list; a JSONException stops the loop but keeps the
		// beans parsed before it.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				JSONArray array = jsonObj.getJSONArray("resp");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = (JSONObject) array.get(i);
					PushBean bean = parseItem(item);
					beans.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return beans;
	}
	
	public static PushBean parseItem(JSONObject jsonObject) {
		PushBean bean = new PushBean();
		JSONObject jsonObj;
		try {
			String id = jsonObject.getString("_id");
			 jsonObj = jsonObject.getJSONObject("target");
			ItemBean itemBean = ItemBean.parseItem(jsonObj);
			String img = jsonObject.getString("img");
			String type = jsonObject.getString("type");
			String desc = jsonObject.getString("desc");
			if (TextUtils.isEmpty(desc)) {
				desc = "";
			}
			// Setters run only after every key has been read, so a missing key yields a bean whose
			// fields are all null rather than partly filled.
			bean.setId(id);
			bean.setImg(img);
			bean.setType(type);
			bean.setDesc(desc);
			bean.setItemBean(itemBean);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bean;
	}
}
