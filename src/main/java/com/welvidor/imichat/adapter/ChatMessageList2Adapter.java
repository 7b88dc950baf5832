/*
 * Builds chat list rows from ChatMessage items by choosing, for each row, one of three view groups
 * in a single inflated layout (lrelative, mrelative, rrelative) and hiding the other two. getView
 * inflates the layout only when the recycled view has no ViewHolder tag. It then branches on the
 * message protocol, on the file type for protocol 5, and on the type (1 or 2) to fill the
 * r-prefixed or l-prefixed views. A final pass for type 1 rows rewrites the rmsg_type status text
 * from protocol and state. Because rows are recycled, each branch resets the visibility, width and
 * drawables of the views it uses.
 */
package com.welvidor.imichat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidor.imichat.R;
import com.welvidor.imichat.entity.ChatMessage;
import com.welvidor.imichat.util.Globals;
import com.welvidor.imichat.util.Log;
import com.welvidor.imichat.util.SystemUtils;

import java.util.List;

public class ChatMessageList2Adapter extends ArrayAdapter<ChatMessage> {

	private static final String TAG = "ChatMessageList2Adapter";
	/**
	 * Width in dip used to cap text bubbles: ScreenW * 2 / 3 is 213 by integer division, which
	 * SystemUtils.Dip2Px converts to pixels before it is used as a TextView max width.
	 */
	private int ScreenW = 320;
	/**
	 * The same list object passed to the superclass; getView reads each row's message from it by
	 * position.
	 */
	private List<ChatMessage> list;
	private Context mContext;
	private int resource;
	/**
	 * Reassigned at the start of every getView call to the holder of the row being bound.
	 */
	private ViewHolder holder;

	/**
	 * Audio length thresholds for the bar width: lengths below 6 get the short bar, 6 to 11 the
	 * medium bar, and 12 and above the long bar.
	 */
	private int AUDIOLENSHORT = 6;
	private int AUDIOLENMEDIAN = 12;

	/**
	 * Bar widths are fractions of Globals.screenwdh, read once when the adapter is created; with a
	 * value of 480 they are 120, 240 and 360, and are used as the bubble's minimum width.
	 */
	private int AUDIOBARSHORT = Globals.screenwdh / 4;
	private int AUDIOBARMEIDAN = Globals.screenwdh / 2;
	private int AUDIOBARLONG = Globals.screenwdh * 3 / 4;

	/**
	 * Caches the views found in one inflated row and is stored as that row's tag, so a recycled
	 * row skips findViewById.
	 */
	private class ViewHolder {
		RelativeLayout lrelative;
		RelativeLayout lrelative2;
		RelativeLayout mrelative;
		RelativeLayout rrelative;
		LinearLayout rrelative2;

		LinearLayout lchat_voice;
		ImageView laudioimage;
		ImageView lphoto;
		TextView lcontent;
		ImageView lProgress;
		TextView lper;
		LinearLayout llinearprogress;

		ImageView mphoto;
		TextView mcontent;

		TextView rcontent;
		ImageView rProgress;
		TextView rper;
		LinearLayout rlinearprogress;
		ImageView rphoto;
		TextView rmsg_type;
	}

	public ChatMessageList2Adapter(Context context, int resourceId,
			List<ChatMessage> objects) {
		super(context, resourceId, objects);
		mContext = context;
		resource = resourceId;
		list = objects;
	}

