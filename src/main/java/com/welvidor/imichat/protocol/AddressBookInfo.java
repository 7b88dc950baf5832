/*
 * Pairs a contact name with a number so the pair can cross an Android Parcel. writeToParcel and
 * the Parcel constructor both handle name first and number second; swapping either side would swap
 * the two values on arrival. The getters return "" for null, but the public fields can still be
 * read as null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The address book's information parcelable.
 */
public class AddressBookInfo implements Parcelable {

    public String name; /* name */
    public String number; /* number */

    public AddressBookInfo() {

    }

    public AddressBookInfo(Parcel in) {
        name = in.readString();
        number = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(number);
    }

    public String getname() {
        return name == null ? "" : name;
    }

    public void setname(String name) {
        this.name = name;
    }

    public String getnumber() {
        return number == null ? "" : number;
    }

    public void setnumber(String number) {
        this.number = number;
    }

    /**
     * Rebuilds instances through the Parcel constructor, so it inherits that constructor's read
     * order.
     */
    public static final Parcelable.Creator<AddressBookInfo> CREATOR = new Parcelable.Creator<AddressBookInfo>() {
        public AddressBookInfo createFromParcel(Parcel in) {
            return new AddressBookInfo(in);
        }

        public AddressBookInfo[] newArray(int size) {
            return new AddressBookInfo[size];
        }
    };
}
