/*
 * The start of the app here: Robolectric plays the phone. main() runs this class under Robolectric's
 * JUnit runner; it gives the phone a SIM (IMSI from -Dimi.imsi), launches the launcher activity
 * through AppHost, prints each screen, on a first run pages through the guide as the user would
 * (nickname from -Dimi.nick), and runs until the app rests on MainActivity. The stand-in
 * server (ImiServer) must be running; -Dimi.server.port and -Djdk.net.hosts.file=stubs/hosts as in README.
 */
package stubs;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.welvidor.imichat.GuideActivity;
import com.welvidor.imichat.MainActivity;
import com.welvidor.imichat.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppStart.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** Gives the phone its SIM, as a phone would have it. */
	public static void insertSim(Context context, String imsi) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setDeviceId("35" + imsi.substring(Math.max(0, imsi.length() - 13)));
		shadowOf(tm).setNetworkOperator("46000");
	}

	/** The user's part on a first run: pages through the guide and sets the nickname. */
	public static void runGuide(AppHost host, GuideActivity guide, String nickname) {
		guide.findViewById(R.id.guide_foot1_image1).performClick();
		guide.findViewById(R.id.guide_foot1_image2).performClick();
		((EditText) guide.findViewById(R.id.guide_nikename_edit)).setText(nickname);
		guide.findViewById(R.id.guide_btn_ok).performClick();
		host.step();
	}

	@Test
	public void run() {
		AppHost host = new AppHost();
		insertSim(host.app(), System.getProperty("imi.imsi", "460001234567890"));
		PhoneStore.register();
		host.launch();
		GuideActivity guide = host.runUntilTop(GuideActivity.class, 20000);
		if (guide != null) {
			runGuide(host, guide, System.getProperty("imi.nick", "Guest"));
		}
		assertNotNull("the app did not reach the main screen", host.runUntilTop(MainActivity.class, 60000));
		System.out.println("[host] the app rests on MainActivity");
	}
}
