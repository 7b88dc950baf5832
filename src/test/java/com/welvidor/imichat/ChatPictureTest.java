/*
 * Sends a gallery picture and a camera shot to a befriended peer over the HTTP stub. The peer then
 * sends the first picture back, and the test checks that the app downloads its thumbnail and, on a
 * tap, a file equal byte for byte to the upload. Pictures are blank JPEGs under mounted external
 * storage, and each step waits on the peer's event 76 or on the app's list.
 */
package com.welvidor.imichat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welvidor.imichat.entity.ChatMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.ImiClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatPictureTest extends ChatTestBase {
	@Test
	public void aPictureFromTheGalleryIsUploadedAndDownloadedByTheFriendByteForByte() throws Exception {
		startHttp();
		// Marked mounted so the files below can be written under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatWindowsActivity chat = befriend(openChat());
		File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/cat.jpg");
		pic.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", pic);

		chat.findViewById(R.id.chat_selectimage).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// Answers the gallery request as a picker would, with a file Uri to the written picture.
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		ShowImageActivity show = host.runUntilTop(ShowImageActivity.class, 5000);
		show.findViewById(R.id.showimg_send).performClick();
		ImiClient.Event attach = peerGets(76);
		host.step();
		ChatMessage sent = (ChatMessage) chat.getListAdapter().getItem(chat.getListAdapter().getCount() - 1);
		// The last list row is the message just sent; its stored file is the reference the
		// returned download must match.
		byte[] original = Files.readAllBytes(new File(sent.getFilepath()).toPath());

		// the camera: the camera app writes its shot where the app asked, and the shot reaches the friend
		chat.findViewById(R.id.chat_takephoto).performClick();
		host.step();
		Intent capture = host.outside.get(host.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Writes the shot through the content resolver to the Uri the app put in EXTRA_OUTPUT, so
		// the app finds it where it asked.
		try (OutputStream out = chat.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		// The result carries no data, since the shot is already at the output Uri.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		String camera = ((ChatMessage) chat.getListAdapter().getItem(chat.getListAdapter().getCount() - 1)).getFilepath();
		ImiClient.Event shot = peerGets(76);
		assertEquals(attach.data[3], shot.data[3]);
		assertTrue(new File(camera).length() > 0);
		// Field 3 must match the gallery upload's, and field 4 must equal the camera file's length
		// as text; a 1234-byte file must arrive as "1234".
		assertEquals(String.valueOf(new File(camera).length()), shot.data[4]);

		// the friend sends the same picture back: its thumbnail downloads, a tap fetches and shows it
		peer.send("do_send_p2p_attach", me, 9, attach.data[3], attach.data[4], attach.data[5], attach.data[6]);
		assertTrue(host.runUntil(() -> thumb(chat, 9) != null, 10000));
		int row = rowOf(chat, 9);
		// The view passed is only the first child; the row position passed selects the message.
		chat.getListView().performItemClick(chat.getListView().getChildAt(0), row, row);
		assertTrue(host.runUntil(() -> Intent.ACTION_VIEW.equals(host.outside.get(host.outside.size() - 1).getAction()), 10000));
		Intent view = host.outside.get(host.outside.size() - 1);
		assertArrayEquals(original, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	/**
	 * Searches newest first for the row of type 2 with this message id, and returns -1 if none.
	 */
	private static int rowOf(ChatWindowsActivity chat, int msgId) {
		for (int i = chat.getListAdapter().getCount() - 1; i >= 0; i--) {
			ChatMessage m = (ChatMessage) chat.getListAdapter().getItem(i);
			if (m.getType() == 2 && m.getMsgid() == msgId) {
				return i;
			}
		}
		return -1;
	}

	private static String thumb(ChatWindowsActivity chat, int msgId) {
		int i = rowOf(chat, msgId);
		String t = i < 0 ? null : ((ChatMessage) chat.getListAdapter().getItem(i)).getThumbfilepath();
		// Stays null until the thumbnail path is set, non-empty and names an existing file, so a
		// caller polling it waits for the download to finish.
		return t == null || t.isEmpty() || !new File(t).isFile() ? null : t;
	}
}