	@Override
	public ChatMessage getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it carries a tag; otherwise a new layout is inflated
		// and every view lookup is redone.
		if((convertView != null) && (convertView.getTag())!= null){
			holder = (ViewHolder)convertView.getTag();
		}else{
			holder = new ViewHolder();
			// Inflated without a parent, so the inflater does not apply the root's XML layout
			// parameters.
			convertView = LayoutInflater.from(mContext).inflate(resource, null);
			holder.lrelative = (RelativeLayout) convertView
					.findViewById(R.id.leftrelative1);
			holder.lrelative2 = (RelativeLayout) convertView
					.findViewById(R.id.leftrelative2);
			holder.mrelative = (RelativeLayout) convertView
					.findViewById(R.id.mrelative);
			holder.rrelative = (RelativeLayout) convertView
					.findViewById(R.id.rightrelative1);
			holder.rrelative2 = (LinearLayout) convertView
					.findViewById(R.id.rightrelative2);

			holder.lchat_voice = (LinearLayout) convertView
					.findViewById(R.id.lchat_voice_read);
			holder.laudioimage = (ImageView) convertView
					.findViewById(R.id.laudioimage);
			holder.lphoto = (ImageView) convertView.findViewById(R.id.lphoto);
			holder.lcontent = (TextView) convertView
					.findViewById(R.id.lchat_message);
			holder.lProgress = (ImageView) convertView
					.findViewById(R.id.lprogress);
			holder.lper = (TextView) convertView.findViewById(R.id.lper);
			holder.llinearprogress = (LinearLayout) convertView
					.findViewById(R.id.llinearprogress);

			holder.mphoto = (ImageView) convertView
					.findViewById(R.id.mchat_icon);
			holder.mcontent = (TextView) convertView
					.findViewById(R.id.mchat_message);

			holder.rProgress = (ImageView) convertView
					.findViewById(R.id.rprogress);
			holder.rper = (TextView) convertView.findViewById(R.id.rper);
			holder.rlinearprogress = (LinearLayout) convertView
					.findViewById(R.id.rlinearprogress);
			holder.rphoto = (ImageView) convertView.findViewById(R.id.rphoto);

			holder.rcontent = (TextView) convertView
					.findViewById(R.id.rchat_message);
			holder.rmsg_type = (TextView) convertView
					.findViewById(R.id.rmsg_type);
			
			// Stored as the tag so that the next call receiving this view finds the holder and
			// skips the lookups.
			convertView.setTag(holder);
		}

