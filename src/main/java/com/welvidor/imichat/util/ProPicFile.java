/*
 * Turns camera shots and picked image files into an upload JPEG plus a screen-fitted thumbnail
 * JPEG, and returns both paths with the upload file's byte length in a PicThumb. Each processing
 * method decodes or receives a bitmap, keeps the upload image near MAXUPWH pixels per side by
 * sample size or scaling, and sizes the thumbnail from the Globals screen fields. Every encode
 * goes through writeBmpFile, which returns 0 on failure. Directories under imichat are created on
 * demand. Bitmaps are recycled after their files are written, including the one passed to
 * proCameraPic, so callers must not use it afterwards.
 */
package com.welvidor.imichat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ProPicFile {
	private static final String TAG = "ProPicFile";

	/**
	 * Pixel bound for the upload image's side: proCameraPic scales the longer side to exactly
	 * this, while the sampled decodes only approximate it.
	 */
	static int MAXUPWH = 960;
	/**
	 * Used by createThumbFile: an image with both sides below this many pixels becomes its own
	 * thumbnail.
	 */
	static int MINUPWH = 100;

	/**
	 * Builds "mobimp" + ten random decimal digits + ".jpg", e.g. mobimp0481736259.jpg; nothing
	 * checks whether the name is already taken.
	 */
	public static String getPicName() {
		String name = "mobimp";
		Random	random = new Random();
		for (int i = 0; i < 10; ++i) {
			int digit = random.nextInt(10);
			name += digit;
		}
		name += ".jpg";
		return name;
	}

	/**
	 * Replaces a camera file on disk with a downsampled copy named <base>bn.jpg and a thumbnail
	 * that keeps the original name under imichat/thumbimg; the source is deleted only when the
	 * copy's length is non-zero.
	 */
	public static PicThumb proCameraPicfile(Context mcontext, String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the bounds into outWidth/outHeight, so bitmap is null here
		// and no pixels are allocated.
		options.inJustDecodeBounds = true;
		Bitmap	bitmap = BitmapFactory.decodeFile(filepath, options);
		Log.i("CAMERA", "bitmap = "+bitmap);
		options.inJustDecodeBounds = false;
		int	pichgt = options.outHeight;
		int picwdh = options.outWidth;
		Log.i("CAMERA", "FILEPATH = "+filepath);
		Log.i("CAMERA", "PICW = "+picwdh);
		Log.i("CAMERA", "PICH = "+pichgt);
		Log.i("CAMERA", "SCREENPICW = "+Globals.screenwdh);
		Log.i("CAMERA", "SCREENPICH = "+Globals.screenhgt);
		// Integer ratio of pixel count to 960*960. E.g. 3264x2448 gives 7,990,272/921,600 = 8, so
		// inSampleSize = floor(sqrt 8) + 1 = 3. Below 921,600 pixels it gives 0 and thus sample
		// size 1.
		int xyrate = (pichgt*picwdh)/(MAXUPWH*MAXUPWH);
		options.inSampleSize = (int)(Math.sqrt(xyrate))+1;
		Log.i("CAMERA", "PICSIZE = "+options.inSampleSize);
		bitmap = BitmapFactory.decodeFile(filepath, options);
		// The path must contain a '.', else idx is -1 and substring throws; /a/IMG1.jpg becomes
		// /a/IMG1bn.jpg.
		int idx = filepath.lastIndexOf('.');
		String fulfile = filepath.substring(0, idx) + "bn.jpg";
		Log.i("CAMERA", "FULFILE = "+fulfile);
		int filelen = writeBmpFile(bitmap, fulfile);

		//缩略图处理
		idx = filepath.lastIndexOf('/');
		File thumbDir = new File(Environment.getExternalStorageDirectory(), "imichat/thumbimg");
		if(!thumbDir.exists()) thumbDir.mkdirs();
		// idx now marks the last '/', so the substring keeps that slash and the thumbnail reuses
		// the source file name.
		String newsltpic = (thumbDir.getAbsolutePath() + filepath.substring(idx));

		int bmpwdh = bitmap.getWidth();
		int bmphgt = bitmap.getHeight();
		Log.i("CAMERA", "FULPICW = "+bmpwdh);
		Log.i("CAMERA", "FULPICH = "+bmphgt);

		float scalex = 1;
		// Cross-multiplied aspect test. It is true when the bitmap is relatively wider than the
		// screen, so the width is fitted to the Dip2Px value of screenwdhpro; otherwise the height
		// is fitted to that of screenhgtpro. The factor applies even when it enlarges. E.g. on a
		// 720x1280 screen, 1088x816 gives 1280*1088 > 720*816, so the width branch is taken.
		if(((Globals.screenhgt*bmpwdh)>(Globals.screenwdh*bmphgt))) {
			scalex = (float)SystemUtils.Dip2Px(mcontext, Globals.screenwdhpro)/bmpwdh;		
		}
		else {
			scalex = (float)SystemUtils.Dip2Px(mcontext, Globals.screenhgtpro)/bmphgt;		
		}
		
		Matrix smallMatrix = new Matrix();
		smallMatrix.postScale(scalex, scalex);
		Bitmap sltbmp = Bitmap.createBitmap(bitmap, 0, 0, bmpwdh, bmphgt, smallMatrix, true);
		
		Log.d(TAG, "[NEW] sltbmp : " + sltbmp);
		
		Log.i("CAMERA", "SLTPICW = "+sltbmp.getWidth());
		Log.i("CAMERA", "SLTPICH = "+sltbmp.getHeight());
		// The thumbnail write result is ignored; only the full copy's filelen decides whether the
		// source is deleted.
		writeBmpFile(sltbmp, newsltpic);
		sltbmp.recycle();
		bitmap.recycle();
		if (filelen > 0) {
			new File(filepath).delete();
		}
		PicThumb picpath = new PicThumb();
		picpath.setFilelen(filelen);
		picpath.setThumb(newsltpic);
		picpath.setFullpath(fulfile);
		Log.i(TAG, "CAMERA FILELEN = "+filelen);
		Log.i(TAG, "CAMERA THUMBPATH = "+newsltpic);
		Log.i(TAG, "CAMERA FULLPATH = "+fulfile);
		return picpath;
	}

	/**
	 * Saves an in-memory bitmap twice under one random name: a thumbnail in imichat/thumbimg and
	 * an upload copy in /sdcard/imichat. It recycles cambmp at the end. The returned filelen is
	 * the upload copy's length.
	 */
	public static PicThumb proCameraPic(Context mcontext, Bitmap cambmp) {
		int campicw = cambmp.getWidth();
		int campich = cambmp.getHeight();
		String filename = getPicName();
		Log.i("CAMERA", "PICW = "+campicw);
		Log.i("CAMERA", "PICH = "+campich);
		Log.i("CAMERA", "SCREENPICW = "+Globals.screenwdh);
		Log.i("CAMERA", "SCREENPICH = "+Globals.screenhgt);

		//缩略图处理
		File thumbDir = new File(Environment.getExternalStorageDirectory(), "imichat/thumbimg");
		if(!thumbDir.exists()) thumbDir.mkdirs();
		Log.i("CAMERA", "thumbDir = "+thumbDir.getAbsolutePath());
		String newsltpic = (thumbDir.getAbsolutePath() + "/"+filename);
		int sltscrw = Globals.screenwdhpro;
		int sltscrh = Globals.screenhgtpro;
		// Shrinks only when a side exceeds the raw screenwdhpro/screenhgtpro values (no Dip2Px
		// here); otherwise the bitmap is written unscaled.
		if((campicw>sltscrw)||(campich>sltscrh)) {
			Log.i("CAMERA", "GLOBALS");
			float scalex = 1;
			if(((Globals.screenhgt*campicw)>(Globals.screenwdh*campich))) {
				scalex = (float)sltscrw/campicw;		
			}
			else {
				scalex = (float)sltscrh/campich;		
			}
			Matrix smallMatrix = new Matrix();
			smallMatrix.postScale(scalex, scalex);
			Bitmap newBf = Bitmap.createBitmap(cambmp, 0, 0, campicw, campich, smallMatrix, true);
			
			Log.d(TAG, "[NEW] newBf : " + newBf);
			
			writeBmpFile(newBf, newsltpic);
			Log.i("CAMERA", "BMPPICW = "+newBf.getWidth());
			Log.i("CAMERA", "BMPPICH = "+newBf.getHeight());
			newBf.recycle();
		}
		else {
			writeBmpFile(cambmp, newsltpic);
		}

		//原始图处理
		int	filelen = 0;
		String savefilename = ("/sdcard/imichat/" + filename);
		// The longer side is scaled to exactly 960; e.g. 1280x960 uses 960/1280 = 0.75 and gives
		// 960x720. Square images take the height branch with the same factor.
		if((campicw>MAXUPWH)||(campich>MAXUPWH)) {
			Log.i("CAMERA", "MAXUPWH");
			float scalex = 1;
			if((campicw)>(campich))
			{
				scalex = (float)MAXUPWH/campicw;	
			}
			else
			{
				scalex = (float)MAXUPWH/campich;	
			}
			Matrix upMatrix = new Matrix();
			upMatrix.postScale(scalex, scalex);
			Bitmap newupbmp = Bitmap.createBitmap(cambmp, 0, 0, campicw, campich, upMatrix, true);
			
			Log.d(TAG, "[NEW] newupbmp : " + newupbmp);

			filelen = writeBmpFile(newupbmp, savefilename);
			newupbmp.recycle();
		}
		else {
			filelen = writeBmpFile(cambmp, savefilename);
		}
		cambmp.recycle();
		PicThumb picpath = new PicThumb();
		picpath.setFilelen(filelen);
		picpath.setThumb(newsltpic);
		picpath.setFullpath(savefilename);
		return picpath;
	}


	/**
	 * Prepares a picked image. GIFs, and images below the screen-pro size on both sides, are used
	 * as-is for both paths. Larger ones get a JPEG thumbnail and, when big enough, a downsampled
	 * upload copy. Existing output files with the same name are reused rather than regenerated.
	 */
	public static PicThumb proFile(Context mcontext, String filepath) {
		int idx = filepath.lastIndexOf('/') + 1;
		int extidx = filepath.lastIndexOf('.') + 1;
		String filename = filepath.substring(idx);
		// Swaps the extension for jpg: /dcim/a.png gives a.jpg, and /dcim/photo (no dot in the
		// name) gives photo.jpg.
		String jpgfilename = (extidx > idx ? filepath.substring(idx, extidx) : filename + ".") + "jpg";

		String path = null;
		// Outputs go under external storage only when it is mounted read-write; otherwise they go
		// to the app cache directory.
		if (CheckSdCard()) {
			path = Environment.getExternalStorageDirectory().toString();
		} else {
			path = mcontext.getCacheDir().toString();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);

		options.inJustDecodeBounds = false;
		int pichgt = options.outHeight;
		int picwdh = options.outWidth;

		int filelen = 0;
		String thumbpath = null;
		String fullpath = null;

		// The gif test is case-sensitive. Either dimension reaching its screen-pro value triggers
		// processing.
		if (!filename.endsWith(".gif")
				&& (pichgt >= Globals.screenhgtpro || picwdh >= Globals.screenwdhpro)) {
			File dir = new File(path + "/imichat");
			if (!dir.exists())
				dir.mkdirs();

			File thumbDir = new File(path + "/imichat/thumbimg");
			if (!thumbDir.exists())
				thumbDir.mkdirs();

			Bitmap bitmap = null;
			// xyrate > 1 needs at least 1,843,200 pixels. Smaller images keep the original file as
			// the upload path and report its length.
			int xyrate = (pichgt * picwdh) / (MAXUPWH * MAXUPWH);
			if (xyrate > 1) {
				options.inSampleSize = (int) (Math.sqrt(xyrate)) + 1;
				bitmap = BitmapFactory.decodeFile(filepath, options);

				thumbpath = (thumbDir.getAbsolutePath() + "/" + jpgfilename);
				fullpath = (dir.getAbsolutePath() + "/" + jpgfilename);
				File fulfile = new File(fullpath);
				// An existing upload copy is reused and its length reported without re-encoding.
				if (fulfile.exists()) {
					filelen = (int) (fulfile.length());
				} else {
					filelen = writeBmpFile(bitmap, fullpath);
				}
			} else {
				bitmap = BitmapFactory.decodeFile(filepath);
				thumbpath = (thumbDir.getAbsolutePath() + "/" + jpgfilename);
				fullpath = filepath;
				File oriFile = new File(filepath);
				filelen = (int) (oriFile.length());
			}

			// 缩略图处理
			File thnfile = new File(thumbpath);
			// A previous thumbnail that decodes is kept unless it exceeds the screen-pro bounds;
			// in that case it is rescaled from itself and overwritten. Without one, the thumbnail
			// is built from bitmap.
			Bitmap thnbitmap = BitmapFactory.decodeFile(thumbpath);
			if (thnfile.exists() && (thnbitmap != null)) {
				int thnbmpwdh = thnbitmap.getWidth();
				int thnbmphgt = thnbitmap.getHeight();
				if ((thnbmpwdh > Globals.screenwdhpro)
						|| (thnbmphgt > Globals.screenhgtpro)) {
					thnfile.delete();
					float scalex = 1;
					// Same aspect test as elsewhere, but with >=, so an exact screen-aspect match
					// fits the width.
					if (((Globals.screenhgt * thnbmpwdh) >= (Globals.screenwdh * thnbmphgt))) {
						scalex = (float) SystemUtils.Dip2Px(mcontext,
								Globals.screenwdhpro)
								/ thnbmpwdh;
					} else {
						scalex = (float) SystemUtils.Dip2Px(mcontext,
								Globals.screenhgtpro)
								/ thnbmphgt;
					}
					Matrix upthnMatrix = new Matrix();
					upthnMatrix.postScale(scalex, scalex);
					Bitmap newupthnbmp = Bitmap.createBitmap(thnbitmap, 0, 0,
							thnbmpwdh, thnbmphgt, upthnMatrix, true);
					writeBmpFile(newupthnbmp, thumbpath);
					newupthnbmp.recycle();
				}

				thnbitmap.recycle();
			} else {
				int bmpwdh = bitmap.getWidth();
				int bmphgt = bitmap.getHeight();
				if ((bmpwdh <= Globals.screenwdhpro)
						&& (bmphgt <= Globals.screenhgtpro)) {
					writeBmpFile(bitmap, thumbpath);
				} else {
					float scalex = 1;
					if (((Globals.screenhgt * bmpwdh) >= (Globals.screenwdh * bmphgt))) {
						scalex = (float) SystemUtils.Dip2Px(mcontext,
								Globals.screenwdhpro)
								/ bmpwdh;
					} else {
						scalex = (float) SystemUtils.Dip2Px(mcontext,
								Globals.screenhgtpro)
								/ bmphgt;
					}
					Matrix upMatrix = new Matrix();
					upMatrix.postScale(scalex, scalex);
					Bitmap newthnbmp = Bitmap.createBitmap(bitmap, 0, 0,
							bmpwdh, bmphgt, upMatrix, true);

					Log.d(TAG, "[NEW] newthnbmp : " + newthnbmp);

					writeBmpFile(newthnbmp, thumbpath);
					newthnbmp.recycle();
				}
			}
			// Recycled only after both thumbnail branches are done reading it.
			bitmap.recycle();
		} else {
			// Both paths point at the original file; File.length() gives 0 if it does not exist.
			thumbpath = filepath;
			fullpath = filepath;
			File oriFile = new File(fullpath);
			filelen = (int) (oriFile.length());
		}
		PicThumb picpath = new PicThumb();
		picpath.setFilelen(filelen);
		picpath.setThumb(thumbpath);
		picpath.setFullpath(fullpath);
		Log.i(TAG, "PIC FILELEN = " + filelen);
		Log.i(TAG, "PIC THUMBPATH = " + thumbpath);
		Log.i(TAG, "PIC FULLPATH = " + fullpath);
		return picpath;
	}

	/**
	 * 写入文件到SD卡指定路径文件
	 */
	public static int writeBmpFile(Bitmap bmp, String savepath) {
		// Encodes as JPEG at quality 80 and returns the file length. It returns 0 when the file
		// can't be opened, compress reports false, or flush/close throws. The finally block closes
		// the stream in every case.
		int filelen = 0;
		File file = new File(savepath);
		try {
			FileOutputStream fout = new FileOutputStream(file);
			boolean written = false;
			try {
				written = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				if (written) {
					fout.flush();
				}
			} finally {
				fout.close();
			}
			if (!written) {
				return filelen;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return filelen;
		} catch (IOException e) {
			e.printStackTrace();
			return filelen;
		}
		filelen = (int) (file.length());
		return filelen;
	}

	/**
	 * 根据dlpicpath是否<MINUPWH*MINUPWH选择是当成dlpath还是sltpath
	 */
	public static String createThumbFile(Context mcontext, String dlpicpath) {
		// Returns "" for a missing or undecodable file, and dlpicpath itself when both sides are
		// under MINUPWH.
		File picfile = new File(dlpicpath);
		if (!picfile.exists()) {
			return "";
		}
		Bitmap picbitmap = BitmapFactory.decodeFile(picfile.getAbsolutePath());
		if (picbitmap == null) {
			return "";
		}
		int bmpwdh = picbitmap.getWidth();
		int bmphgt = picbitmap.getHeight();
		if ((bmpwdh >= MINUPWH) || (bmphgt >= MINUPWH)) {
			// 缩略图处理
			int idx = dlpicpath.lastIndexOf('/')+1;
			int extidx = dlpicpath.lastIndexOf('.')+1;
			// E.g. /x/y/pic.png gives /sdcard/imichat/thumbimg/sltpic.jpg.
			String jpgfilename = (extidx > idx ? dlpicpath.substring(idx, extidx) : dlpicpath.substring(idx) + ".") + "jpg";
			String thumbpath = "/sdcard/imichat/thumbimg/slt" + jpgfilename;
			Log.i(TAG, "createThumbFile = " + thumbpath);
			float scalex = 1;
			// Same aspect test as proFile, fitting to the Dip2Px screen-pro width or height. The
			// write result is ignored and the path is returned regardless.
			if (((Globals.screenhgt * bmpwdh) >= (Globals.screenwdh * bmphgt))) {
				scalex = (float) SystemUtils.Dip2Px(mcontext,
						Globals.screenwdhpro)
						/ bmpwdh;
			} else {
				scalex = (float) SystemUtils.Dip2Px(mcontext,
						Globals.screenhgtpro)
						/ bmphgt;
			}
			Matrix upMatrix = new Matrix();
			upMatrix.postScale(scalex, scalex);
			Bitmap newthnbmp = Bitmap.createBitmap(picbitmap, 0, 0, bmpwdh,
					bmphgt, upMatrix, true);
			
			Log.d(TAG, "[createThumbFile] newthnbmp : " + newthnbmp);
			
			writeBmpFile(newthnbmp, thumbpath);
			newthnbmp.recycle();
			picbitmap.recycle();
			return thumbpath;
		}
		return dlpicpath;
	}

	// 判断sdcard是否已经挂载
	private static boolean CheckSdCard() {
		// Only MEDIA_MOUNTED counts; read-only media gives false.
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

}
