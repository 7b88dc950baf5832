/*
 * Mutable holder for the user's own profile: names, picture, dates, sign-in details and spare data
 * and sync fields. Setters store values as given, and every String getter returns "" for a stored
 * null. The picture exists in two forms, an int and raw bytes, and the bytes can be set but never
 * read back here. toString prints only a few identifying fields.
 */
package com.welvidor.imichat.entity;

/*
 * The user's own profile.
 */
public class PersonInfo {

    private int id;
    private String username;
    /**
     * An int picture value, separate from the picture bytes below; no code here relates the two.
     */
    private int displayPicture;
    private String nickname;
    private String birthday;
    private int gender;
    private String signature;
    private String signatureDatatime;
    /**
     * Held in memory as a plain String and handed out by getPassword; toString does not print it.
     */
    private String password;
    /**
     * Has a setter only, with no getter and no place in toString, so the bytes are kept but not
     * exposed by this class.
     */
    private byte[] displayPictureBinary;
    private String registerTime;
    private String updateTime;
    private String email;
    private int isconfirmed;
    private int data1;
    private int data2;
    private String sync1;
    private String sync2;
    private String sync3;
    private String sync4;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getDisplayPicture() {
        return displayPicture;
    }

    public void setDisplayPicture(int displayPicture) {
        this.displayPicture = displayPicture;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthday() {
        return birthday == null ? "" : birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getSignature() {
        return signature == null ? "" : signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignatureDatatime() {
        return signatureDatatime == null ? "" : signatureDatatime;
    }

    public void setSignatureDatatime(String signatureDatatime) {
        this.signatureDatatime = signatureDatatime;
    }

    /**
     * A null password reads as "", so a caller cannot tell an unset password from an empty one.
     */
    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDisplayPictureBinary(byte[] displayPictureBinary) {
        this.displayPictureBinary = displayPictureBinary;
    }

    public String getRegisterTime() {
        return registerTime == null ? "" : registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getUpdateTime() {
        return updateTime == null ? "" : updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getIsconfirmed() {
        return isconfirmed;
    }

    public void setIsconfirmed(int isconfirmed) {
        this.isconfirmed = isconfirmed;
    }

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

    @Override
    public String toString() {
        // Prints only id, user name, nickname, gender and birthday, leaving out password, email
        // and picture data.
        return "id = " + id + "; username = " + getUsername() + "; nickname = " + getNickname()
                + "; gender = " + gender + "; birthday = " + getBirthday();
    }
}
