/*
 * Shows and edits the user's own profile: account, picture, nickname, email and its confirmation
 * state, gender, birthday and signature. Values are loaded from the local store through
 * IBuddyService into the activity's fields and drawn by viewPersonalProfile. They are refreshed
 * when a GETINFO broadcast for the same account arrives. Each edit, whether from an editor
 * activity, the gender list or the date picker, updates the fields, shows progress dialog 1035 and
 * sends the whole profile through PtsWrapper.setUserInfo. The PERSONALPROFILE_SAVE broadcast then
 * closes that dialog and either stores the fields locally or reloads them and shows failure dialog
 * 1036.
 */
package com.welvidor.imichat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.imichat.entity.PersonInfo;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.protocol.UserInfo;
import com.welvidor.imichat.service.BuddyService;
import com.welvidor.imichat.service.IBuddyService;
import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.ui.ProgressDialog;
import com.welvidor.imichat.util.DateUtils;
import com.welvidor.imichat.util.PictureUtils;
import com.welvidor.imichat.util.SystemUtils;

public class PersonalProfileActivity extends Activity implements
		View.OnClickListener {
	public static final String TAG = "PersonalProfileActivity";

	private ImageView mMyPhoto;
	private String[] mSexItems;
	private static final int UNAUTHED = 0;
	private static final int AUTHED = 1;
	/**
	 * Any nonzero status counts as confirmed (see isEmailAuthed), not only AUTHED.
	 */
	private int mEmailStatus = UNAUTHED;
	/**
	 * Set when a changed email is sent, so that a successful save shows the email check toast
	 * instead of the plain success toast; cleared after that toast or on a failed save.
	 */
	private boolean mSetEmail = false;

	private TextView mAppTitleView;
	private TextView mAccView;
	private TextView mNickView;
	private TextView mNickTitleView;
	private TextView mEmailView;
	private TextView mSexView;
	private TextView mBirthView;
	private TextView mSigView;
	private ImageView mModifyNickView;
	private ImageView mModifyEmailView;
	private ImageView mModifySexView;
	private ImageView mModifyBirthView;
	private ImageView mModifySigView;
	private ImageView mEmailCheckIcon;
	private TextView mEmailCheckView;

	private IBuddyService mIBuddyService;

	private String username;
	private String mNick;
	private String mEmail;
	private int mSex;
	private String mBirth;
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mSig;

	/**
	 * Picture id; 0 means no picture chosen and renders the default drawable.
	 */
	private int mImageId;
	/**
	 * Result extra read from HeadProtraitActivity; a missing extra yields -1.
	 */
	private static final String IMAGE_KEY="image_key";
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	public static final int REQUEST_HEAD_CODE = 100;
	public static final int REQUEST_NICK_CODE = 101;
	public static final int REQUEST_EMAIL_CODE = 102;
	public static final int REQUEST_SIG_CODE = 103;

	public static final String TITLE_KEY = "title_key";
	public static final String EDIT_TEXT_KEY = "edit_text_key";
	public static final String EDIT_HINT_KEY = "edit_hint_key";
	public static final String MAX_LENGTH_KEY = "max_length_key";
	public static final String MAX_UCS2_LENGTH_KEY = "max_ucs2_length_key";
	public static final String INPUT_KEY = "input_key";
	public static final String CHECK_EMAIL_KEY = "check_email_key";

	/**
	 * Sent to InputActivity under MAX_LENGTH_KEY and MAX_UCS2_LENGTH_KEY; nickname and signature
	 * each get one pair.
	 */
	public static final int NICK_MAX_LENGTH = 20;
	public static final int SIG_MAX_LENGTH = 140;
	public static final int NICK_UCS2_LENGTH = 6;
	public static final int SIG_UCS2_LENGTH = 70;
	
	/**
	 * Fills the fields from the locally stored PersonInfo and must run before getSex or
	 * viewPersonalProfile, since it also loads mSexItems. The birthday is split on "-" into year,
	 * month and day. getBirth substitutes "1988-8-18" when DateUtils.isValidDate rejects the
	 * stored value, which gives year 1988, month 8, day 18. The month is kept 1-based.
	 */
	public void initPersonalProfile() {
		PersonInfo personInfo = mIBuddyService.queryPersonInfo();
		setAccount(personInfo.getUsername());
		setImageId(personInfo.getDisplayPicture());
		setEmail(personInfo.getEmail());
		setEmailStatus(personInfo.getIsconfirmed());
		setNick(personInfo.getNickname());
		setSig(personInfo.getSignature());
		setGender(personInfo.getGender());
		setBirth(personInfo.getBirthday());
		String[] birthdays = getBirth().split("-");
		setYear(Integer.parseInt(birthdays[0]));
		setMonth(Integer.parseInt(birthdays[1]));
		setDay(Integer.parseInt(birthdays[2]));
		mSexItems = getResources().getStringArray(
				R.array.person_profile_geder_array);
	}

	/**
	 * Treats every nonzero status as confirmed, so a status of 2 also passes.
	 */
	public final boolean isEmailAuthed() {
		return getEmailStatus() != 0;
	}

	/**
	 * Collapses the status to 0 or 1 for PtsWrapper.setUserInfo and the AUTHED check, so a status
	 * of 2 becomes 1.
	 */
	public int getEmailAuthed() {
		return isEmailAuthed() ? 1 : 0;
	}

	public final void setEmailStatus(int emailStatus) {
		mEmailStatus = emailStatus;
	}
	
	public final int getEmailStatus() {
		return mEmailStatus;
	}
	
	/**
	 * Out-of-range ids, including negatives, fall back to item 2, so the gender array needs at
	 * least three entries.
	 */
	public String getSex(int id) {
		if (id < 0 || id >= mSexItems.length) {
			return mSexItems[2];
		}
		return mSexItems[id];
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(int year) {
		mYear = year;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int month) {
		mMonth = month;
	}

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		mDay = day;
	}

	public String getSig() {
		return mSig;
	}

	public void setSig(String signature) {
		// Null or whitespace-only input becomes "", so later equals calls never see null. Other
		// text is kept untrimmed: " hi " stays " hi ".
		mSig = signature == null || "".equals(signature.trim()) ? "" : signature;
	}

	public int getImageId() {
		return mImageId;
	}

	public void setImageId(int myHeadId) {
		mImageId = myHeadId;
	}

	public int getGender() {
		return mSex;
	}

	public void setGender(int gender) {
		mSex = gender;
	}

	/**
	 * Replaces an invalid birthday in the field itself, so the default sticks and is later sent
	 * and stored as the birthday.
	 */
	public String getBirth() {
		if (!DateUtils.isValidDate(mBirth))
			mBirth = "1988-8-18";
		return mBirth;
	}

	public void setBirth(String birthday) {
		mBirth = birthday;
	}

	public String getNick() {
		return mNick;
	}

	public void setNick(String nickname) {
		mNick = nickname == null || "".equals(nickname.trim()) ? "" : nickname;
	}

	public String getAccount() {
		return username;
	}

	public void setAccount(String username) {
		this.username = username;
	}

	public final void setEmail(String mEmail) {
		this.mEmail = mEmail == null || "".equals(mEmail.trim()) ? "" : mEmail;
	}

	public final String getEmail() {
		return mEmail;
	}
	
	public boolean isSetEmail() {
		return mSetEmail;
	}

	public void setSetEmail(boolean mSetEmail) {
		this.mSetEmail = mSetEmail;
	}	
	
	/**
	 * Handles the reply to a save (PERSONALPROFILE_SAVE) and the reply to the user info request
	 * made in onCreate or on cancel (GETINFO). RESULT equal to 1 means success, and a missing
	 * extra reads as -1, which counts as failure.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int result;
			if ("com.welvidor.imichat.intent.action.PERSONALPROFILE_SAVE".equals(action)) {
				result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					// Closes the progress dialog opened before every PtsWrapper.setUserInfo call.
					removeDialog(1035);
					String[] personalprofileData = intent
							.getStringArrayExtra("com.welvidor.imichat.intent.extra.PERSONALPROFILE_DATA");
					// The data array holds the nickname at index 0 and the signature at index 1.
					// These overwrite the fields, while the other fields keep the values the user
					// just edited.
					String nick = personalprofileData[0];
					String sig = personalprofileData[1];
					setNick(nick);
					setSig(sig);
					long val = 0;
					// Copies every field onto the stored record and writes it back; a return value
					// of 1 counts as success. Other values show the failure dialog, although the
					// fields keep the edited values.
					PersonInfo personInfo = mIBuddyService.queryPersonInfo();
					personInfo.setNickname(getNick());
					personInfo.setSignature(getSig());
					personInfo.setDisplayPicture(getImageId());
					personInfo.setEmail(getEmail());
					personInfo.setIsconfirmed(getEmailStatus());
					personInfo.setBirthday(getBirth());
					personInfo.setGender(getGender());
					val = mIBuddyService.editPersonInfo(personInfo);
					if (val == 1) {
						viewPersonalProfile();
						if (isSetEmail()) {
							Toast.makeText(PersonalProfileActivity.this,
									R.string.email_check_toast_str,
									Toast.LENGTH_SHORT).show();
							setSetEmail(false);
						} else {
							Toast.makeText(
									PersonalProfileActivity.this,
									R.string.personalprofileactivity_save_success,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						showDialog(1036);
					}
				} else {
					// On failure the unsaved edits are dropped by reloading all fields from the
					// local store and redrawing, and the pending email toast is cancelled.
					removeDialog(1035);
					setSetEmail(false);
					initPersonalProfile();
					viewPersonalProfile();
					showDialog(1036);
				}
			} else if ("com.welvidor.imichat.intent.ation.GETINFO".equals(action)) {
				result = intent.getIntExtra("com.welvidor.imichat.intent.extra.RESULT", -1);
				if (result == 1) {
					UserInfo userInfo = (UserInfo) intent
							.getParcelableExtra("com.welvidor.imichat.intent.extra.GETINFO");

					// Ignores info for any other user. The birthday is rebuilt without zero
					// padding, e.g. 1990, 3, 5 gives "1990-3-5". These values update only the
					// fields and the screen, not the local store.
					if (getAccount().equals(userInfo.getUsername())) {
						StringBuffer sb = new StringBuffer();
						sb.append(userInfo.getBirthdayYear()).append("-")
								.append(userInfo.getBirthdayMonth()).append("-")
								.append(userInfo.getBirthdayDay());
						String birthday = sb.toString();
						setImageId(userInfo.getImageId());
						setAccount(userInfo.getUsername());
						setNick(userInfo.getUsernick());
						setGender(userInfo.getSex());
						setEmail(userInfo.email);
						setEmailStatus(userInfo.emailStatus);
						setBirth(birthday);
						setYear(userInfo.getBirthdayYear());
						setMonth(userInfo.getBirthdayMonth());
						setDay(userInfo.getBirthdayDay());
						setSig(userInfo.getSignature());
						new Thread(new UpdatePersonalThread()).start();
					}
				}
			}
		}
	};

	/**
	 * Posts an empty message to updatePersonHandler; the redraw itself happens in the handler.
	 */
	class UpdatePersonalThread implements Runnable {

		public UpdatePersonalThread() {
		}

		public void run() {
			Message msg = updatePersonHandler.obtainMessage();
			updatePersonHandler.sendMessage(msg);
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the main
	 * thread's looper. That lets viewPersonalProfile touch views when the message is posted from
	 * UpdatePersonalThread.
	 */
	Handler updatePersonHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPersonalProfile();
		}
	};

	/**
	 * Redraws every profile view except the account name, which onCreate sets once. All views must
	 * already be bound.
	 */
	public void viewPersonalProfile() {
		if (getImageId() == 0) {
			mMyPhoto.setImageResource(R.drawable.pset);
		} else {
			mMyPhoto.setImageResource(PictureUtils.getImage96(getImageId()));
		}
		mAppTitleView.setText(getString(R.string.myinfo));
		mNickTitleView.setText(getNick());
		mNickView.setText(getNick());
		mEmailView.setText(getEmail());
		mSexView.setText(getSex(getGender()));
		mBirthView.setText(getBirth());
		mSigView.setText(getSig());

		// The email row's click listeners and edit icon are attached only in the unconfirmed
		// branch.
		if (getEmailAuthed() == AUTHED) {
			mEmailCheckIcon.setImageResource(R.drawable.authenticated);
			mEmailCheckView.setText(R.string.email_checked_str);
			mEmailCheckView.setTextColor(getResources().getColor(
					R.color.email_checked_color));
		} else {
			mEmailCheckIcon.setImageResource(R.drawable.unauthenticated);

			mModifyEmailView.setVisibility(View.VISIBLE);
			mModifyEmailView.setOnClickListener(this);
			mEmailCheckIcon.setOnClickListener(this);
			mEmailView.setOnClickListener(this);
			mEmailCheckView.setOnClickListener(this);

			mEmailCheckView.setTextColor(getResources().getColor(
					R.color.email_unchecked_color));
			mEmailCheckView.setText(R.string.email_unchecked_str);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the profile is loaded before the views are bound, and
		// viewPersonalProfile runs only after every findViewById has returned.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofile);
		mIBuddyService = BuddyService.getInstance(this);
		initPersonalProfile();

		mMyPhoto = (ImageView) findViewById(R.id.myprofile_head_portrait);
		mAppTitleView = (TextView) findViewById(R.id.option_title);
		mAccView = (TextView) findViewById(R.id.myprofile_account_value);
		mNickTitleView = (TextView) findViewById(R.id.myprofile_nickname_title);
		mNickView = (TextView) findViewById(R.id.myprofile_nickname_value);
		mSexView = (TextView) findViewById(R.id.myprofile_sex_value);
		mBirthView = (TextView) findViewById(R.id.myprofile_birth_value);
		mSigView = (TextView) findViewById(R.id.myprofile_signature_value);
		mModifyNickView = (ImageView) findViewById(R.id.modify_nick_icon);
		mModifySexView = (ImageView) findViewById(R.id.modify_sex_icon);
		mEmailView = (TextView) findViewById(R.id.myprofile_email_value);
		mModifyEmailView = (ImageView) findViewById(R.id.modify_email_icon);
		mModifyBirthView = (ImageView) findViewById(R.id.modify_birth_icon);
		mModifySigView = (ImageView) findViewById(R.id.modify_sig_icon);
		mEmailCheckIcon = (ImageView) findViewById(R.id.check_email_icon);
		mEmailCheckView = (TextView) findViewById(R.id.check_text);

		mAccView.setText(getAccount());
		viewPersonalProfile();

		mNickView.setOnClickListener(this);
		mMyPhoto.setOnClickListener(this);
		mModifyNickView.setOnClickListener(this);
		mSexView.setOnClickListener(this);
		mModifySexView.setOnClickListener(this);
		mBirthView.setOnClickListener(this);
		mModifyBirthView.setOnClickListener(this);
		mSigView.setOnClickListener(this);
		mModifySigView.setOnClickListener(this);

		// The receiver is registered before the user info request below, so its GETINFO reply can
		// be handled.
		IntentFilter f = new IntentFilter("com.welvidor.imichat.intent.action.PERSONALPROFILE_SAVE");
		f.addAction("com.welvidor.imichat.intent.ation.GETINFO");
		SystemUtils.registerReceiver(this, mIntentReceiver, f);

		PtsWrapper.getUserInfo(null, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Reads the stored record on each click, so the editors open with the saved value rather than
	 * one still pending.
	 */
	public void onClick(View v) {
		PersonInfo personInfo = mIBuddyService.queryPersonInfo();
		switch (v.getId()) {
		case R.id.myprofile_head_portrait:
			Intent intent_sel = new Intent(this, HeadProtraitActivity.class);
			startActivityForResult(intent_sel, REQUEST_HEAD_CODE);
			break;

		case R.id.myprofile_nickname_value:
		case R.id.modify_nick_icon:
			Intent intent = new Intent(this, InputActivity.class);
			intent.putExtra(TITLE_KEY, getString(R.string.edit_nick_star));
			intent.putExtra(EDIT_TEXT_KEY, personInfo.getNickname());
			intent.putExtra(EDIT_HINT_KEY, getString(R.string.input_nick_hint));
			intent.putExtra(MAX_LENGTH_KEY, NICK_MAX_LENGTH);
			intent.putExtra(MAX_UCS2_LENGTH_KEY, NICK_UCS2_LENGTH);
			intent.putExtra(INPUT_KEY, 1);
			startActivityForResult(intent, REQUEST_NICK_CODE);
			break;

		case R.id.myprofile_sex_value:
		case R.id.modify_sex_icon:
			showDialog(1030);
			break;

		case R.id.myprofile_email_value:
		case R.id.check_email_icon:
		case R.id.check_text:
		case R.id.modify_email_icon:
			Intent intentEmail = new Intent(this, InputActivity.class);
			intentEmail.putExtra(TITLE_KEY, getString(R.string.bind_email_str));
			intentEmail.putExtra(EDIT_HINT_KEY,
					getString(R.string.bind_email_hint));
			intentEmail.putExtra(EDIT_TEXT_KEY, personInfo.getEmail());
			// The email editor gets no length limits, unlike the nickname and signature editors.
			intentEmail.putExtra(INPUT_KEY, 32);
			startActivityForResult(intentEmail, REQUEST_EMAIL_CODE);
			break;

		case R.id.myprofile_birth_value:
		case R.id.modify_birth_icon:
			showDialog(1031);
			break;

		case R.id.myprofile_signature_value:
		case R.id.modify_sig_icon:
			Intent intentSig = new Intent(this, InputActivity.class);
			intentSig.putExtra(TITLE_KEY, getString(R.string.modify_sig_str));
			intentSig.putExtra(EDIT_TEXT_KEY, personInfo.getSignature());
			intentSig.putExtra(EDIT_HINT_KEY, getString(R.string.input_sig_hint));
			intentSig.putExtra(MAX_LENGTH_KEY, SIG_MAX_LENGTH);
			intentSig.putExtra(MAX_UCS2_LENGTH_KEY, SIG_UCS2_LENGTH);
			intentSig.putExtra(INPUT_KEY, 1);
			startActivityForResult(intentSig, REQUEST_SIG_CODE);
			break;

		default:
			break;
		}

	}

	/**
	 * Each branch first resets the field to the stored value and sends an update only if the
	 * returned text differs from it. For example, a stored nickname "Ann" with a returned "Ann"
	 * does nothing, while "Anna" sets the field, opens dialog 1035 and sends the full profile.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PersonInfo personInfo = mIBuddyService.queryPersonInfo();
		switch (requestCode) {
		case REQUEST_HEAD_CODE:
			if (resultCode == RESULT_OK) {
				// The returned id is compared against the stored picture, not the field, so only a
				// real change is sent.
				if (personInfo.getDisplayPicture()!= data.getIntExtra(IMAGE_KEY, -1)) {
					setImageId(data.getIntExtra(IMAGE_KEY, -1));
					showDialog(1035);
					PtsWrapper.setUserInfo(getNick(), getSig(), getGender(),
							getYear(), getMonth(), getDay(), getImageId(), getEmail(), getEmailAuthed());										
				}
			}
			break;
		case REQUEST_NICK_CODE:
			if (resultCode == RESULT_OK) {
				setNick(personInfo.getNickname()); 
				if (!getNick().equals(data.getStringExtra(EDIT_TEXT_KEY))) {
					setNick(data.getStringExtra(EDIT_TEXT_KEY));
					showDialog(1035);
					PtsWrapper.setUserInfo(getNick(), getSig(), getGender(),
							getYear(), getMonth(), getDay(), getImageId(),
							getEmail(), getEmailAuthed());
				}
			}
			break;
		case REQUEST_EMAIL_CODE:
			if (resultCode == RESULT_OK) {
				setEmail(personInfo.getEmail());
				// The new address is shown at once, and mSetEmail is set so that a successful save
				// shows the email check toast.
				if (!getEmail().equals(data.getStringExtra(EDIT_TEXT_KEY))) {
					setSetEmail(true);
					setEmail(data.getStringExtra(EDIT_TEXT_KEY));		
					mEmailView.setText(getEmail());
					showDialog(1035);
					PtsWrapper.setUserInfo(getNick(), getSig(), getGender(),
							getYear(), getMonth(), getDay(), getImageId(),
							getEmail(), getEmailAuthed());
				}
			}
			break;
		case REQUEST_SIG_CODE:
			if (resultCode == RESULT_OK) {
				setSig(personInfo.getSignature());			
				if (!getSig().equals(data.getStringExtra(EDIT_TEXT_KEY))) {
					setSig(data.getStringExtra(EDIT_TEXT_KEY));
					showDialog(1035);
					PtsWrapper.setUserInfo(getNick(), getSig(), getGender(),
							getYear(), getMonth(), getDay(), getImageId(),
							getEmail(), getEmailAuthed());
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * DatePicker months are 0-based while mMonth is 1-based, hence the -1 and +1. If the stored
	 * month is 3 (March), the picker gets 2. Picking April returns 3, which is stored as 4 and
	 * gives a birthday like "1990-4-5". An unchanged date only closes the dialog.
	 */
	DatePickerDialog.OnDateSetListener mSetDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int myear, int monthOfYear,
				int dayOfMonth) {
			// removeDialog discards the cached dialog, so the next showDialog(1031) rebuilds it
			// from the stored birthday.
			removeDialog(1031);
			if (myear != getYear() || monthOfYear != getMonth() - 1
					|| dayOfMonth != getDay()) {
				setYear(myear);
				setMonth(monthOfYear + 1);
				setDay(dayOfMonth);
				StringBuffer sb = new StringBuffer();
				sb.append(getYear()).append("-").append(getMonth()).append("-")
						.append(getDay());
				setBirth(sb.toString());
				showDialog(1035);
				PtsWrapper.setUserInfo(getNick(), getSig(), getGender(),
						getYear(), getMonth(), getDay(), getImageId(),
						getEmail(), getEmailAuthed());

			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Each dialog is built from the stored record, so it starts from saved values rather than
		// unsent field values.
		final PersonInfo personInfo = mIBuddyService.queryPersonInfo();

		switch (id) {
		case 1030:
			// The gender field is reset from the store so the preselected item matches the saved
			// gender. Picking that same item closes the list without saving.
			setGender(personInfo.getGender());
			dialog = new AlertDialog.Builder(PersonalProfileActivity.this)
					.setTitle(R.string.modify_sex_str)
					.setSingleChoiceItems(mSexItems, getGender(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is removed rather than dismissed so it is
									// rebuilt, and its checked item refreshed, on the next
									// showDialog(1030).
									removeDialog(1030);
									if (getGender() == which) {
										return;
									}
									setGender(which);
									showDialog(1035);
									PtsWrapper
											.setUserInfo(getNick(), getSig(),
													getGender(), getYear(),
													getMonth(), getDay(),
													getImageId(), getEmail(),
													getEmailAuthed());
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(1030);
								}
							}).create();
			break;
		case 1031:
			// Parses the stored birthday the same way initPersonalProfile does, falling back to
			// "1988-8-18" when it is invalid. The month is passed as 0-based.
			setBirth(personInfo.getBirthday());
			String[] birthdays = getBirth().split("-");
			setYear(Integer.parseInt(birthdays[0]));
			setMonth(Integer.parseInt(birthdays[1]));
			setDay(Integer.parseInt(birthdays[2]));

			return new com.welvidor.imichat.ui.DatePickerDialog(this, mSetDateListener, getYear(),
					getMonth() - 1, getDay());

		case 1035:
			// The progress dialog times out after 30000 ms and then shows a toast; closing on
			// success is left to the receiver.
			ProgressDialog mProgressDialog = ProgressDialog.createProgressDialog(
					PersonalProfileActivity.this,
					30000L,
					new ProgressDialog.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialog dialog) {
							Toast.makeText(
									PersonalProfileActivity.this,
									R.string.message_prompt_connecting_timeout,
									Toast.LENGTH_SHORT).show();
						}
					});
			mProgressDialog.setMessage(getString(R.string.msg_save_progress));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			// Cancelling abandons the pending command and asks again for user info, so the fields
			// return to the server values once the GETINFO reply arrives. The email view is reset
			// because onActivityResult may already show an unsent address.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					PtsWrapper.cancelCmd();
					PtsWrapper.getUserInfo(null, 1);
					mEmailView.setText(getEmail());
					removeDialog(1035);
				}
			});
			return mProgressDialog;

		// Failure notice used by both save-failure paths in the receiver.
		case 1036:
			dialog = new AlertDialog.Builder(PersonalProfileActivity.this)
					.setTitle(R.string.personalprofileactivity_save_tile)
					.setMessage(R.string.personalprofileactivity_save_fail)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							dialog.dismiss();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
