/*
 * Runs a full-screen, non-cancelable loading dialog with a horizontally paging splash slideshow,
 * progress and download texts, and an update notice panel. The constructor only builds the dialog
 * and its back-key handler. initDialog must run before any setter or show method, because it
 * inflates the layout and assigns the views they use. The slideshow starts with a bundled drawable
 * and adds pictures pic1.png onward from the splash cache. Each picture is kept only when its MD5
 * matches config.md5Pic. Missing or stale pictures are fetched by AsyncImageTask and appended when
 * the download ends, and mHandler advances the pages every 8 seconds.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.util.CommonUtils;
import com.alterio.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WelcomeLoadingView {

	private TextView tipText;
	private TextView progressText;
	private TextView downloadText;
	private DialogInterface.OnCancelListener cancelListener;
	private Dialog dialog;
	private Context context;
	private MyHorizontalScrollView myhsv;
	/**
	 * This is the slideshow interval, in milliseconds, for the first message and every reschedule.
	 */
	private final int DELAYED = 8000;
	private DisplayMetrics metrics = new DisplayMetrics();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private LinearLayout mContainer;
	private LinearLayout.LayoutParams params;
	private ProgressBar progressBar;
	/**
	 * This is the page that the next handler message shows; it wraps to 0 when it reaches the
	 * number of images.
	 */
	private int index = 0;
	/**
	 * This folder is where downloaded pictures are written and looked up by getImageURI.
	 */
	private File cache = new File(AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "splash/");
	private ProgressBar loadingBar;
	private LinearLayout llGxPage;

	public WelcomeLoadingView(final Context context) {
		this.context = context;
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "dialog"));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the release of the back key is consumed, and it is forwarded to
				// cancelListener when one is set. Other keys return false and get default
				// handling, while the press half of back is ignored.
				boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (cancelListener != null)
                        cancelListener.onCancel(dialog);
                    result = true;
                }
                return result;
			}
		});
	}

	public void initDialog() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    	// A null parent is passed, so the layout's root layout parameters are not applied; the
    	// window attributes below set the size instead.
    	View view = inflater.inflate(ResourceUtil.getLayoutId(context, "patch_welcome_loading"), null);  
		Window dialogwindow = dialog.getWindow();
        dialogwindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = dialogwindow.getAttributes();   
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogwindow.setGravity(Gravity.TOP|Gravity.LEFT);   
		dialogwindow.setAttributes(lp);

		// onCreate must come first, because downloadImages and initImageView add views to
		// mContainer and reuse params, both assigned there.
		onCreate(view);
		downloadImages();
	}

	protected void onCreate(View view){
		myhsv = (MyHorizontalScrollView) view.findViewById(ResourceUtil.getId(context, "myhsv"));
		mContainer = (LinearLayout) myhsv.findViewById(ResourceUtil.getId(context, "container"));
		// Each page is sized to the whole display, so gotoPage moves one full screen per picture.
		params = new LinearLayout.LayoutParams(getWinWidth(),getWinHeight());
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(params);
		Drawable d = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "ddl_splash"));
		setDrawableSize(d);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageDrawable(d);
		imageViews.add(imageView);
		mContainer.addView(imageView);
		// Starts the 8-second slideshow loop; the handler reschedules itself on every message until
		// colseDialog.
		mHandler.sendEmptyMessageDelayed(0, DELAYED);
		
		tipText = (TextView) view.findViewById(ResourceUtil.getId(context, "patch_tiptext"));
		progressText = (TextView)view.findViewById(ResourceUtil.getId(context, "patch_progress_text"));
		downloadText= (TextView)view.findViewById(ResourceUtil.getId(context, "patch_download_text"));

		loadingBar = (ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress_load"));

		llGxPage = (LinearLayout) view.findViewById(ResourceUtil.getId(context, "ll_gx_page"));
		
		// The dialog is not cancelable, so the back key reaches the listener only through the key
		// handler in the constructor.
		dialog.setCancelable(false);
		progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress"));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

		// This fills the notice panel from the same inflated view; the object itself is not kept.
		new UpdateNoticeView(context,view);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The check comes before use, because colseDialog clears imageViews. With three
			// images, the pages shown are 0, 1, 2, 0 and so on.
			if(index >=imageViews.size()){
				index = 0;
			}
			myhsv.gotoPage(index);
			index++;
			mHandler.sendEmptyMessageDelayed(0, DELAYED);
		}
	};

	
    public void colseDialog() {
    	try {
			// The listener is dropped first, so a back press during dismissal cannot call it.
			cancelListener = null;
			// the slideshow ends with the dialog
			mHandler.removeMessages(0);
			imageViews.clear();
			mContainer.removeAllViews();
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        cancelListener = listener;
    }

	public void setProgress(int value)
    {
        // value is a percentage from 0 to 100; the maximum is set again because setProgress
        // measures against it.
        progressBar.setMax(100);
        progressBar.setProgress(value);
        progressText.setText(value + "%");
    }
    
    public void setDownUpdate(final long curDown, final long sumDown)
    {
    	// When the total is unknown (zero or less), the text keeps its previous contents instead
    	// of showing a size over nothing.
    	if(sumDown > 0){
        	downloadText.setText(Strings.getUnitFileSize(curDown) + "/" + Strings.getUnitFileSize(sumDown));
    	}
    }

    public void showProcess()
    {
        progressBar.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.VISIBLE);
        llGxPage.setVisibility(View.VISIBLE);
    }

	public void myDialogShow(){
		dialog.show();
	}

	public void myDialogCancel(){
		try {
			dialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void showLoading(String tip){
		loadingBar.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(tip);
	}

	public void hideLoading(){
		loadingBar.setVisibility(View.INVISIBLE);
	}

	private void initImageView() {
		// Indexing starts at 1, so md5Pic[0] is not used. A file is shown only when its digest
		// matches, and entries with a null digest never match.
		for (int i = 1; i < AutoUpdate.config.md5Pic.length; i++) {
			ImageView imageView = new ImageView(context);
			File imageFile = new File(AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "splash/pic" +i+".png");
			if (imageFile.exists()) {
				try {
					String md5String = MD5Util.getFileMD5String(imageFile);
					if (md5String != null && md5String.equalsIgnoreCase(AutoUpdate.config.md5Pic[i])) {
						String imagePath = AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "splash/pic" +i+".png";
						imageView = setImage(imageView, imagePath);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageViews.add(imageView);
						imageView.setLayoutParams(params);
						mContainer.addView(imageView);
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
	
	private ImageView setImage(ImageView imageView, String imagePath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();  
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory
		// for full-screen pictures.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
	    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts); 
		imageView.setImageBitmap(bitmap);
		return imageView;
	}

	private void setDrawableSize(Drawable d) {
		// The size is scaled by density, then capped at the screen width with the aspect ratio
		// kept. At density 1, an 800x600 image on a 720-pixel screen becomes 720x540.
		int originalWidthScaled = (int) (d.getIntrinsicWidth() * metrics.density);
		int originalHeightScaled = (int) (d.getIntrinsicHeight() * metrics.density);
		if (originalWidthScaled > metrics.widthPixels) {
			originalHeightScaled = d.getIntrinsicHeight() * metrics.widthPixels / d.getIntrinsicWidth();
			originalWidthScaled = metrics.widthPixels;
		}
		d.setBounds(0, 0,originalWidthScaled, originalHeightScaled);
	}

	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		protected Uri doInBackground(String... params) {
			// Any failure is logged and yields null, which onPostExecute takes as nothing to add.
			Uri u = null;
			try {
				 u = getImageURI(params[0], cache);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			return u;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// This runs on the main thread, so it can add the page to mContainer. Pictures
			// therefore join the slideshow in the order their downloads finish.
			if (imageView != null && result != null) {
				imageView.setImageURI(result);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				mContainer.addView(imageView);
				imageViews.add(imageView);
				int childCount = mContainer.getChildCount();
				Log.i("test", "==下载完成=="+imageViews.size()+"||==childCount:"+childCount);
				myhsv.postInvalidate();
			}
		}
	}

	public void setTipMessage(String _strMessage)
	{
		tipText.setText(_strMessage);
	}

	private void downloadImages() {
		String[] md5Pic = AutoUpdate.config.md5Pic;
        File splashDir = new File(AutoUpdate.getSDPath() +  AutoUpdate.config.dirbase + "splash/");
        if(!splashDir.exists()){
            splashDir.mkdir();
        }
        // Cached pictures with a matching digest are kept. A mismatched file is deleted and
        // fetched again, but only when picurl is set.
        for (int i = 1; i < md5Pic.length; i++) {
            if (md5Pic[i] != null) {
                File cacheImage = new File(splashDir, "pic" + i + ".png");
                if (cacheImage.exists()){
    				try {
    					String md5String = MD5Util.getFileMD5String(cacheImage);
    					if (md5String.equalsIgnoreCase(md5Pic[i])){
    						continue;
    					} else {
                            cacheImage.delete();
                        }
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
                }
				if (CommonUtils.isNotEmpty(AutoUpdate.config.picurl)) {
					ImageView iv = new ImageView(context);
					asyncloadImage(iv, AutoUpdate.config.picurl + "pic"+ i + ".png");
				}
            }
        }
        // This runs right after the downloads are queued, so it adds only pictures already valid
        // on disk; downloads arrive later through onPostExecute.
        initImageView();
	}

	private void asyncloadImage(ImageView imageView, String url) {
		AsyncImageTask task = new AsyncImageTask(imageView);
		task.execute(url);
	}
	
    private int getWinWidth() {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
    	DisplayMetrics outMetrics = new DisplayMetrics();  
    	wm.getDefaultDisplay().getMetrics(outMetrics);  
    	int width = outMetrics.widthPixels;
    	return width;
    }
    
    private int getWinHeight() {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
    	DisplayMetrics outMetrics = new DisplayMetrics();  
    	wm.getDefaultDisplay().getMetrics(outMetrics);  
    	int height = outMetrics.heightPixels;
    	return height;
    }

	public Uri getImageURI(String path,File cache) throws Exception {
		String[] md5Pic = AutoUpdate.config.md5Pic;
		String[] split = path.split("/");
		String name = split[split.length - 1];
		// The index is the single character before the first dot, so pic3.png gives 3; a name
		// without a digit there makes parseInt throw.
		String digit = name.charAt(name.indexOf(".") - 1) + "";
		int picIndex = Integer.parseInt(digit);
		File file = new File(cache, name);
		Log.i("test", "==name:"+name+"|index:"+picIndex);
		// A cached file that fails the digest is deleted and null is returned; the next call with
		// the same path downloads it.
		if (file.exists()) {
		    String md5String = MD5Util.getFileMD5String(file);
			Log.i("test", "==md5String:"+md5String);
		    if (md5String.equalsIgnoreCase(md5Pic[picIndex])) {
				return Uri.fromFile(file);
		    } else {
		        file.delete();
		    }
        } else {   
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Only HTTP 200 saves the file, and its digest is not checked before the URI is
			// returned. Any other status falls through to null.
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				try {
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
				} finally {
					// a part left by a failed download is deleted on the next run: its MD5 differs
					is.close();
					fos.close();
					conn.disconnect();
				}
				return Uri.fromFile(file);					
	        }
		}	
		return null;
	}
}
