package com.welvidor.imichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidor.imichat.R;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.util.Log;

import java.util.List;

public class ChatMessageListAdapter extends ArrayAdapter<ChatMessage> {
	private static final String TAG = "ChatMsgListAdapter";

	private int mResource;

	/**
	 * Holds chat message rows.
	 * 
	 * @param context
	 *            the context for this adapter
	 * @param resourceId
	 *            the resource file to inflate
	 * @param items
	 *            the chat messages to display
	 */
	public ChatMessageListAdapter(Context context, int resourceId,
			List<ChatMessage> items) {
		super(context, resourceId, items);
		mResource = resourceId;
	}

	@Override
	public void add(ChatMessage object) {
		super.add(object);
	}

	/**
	 * Returns a view to display one of the chat messages in the list.
	 * 
	 * @param position
	 *            the position in the list to display
	 * @param convertView
	 *            the old view to reuse, if possible
	 * @param parent
	 *            the parent ViewGroup
	 * 
	 * @return a view to display one of the chat messages in the list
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

		ChatMessage alert = getItem(position);

		if(alert.getProtocol() != 3 ){
			if(alert.getProtocol() == 3 ){
				
			}
		}
		
		if(alert.getContent()!=null){
			TextView message;
			message = (TextView)alertView.findViewById(R.id.chat_message);
			if(alert.getSsContent() != null){
				message.setText(alert.getSsContent());
			}else{
				message.setText(alert.getContent());
			}
		}else{
			((TextView)alertView.findViewById(R.id.chat_message)).setText("");
		}

		Log.i(TAG, position + " : " + alert);

		return alertView;
	}
}
