/*
 * Fakes a CDMA phone with a network operator, a 1xRTT network, a cell location and an enabled
 * network location provider. It then sends the address from the chat menu and checks the two
 * values the befriended peer receives in event 78.
 */
package com.welvidor.imichat;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;

import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatPositionTest extends ChatTestBase {
	@Test
	public void sendAddressOnACdmaPhoneLooksTheCellUpAndTheFriendGetsThePosition() throws Exception {
		startHttp();
		ChatWindowsActivity chat = befriend(openChat());
		TelephonyManager tm = (TelephonyManager) chat.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("46003");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
		CdmaCellLocation cell = new CdmaCellLocation();
		// Android's order here is base station id, latitude, longitude, system id, network id;
		// latitude and longitude stay 0.
		cell.setCellLocationData(17001, 0, 0, 13824, 2);
		shadowOf(tm).setCellLocation(cell);
		shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		shadowOf(chat).clickMenuItem(R.id.menuBuddySendAddress);
		ImiClient.Event pos = peerGets(78);
		assertEquals("104066", pos.data[3]);
		assertEquals("30572", pos.data[4]);
	}
}
