/*
 * Shows one photo, given by a file path extra, so the user can review it before editing. onCreate
 * decodes the file on a worker thread, downsampled to the screen size and turned by its EXIF
 * rotation, and ShowHandler then dismisses the progress dialog and displays it. The rotate and
 * crop buttons replace the shared bitmap field; crop writes its result back over the source file,
 * which onActivityResult reloads. Confirm saves the current bitmap as a fixed-name JPEG and passes
 * its path and the member list on to EditPictureActivity.
 */
package com.sys.sysphoto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumShowActivity extends BaseActivity implements View.OnClickListener{
	private List<FamilyMember> members;
	private ImageView imageView;
	private String picturePath;
	private Bitmap bitmap;
	private ProgressDialog progressDialog;
	private final ShowHandler handler=new ShowHandler(this);
	private File pictureFile;

	/**
	 * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270 for the matching rotate
	 * values, and 0 for normal, missing or flipped tags or an unreadable file. For example,
	 * ORIENTATION_ROTATE_90 gives 90.
	 */
	public int getExifRotation(String imgPath){
		try{
			ExifInterface ei = new ExifInterface(imgPath);
			int ort = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int d = 0;
			switch (ort) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					d=90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					d=180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					d=270;
					break;
			}
			return d;

		}catch(IOException e){
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Returns a new bitmap turned clockwise by angle; createBitmap sizes the result to the rotated
	 * bounds, so a 400x300 source turned 90 degrees comes back as 300x400, and filter true smooths
	 * the resampling.
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle){
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix, true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
			case 10: // returned from the crop activity
				// A cancelled crop wrote nothing, so the bitmap shown, rotations and all, stays.
				if (resultCode!=RESULT_OK)
					break;
				try{
					// Crop wrote its output to pictureFile, the same file as picturePath, so this
					// re-reads that file at full size, with no sampling.
					InputStream in=getContentResolver().openInputStream(Uri.fromFile(pictureFile));
					bitmap= BitmapFactory.decodeStream(in);
					in.close();
					imageView.setImageBitmap(bitmap);
				}catch(IOException e){
					e.printStackTrace();
				}
				break;
		}
	}
	@Override
	public void onBackPressed(){
		// Reports RESULT_OK to the caller however the user leaves, including through the cancel
		// button.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.cancel_btn:
				setResult(RESULT_OK);
				onBackPressed();
				break;
			case R.id.confirm_btn:
				// The file name is fixed, so each confirm overwrites the previous yi_picture.jpg,
				// and the path sent on is rebuilt from the same dir and name; if saving fails,
				// nothing happens.
				File dir=getExternalFilesDir("photos");
				boolean saved=bitmap!=null && ImageUtil.saveBitmap(dir, "yi_picture.jpg", bitmap, Bitmap.CompressFormat.JPEG, 100);
				if (saved){
					Intent intent=new Intent(this, EditPictureActivity.class);
					intent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>)members);
					intent.putExtra("yi_picture_path",new File(dir+File.separator+"yi_picture.jpg").getAbsolutePath());
					intent.putExtra("ARGS_INTENT",1);
					startActivity(intent);
					// This screen is closed, so going back from the editor does not return here.
					finish();
				}
				break;
			case R.id.rotate:
				// Needs a decoded bitmap; each tap turns the bitmap already shown by another 90
				// degrees, so four taps bring it back to the start.
				if (picturePath !=null && bitmap!=null){
					bitmap=rotateBitmap(bitmap,90);
					imageView.setImageBitmap(bitmap);
				}
				break;
			case R.id.crop:
				// The current bitmap is first inserted into MediaStore and the returned content
				// URI is the crop input; the output goes to pictureFile and comes back under
				// request code 10. With no decoded bitmap there is nothing to crop.
				if (bitmap==null)
					break;
				Intent intent=new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(
						Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,null,null)),
						"image/*");
				intent.putExtra("scale",true);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
				startActivityForResult(intent, 10);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_show);
		progressDialog=new ProgressDialog(AlbumShowActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		DisplayMetrics dm=getResources().getDisplayMetrics();
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		final Intent intent=getIntent();
		//familymember
		members=intent.getParcelableArrayListExtra("ArgFamilyMember");
		picturePath =intent.getStringExtra("YIpicturePath");
		// The rotation is read here, before the worker starts, so the worker only decodes and
		// turns.
		final int rotation=getExifRotation(picturePath);
		imageView=(ImageView) findViewById(R.id.album_show_iv);
		progressDialog.show();
		// The worker stores its result in the bitmap field and then posts what=1, so the views are
		// only touched by the handler on the main thread.
		new Thread(new Runnable(){
			@Override
			public void run(){
				File file=new File(picturePath);
				Bitmap decoded=ImageUtils.decodeSampledBitmap(file,width,height,true);
				bitmap=decoded!=null?rotateBitmap(decoded,rotation):null;
				Message msg=Message.obtain();
				msg.what=1;
				handler.sendMessage(msg);
			}
		}).start();
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
		findViewById(R.id.crop).setOnClickListener(this);
		pictureFile=new File(picturePath);

	}
	/**
	 * Holds the activity weakly so a pending message does not keep a closed activity alive; it
	 * returns early once the activity is gone.
	 */
	private class ShowHandler extends Handler{
		private final WeakReference<AlbumShowActivity> activityRef;

		public ShowHandler(AlbumShowActivity activity){
			this.activityRef=new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg){
			AlbumShowActivity activity=activityRef.get();
			if (activity==null)
				return;
			switch (msg.what){
				case 1:
					// The dialog shown in onCreate is dismissed even when decoding produced no
					// bitmap.
					progressDialog.dismiss();
					if (bitmap!=null)
						imageView.setImageBitmap(bitmap);
					break;
				default:
					break;
			}
		}
	}

}
