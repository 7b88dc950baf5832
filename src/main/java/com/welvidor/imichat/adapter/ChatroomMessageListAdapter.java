package com.welvidor.imichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidor.imichat.R;
import com.welvidor.imichat.entity.ChatroomMessage;
import com.welvidor.imichat.util.Log;

import java.util.List;

public class ChatroomMessageListAdapter extends ArrayAdapter<ChatroomMessage> {
	private static final String TAG = "ChatMsgListAdapter";

	private int mResource;

	/**
	 * Holds chat room message rows.
	 * 
	 * @param context
	 *            the context for this adapter
	 * @param resourceId
	 *            the resource file to inflate
	 * @param items
	 *            the chat room messages to display
	 */
	public ChatroomMessageListAdapter(Context context, int resourceId,
			List<ChatroomMessage> items) {
		super(context, resourceId, items);
		mResource = resourceId;
	}

	@Override
	public void add(ChatroomMessage object) {
		super.add(object);
	}

	/**
	 * Returns a view to display one of the chat room messages in the list.
	 * 
	 * @param position
	 *            the position in the list to display
	 * @param convertView
	 *            the old view to reuse, if possible
	 * @param parent
	 *            the parent ViewGroup
	 * 
	 * @return a view to display one of the chat room messages in the list
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout alertView;
		if (convertView == null) {
			// Inflate
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) getContext().getSystemService(inflater);
			alertView = new LinearLayout(getContext());
			li.inflate(mResource, alertView, true);
		} else {
			alertView = (LinearLayout) convertView;
		}

		// set side
		LinearLayout bgBuddy = (LinearLayout) alertView
				.findViewById(R.id.buddy_say);
		LinearLayout bgMe = (LinearLayout) alertView
				.findViewById(R.id.local_say);
		ChatroomMessage alert = getItem(position);
		TextView title;
		TextView message;
		if (alert.isLocal()) {
			bgBuddy.setVisibility(View.GONE);
			bgMe.setVisibility(View.VISIBLE);
			title = (TextView) alertView.findViewById(R.id.chat_title_me);
			message = (TextView) alertView.findViewById(R.id.chat_message_me);
		} else {
			bgBuddy.setVisibility(View.VISIBLE);
			bgMe.setVisibility(View.GONE);
			title = (TextView) alertView.findViewById(R.id.chat_title_buddy);
			message = (TextView) alertView
					.findViewById(R.id.chat_message_buddy);
		}

		// set title color
		if (alert.isCompere() || alert.isSystem()) {
			bgBuddy.setBackgroundResource(R.drawable.box_host);
			title.setTextColor(0xFF430C62);
		} else if (alert.isLocal()) {
			bgMe.setBackgroundResource(R.drawable.box_me);
			title.setTextColor(0xFF4E2C0C);
		} else {
			if (alert.isSayToMe()) {
				bgBuddy.setBackgroundResource(R.drawable.box_to_me);
				title.setTextColor(0xFF4E2C0C);
			} else {
				bgBuddy.setBackgroundResource(R.drawable.box_person);
				title.setTextColor(0xFF0071BC);
			}
		}

		title.setText(alert.getTitle());
		if(alert.getSsContent() != null){
			message.setText(alert.getSsContent());
		}else{
			message.setText(alert.getContent());
		}

		Log.i(TAG, position + " : " + alert);

		return alertView;
	}
}
