package com.welvidor.imichat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidor.imichat.ui.IndexImageView;
import com.welvidor.imichat.util.PictureUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.ImiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuddyListTest extends AppTestBase {
	/** Makes the app's account (this phone's IMSI) and a new user with the nickname friends on the server. */
	static String lastUser;

	static ImiClient friendOf(String imsi, String nick, int imageId) throws Exception {
		ImiClient me = new ImiClient("p4.chat.example", server.getPort());
		String[] a = me.register(imsi);
		assertTrue(me.login(a[0], a[1]));
		ImiClient other = new ImiClient("p4.chat.example", server.getPort());
		String[] b = other.register(imsi + nick);
		assertTrue(other.login(b[0], b[1]));
		other.send("do_set_user_info", nick, "sig of " + nick, 1, 1990, 3, 4, imageId, "", 0);
		other.await(28, 5000);
		me.addFriend(b[0], "hi");
		other.answerFriend(other.await(31, 5000), true);
		me.await(29, 5000);
		me.close();
		lastUser = b[0];
		return other;
	}

	/** A context menu as the list builds it on a long press. */
	static class Menu extends RoboMenu implements ContextMenu {
		Menu(Context context) {
			super(context);
		}

		public ContextMenu setHeaderTitle(int titleRes) { return this; }
		public ContextMenu setHeaderTitle(CharSequence title) { return this; }
		public ContextMenu setHeaderIcon(int iconRes) { return this; }
		public ContextMenu setHeaderIcon(Drawable icon) { return this; }
		public ContextMenu setHeaderView(View view) { return this; }
		public void clearHeader() { }
	}

	/** Long-presses the row with the name and picks the menu item with the title. */
	static void contextItem(MainActivity main, String name, String title) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		List<String> rows = rows(list);
		int pos = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(name) && (pos < 0 || rows.get(i).startsWith("[" + name.charAt(0)))) {
				pos = i;
			}
		}
		assertTrue(name + " not in " + rows, pos >= 0);
		Menu menu = new Menu(main);
		View row = list.getAdapter().getView(pos, null, list);
		main.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, pos, list.getAdapter().getItemId(pos)));
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				main.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The rows the friend list shows: name and the avatar's drawable id. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			View v = ad.getView(i, null, list);
			ImageView icon = (ImageView) v.findViewById(R.id.headIcon);
			out.add(AppHost.texts(v) + "@" + shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return out;
	}

	@Test
	public void friendsFromTheServerAreListedAndFollowPresence() throws Exception {
		ImiClient bob = friendOf(imsi, "Bob", 3);
		friendOf(imsi, "Dan", 4).close();
		friendOf(imsi, "7up", 5).close();
		MainActivity main = startToMain("Alice");
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertTrue(host.runUntil(() -> rows(list).toString().contains("Bob"), 10000));
		bob.close();
		assertTrue(host.runUntil(() -> rows(list).toString().contains("[B, Bob, sig of Bob]@" + PictureUtils.getImageOffline(3)), 10000));

		// the index strip: 'C' has no friend, so the list jumps on to 'D'
		FrameLayout frame = (FrameLayout) main.findViewById(R.id.buddy_list);
		View strip = null;
		TextView overlay = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof IndexImageView) {
				strip = frame.getChildAt(i);
			} else if (frame.getChildAt(i) instanceof TextView) {
				overlay = (TextView) frame.getChildAt(i);
			}
		}
		strip.layout(0, 0, 48, 280);
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 35, 0));
		assertEquals("D", overlay.getText().toString());
		// a finger on the strip leaves the window in touch mode: the list keeps the row to show at its top
		assertTrue(list.isInTouchMode());
		assertEquals(rows(list).size() - 2, (int) ReflectionHelpers.getField(list, "mResurrectToPosition"));
		// no friend from 'E' to 'Z': the list jumps on to '#'
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 55, 0));
		assertEquals("#", overlay.getText().toString());
		assertEquals(rows(list).size() - 1, (int) ReflectionHelpers.getField(list, "mResurrectToPosition"));
	}
}
