/*
 * Stand-in for the phone's display behind a SurfaceView (the surface its window manager gives it):
 * a Robolectric shadow of android.view.SurfaceView, registered in robolectric.properties. As on a
 * phone, a SurfaceView shown with a size gets a surface on the window's next layout pass (its
 * callbacks hear surfaceCreated, then surfaceChanged with the size) and loses it when it is hidden
 * or leaves the window (surfaceDestroyed). While the surface exists, the holder's
 * lockCanvas gives a canvas over the surface's bitmap, and unlockCanvasAndPost shows it: screen()
 * is the bitmap shown and posted() counts the frames posted. Without a surface lockCanvas is null.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowPhoneDisplay extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realObject;
	private final Holder holder = new Holder();
	private final ViewTreeObserver.OnPreDrawListener layoutPass = () -> {
		update();
		return true;
	};

	@Implementation
	protected void onAttachedToWindow() {
		realObject.getViewTreeObserver().addOnPreDrawListener(layoutPass);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		realObject.getViewTreeObserver().removeOnPreDrawListener(layoutPass);
		holder.destroy();
		reflector(SurfaceViewReflector.class, realObject).onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public Holder getFakeSurfaceHolder() {
		return holder;
	}

	/** Gives the view its surface while it is shown with a size, and takes it back when not. */
	private void update() {
		int w = realObject.getWidth(), h = realObject.getHeight();
		if (!realObject.isShown() || w == 0 || h == 0) {
			holder.destroy();
		} else if (holder.screen == null || holder.screen.getWidth() != w || holder.screen.getHeight() != h) {
			holder.create(w, h);
		}
	}

	/** The holder of the surface: a bitmap the size of the view. */
	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private volatile Bitmap screen;
		private volatile int posted;

		private void create(int w, int h) {
			boolean created = screen != null;
			screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
				if (!created) {
					c.surfaceCreated(this);
				}
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
		}

		private void destroy() {
			if (screen == null) {
				return;
			}
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
				c.surfaceDestroyed(this);
			}
			screen = null;
		}

		public Bitmap screen() {
			return screen;
		}

		public int posted() {
			return posted;
		}

		@Override
		public Canvas lockCanvas() {
			Bitmap b = screen;
			return b == null ? null : new Canvas(b);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap b = screen;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}
	}
}
