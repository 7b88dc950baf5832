/*
 * Supplies one image cell for each entry of ChatEmotion.EMO_IMAGES, so both the cell count and
 * each cell's image come from that array by position.
 */
package com.welvidor.imichat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvidor.imichat.ui.ChatEmotion;
import com.welvidor.imichat.util.SystemUtils;

public class EmotionAapter extends BaseAdapter {

	private Context mContext;

	public EmotionAapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return ChatEmotion.EMO_IMAGES.length;
	}

	/**
	 * Returns the position itself, boxed as an Integer, matching the item id.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new cell is a vertical LinearLayout holding one ImageView, padded by 5, 8, 5 and 9 dip
		// converted to pixels, with centred gravity.
		if (convertView == null) {
			LinearLayout linearlayout = new LinearLayout(mContext);
			
			linearlayout.setOrientation(LinearLayout.VERTICAL);  
			ImageView img = new ImageView(mContext);
			img.setLayoutParams(new AbsListView.LayoutParams(40, 40));
			img.setAdjustViewBounds(false);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setImageResource(ChatEmotion.EMO_IMAGES[position]);
			LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			linearlayout.addView(img, relParams);
			linearlayout.setPadding(SystemUtils.Dip2Px(mContext, 5), SystemUtils.Dip2Px(mContext, 8),SystemUtils.Dip2Px(mContext, 5), SystemUtils.Dip2Px(mContext, 9));
			linearlayout.setGravity(Gravity.CENTER);
			return linearlayout;
		} else {
			((ImageView) ((LinearLayout) convertView).getChildAt(0)).setImageResource(ChatEmotion.EMO_IMAGES[position]);
			// A recycled cell is expected to have the ImageView as its first child; only that
			// image is swapped for this position.
			return (LinearLayout)convertView;
		}

	}
}
