/*
 * Contact constants: two string markers, result codes equal to the other constant classes, delete
 * modes and dirty-flag kinds numbered 0 to 3.
 */
package com.welvidor.imichat.service;

public class ContactsConstants {
	public static final String DIVIDE = "|||";
	public static final String QUOTE = "^^";
	public static final int RESULT_FAIL = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_NO = -1;

	public static final int DELETE_MARK = 0;
	public static final int DELETE_COM = 1;

	public static final int DIRTY_DELETE = 0;
	public static final int DIRTY_ADD = 1;
	public static final int DIRTY_EDIT = 2;
	public static final int DIRTY_COM = 3;

}
