/*
 * Holds one data row belonging to a buddy: an id, a mimetype string, the owning contact_id, three
 * string payload slots and a version number. String getters turn null into "", int fields read 0
 * until set, and the setters check nothing.
 */
package com.welvidor.imichat.entity;

/*
 * Buddy's data.
 */
public class Data {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    private int id;
    private String mimetype;
    /**
     * Links the row to a contact by number only; nothing here checks that such a contact exists.
     */
    private int contact_id;
    private String data1;
    private String data2;
    private String data3;
    /**
     * Stored as given; no setter in this class bumps it when the data fields change.
     */
    private int data_version;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMimetype() {
        return mimetype == null ? "" : mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public int getContact_id() {
        return contact_id;
    }

    public void setContact_id(int contactId) {
        this.contact_id = contactId;
    }

    public String getData1() {
        return data1 == null ? "" : data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2 == null ? "" : data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getData3() {
        return data3 == null ? "" : data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public int getData_version() {
        return data_version;
    }

    public void setData_version(int dataVersion) {
        this.data_version = dataVersion;
    }
}
