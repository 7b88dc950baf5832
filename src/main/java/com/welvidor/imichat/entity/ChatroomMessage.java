/*
 * Represents one entry of a chatroom log. It holds flags for a system, compere, local or
 * addressed-to-me message, the sender's names, a title, plain text and a timestamp string. It also
 * carries a SpannableString for styled text that only setSsContent fills. Neither constructor sets
 * that field, so getSsContent returns null until it is set, unlike the String getters, which
 * return "" for null. The two value constructors differ only in whether the sender names and title
 * are filled.
 */
package com.welvidor.imichat.entity;

import android.text.SpannableString;

/**
 * Chatroom message.
 */
public class ChatroomMessage {

    private boolean isSystem;
    private boolean isCompere;
    private boolean isLocal;
    private boolean isSayToMe;
    private String userName;
    private String nickName;
    private String title;
    private String content;
    /**
     * Styled form of the text, kept apart from content; this class never syncs the two, so
     * changing one leaves the other as it was.
     */
    private SpannableString ssContent;
    private String timestamp;

    public ChatroomMessage() {

    }

    /**
     * Leaves userName, nickName and title null, so their getters return "" for messages built this
     * way.
     */
    public ChatroomMessage(boolean isSystem, boolean isCompere, boolean isLocal, boolean isSayToMe,
            String content, String timestamp) {
        this.isSystem = isSystem;
        this.isCompere = isCompere;
        this.isLocal = isLocal;
        this.isSayToMe = isSayToMe;
        this.content = content;
        this.timestamp = timestamp;
    }

    public ChatroomMessage(String userName, String nickName, boolean isSystem, boolean isCompere,
            boolean isLocal, boolean isSayToMe, String title, String content, String timestamp) {
        this.userName = userName;
        this.nickName = nickName;
        this.isSystem = isSystem;
        this.isCompere = isCompere;
        this.isLocal = isLocal;
        this.isSayToMe = isSayToMe;
        this.title = title;
        this.content = content;
        this.timestamp = timestamp;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean isCompere() {
        return isCompere;
    }

    public void setCompere(boolean isCompere) {
        this.isCompere = isCompere;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }
    
    public void setSayToMe(boolean isSayToMe) {
        this.isSayToMe = isSayToMe;
    }
    
    public boolean isSayToMe() {
        return this.isSayToMe;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public SpannableString getSsContent() {
        return ssContent;
    }
    
    public void setSsContent(SpannableString ssContent) {
        this.ssContent = ssContent;
    }

    public String getTimestamp() {
        return timestamp == null ? "" : timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Prints the isSystem flag under the label "isIcon" and leaves out userName, nickName, title
     * and ssContent. Content and timestamp go through their getters, so null prints as empty.
     * Example: a system message with content "hi" and no timestamp prints "isIcon = true; ...
     * content = hi; timestamp = ".
     */
    @Override
    public String toString() {
        return "isIcon = " + isSystem + "; isCompere = " + isCompere + "; isLocal = " + isLocal
                + "; isSayToMe = " + isSayToMe + "; content = " + getContent()
                + "; timestamp = " + getTimestamp();
    }
    
}
