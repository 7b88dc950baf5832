/*
 * Holds one buddy's profile and list state as a mutable bean, with a getter and setter per field
 * and no other logic. Each String getter turns a null field into "", so callers reading through
 * getters never see null. The setters store whatever they are given, null included. Int fields
 * start at 0 until set, so a new instance reports 0 for online status, gender, birthday, image,
 * state, group and the other numeric fields. Nothing is synchronized, so an instance shared across
 * threads needs outside locking.
 */
package com.welvidor.imichat.entity;

/*
 * Buddy information.
 */
public class BuddyInfo {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * Stored exactly as setId receives it; no uniqueness or range check happens here.
     */
    private int id;
    private String buddy_username;
    private String buddy_nickname;
    private String buddy_signature;
    private String buddy_note;
    private String buddy_phone;
    /**
     * The int profile fields from here on are raw codes that their getters and setters pass
     * through unchanged; an unset one reads 0.
     */
    private int buddy_onlineStatus;
    private int buddy_gender;
    private int buddy_birthday;
    private int buddy_imageId;
    private String buddy_email;
    /**
     * state and prestate are separate fields, and setState does not copy the old value into
     * prestate. A caller that tracks the previous state must call setPrestate itself, before
     * overwriting state.
     */
    private int state;
    private int prestate; // prestate: previous state
    private int group;
    private int deleted;
    private String displayName;
    private String displayEnglish;
    private int iscustom;
    private int data1;
    private int data2;
    private String sync1;
    private String sync2;
    private String sync3;
    private String sync4;

    public int getId() {
        return id;
    }

    public void setId(int imkey) {
        this.id = imkey;
    }

    public String getBuddy_username() {
        // Because of the null check, a username that was never set and one set to "" look the same
        // to any caller, since the field itself is private.
        return buddy_username == null ? "" : buddy_username;
    }

    /**
     * Normalizing happens only on read, so null is kept here and turned into "" later by the
     * getter.
     */
    public void setBuddy_username(String userName) {
        this.buddy_username = userName;
    }

    public String getBuddy_nickname() {
        return buddy_nickname == null ? "" : buddy_nickname;
    }

    public void setBuddy_nickname(String nickName) {
        this.buddy_nickname = nickName;
    }

    public String getBuddy_signature() {
        return buddy_signature == null ? "" : buddy_signature;
    }

    public void setBuddy_signature(String signature) {
        this.buddy_signature = signature;
    }

    public String getBuddy_note() {
        return buddy_note == null ? "" : buddy_note;
    }

    public void setBuddy_note(String note) {
        this.buddy_note = note;
    }

    public String getBuddy_phone() {
        return buddy_phone == null ? "" : buddy_phone;
    }

    public void setBuddy_phone(String phone) {
        this.buddy_phone = phone;
    }

    public int getBuddy_onlineStatus() {
        return buddy_onlineStatus;
    }

    public void setBuddy_onlineStatus(int onlineStatus) {
        this.buddy_onlineStatus = onlineStatus;
    }

    public int getBuddy_gender() {
        return buddy_gender;
    }

    public void setBuddy_gender(int gender) {
        this.buddy_gender = gender;
    }

    /**
     * An int whose encoding this class does not define or check. For example, setBuddy_birthday(0)
     * and never calling the setter give the same reading.
     */
    public int getBuddy_birthday() {
        return buddy_birthday;
    }

    public void setBuddy_birthday(int birthday) {
        this.buddy_birthday = birthday;
    }

    public int getBuddy_imageId() {
        return buddy_imageId;
    }

    public void setBuddy_imageId(int imageId) {
        this.buddy_imageId = imageId;
    }

    public String getBuddy_email() {
        return buddy_email == null ? "" : buddy_email;
    }

    public void setBuddy_email(String email) {
        this.buddy_email = email;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPrestate() {
        return prestate;
    }

    public void setPrestate(int prestate) {
        this.prestate = prestate;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
    
    /**
     * Follows the same null-to-"" rule as the other String getters, so a display name that was
     * never set reads as "".
     */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayEnglish() {
        return displayEnglish == null ? "" : displayEnglish;
    }

    public void setDisplayEnglish(String displayEnglish) {
        this.displayEnglish = displayEnglish;
    }

    public int getIscustom() {
        return iscustom;
    }

    public void setIscustom(int iscustom) {
        this.iscustom = iscustom;
    }

    /**
     * data1 and data2 are ints, unlike the String sync fields below, so they read 0 rather than ""
     * when unset.
     */
    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }

    /**
     * sync1 to sync4 follow one pattern: they are stored unchanged and returned as "" when null.
     */
    public String getSync1() {
        return sync1 == null ? "" : sync1;
    }

    public void setSync1(String sync1) {
        this.sync1 = sync1;
    }

    public String getSync2() {
        return sync2 == null ? "" : sync2;
    }

    public void setSync2(String sync2) {
        this.sync2 = sync2;
    }

    public String getSync3() {
        return sync3 == null ? "" : sync3;
    }

    public void setSync3(String sync3) {
        this.sync3 = sync3;
    }

    public String getSync4() {
        return sync4 == null ? "" : sync4;
    }

    public void setSync4(String sync4) {
        this.sync4 = sync4;
    }
}
