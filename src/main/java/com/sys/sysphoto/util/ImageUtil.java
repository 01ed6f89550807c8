/*
 * Helpers for images and screen sizes: converting dp to pixels, capturing a view's drawing cache
 * as a bitmap, resolving a content Uri to a File through the MediaStore data column, writing a
 * compressed bitmap to disk, and producing JPEG bytes under a size target. The methods are static
 * and independent and share no state.
 */
package com.sys.sysphoto.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.sys.sysphoto.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/**
	 * 将dp值转换为px以适应不同手机屏幕
	 * 
	 * @param context
	 * @param dipValue
	 *            dp数值
	 * @return 转换后返回的px数值
	 */
	public static int dipToPx(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
		// 1.5 gives 15.0 + 0.5 = 15.5, which the cast truncates to 15.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 得到View的Bitmap
	 * 
	 * @param view
	 *            任意布局
	 * @return 布局View的图片
	 */
	public static Bitmap getViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * 查询Uri对应的文件，查询不到时直接使用Uri的路径
	 */
	public static File getFileFromUri(Uri fileUri) {
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		Cursor cursor = MyApplication.instance.getContentResolver().query(fileUri, filePathColumn, null, null, null);

		File file;
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			String filePath = cursor.getString(columnIndex);
			file = new File(filePath);
		} else {
			file = new File(fileUri.getPath());
		}

		if (cursor != null) {
			cursor.close();
		}

		return file;
	}

	/**
	 * 将目标Bitmap保存
	 * 
	 * @param path
	 *            路径
	 * @param fileName
	 *            文件名称
	 * @param bitmap
	 *            Bitmap
	 * @param format
	 *            格式
	 * @param quality
	 *            质量
	 * @return 保存结果
	 */
	public static boolean saveBitmap(File path, String fileName, Bitmap bitmap,
			Bitmap.CompressFormat format, int quality) {
		File f = new File(path, fileName);
		try {
			f.createNewFile();

			// The bitmap is encoded in memory before the file is written; FileOutputStream
			// truncates any existing file of that name.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(format, quality, baos);

			byte[] buffer = baos.toByteArray();

			FileOutputStream fos = new FileOutputStream(f);
			fos.write(buffer);
			fos.flush();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 压缩为JPEG数据，超过maxSize(KB)时按比例降低质量
	 */
	public static byte[] compressBitmap(Bitmap image, int maxSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// Quality scales by the ratio of the byte target to the full-quality size: maxSize 32 with
		// a 65536-byte first pass gives 32768 / 65536 × 100 = 50. A result of 100 or more keeps
		// the first pass.
		int quality = (int) (maxSize * 1024.0f / out.toByteArray().length * 100.0f);
		if (quality < 100) {
			out.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}
}
