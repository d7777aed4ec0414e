/*
 * Loads a JSON settings file from a per-app directory into groups of choices and shows each group
 * as a row; tapping a row opens a single-choice dialog. Confirming a choice rewrites matching
 * entries in JSON pref files in the same directory, broadcasts a change action and flags the list
 * as changed so that onPause serializes it back to the settings file with Gson. Separately, a
 * remote list of entries is fetched, trimmed to at most two, and shown as icon rows; tapping one
 * records a timestamp that later makes it less likely to be picked. initParams must run first
 * because mAppDir is needed by every file path, and initConfig must run before initViews because
 * the setting rows are built from mDiyBeanList.
 */
package com.selretro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.selretro.bean.DiyBean;
import com.selretro.bean.DiyItemBean;
import com.selretro.bean.DiySelectItemBean;
import com.selretro.bean.ItemBean;
import com.selretro.bean.PushInfoBean;
import com.selretro.haohuashoubiao.R;
import com.selretro.http.JsonHttpResponseHandler;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.C;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.FileUtil;
import com.selretro.utils.LogUtil;
import com.selretro.utils.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiySettingActivity extends BaseActivity implements OnClickListener{
	/**
	 * Name of the settings file inside mAppDir; initConfig reads it and writeConfigFile replaces
	 * it.
	 */
	public static final String DIY_CONFIG_FILE = "config_client";
	/**
	 * Appended directly to a source file name with no separator, so srcfile "theme" becomes
	 * "themepref", or "theme0pref", "theme1pref" and so on when count is above one.
	 */
	public static final String SUFFIX = "pref";
	public static final String CHARS_UTF8 = "UTF-8";
	/**
	 * Groups parsed from the settings file, in file order; the rows, the dialogs and
	 * writeConfigFile all work on this same list.
	 */
	private List<DiyBean> mDiyBeanList = new ArrayList<DiyBean>();
	private LinearLayout mPushRoot;
	private String mAppDir;
	/**
	 * Set only when a dialog choice is confirmed; onPause writes the settings file only while it
	 * is true.
	 */
	private boolean mDiyChanged = false;
	private DisplayImageOptions mIconOptions;
	public static void launch(Context context){
		Intent intent = new Intent(context,DiySettingActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diy);
		// Order matters: the directory path, then the parsed groups, then the views built from
		// them, and only then the request whose callback fills the push section created in
		// initViews.
		initParams();
		initConfig();
		initViews();
		requestPushInfo();
	}
	/**
	 * Built on first use and then shared by every push row's image load.
	 */
	private DisplayImageOptions getIconOptions() {
		if(mIconOptions==null){
			mIconOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_icon_default)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		}
		return mIconOptions;
	}
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}
	@Override
	protected void onPause() {
		// Pausing the image loader stops icon loading while hidden; onResume restarts it.
		ImageLoader.getInstance().pause();
		// Persists the in-memory selection indices only when something was confirmed during this
		// visit.
		if(mDiyChanged){
			writeConfigFile();
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void initParams(){
		String name = CommonUtil.getPkgNameEnd(this);
		// All config and pref files live under this directory, named from the end of the package
		// name.
		mAppDir = C.DIR.ROOT + File.separator + name;
	}
	private void initConfig(){
		// Clearing first keeps a repeated call from duplicating groups.
		mDiyBeanList.clear();
		File file = new File(mAppDir, DIY_CONFIG_FILE);
		// With no settings file the list stays empty and no setting rows are shown.
		if(file.exists()){
			String str = FileUtil.readFile(file, CHARS_UTF8, false);
			// A JSONException ends parsing; groups already added before the bad entry are kept.
			try {
				JSONObject jsonObject = new JSONObject(str);
				JSONArray settingArray = jsonObject.getJSONArray("setting");
				for(int i=0;i<settingArray.length();i++){
					JSONObject item = settingArray.optJSONObject(i);
					String name = item.optString("name");
					String desc = item.optString("desc");
					// A missing "index" gives 0, so the first choice is preselected in the dialog.
					int index = item.optInt("index");
					LogUtil.e(this, "name = "+name + ", index = "+ index);
					List<DiySelectItemBean> diyItemBeanList = parseTab(item);
					DiyBean diyBean = DiyBean.createDiyBean(name, desc, diyItemBeanList, index);
					mDiyBeanList.add(diyBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Turns each object of the "item" array into one dialog choice labelled by "item_desc"; with
	 * no "item" array the group has no choices.
	 */
	private List<DiySelectItemBean> parseTab(JSONObject jsonObject){
		List<DiySelectItemBean> diySelectedItemBeanList = new ArrayList<DiySelectItemBean>();
		JSONArray tabs = jsonObject.optJSONArray("item");
		if(tabs!=null){
			try {
				for(int i=0;i<tabs.length();i++){
					JSONObject object = tabs.optJSONObject(i);
					// getString throws when "item_desc" is absent, which ends the loop but keeps
					// the choices parsed so far.
					String itemDesc = object.getString("item_desc");
					List<DiyItemBean> list = parseChildTab(object);
					diySelectedItemBeanList.add(DiySelectItemBean.createDiyItemBean(list, itemDesc));
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
		return diySelectedItemBeanList;
	}
	/**
	 * Recursive: an object without "tab" is a leaf yielding one target, while a "tab" array is
	 * flattened depth-first, so {"tab":[{leaf a},{"tab":[{leaf b}]}]} gives [a, b].
	 */
	private List<DiyItemBean> parseChildTab(JSONObject jsonObject){
		List<DiyItemBean> diyItemBeanList = new ArrayList<DiyItemBean>();
		JSONArray tabs = jsonObject.optJSONArray("tab");
		if(tabs==null){//parse node
			String srcfile = jsonObject.optString("srcfile");
			String key = jsonObject.optString("key");
			int count = jsonObject.optInt("count");
			JSONArray nodeArray = jsonObject.optJSONArray("node");
			// The "node" strings become the keys matched against entries in the target pref files.
			int size = nodeArray.length();
			String[] str = new String[size];
			for(int i = 0;i<size;i++){
				str[i] = nodeArray.optString(i);
			}
			DiyItemBean diyItemBean = DiyItemBean.createDiyItemBean(srcfile, key, count, str);
			diyItemBeanList.add(diyItemBean);
		}else{
			for(int i =0;i<tabs.length();i++){
				JSONObject object = tabs.optJSONObject(i);
				List<DiyItemBean> list = parseChildTab(object);
				diyItemBeanList.addAll(list);
			}
		}
		return diyItemBeanList;
	}
	private void initViews(){
		initSettingView();
		initAboutView();
		mPushRoot = (LinearLayout)findViewById(R.id.pushRoot);
		// Hidden until the request returns a non-empty list; createPushView makes it visible.
		mPushRoot.setVisibility(View.GONE);
		ImageView mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
	}
	private void initAboutView(){
		TextView aboutTv = (TextView)findViewById(R.id.aboutTv);
		// Each highlighted phrase is located with indexOf, so only its first occurrence is
		// coloured; "5+" at offset s gives the span s to s+2.
		String strs = "Our Live wallpapers consume few battery thanks to Dynamic Loading and Particles System we used.\n\nSurprise,one after another.We provide you 5+ new free live wallpapers every week. Share your screen to wow your friends."; 
		SpannableStringBuilder style=new SpannableStringBuilder(strs); 
		String lightStr1 = "Dynamic Loading";
		String lightStr2 = "Particles System";
		String lightStr3 = "5+";
		String lightStr4 = "wow";
		int startIndex1 = strs.indexOf(lightStr1);
		int endIndex1 = startIndex1+lightStr1.length();
		int startIndex2 = strs.indexOf(lightStr2);
		int endIndex2 = startIndex2+lightStr2.length();
		int startIndex3 = strs.indexOf(lightStr3);
		int endIndex3 = startIndex3+lightStr3.length();
		int startIndex4 = strs.indexOf(lightStr4);
		int endIndex4 = startIndex4+lightStr4.length();
		// SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at a span's end take on the colour as well.
		style.setSpan(new ForegroundColorSpan(Color.GREEN), startIndex1, endIndex1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.GREEN), startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.GREEN), startIndex3, endIndex3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.GREEN), startIndex4, endIndex4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		aboutTv.setText(style);
	}
	private void initSettingView(){
		LinearLayout settingLayout = (LinearLayout)findViewById(R.id.settingLayout);
		for(int i=0;i<mDiyBeanList.size();i++){
			DiyBean diyBean = mDiyBeanList.get(i);
			View view = createSettingItemView(diyBean);
			// The last row hides its divider line so the list has no trailing separator.
			if(i==mDiyBeanList.size()-1){
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
			settingLayout.addView(view);
		}
	}
	private View createSettingItemView(final DiyBean diyBean){
		// Inflated without a parent; settingLayout adopts it through addView.
		LinearLayout itemView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.diy_setting_item, null);
		TextView titleTv = (TextView)itemView.findViewById(R.id.tv_title);
		TextView descTv = (TextView)itemView.findViewById(R.id.tv_desc);
		titleTv.setText(diyBean.getName());
		descTv.setText(diyBean.getDesc());
		itemView.setClickable(true);
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<DiySelectItemBean> selectItemBeanList = diyBean.getSelectItemBeanList();
				LogUtil.e(this, "selectItemBeanList size: "+selectItemBeanList.size());
				createDialog(diyBean);
			}
		});
		return itemView;
	} 
	
	private View createUpgradeItem(){
		LinearLayout itemView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.diy_setting_upgrade_item, null);
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtil.gotoMarketUltimate(DiySettingActivity.this, getPackageName());
			}
		});
		return itemView;
	}
	/**
	 * Lists every choice's description, preselects the group's stored index, and applies the
	 * choice only when the positive button is pressed.
	 */
	private void createDialog(final DiyBean diyBean){
		List<DiySelectItemBean> selectItemBeanList = diyBean.getSelectItemBeanList();
		int size =  selectItemBeanList.size();
		int index = diyBean.getIndex();
		String name = diyBean.getName();
		String[] descs = new String[size];
		for(int i=0;i<selectItemBeanList.size();i++){
			String desc = selectItemBeanList.get(i).getDesc();
			descs[i] = desc;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(name);
		builder.setSingleChoiceItems(descs, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtil.e(this, "which = "+which);
				// The tapped position is stored in the group immediately; the OK handler reads it
				// back from there.
				diyBean.setIndex(which);
			}
		});
		builder.setPositiveButton(getString(R.string.dialog_solo_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int index = diyBean.getIndex();
				// The stored index picks a choice, whose flattened targets are written into the
				// pref files before the broadcast tells listeners to reload.
				DiySelectItemBean bean = diyBean.getSelectItemBeanList().get(index);
				List<DiyItemBean> diyItemList = bean.getList();
				editPref(diyItemList);
				sendChangedReceiver();
				// Marks the list dirty so onPause saves the new index into the settings file.
				mDiyChanged = true;
				Toast.makeText(DiySettingActivity.this, "Great! Check it out!", Toast.LENGTH_SHORT).show();
				String event = bean.getDesc();
				String page = diyBean.getName();
				AnalyticsUtils.sendEvent(DiySettingActivity.this, "diy",event, page);
			}
		});
		builder.show();
	}
	/**
	 * Gson serializes the list into a JSON array, which is wrapped under "setting" to match the
	 * layout initConfig reads.
	 */
	private void writeConfigFile(){
		Gson gson = new Gson();
		String str = gson.toJson(mDiyBeanList);
		try {
			JSONArray array = new JSONArray(str);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("setting", array);
			str = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		File file = new File(mAppDir, DIY_CONFIG_FILE);
		// The existing file is deleted before writing so the new content replaces it.
		if(file.exists()){
			file.delete();
		}
		FileUtil.writeFile(file, str, CHARS_UTF8, false);
	}
	/**
	 * A count of 1 targets one file; any other count targets files numbered 0 to count-1, and
	 * files that do not exist are skipped.
	 */
	private void editPref(List<DiyItemBean> diyItemList){
		for(DiyItemBean bean:diyItemList){
			int count =  bean.getCount();
			String srcfile = bean.getSrcfile();
			if(count==1){
				File file = new File(mAppDir, srcfile + SUFFIX);
				if(file.exists()) editFile(file, bean);
			}else{
				for(int i=0;i<count;i++){
					File file = new File(mAppDir, srcfile+i + SUFFIX);
					if(file.exists()) editFile(file, bean);
				}
			}
		}
	}
	/**
	 * The file must hold a JSON array keyed by the file's own name; each element whose "key"
	 * equals any node gets its "value" object's "data" set to the target key.
	 */
	private void editFile(File file,DiyItemBean bean){
		LogUtil.i(this, "file = "+file.getAbsolutePath());
		String name = file.getName();
		String str = FileUtil.readFile(file, CHARS_UTF8, false);
		String key = bean.getKey();
		String[] nodes = bean.getNode();
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONArray array = jsonObject.optJSONArray(name);
			if(array!=null){
				for(int i=0;i<array.length();i++){
					JSONObject object = array.optJSONObject(i);
					String k = object.optString("key");
					for(int j=0;j<nodes.length;j++){
						if(k.equals(nodes[j])){
							JSONObject valueObject = object.optJSONObject("value");
							valueObject.put("data", key);
						}
					}
				}
				// The file is rewritten only when that array exists, even if no element matched.
				if(file.exists()){
					file.delete();
				}
				FileUtil.writeFile(file, jsonObject.toString(), CHARS_UTF8, false);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	private void sendChangedReceiver(){
		// The action is this package's name plus ".ACTION_DIY_CHANGED", so only receivers
		// registered for that exact string are notified.
		String changedAction  = CommonUtil.getPkgName(this)+".ACTION_DIY_CHANGED";
		Intent intent = new Intent();
		intent.setAction(changedAction);
		sendBroadcast(intent);
	}
	/**
	 * Makes the push section visible and adds one row per entry, hiding the divider under the last
	 * one.
	 */
	private void createPushView(List<PushInfoBean> pushDataList) {
		mPushRoot.setVisibility(View.VISIBLE);
		LinearLayout pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
		for(int i =0;i<pushDataList.size();i++){
			final PushInfoBean pushInfoBean = pushDataList.get(i);
			View view = createPushItemView(pushInfoBean);
			if(i==pushDataList.size()-1){
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
			pushLayout.addView(view);
		}
		pushLayout.invalidate();
		
	}
	/**
	 * Loads the icon from its URL with the shared options and opens the market page for the
	 * entry's package when tapped.
	 */
	private View createPushItemView(final PushInfoBean pushInfoBean){
		final String desc = pushInfoBean.getDesc();
		String iconUrl = pushInfoBean.getImg();
		ItemBean itemBean = pushInfoBean.getItemBean();
		LinearLayout itemView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.diy_push_item, null);
		ImageView iconImg = (ImageView)itemView.findViewById(R.id.icon);
		TextView descTv = (TextView)itemView.findViewById(R.id.tv_desc);
		ImageLoader.getInstance().displayImage(iconUrl, iconImg, getIconOptions());
		descTv.setText(desc);
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemBean itemBean = pushInfoBean.getItemBean();
				String itemBeanId = itemBean.getId();
				// Saving a timestamp under this key makes getPushInfoBean treat the entry as
				// already clicked on later loads.
				String prefKey = "pci_"+itemBeanId;
				PrefsUtil.putLong(DiySettingActivity.this, prefKey,System.currentTimeMillis());
				CommonUtil.gotoMarketAd(DiySettingActivity.this,itemBean.getPkgName(),CommonUtil.getPkgName(DiySettingActivity.this));
				AnalyticsUtils.sendEvent(DiySettingActivity.this, "diy",itemBean.getPkgName(), "download");
			}
		});
		return itemView;
	}
	// Picks at most two entries, preferring ones that are neither this app nor already clicked.
	private List<PushInfoBean> getPushInfoBean(List<PushInfoBean> pushInfoBeanList){
		// Example: [this app, A already clicked, B] puts this app and A in filterList, adds B, and
		// at the last index tops up from filterList, giving [B, this app].
		List<PushInfoBean> pushDataList = new ArrayList<PushInfoBean>();
		List<PushInfoBean> filterList = new ArrayList<PushInfoBean>();
		String pkgName = CommonUtil.getPkgName(this);
		for(int i=0;i<pushInfoBeanList.size();i++){
			final PushInfoBean pushInfoBean = pushInfoBeanList.get(i);
			ItemBean itemBean = pushInfoBean.getItemBean();
			String itemBeanId = itemBean.getId();
			String apkPkgName = itemBean.getPkgName();
			String prefKey = "pci_"+itemBeanId;
			if(!pkgName.equals(apkPkgName)&&!PrefsUtil.hasKey(this, prefKey)){
				pushDataList.add(pushInfoBean);
				if(pushDataList.size()>=2){
					return pushDataList;
				}
			}else{
				filterList.add(pushInfoBean);
			}
			// The top-up runs only once, on the final element, and only when fewer than two fresh
			// entries were found.
			if(i==pushInfoBeanList.size()-1&&pushDataList.size()<2){
				for(int j=0;j<filterList.size();j++){
					pushDataList.add(filterList.get(j));
					if(pushDataList.size()>=2){
						break;
					}
				}
			}
		}
		return pushDataList;
	}
	private void requestPushInfo(){
		// parseResponse turns the raw body into entries; onFailure does nothing, so on failure the
		// push section stays hidden.
		getHttpClient().get(this, "https://push.example/v1/singleapk/diy",new JsonHttpResponseHandler<List<PushInfoBean>>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawResponse, List<PushInfoBean> response) {
				// An empty or null list leaves the push section hidden.
				if (response != null&&!response.isEmpty()) {
					List<PushInfoBean> pushInfoData = getPushInfoBean(response);
					createPushView(pushInfoData);
				} 
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable e, String rawData, List<PushInfoBean> errorResponse) {
			}
			@Override
			protected List<PushInfoBean> parseResponse(String rawJsonData)throws Throwable {
				return PushInfoBean.parseJson(rawJsonData);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Only the back image is registered with this listener, and it closes the screen.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
