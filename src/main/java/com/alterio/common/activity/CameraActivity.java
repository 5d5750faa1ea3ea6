/*
 * Gets a photo from the camera or the gallery, has it cropped, saves the crop as JPEGs and reports
 * back to Unity. Request codes chain the steps. A camera shot (PHOTO_HRAPH) is read from temp.jpg,
 * and a gallery pick (PHOTO_ZOOM) comes from the result's data. Either one goes to startPhotoZoom,
 * whose PHOTO_RESULT answer carries the cropped bitmap. The intent extras are copied into fields
 * that the crop request and the save methods read later.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.alterio.common.inface.SDKManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends Activity {
	
	  public static final byte NONE = 0;					//无结果
	  public static final byte PHOTO_HRAPH = 1;			//拍照
	  /**
	   * These values double as request codes. PHOTO_RESULT, 3, is the crop request that
	   * startPhotoZoom passes.
	   */
	  public static final byte PHOTO_ZOOM = 2;				//缩放
	  public static final byte PHOTO_RESULT = 3;			//结果
	  public static final String IMAGE_UNSPECIFIED = "image/*";
	  
	  /**
	   * Filled from the "roleId" extra; saveBitmapAsSmallPic names its file "<value>_0.jpg".
	   */
	  public static String m_FileName = "image";				//图片名字
      public static int m_aspetRatioX = 1;
      public static int m_aspetRatioY = 1;
      /**
       * JSON array text whose entries each hold photoName, widthPixel and heightPixel; it is also
       * sent back to Unity unchanged once saving is done.
       */
      public static String m_photolist = "";
	  public static int m_clipwidth = 0;
	  /**
	   * Crop output size in pixels; the extras default to 300 by 300.
	   */
	  public static int m_clipheight = 0;
	  public static final byte CAPTURETYPE_CAMERA = 1; 
	  public static final byte CAPTURETYPE_PHOTO = 2; 
	  public static final byte IMAGE_TYPE_SMALL = 0; 
	  public static final byte IMAGE_TYPE_BIG = 1;
	  /**
	   * Used as a raw prefix: file paths are built by appending the name straight onto it, so it
	   * needs a trailing separator.
	   */
	  public String m_SavePath = "";				//保存路径
	  public String m_RefreshPath = "file://" + Environment.getExternalStorageDirectory();
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		m_FileName = getIntent().getStringExtra("roleId");
		m_SavePath = getIntent().getStringExtra("savePath");
		m_aspetRatioX = getIntent().getIntExtra("aspetRatioX", 1);
		m_aspetRatioY = getIntent().getIntExtra("aspetRatioY", 1);
		m_photolist = getIntent().getStringExtra("photolist");
		m_clipwidth = getIntent().getIntExtra("clipwidth", 300);
		m_clipheight = getIntent().getIntExtra("clipheight", 300);

		// A type other than 1 or 2 starts nothing, and the activity then stays open until Back is
		// pressed.
		byte type = getIntent().getByteExtra("type", (byte)0);
		if(type == CAPTURETYPE_CAMERA){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	//照相获取图片
			// The camera writes its full-size image to temp.jpg in the external storage root,
			// which the PHOTO_HRAPH branch reads back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			startActivityForResult(intent, PHOTO_HRAPH);
		}else if (type == CAPTURETYPE_PHOTO){
			Intent intent = new Intent(Intent.ACTION_PICK,null);					//选择图片库
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTO_ZOOM);
		}
		 	 
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		BaseActivity.isPause = false;
		// NONE equals Activity.RESULT_CANCELED (0), so cancelling any step closes this screen.
		if (resultCode == NONE){
			finish();
			return;
		}			
		// Handled before the data check because the camera result is read from temp.jpg rather
		// than from the returned intent.
		if (requestCode == PHOTO_HRAPH){	//拍照
			allRefresh();
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));			
		}

		if (data != null) {
			if (requestCode == PHOTO_ZOOM) {	//图片获取
				allRefresh();
				startPhotoZoom(data.getData());
			} else if (requestCode == PHOTO_RESULT) {
				// The crop result holds the bitmap under "data" because startPhotoZoom asks for
				// return-data.
				Bitmap photo = data.getParcelableExtra("data");
				// Any failure while copying, parsing or saving ends the loop silently; Unity is
				// still sent the list.
				try {
					photo = photo.copy(Bitmap.Config.RGB_565, true);
					JSONArray parray = new JSONArray(m_photolist);
				    // One JPEG per entry, all from the same bitmap:
				    // {"photoName":"a","widthPixel":600,"heightPixel":600} with a 300×300 crop
				    // saves a.jpg upscaled to 600×600.
				    if(parray != null && parray.length() > 0) {
				    	for(int i=0;i<parray.length();i++) {																
							JSONObject photoEntry =  parray.getJSONObject(i);
							String photoName = photoEntry.getString("photoName");
							int widthPixel = photoEntry.getInt("widthPixel");
							int heightPixel = photoEntry.getInt("heightPixel");
							saveBitmapAsBigPic(photo, photoName, widthPixel, heightPixel);
				    	}
				    }
				} catch (Exception e) {}
				if(UnityPlayer.currentActivity != null){
					SDKManager.sendUnityMessage("OnCaptureTextureResult", m_photolist);
				}
				if (photo!=null){
					// Recycled only after every entry has been saved, since each save reads this
					// same bitmap.
					photo.recycle();
				}
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	
	/**
	 * Asks the crop activity for an m_aspetRatioX by m_aspetRatioY crop, scaled to m_clipwidth by
	 * m_clipheight and upscaled when smaller, and returned inline to PHOTO_RESULT.
	 */
	public void startPhotoZoom(Uri uri) {  
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);  		
		intent.putExtra("crop", true);
		
		intent.putExtra("aspectX", m_aspetRatioX);
		intent.putExtra("aspectY", m_aspetRatioY);
		
		intent.putExtra("outputX", m_clipwidth);
		intent.putExtra("outputY", m_clipheight);  

		intent.putExtra("scale", true); 
		intent.putExtra("scaleUpIfNeeded", true);
		
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESULT);  
    }  
	
	/*
	 *媒体库更新(刷新相册)
	 */
	public void allRefresh() {
		 // Scans the DCIM directory path so the media library picks up new images.
		 String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
		 MediaScannerConnection.scanFile(this, new String[] { dcimPath }, null,null);
	}
	
	/**
	 * Upscales only when the image is smaller than the target in both dimensions. Example: 300×300
	 * to 600×600 scales by 2.0 and 2.0, which can stretch if the aspect ratios differ. If either
	 * side already reaches its target, the image is saved unscaled. Writes quality-100 JPEG to
	 * m_SavePath + filename + ".jpg", replacing any existing file, and leaves the input bitmap
	 * intact.
	 */
	public void saveBitmapAsBigPic(Bitmap bitmapTosave, String filename , int widthPixel, int heightPixel) throws Exception {
		
		int w = bitmapTosave.getWidth();
		int h = bitmapTosave.getHeight();

		float scaleW = (float)widthPixel/(float)w;
		float scaleH = (float)heightPixel/(float)h;
		
		Bitmap newBitmap = bitmapTosave;
		
		if(w < widthPixel && h < heightPixel) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleW, scaleH);
			newBitmap = Bitmap.createBitmap(bitmapTosave,0, 0, w, h, matrix, true);
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		// 创建文件夹 
	    File destDir = new File(m_SavePath);
	    if(!destDir.exists()) {
	    	destDir.mkdirs();
	    }

	    File imageFile = new File(  m_SavePath + filename + ".jpg" );
	    if (imageFile.exists())    {
	        imageFile.delete();
	    }
	    
	    imageFile.createNewFile();
	    FileOutputStream fs = new FileOutputStream(imageFile);

		try {
			fs.write(bos.toByteArray());
			bos.flush();
			bos.close();
			fs.flush();
			fs.close();
		} catch (Exception e) {
			try {
				bos.close();
			} catch (Exception e1) {}
			try {
				fs.close();
			} catch (Exception e1) {}
			// the file is closed; the failure still reaches the caller
			throw e;
	    }
	 
	}
	
	/**
	 * Shrinks to 90×100 whenever either side reaches that limit. Example: 300×300 scales by 0.3
	 * and about 0.333, giving 90×100. Writes quality-85 JPEG to m_SavePath + m_FileName +
	 * "_0.jpg".
	 */
	public void saveBitmapAsSmallPic(Bitmap bitmapTosave) throws Exception {
		
		int w = bitmapTosave.getWidth();
		int h = bitmapTosave.getHeight();

		//限制图片大小
		int realW = 90;
		int realH = 100;
		
		float scaleW = (float)realW/(float)w;
		float scaleH = (float)realH/(float)h;
		
		Bitmap newBitmap = bitmapTosave;
		
		if(w >= realW || h >= realH) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleW, scaleH);
			newBitmap = Bitmap.createBitmap(bitmapTosave,0, 0, w, h, matrix, true);
			// The source is recycled once scaled, so the caller must not use it after this call;
			// when no scaling happens it stays usable.
			bitmapTosave.recycle();
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		// 创建文件夹 
	    File destDir = new File(m_SavePath);
	    if(!destDir.exists()) {
	    	destDir.mkdirs();
	    }
		
	    File imageFile = new File(  m_SavePath + m_FileName + "_0.jpg");
	    if (imageFile.exists())    {
	        imageFile.delete();
	    }
	    
	    imageFile.createNewFile();
	    FileOutputStream fs = new FileOutputStream(imageFile);
	    
		try {
			fs.write(bos.toByteArray());
			bos.flush();
			bos.close();
			fs.flush();
			fs.close();
		} catch (Exception e) {
			try {
				bos.close();
			} catch (Exception e1) {}
			try {
				fs.close();
			} catch (Exception e1) {}
			// the file is closed; the failure still reaches the caller
			throw e;
	    }
	 
	}
	    
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {         
		// Only the first Back press (repeat count 0) finishes; the event still goes on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			finish(); 
        } 	 
	    return super.onKeyDown(keyCode, event);   
	}
	
}
