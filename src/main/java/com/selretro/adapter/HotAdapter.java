/*
 * Supplies rows for an Android adapter view from a list of ItemBean objects, each row showing an
 * image loaded through Universal Image Loader, a name and a star image chosen from the item's
 * rank. Callers change the backing list with setData, addData or clearData, and each of these
 * calls notifyDataSetChanged so the view rebinds. getView reuses row views through a tagged
 * ViewHolder and makes the image click pass the item's package name to CommonUtil.gotoMarketAd and
 * log a "hot" download event. Whenever the last row is bound, getView tells the OnLoadMoreListener
 * so the caller can append more items.
 */
package com.selretro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器
 */
public class HotAdapter extends BaseAdapter {
    /**
     * Starts as an empty ArrayList, so binding rows before any setData shows nothing.
     */
    private List<ItemBean> lists;
    private LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions options;

    //滚动到最后加载更多回调
    public interface OnLoadMoreListener {
        void onLoad(int position);
    }
    /**
     * Must be set before rows are bound, because getView calls it without a null check once the
     * last row appears.
     */
    public OnLoadMoreListener onLoadMoreListener;

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public HotAdapter(Context context, DisplayImageOptions options) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.options = options;
        this.lists = new ArrayList<>();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<ItemBean> getData() {
        return lists;
    }

    public void setData(List<ItemBean> lists) {
        // Keeps the caller's list itself, so later addData and clearData change that list, and
        // both fail if it is unmodifiable.
        this.lists = lists;
        notifyDataSetChanged();
    }

    /**
     * Appends after the current items, so the positions of existing rows stay the same.
     */
    public void addData(List<ItemBean> lists) {
        this.lists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.lists.clear();
        notifyDataSetChanged();
    }

    // 返回数据的总数
    @Override
    public int getCount() {
        return lists.size();
    }

    // 返回指定索引的列表项数据
    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    // 为每一个列表项返回唯一的id
    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change when items are added or cleared.
        return position;
    }

    // 为列表项提供视图
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogUtil.i(this);
        ViewHolder viewHolder;
        if (convertView == null) {
            // A null convertView means no row is recycled: the holder caches the three child views
            // so findViewById runs once per row view.
            convertView = inflater.inflate(R.layout.list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.listImg = (ImageView) convertView
                    .findViewById(R.id.image);
            viewHolder.listName = (TextView) convertView.findViewById(R.id.name);
            viewHolder.listStar = (ImageView) convertView.findViewById(R.id.star);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ItemBean itemBean = lists.get(position);
        // A new listener replaces the old one on each bind, so a recycled row view acts on its
        // current item and not on the one it showed before.
        viewHolder.listImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转界面
                CommonUtil.gotoMarketAd(context, itemBean.getPkgName(), CommonUtil.getPkgName(context));
                //统计下载点击
                AnalyticsUtils.sendEventItem(context, "hot", itemBean.getPkgName(), "download");
            }
        });
        ImageLoader.getInstance().displayImage(itemBean.getImgid(),viewHolder.listImg,options);
        viewHolder.listName.setText(itemBean.getEname());
        setStar(itemBean.getRank(),viewHolder.listStar);
        // Fires each time the last row is bound, which can include scrolling back to it, so with
        // 10 items every bind of position 9 calls onLoad(9).
        if (position == getCount() - 1) {
            onLoadMoreListener.onLoad(position);
        }


        return convertView;
    }

    /**
     * Picks the star image by rank range: 3.9 gives start4, 4.2 gives start4_5, and 4.5 or 5 gives
     * start5.
     */
    private void setStar(double rank, ImageView listStar) {
        if (rank >= 0 && rank < 4) {
            listStar.setImageDrawable(context.getResources().getDrawable(R.drawable.start4));
        } else if (rank >= 4 && rank < 4.5) {
            listStar.setImageDrawable(context.getResources().getDrawable(R.drawable.start4_5));
        } else if (rank >= 4.5 && rank <= 5) {
            listStar.setImageDrawable(context.getResources().getDrawable(R.drawable.start5));
        }
    }

    /**
     * Stored as the row view's tag so a recycled view gets its child views back without searching
     * again.
     */
    static class ViewHolder {
        ImageView listImg;
        TextView listName;
        ImageView listStar;
    }



}