		// Protocols 0, 2, 3 and 4 are laid out as text, 6 as an mcontent row, and 5 as audio,
		// picture or position by file type; any other protocol leaves the recycled views as they
		// were.
		if (list.get(position).getProtocol() == 0
				|| list.get(position).getProtocol() == 2
				|| list.get(position).getProtocol() == 3
				|| list.get(position).getProtocol() == 4) {

			// Type 1 fills rrelative with the box_me bubble and type 2 fills lrelative with
			// box_person; mrelative is hidden in both cases.
			if (list.get(position).getType() == 1) {

				holder.lrelative.setVisibility(View.GONE);
				holder.mrelative.setVisibility(View.GONE);
				holder.rrelative.setVisibility(View.VISIBLE);
				holder.rrelative2.setBackgroundResource(R.drawable.box_me);
				// Resets the minimum width an audio row may have left on this recycled view, so a
				// text bubble shrinks to its content.
				holder.rrelative2.setMinimumWidth(0);
				holder.rcontent.setMaxWidth(SystemUtils
						.Dip2Px(mContext, ScreenW * 2 / 3));

				holder.rphoto.setVisibility(View.GONE);
				holder.rlinearprogress.setVisibility(View.GONE);

				// Protocols 3 and 4 hide the status line; the others show the waiting text, which
				// the final type 1 pass may replace.
				if (list.get(position).getProtocol() == 3
						|| list.get(position).getProtocol() == 4) {
					holder.rmsg_type.setVisibility(View.GONE);
				} else {
					holder.rmsg_type.setVisibility(View.VISIBLE);
					holder.rmsg_type
							.setText(mContext
									.getString(R.string.chatmsgstatewait));
				}

				holder.rcontent.setVisibility(View.VISIBLE);
				holder.rcontent.setTextColor(Color.BLACK);
				// Prefers getSsContent when it is non-null and falls back to the plain content.
				if (list.get(position).getSsContent() != null) {
					holder.rcontent.setText(list.get(position).getSsContent());
				} else {
					holder.rcontent.setText(list.get(position).getContent());
				}
			} else if (list.get(position).getType() == 2) {
				holder.lrelative.setVisibility(View.VISIBLE);
				holder.mrelative.setVisibility(View.GONE);
				holder.rrelative.setVisibility(View.GONE);
				holder.lrelative2.setBackgroundResource(R.drawable.box_person);
				holder.lrelative2.setMinimumWidth(0);
				holder.lcontent.setMaxWidth(SystemUtils.Dip2Px(mContext, ScreenW
						* 2 / 3));

				holder.lchat_voice.setVisibility(View.GONE);
				holder.lphoto.setVisibility(View.GONE);
				holder.laudioimage.setVisibility(View.GONE);
				holder.llinearprogress.setVisibility(View.GONE);

				holder.lcontent.setVisibility(View.VISIBLE);
				holder.lcontent.setTextColor(Color.BLACK);
				if (list.get(position).getSsContent() != null) {
					holder.lcontent.setText(list.get(position).getSsContent());
					// Only type 2 rows of protocol 4 that have getSsContent get
					// LinkMovementMethod, so links in that text respond to taps.
					if (list.get(position).getProtocol() == 4) {
						holder.lcontent.setClickable(true);
						holder.lcontent.setMovementMethod(LinkMovementMethod
								.getInstance());
					}
				} else {
					holder.lcontent.setText(list.get(position).getContent());
				}

			}
		} else if (list.get(position).getProtocol() == 6) {
			holder.lrelative.setVisibility(View.GONE);
			holder.mrelative.setVisibility(View.VISIBLE);
			holder.rrelative.setVisibility(View.GONE);
			holder.mcontent.setText(list.get(position).getContent());
		} else if (list.get(position).getProtocol() == 5) {
			// Lets both image views keep their drawable's aspect ratio within the max width and
			// height set below.
			holder.rphoto.setAdjustViewBounds(true);
			holder.lphoto.setAdjustViewBounds(true);
			// file type 0: audio
			if (list.get(position).getFiletype() == 0) {

				if (list.get(position).getType() == 1) {
					holder.lrelative.setVisibility(View.GONE);
					holder.mrelative.setVisibility(View.GONE);
					holder.rrelative.setVisibility(View.VISIBLE);

					int minWidth = 0;

					// Example: a length of 8 is neither >= 12 nor < 6, so the bubble gets
					// AUDIOBARMEIDAN.
					if (list.get(position).getFilelength() >= AUDIOLENMEDIAN) {
						minWidth = AUDIOBARLONG;
					} else if (list.get(position).getFilelength() < AUDIOLENSHORT) {
						minWidth = AUDIOBARSHORT;
					} else {
						minWidth = AUDIOBARMEIDAN;
					}
					holder.rrelative2.setBackgroundResource(R.drawable.box_me);
					holder.rrelative2.setMinimumWidth(minWidth);

					holder.rcontent.setVisibility(View.VISIBLE);
					holder.rphoto.setVisibility(View.VISIBLE);
					holder.rcontent.setTextColor(mContext.getResources()
							.getColor(R.color.p2p_snd_msg_color));
					holder.rphoto.setMaxWidth(Globals.screenwdhpro);
					holder.rphoto.setMaxHeight(Globals.screenhgtpro);
					holder.rlinearprogress.setVisibility(View.GONE);
					// The image is cleared so a picture from an earlier use of this view does not
					// cover the audio animation set as the background.
					holder.rphoto.setImageDrawable(null);
					// Playing state 1 starts the frame animation; otherwise the same animation
					// drawable is set but not started, so it stays on its first frame.
					if (list.get(position).getPlayingState() == 1) {
						holder.rphoto
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.play_send_audio_anim));
						AnimationDrawable ad2 = (AnimationDrawable) holder.rphoto
								.getBackground();
						ad2.start();
					} else {
						holder.rphoto
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.play_send_audio_anim));
					}
					// Shows the length followed by a double-quote character, so 8 becomes 8".
					holder.rcontent.setText( list.get(position).getFilelength() + "\"");
				} else if (list.get(position).getType() == 2) {

					int minWidth = 0;
					holder.lrelative.setVisibility(View.VISIBLE);
					holder.mrelative.setVisibility(View.GONE);
					holder.rrelative.setVisibility(View.GONE);

					if (list.get(position).getFilelength() >= AUDIOLENMEDIAN) {
						minWidth = AUDIOBARLONG;
					} else if (list.get(position).getFilelength() < AUDIOLENSHORT) {
						minWidth = AUDIOBARSHORT;
					} else {
						minWidth = AUDIOBARMEIDAN;
					}
					holder.lrelative2.setBackgroundResource(R.drawable.box_person);
					holder.lrelative2.setMinimumWidth(minWidth);

					// State 1 hides lchat_voice; every other state shows it.
					if (list.get(position).getState() == 1) {
						holder.lchat_voice.setVisibility(View.GONE);
					} else {
						holder.lchat_voice.setVisibility(View.VISIBLE);
					}
					holder.lcontent.setVisibility(View.VISIBLE);
					holder.lcontent.setTextColor(mContext.getResources()
							.getColor(R.color.p2p_rcv_msg_color));
					holder.lcontent.setText(list.get(position).getFilelength()
							+ "\"");
					holder.laudioimage.setVisibility(View.VISIBLE);
					holder.lphoto.setVisibility(View.GONE);
					holder.llinearprogress.setVisibility(View.GONE);

					holder.lphoto.setMaxWidth(Globals.screenwdhpro);
					holder.lphoto.setMaxHeight(Globals.screenhgtpro);
					// Clears any leftover picture so the receive animation set as the background
					// below is visible.
					holder.laudioimage.setImageDrawable(null);

					if (list.get(position).getPlayingState() == 1) {
						holder.laudioimage
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.play_receive_audio_anim));
						AnimationDrawable ad1 = (AnimationDrawable) holder.laudioimage
								.getBackground();
						ad1.start();
					} else {
						holder.laudioimage
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.play_receive_audio_anim));
					}
				}
			// file type 1: picture
			} else if (list.get(position).getFiletype() == 1) {

				if (list.get(position).getType() == 1) {

					holder.lrelative.setVisibility(View.GONE);
					holder.mrelative.setVisibility(View.GONE);
					holder.rrelative.setVisibility(View.VISIBLE);
					holder.rrelative2.setBackgroundResource(R.drawable.box_me);
					holder.rrelative2.setMinimumWidth(0);

					holder.rcontent.setVisibility(View.GONE);
					holder.rphoto.setVisibility(View.VISIBLE);
					holder.rphoto.setMaxWidth(Globals.screenwdhpro);
					holder.rphoto.setMaxHeight(Globals.screenhgtpro);
					// Removes any audio animation background left on the recycled rphoto before
					// the thumbnail is set.
					holder.rphoto.setBackgroundDrawable(null);

					Log.i(TAG,"SEND THUMBPATH = "+list.get(position).getThumbfilepath());
					// decodeFile returns null when the thumbnail cannot be read or decoded, and in
					// that case the app icon is shown instead.
					Bitmap b = BitmapFactory.decodeFile(list.get(position)
							.getThumbfilepath());
					if (b != null) {
						holder.rphoto.setImageDrawable(new BitmapDrawable(b));
					} else {
						holder.rphoto.setImageResource(R.drawable.app_icon);
					}
					// State 5 shows the progress group with logining_anim running and the
					// percentage hidden; other states hide the group.
					if (list.get(position).getState() == 5) {
						Log.i(TAG, "getData2::"+list.get(position).getData2());
						holder.rlinearprogress.setVisibility(View.VISIBLE);

						holder.rper.setVisibility(View.GONE);
						holder.rProgress
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.logining_anim));

						AnimationDrawable ad = (AnimationDrawable) holder.rProgress
								.getBackground();
						ad.start();
					} else {
						holder.rlinearprogress.setVisibility(View.GONE);
					}
				} else if (list.get(position).getType() == 2) {

					holder.lrelative.setVisibility(View.VISIBLE);
					holder.mrelative.setVisibility(View.GONE);
					holder.rrelative.setVisibility(View.GONE);
					holder.lrelative2.setBackgroundResource(R.drawable.box_person);
					holder.lrelative2.setMinimumWidth(0);

					holder.lchat_voice.setVisibility(View.GONE);
					holder.lcontent.setVisibility(View.GONE);
					holder.laudioimage.setVisibility(View.GONE);
					holder.lphoto.setVisibility(View.VISIBLE);
					holder.lphoto.setMaxWidth(Globals.screenwdhpro);
					holder.lphoto.setMaxHeight(Globals.screenhgtpro);
					holder.lphoto.setBackgroundDrawable(null);
					Log.i(TAG,
							"GETVIEW thmpath = "
									+ list.get(position).getThumbfilepath()
									+ ">>" + Globals.screenwdhpro + ">>>"
									+ Globals.screenhgtpro);
					// An empty thumbnail path skips decoding and shows the app icon directly.
					if (!"".equals(list.get(position).getThumbfilepath())) {
						Bitmap b = BitmapFactory.decodeFile(list.get(position)
								.getThumbfilepath());
						if (b != null) {
							holder.lphoto
									.setImageDrawable(new BitmapDrawable(b));
						} else {
							holder.lphoto.setImageResource(R.drawable.app_icon);
						}
					} else {
						holder.lphoto.setImageResource(R.drawable.app_icon);
					}

					// Playing state 1 shows the progress group with getData1 as a percentage, so
					// 40 gives 40%, and starts the progress animation.
					if (list.get(position).getPlayingState() == 1) {
						holder.llinearprogress.setVisibility(View.VISIBLE);
						holder.lProgress.setVisibility(View.VISIBLE);
						holder.lper.setVisibility(View.VISIBLE);
						holder.lper.setText(list.get(position).getData1() + "%");
						holder.lProgress
								.setBackgroundDrawable(mContext.getResources()
										.getDrawable(R.anim.logining_anim));
						AnimationDrawable ad = (AnimationDrawable) holder.lProgress
								.getBackground();
						ad.start();
					} else {
						holder.llinearprogress.setVisibility(View.GONE);
					}
				}
			// file type 2: position
			} else if (list.get(position).getFiletype() == 2) {

				// Position messages drop the bubble background and minimum width, and show the
				// mapgps drawable as the photo's background with no image.
				if (list.get(position).getType() == 1) {

					holder.lrelative.setVisibility(View.GONE);
					holder.mrelative.setVisibility(View.GONE);
					holder.rrelative.setVisibility(View.VISIBLE);

					holder.rlinearprogress.setVisibility(View.GONE);
					holder.rcontent.setVisibility(View.GONE);
					holder.rphoto.setVisibility(View.VISIBLE);
					holder.rphoto.setMaxWidth(Globals.screenwdhpro);
					holder.rphoto.setMaxHeight(Globals.screenhgtpro);
					holder.rrelative2.setMinimumWidth(0);
					holder.rrelative2.setBackgroundDrawable(null);
					holder.rphoto.setImageDrawable(null);
					holder.rphoto.setBackgroundResource(R.drawable.mapgps);
				} else {

					// Any type other than 1 takes this branch, unlike the audio and picture cases,
					// which require exactly 2.
					holder.rrelative.setVisibility(View.GONE);
					holder.mrelative.setVisibility(View.GONE);
					holder.lrelative.setVisibility(View.VISIBLE);
					holder.lchat_voice.setVisibility(View.GONE);
					holder.lcontent.setVisibility(View.GONE);
					holder.laudioimage.setVisibility(View.GONE);

					holder.lphoto.setVisibility(View.VISIBLE);
					holder.lphoto.setMaxWidth(Globals.screenwdhpro);
					holder.lphoto.setMaxHeight(Globals.screenhgtpro);

					holder.lrelative2.setMinimumWidth(0);
					holder.lProgress.setVisibility(View.GONE);
					holder.lper.setVisibility(View.GONE);

					holder.lrelative2.setBackgroundDrawable(null);
					holder.lphoto.setImageDrawable(null);
					holder.lphoto.setBackgroundResource(R.drawable.mapgps);
				}
			}
		}

		// Runs after the branches above and rewrites rmsg_type for type 1 rows: protocols 3 and 4
		// hide it, protocol 0 shows sms_title, and all others show a label chosen by state.
		if (list.get(position).getType() == 1) {
			if (list.get(position).getProtocol() == 3
					|| list.get(position).getProtocol() == 4) {
				holder.rmsg_type.setVisibility(View.GONE);
			} else if (list.get(position).getProtocol() == 0) {
				holder.rmsg_type.setVisibility(View.VISIBLE);
				holder.rmsg_type.setText(mContext.getString(R.string.sms_title));
			} else {
				holder.rmsg_type.setVisibility(View.VISIBLE);
				// States 1 to 3 map to wait, sent and read; state 4 shows a position or picture
				// error depending on file type; any other state, such as 5 while a picture is
				// sent, shows the uploading text.
				if (list.get(position).getState() == 1) {
					holder.rmsg_type
							.setText(mContext
									.getString(R.string.chatmsgstatewait));
				} else if (list.get(position).getState() == 2) {
					holder.rmsg_type
							.setText(mContext
									.getString(R.string.chatmsgstatesent));
				} else if (list.get(position).getState() == 3) {
					holder.rmsg_type
							.setText(mContext
									.getString(R.string.chatmsgstateread));
				} else if (list.get(position).getState() == 4) {
					if (list.get(position).getFiletype() == 2) {
						holder.rmsg_type
								.setText(mContext
										.getString(R.string.chat_p2p_pos_state_err));
					} else {
						holder.rmsg_type.setText(mContext
								.getString(R.string.chat_p2p_pic_uploaderr));
					}
				} else {
					holder.rmsg_type
							.setText(mContext
									.getString(R.string.chat_p2p_pic_uploading));
				}
			}
		}
		// Returns the recycled or newly inflated view, now bound to this position.
		return convertView;
	}
}
