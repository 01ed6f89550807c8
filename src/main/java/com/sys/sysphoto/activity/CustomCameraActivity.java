/*
 * Runs a live camera preview on a SurfaceView, takes a photo on tap, and hands the file path and
 * the family-member list to AlbumShowActivity. The camera is opened in onResume and released in
 * onPause and surfaceDestroyed, while configurePreview runs from onResume or from the surface
 * callbacks, whichever finds both a camera and a holder. A background thread queries MediaStore
 * for a gallery image that ThumbnailHandler shows, and tapping it opens the system picker, whose
 * pick is also sent to AlbumShowActivity. Captured JPEGs go to the app's photos directory with a
 * fixed EXIF orientation.
 */
package com.sys.sysphoto.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomCameraActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener{
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private Camera.Size selectedSize=null;
	private List<Camera.Size> previewSizes=new ArrayList<Camera.Size>();
	private ImageView thumbnailView;
	private List<FamilyMember> members;
	/**
	 * Runs once per capture with the JPEG bytes: it writes them to a new file, tags the
	 * orientation and opens AlbumShowActivity with the path. On a write error nothing is opened;
	 * this activity stays open, so going back returns to the preview.
	 */
	Camera.PictureCallback pictureCallback=new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] data, Camera camera){
			File file=createPhotoFile();
			if (file==null)
				return;
			try{
				FileOutputStream fos=new FileOutputStream(file);
				try{
					fos.write(data);
				}finally{
					fos.close();
				}
				setExifOrientation(file.getAbsolutePath());
				Intent intent=new Intent(CustomCameraActivity.this, AlbumShowActivity.class);
				intent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>)members);
				intent.putExtra("YIpicturePath", file.getAbsolutePath());
				startActivity(intent);
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	};
	private final ThumbnailHandler thumbnailHandler=new ThumbnailHandler(this);

	/**
	 * Keeps each supported size whose width/height ratio is less than 0.1 below the screen's
	 * height/width and takes the one with the largest area. On a 1080x1920 screen the ratio is
	 * 1.777: 1920x1080 (1.777) is kept, while 1280x960 (1.333, a gap of 0.444) is dropped. A wider
	 * ratio always passes because the difference is then negative. Because the comparison is
	 * strict, the earliest of two sizes with equal area wins.
	 */
	private void configurePreview(final Camera camera,SurfaceHolder holder){
		try{
			Camera.Parameters params=camera.getParameters();
			params.setPictureFormat(ImageFormat.JPEG);
			//设置预览的大小
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			DisplayMetrics dm=getResources().getDisplayMetrics();
			int width=dm.widthPixels;
			int height=dm.heightPixels;
			previewSizes.clear();
			double ratio=(double)height/width;
			for (int i=0;i<sizes.size();i++){
				double sizeRatio=(double)sizes.get(i).width/sizes.get(i).height;
				if (ratio-sizeRatio<0.1)
					previewSizes.add(sizes.get(i));
			}
			selectedSize=previewSizes.get(0);
			if (previewSizes.size()>1){
				for (int i=1;i<previewSizes.size();i++){
					int area=previewSizes.get(i).width*previewSizes.get(i).height;
					int maxArea=selectedSize.width*selectedSize.height;
					if (area>maxArea){
						selectedSize=previewSizes.get(i);
					}
				}
			}
			List<String> focusModes=params.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			params.setPreviewSize(selectedSize.width,selectedSize.height);
			camera.setPreviewDisplay(holder);
			// Turns the preview by 90 degrees for a portrait display; the parameters are applied
			// before startPreview.
			camera.setDisplayOrientation(90);
			camera.setParameters(params);
			camera.startPreview();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Every capture gets the same tag, 6 (ORIENTATION_ROTATE_90), whatever the device's pose, and
	 * AlbumShowActivity.getExifRotation reads it back as 90 degrees and turns the image.
	 */
	private void setExifOrientation(String imgPath){
		try{
			ExifInterface exif=new ExifInterface(imgPath);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
			exif.saveAttributes();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	private boolean hasCamera(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	/**
	 *  加载缩略图
	 */
	private void loadLatestThumbnail(){
		// The sort is DATE_MODIFIED descending, so the first row with a non-null DATA path is the
		// most recently modified JPEG or PNG. The
		// result, possibly null, is always posted to the handler.
		Uri external=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String column=MediaStore.Images.Media.DATA;
		String order=MediaStore.Images.Media.DATE_MODIFIED+" DESC";
		ContentResolver resolver=getContentResolver();
		String mimes="mime_type=? or mime_type=?";
		String[] formats=new String[]{"image/jpeg","image/png"};
		Cursor cursor=resolver.query(external, null, mimes, formats, order);
		String imagePath=null;
		while (cursor.moveToNext()){
			String path=cursor.getString(cursor.getColumnIndex(column));
			if (path!=null){
				imagePath=path;
				break;
			}
		}
		cursor.close();
		Bitmap bitmap=null;
		if (imagePath!=null){
			File file=new File(imagePath);
			// Decoded small, toward 100x100, because it is only a thumbnail.
			bitmap= ImageUtils.decodeSampledBitmap(file,100,100, false);
		}
		Message msg=Message.obtain();
		msg.what=1;
		msg.obj=bitmap;
		thumbnailHandler.sendMessage(msg);
	}
	private void initViews(){
		Intent intent=getIntent();
		members=intent.getParcelableArrayListExtra("ArgFamilyMember");
		thumbnailView=(ImageView) findViewById(R.id.album_show_iv);

		findViewById(R.id.take_photo_iv).setOnClickListener(this);
		thumbnailView.setOnClickListener(this);
		SurfaceView surfaceView=(SurfaceView)findViewById(R.id.surfaceView);
		surfaceHolder=surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Names the file yi_ plus the current milliseconds, so captures differ unless two fall in the
	 * same millisecond; the file itself is created later, by FileOutputStream.
	 */
	private File createPhotoFile(){
		File dir=getExternalFilesDir("photos");
		String filename="yi_"+System.currentTimeMillis()+".jpg";
		return new File(dir.getPath()+ File.separator+filename);
	}
	/**
	 *  释放相机
	 */
	private void releaseCamera(){
		// Does nothing when no camera is held; otherwise it stops the preview, releases the camera
		// and nulls the field, so onResume opens a fresh one.
		if (camera!=null){
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera=null;
		}
	}

	/**
	 * Any exception from Camera.open becomes a null return.
	 */
	private Camera openCamera(){
		Camera camera;
		try {
			camera=Camera.open();
		}catch (Exception e){
			camera=null;
		}
		return camera;
	}
	/**
	 * Captures a photo: it picks the largest supported picture size by area, sets auto focus where
	 * the camera supports it and JPEG quality 80, and starts autofocus. Only a successful focus
	 * calls takePicture, so a failed focus takes no photo. It also overwrites selectedSize, the
	 * field that configurePreview uses.
	 */
	public void takePhoto(){
		Camera.Parameters cp=camera.getParameters();
		cp.setPictureFormat(ImageFormat.JPEG);
		List<Camera.Size> list=cp.getSupportedPictureSizes();
		selectedSize=list.get(0);
		for (int i=1;i<list.size();i++){
			int area=list.get(i).width*list.get(i).height;
			int maxArea=selectedSize.width*selectedSize.height;
			if (area>maxArea){
				selectedSize=list.get(i);
			}
		}
		cp.setPictureSize(selectedSize.width,selectedSize.height);
		if (cp.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		cp.setJpegQuality(80);
		camera.setParameters(cp);
		camera.autoFocus(new Camera.AutoFocusCallback(){
			@Override
			public void onAutoFocus(boolean success, Camera camera){
				if (success){
					CustomCameraActivity.this.camera.takePicture(null,null,pictureCallback);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 1: // returned from the gallery picker
				if (resultCode==RESULT_OK){
					// The picked URI is turned into a file by ImageUtil.getFileFromUri, and its
					// absolute path is sent on in the same extra the capture path uses.
					Uri uri=data.getData();
					Intent intent=new Intent(this, AlbumShowActivity.class);
					File file= ImageUtil.getFileFromUri(uri);
					intent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>) members);
					intent.putExtra("YIpicturePath",file.getAbsolutePath());
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.album_show_iv:
				// The system image picker returns its choice under request code 1.
				Intent gallery=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(gallery, 1);
				break;
			case R.id.take_photo_iv:
				if (camera!=null)
					takePhoto();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview);
		initViews();
		// The MediaStore query and decode run on a worker thread; the bitmap reaches the view
		// through thumbnailHandler.
		new Thread(new Runnable(){
			@Override
			public void run(){
				loadLatestThumbnail();
			}
		}).start();
	}
	@Override
	protected void onPause(){
		super.onPause();
		releaseCamera();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Any held camera is released before a new one is opened, and a camera is opened only if
		// the device reports the camera feature. surfaceCreated and surfaceChanged configure the
		// preview again once the surface exists.
		releaseCamera();
		if (hasCamera(this) && camera==null){
			camera=openCamera();
			if (camera!=null && surfaceHolder!=null)
				configurePreview(camera,surfaceHolder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		// The preview is stopped before it is configured for the new surface size; an exception
		// from stopPreview is printed and ignored.
		if (surfaceHolder.getSurface()==null)
			return;
		try{
			camera.stopPreview();
		}catch(Exception e){
			e.printStackTrace();
		}
		if (camera!=null){
			configurePreview(camera,surfaceHolder);
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder){
		if (camera!=null)
			configurePreview(camera,surfaceHolder);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		// The camera is released when the surface goes away; onResume opens it again.
		releaseCamera();
	}
	/**
	 * Holds the activity weakly; msg.obj carries the thumbnail, or null when no image was found or
	 * decoded, in which case the view is left unchanged.
	 */
	private class ThumbnailHandler extends Handler{
		private final WeakReference<CustomCameraActivity> activityRef;

		public ThumbnailHandler(CustomCameraActivity activity){
			this.activityRef=new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg){
			CustomCameraActivity activity=activityRef.get();
			if (activity==null)
				return;
			switch (msg.what){
				case 1:
					//加载图片
					Bitmap bitmap=(Bitmap)msg.obj;
					if (bitmap!=null)
						thumbnailView.setImageBitmap(bitmap);
					break;
				default:
					break;
			}
		}
	}
}
