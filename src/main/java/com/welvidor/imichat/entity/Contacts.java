/*
 * Mutable record of one address book contact, with underscore field names. The String getters
 * return "" for a stored null, and the int fields are kept as given with no logic.
 */
package com.welvidor.imichat.entity;

/*
 * A contact of the phone's address book.
 */
public class Contacts {

    private int id;
    private String display_name;
    private String account_name;
    private String account_type;
    /**
     * version, dirty and deleted are plain ints; this class neither checks nor changes them.
     */
    private int version;
    private int dirty;
    private int deleted;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A null display name reads as "", so callers can test length or compare without checking for
     * null.
     */
    public String getDisplay_name() {
        return display_name == null ? "" : display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getAccount_name() {
        return account_name == null ? "" : account_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public String getAccount_type() {
        return account_type == null ? "" : account_type;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
