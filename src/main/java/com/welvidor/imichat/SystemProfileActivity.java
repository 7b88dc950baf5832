/*
 * Shows a settings list whose rows are chosen in onCreate from fixed ids: video mode, searchable,
 * tone and blacklist are always present, and the two SMS rows appear only when the device has SMS.
 * Clicking a row toggles a hidden checkbox, opens a dialog, or opens the blacklist screen. Each
 * checkbox carries a CheckBoxChecked listener that writes the new value into a field and into
 * SystemPreferencesUtils; notifyDataSetChanged then redraws the rows from those fields. Values are
 * loaded from preferences once in onCreate, and the blacklist flag is queried in onCreate and
 * again in onRestart.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.DataUploadUtils;
import com.welvidor.imichat.util.SystemPreferencesUtils;
import com.welvidor.imichat.util.SystemUtils;
import com.welvidor.imichat.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemProfileActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String TAG = "SystemProfileActivity";

	/**
	 * Integer on/off values stored in preferences; the searchable setting uses them inverted, with
	 * FALSE meaning checked.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;

	/**
	 * Row ids. Ids 1 to 4 also index mItemCheck as id - 1, so their values must stay in step with
	 * that array.
	 */
	public static final int PROFILE_SETTING_VIDEO_MODE = 0;
	public static final int PROFILE_SETTING_SEARCHABLE = 1;
	public static final int PROFILE_SETTING_TONE = 2;
	public static final int PROFILE_SETTING_INTEGRATE_SMS = 3;
	public static final int PROFILE_SETTING_OFFLINE_SMS = 4;
	public static final int PROFILE_SETTING_BLACKLIST = 5;

	/**
	 * Video mode values; getVedioMode maps CLEAR to label 0 and HIGH to label 1.
	 */
	public static final int CLEAR = 1;
	public static final int HIGH = 2;
	private int mVedioModeValue;
	private int mSearchValue;
	private int mPromptValue;
	private int mIntSmsValue;
	private int mOffLineValue;

	private Context mCtx;
	private ProfileAdapter mProfileAdapter;
	private ListView mProfileList;
	private TextView mTitleView;
	private TextView mVedioView;
	private String[] mItemTitle;
	private String[] mItemContent;
	/**
	 * Holds the checkbox of the most recently drawn row for ids 1 to 4, at index id - 1; an entry
	 * stays null until getView draws that row.
	 */
	private CheckBox[] mItemCheck;
	private String[] mVedioMode;
	private boolean mHasBlacklist = false;
	private List<Integer> mSettingArray;
	private Cursor mBlacklistCursor;
	private BuddyService mBuddyService;
	/**
	 * Columns requested from the block list query; setHasBlacklist only uses the row count.
	 */
	String[] queryColumns = new String[] {"buddy_note", "buddy_nickname", "buddy_username"};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs when returning from BlackListActivity, so the blacklist row reflects entries added
		// or removed there.
		setHasBlacklist();
		mProfileAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_profile_main);
		this.mCtx = this;
		mSettingArray = new ArrayList<Integer>();
		mSettingArray.add(PROFILE_SETTING_VIDEO_MODE);
		mSettingArray.add(PROFILE_SETTING_SEARCHABLE);
		mSettingArray.add(PROFILE_SETTING_TONE);
		if (SystemUtils.hasSMSFeature(this)) {
			// only add these two items if phone has sms module.
			mSettingArray.add(PROFILE_SETTING_INTEGRATE_SMS);
			mSettingArray.add(PROFILE_SETTING_OFFLINE_SMS);
		}

		mSettingArray.add(PROFILE_SETTING_BLACKLIST);
		// One slot per row except the blacklist, which has no checkbox. With SMS there are 5 slots
		// and ids 1 to 4 use indexes 0 to 3; without SMS there are 3 slots and ids 1 and 2 use 0
		// and 1.
		mItemCheck = new CheckBox[mSettingArray.size() - 1];
		mProfileAdapter = new ProfileAdapter();
		mProfileList = (ListView) this.findViewById(R.id.system_profile_list);
		mProfileList.setAdapter(mProfileAdapter);
		mTitleView = (TextView) this.findViewById(R.id.option_title);
		mTitleView.setText(this.getString(R.string.system_setting));
		setItemTitle(this.getResources().getStringArray(R.array.system_setting_title));
		setItemContent(this.getResources().getStringArray(R.array.system_setting_content));
		// This String[] overload stores the mode labels; the next call uses the int overload to
		// store the saved mode value.
		setVedioMode(this.getResources().getStringArray(R.array.system_setting_vedio));
		setVedioMode(SystemPreferencesUtils.getVedioMode(this, SystemProfileActivity.CLEAR));
		setSearch(SystemPreferencesUtils.getSearchSet(this));
		setPromptTone(SystemPreferencesUtils.getPromptTone(this));
		setIntSms(SystemPreferencesUtils.getIntegrateSms(this));
		setOffLineSms(SystemPreferencesUtils.getOffLineSms(this));
		mProfileList.setOnItemClickListener(this);
		mBuddyService = BuddyService.getInstance(this);
		// Must come after mBuddyService is set, because setHasBlacklist queries it.
		setHasBlacklist();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Positions map to ids through mSettingArray. Without SMS, position 3 is therefore the
		// blacklist row, not integrate SMS.
		int id = mSettingArray.get(position).intValue();
		switch (id) {
		case PROFILE_SETTING_VIDEO_MODE:
			this.showDialog(1070);
			break;
		case PROFILE_SETTING_SEARCHABLE:
		case PROFILE_SETTING_TONE:
		case PROFILE_SETTING_INTEGRATE_SMS:
			// Flipping the checkbox fires its CheckBoxChecked listener, which saves the value; the
			// redraw then rebuilds the row from the saved field.
			if (mItemCheck[id - 1].isChecked()) {
				mItemCheck[id - 1].setChecked(false);
			} else {
				mItemCheck[id - 1].setChecked(true);
			}
			mProfileAdapter.notifyDataSetChanged();
			break;
		case PROFILE_SETTING_OFFLINE_SMS:
			// Index 3 is the offline SMS checkbox (id 4 - 1). Turning it on goes through
			// confirmation dialog 1071; turning it off takes effect at once.
			if (!mItemCheck[3].isChecked()) {
				this.showDialog(1071);
			} else {
				mItemCheck[id - 1].setChecked(false);
				mProfileAdapter.notifyDataSetChanged();
			}
			break;
		case PROFILE_SETTING_BLACKLIST:
			// The blacklist row has no checkbox; onRestart refreshes its state when this screen
			// comes back.
			Intent intentBlackList = new Intent(this, BlackListActivity.class);
			this.startActivity(intentBlackList);
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Lists the mode labels. Item 0 selects CLEAR and any other item selects HIGH, and the
		// choice is saved to preferences. removeDialog drops the cached dialog, so the next
		// showDialog builds it anew.
		case 1070:
			return new AlertDialog.Builder(this).setTitle(R.string.vedio_mode_title)
					.setItems(mVedioMode, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								setVedioMode(SystemProfileActivity.CLEAR);
							} else {
								setVedioMode(SystemProfileActivity.HIGH);
							}
							mProfileAdapter.notifyDataSetChanged();
							SystemPreferencesUtils.setVedioMode(SystemProfileActivity.this, getVedioModeValue());
							removeDialog(1070);
							if (mVedioModeValue == SystemProfileActivity.HIGH) {
								Toast.makeText(mCtx, R.string.setting_hd_mode_prompt, Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(1070);
						}
					}).create();
		case 1071:
			// Only OK checks the offline box, and its listener then stores TRUE; Cancel leaves the
			// setting off.
			return new AlertDialog.Builder(this).setTitle(R.string.sms_offline_title).setMessage(R.string.sms_toast_str)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mItemCheck[3].setChecked(true);
							mProfileAdapter.notifyDataSetChanged();
							removeDialog(1071);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(1071);
						}
					}).create();
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	public int getVedioModeValue() {
		return mVedioModeValue;
	}

	public void setVedioMode(int vedioModeId) {
		this.mVedioModeValue = vedioModeId;
	}

	public int getSearchValue() {
		return mSearchValue;
	}

	public void setSearch(int searchId) {
		this.mSearchValue = searchId;
	}

	public int getPromptToneValue() {
		return mPromptValue;
	}

	public void setPromptTone(int promptToneId) {
		this.mPromptValue = promptToneId;
	}

	public int getIntSmsValue() {
		return mIntSmsValue;
	}

	public void setIntSms(int integrateSmsId) {
		this.mIntSmsValue = integrateSmsId;
	}

	public int getOffLineSmsValue() {
		return mOffLineValue;
	}

	public void setOffLineSms(int offLineSmsId) {
		this.mOffLineValue = offLineSmsId;
	}

	/**
	 * An out-of-range id falls back to the first entry instead of throwing.
	 */
	public String getItemTitle(int id) {
		if (id < 0 || id >= mItemTitle.length)
			return mItemTitle[0];
		return mItemTitle[id];
	}

	public void setItemTitle(String[] title) {
		this.mItemTitle = title;
	}

	/**
	 * Callers pass position - 1, so the first content entry belongs to the searchable row;
	 * out-of-range values fall back to entry 0.
	 */
	public String getItemContent(int id) {
		if (id < 0 || id >= mItemContent.length)
			return mItemContent[0];
		return mItemContent[id];
	}

	public void setItemContent(String[] content) {
		this.mItemContent = content;
	}

	/**
	 * Uses the same fallback to slot 0; the returned slot may still be null if its row has not
	 * been drawn.
	 */
	public CheckBox getItemCheck(int id) {
		if (id < 0 || id >= mItemCheck.length)
			return mItemCheck[0];
		return mItemCheck[id];
	}

	public void setItemCheck(CheckBox[] check) {
		this.mItemCheck = check;
	}

	/**
	 * Any value other than CLEAR, including unknown values, yields the HIGH label.
	 */
	public String getVedioMode(int id) {
		if (id == CLEAR) {
			return mVedioMode[0];
		} else if (id == HIGH) {
			return mVedioMode[1];
		}

		return mVedioMode[1];
	}

	public void setVedioMode(String[] vedioMode) {
		this.mVedioMode = vedioMode;
	}

	public boolean isHasBlacklist() {
		return mHasBlacklist;
	}

	/**
	 * Only whether the block list has rows matters, and the cursor is closed right away. An empty
	 * list gives false, which greys out the blacklist row in getView.
	 */
	public void setHasBlacklist() {
		mBlacklistCursor = mBuddyService.queryBlockList(queryColumns);
		if (mBlacklistCursor.getCount() == 0) {
			mHasBlacklist = false;
		} else {
			mHasBlacklist = true;
		}
		mBlacklistCursor.close();
	}

	/**
	 * Builds each row from the activity's fields; the row count and order follow mSettingArray.
	 */
	class ProfileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSettingArray.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; the row's meaning comes from mSettingArray at that
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a fresh view on every call instead of reusing convertView, so each redraw
			// also replaces the mItemCheck entries with new checkboxes.
			convertView = mInflater.inflate(R.layout.system_profile_item, null);
			TextView titleView = (TextView) convertView.findViewById(R.id.sysprofile_item_title);
			int id = mSettingArray.get(position).intValue();
			titleView.setText(getItemTitle(id));
			switch (id) {
			case SystemProfileActivity.PROFILE_SETTING_VIDEO_MODE:
				// Only this row shows the mode label in the content field, and its label image is
				// hidden.
				mVedioView = (TextView) convertView.findViewById(R.id.sysprofile_item_content);
				ImageView vedioLabel = (ImageView) convertView.findViewById(R.id.sysprofile_item_label);
				vedioLabel.setVisibility(ImageView.INVISIBLE);
				// Any stored value other than HIGH shows the CLEAR label.
				if (getVedioModeValue() == SystemProfileActivity.HIGH) {
					mVedioView.setText(getVedioMode(SystemProfileActivity.HIGH));
				} else {
					mVedioView.setText(getVedioMode(SystemProfileActivity.CLEAR));
				}
				break;
			case SystemProfileActivity.PROFILE_SETTING_SEARCHABLE:
							mItemCheck[id - 1] = (CheckBox) convertView
									.findViewById(R.id.sysprofile_item_check);
							TextView search = (TextView) convertView
									.findViewById(R.id.sysprofile_item_content);
							// position - 1 equals id - 1 because rows 0 to 4 are added in id
							// order; for example, searchable at position 1 reads content entry 0.
							search.setText(getItemContent(position - 1));
							// The checkbox is hidden and made unclickable below, so a row click in
							// onItemClick is the only way to toggle it.
							getItemCheck(id - 1).setVisibility(CheckBox.INVISIBLE);
							// a stored search value of FALSE means the user can be found
							if (getSearchValue() == SystemProfileActivity.FALSE) {
								getItemCheck(id - 1).setChecked(true);
							} else {
								getItemCheck(id - 1).setChecked(false);
							}
							// The listener is attached after setChecked on a newly inflated box,
							// so drawing the row never saves anything.
							getItemCheck(id - 1).setOnCheckedChangeListener(
									new CheckBoxChecked(id));
							getItemCheck(id - 1).setFocusable(false);
							getItemCheck(id - 1).setClickable(false);
						
					
				
				break;
			case SystemProfileActivity.PROFILE_SETTING_TONE:
				
							mItemCheck[id - 1] = (CheckBox) convertView
									.findViewById(R.id.sysprofile_item_check);
							TextView tone = (TextView) convertView
									.findViewById(R.id.sysprofile_item_content);
							tone.setText(getItemContent(position - 1));
							getItemCheck(id - 1).setVisibility(CheckBox.INVISIBLE);
							// Tone maps directly: TRUE shows checked.
							if (getPromptToneValue() == SystemProfileActivity.TRUE) {
								getItemCheck(id - 1).setChecked(true);
							} else {
								getItemCheck(id - 1).setChecked(false);
							}
							getItemCheck(id - 1).setOnCheckedChangeListener(
									new CheckBoxChecked(id));
							getItemCheck(id - 1).setFocusable(false);
							getItemCheck(id - 1).setClickable(false);
						
					
				
				break;
			case SystemProfileActivity.PROFILE_SETTING_INTEGRATE_SMS:
				
							mItemCheck[id - 1] = (CheckBox) convertView
									.findViewById(R.id.sysprofile_item_check);
							TextView integrate = (TextView) convertView
									.findViewById(R.id.sysprofile_item_content);
							integrate.setText(getItemContent(position - 1));
							getItemCheck(id - 1).setVisibility(CheckBox.INVISIBLE);
							// Integrate SMS maps directly: TRUE shows checked.
							if (getIntSmsValue() == SystemProfileActivity.TRUE) {
								getItemCheck(id - 1).setChecked(true);
							} else {
								getItemCheck(id - 1).setChecked(false);
							}
							getItemCheck(id - 1).setOnCheckedChangeListener(
									new CheckBoxChecked(id));
							getItemCheck(id - 1).setFocusable(false);
							getItemCheck(id - 1).setClickable(false);
				break;
			case SystemProfileActivity.PROFILE_SETTING_OFFLINE_SMS:
				
							mItemCheck[id - 1] = (CheckBox) convertView
									.findViewById(R.id.sysprofile_item_check);
							TextView offline = (TextView) convertView
									.findViewById(R.id.sysprofile_item_content);
							offline.setText(getItemContent(position - 1));
							getItemCheck(id - 1).setVisibility(CheckBox.INVISIBLE);
							// Offline SMS maps directly: TRUE shows checked.
							if (getOffLineSmsValue() == SystemProfileActivity.TRUE) {
								getItemCheck(id - 1).setChecked(true);
							} else {
								getItemCheck(id - 1).setChecked(false);
							}
							getItemCheck(id - 1).setOnCheckedChangeListener(
									new CheckBoxChecked(id));
							getItemCheck(id - 1).setFocusable(false);
							getItemCheck(id - 1).setClickable(false);
					
				break;
			case SystemProfileActivity.PROFILE_SETTING_BLACKLIST:
				TextView blackList = (TextView) convertView
						.findViewById(R.id.sysprofile_item_content);
				// With no block list entries, the row is drawn in grey (alpha 76 of 255 over
				// black) with the empty-list text.
				if (!mHasBlacklist) {
					convertView.setOnClickListener(null);
					blackList.setText(R.string.black_list_content1);
					blackList.setTextColor(Color.argb(76, 0, 0, 0));
					titleView.setTextColor(Color.argb(76, 0, 0, 0));
				} else {
					blackList.setText(R.string.black_list_content2);
				}

			default:
				break;
			}
			return convertView;
		}
	}

	/**
	 * Saves a checkbox change for the row id it was built with; ids 1 to 4 match the
	 * PROFILE_SETTING constants.
	 */
	class CheckBoxChecked implements CompoundButton.OnCheckedChangeListener {
		int id;

		public CheckBoxChecked(int ids) {
			this.id = ids;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (id) {
			// Searchable: checked stores FALSE and unchecked stores TRUE. The value is passed to
			// PtsWrapper first and then to preferences.
			case 1:
				if (isChecked) {
					setSearch(SystemProfileActivity.FALSE);
				} else {
					setSearch(SystemProfileActivity.TRUE);
				}
				PtsWrapper.setSearchMaskStatus(getSearchValue());
				SystemPreferencesUtils.setSearchSet(SystemProfileActivity.this, getSearchValue());
				break;
			case 2:
				// Tone: checked stores TRUE, and the value is saved only to preferences.
				if (isChecked) {
					setPromptTone(SystemProfileActivity.TRUE);
				} else {
					setPromptTone(SystemProfileActivity.FALSE);
				}
				SystemPreferencesUtils.setPromptTone(SystemProfileActivity.this, getPromptToneValue());
				break;
			case 3:
				// Each integrate SMS change also uploads code 010017, with 1 for on and 2 for off,
				// stamped with the current time.
				if (isChecked) {
					setIntSms(SystemProfileActivity.TRUE);
					DataUploadUtils.uploadData(SystemProfileActivity.this, TimeUtils.getCurrentDateTimeForUpload(),
							"010017", "1");
				} else {
					setIntSms(SystemProfileActivity.FALSE);
					DataUploadUtils.uploadData(SystemProfileActivity.this, TimeUtils.getCurrentDateTimeForUpload(),
							"010017", "2");
				}
				SystemPreferencesUtils.setIntegrateSms(SystemProfileActivity.this, getIntSmsValue());
				break;
			case 4:
				// Each offline SMS change uploads code 010018, with 1 for on and 2 for off, before
				// the value is saved to preferences.
				if (isChecked) {
					setOffLineSms(SystemProfileActivity.TRUE);
					DataUploadUtils.uploadData(SystemProfileActivity.this, TimeUtils.getCurrentDateTimeForUpload(),
							"010018", "1");
				} else {
					setOffLineSms(SystemProfileActivity.FALSE);
					DataUploadUtils.uploadData(SystemProfileActivity.this, TimeUtils.getCurrentDateTimeForUpload(),
							"010018", "2");
				}
				SystemPreferencesUtils.setOffLineSms(SystemProfileActivity.this, getOffLineSmsValue());
				break;
			// Ids 0 and 5 never get this listener, because their rows have no checkbox.
			default:
				break;
			}
		}
	}
}
