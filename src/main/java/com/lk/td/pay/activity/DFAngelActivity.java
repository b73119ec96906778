/*
 * Lets the user take or pick a photo, shows a scaled copy, and uploads it with a typed name for
 * the current customer. Tapping the image opens a camera-or-gallery chooser. Both sources return
 * through onActivityResult, which uses isSelectPicture to find the file path, decodes it into
 * imageView and keeps it in bitmap. The upload button encodes bitmap on a worker thread and passes
 * the map to handler h as message 22. On the main thread, uploadPicture then adds custId and the
 * name and posts the request. A successful upload clears the form, so the next upload needs a new
 * picture.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.Urls;
import com.lk.td.pay.tool.Logger;
import com.lk.td.pay.async.AsyncHttpCilentUtil;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DFAngelActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imageView; 
	private CommonTitleBar angel_titlebar;
    /**
     * File Uri of the camera output, set by takePicture; onActivityResult reads its path for
     * camera results and also sends it in the media scan broadcast.
     */
    private Uri imageUri;  
    private String filename,str_photo;
    /**
     * Scaled picture from onActivityResult. Null means nothing has been chosen yet or the last
     * upload succeeded, and upload is refused while it is null.
     */
    private Bitmap bitmap;

	private EditText et_angel_name;
	private TextView restBtn;
	/**
	 * Messages arrive on the thread that created this activity, so uploadPicture and its view
	 * reads run there. Code 22 carries a map that already holds the encoded photo.
	 */
	Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 22){
				params = (HashMap<String, String>) msg.obj;
				uploadPicture();
			}
		}
	};
	/**
	 * Rebuilt for each upload by the worker thread and set on the main thread, so uploadPicture sees only the photo, id and
	 * name of the current attempt.
	 */
	HashMap<String, String> params =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.angel_layout);
		initView();
		initClick();
	}
	
	// 初始化控件
	private void initView() {
		angel_titlebar = (CommonTitleBar) findViewById(R.id.angel_title);
		angel_titlebar.setActName("逗付西施");
		imageView = (ImageView) findViewById(R.id.angel_iv);

		restBtn = angel_titlebar.showTvMore();
		restBtn.setText("活动规则");
		restBtn.setOnClickListener(this);
		
		angel_titlebar.setCanClickDestory(this, true);
		et_angel_name=(EditText) findViewById(R.id.et_angel_name);
	}

	private void initClick() {
		findViewById(R.id.tv_upload).setOnClickListener(this);
		findViewById(R.id.tv_check).setOnClickListener(this);
		imageView.setOnClickListener(this);
	}

	/**
	 * Both picker intents use request code 0, so this flag, set just before each launch, is how
	 * onActivityResult tells a gallery result from a camera result.
	 */
	private boolean isSelectPicture=false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.angel_iv:// 选择图片
			getPicture();
			break;
		case R.id.tv_upload://上传图片
			// Needs a picture and a non-blank name. The encoding runs off the main thread, and the
			// map comes back through h because uploadPicture reads et_angel_name.
			if(bitmap!=null&&et_angel_name.getText().toString().trim().length()!=0){
				new Thread(new Runnable() {	
					@Override
					public void run() {
						HashMap<String, String> map = new HashMap<String, String>();
						str_photo = ScreenUtils.compressBitmapToString(bitmap);
						map.put("dfxsPhoto", str_photo);
						h.sendMessage(h.obtainMessage(22, map));
					}
				}).start();
		    }else ToastUtil.showShortToast("图片为空或者名称为空！");
			break;
		case R.id.tv_check://查看
			startActivity(new Intent(DFAngelActivity.this, DFAngelDetailActivity.class));
			break;
		case R.id.common_title_more:
			createRuleDialog();
			break;
		}
	}
	
	//活动规则
	private void createRuleDialog(){
		// Not cancelable, so back and outside taps do nothing; the image click below is the only
		// way to close it.
		final AlertDialog dialog=new AlertDialog.Builder(DFAngelActivity.this).setCancelable(false).create();
		dialog.show();
		Window window=dialog.getWindow();
		// Called after show so the dialog window exists; this replaces the default dialog layout.
		window.setContentView(R.layout.dialog_angel_rule);
		ImageView imageView=(ImageView) window.findViewById(R.id.imageView_phone);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	//上传图片到服务器
	private void uploadPicture() {
		// The map arrives holding only dfxsPhoto; after these two puts it sends three fields.
		params.put("custId", AppConfig.custId);
		params.put("photoName", et_angel_name.getText().toString().trim());
		Log.i("ding", "商户编号==="+AppConfig.custId);
		
		AsyncHttpCilentUtil.getInstance().post(this,Urls.UPLOADANGEL,params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Logger.json(responseBody);
				try {
					// A missing RSPCOD on a failed response throws JSONException, which lands in
					// the catch below and only prints a stack trace, with no toast.
					BasicResponse r = new BasicResponse(new JSONObject(new String(responseBody))).process();
					JSONObject object = r.getBody();
					if(r.isSuccess())
                    {
                        ToastUtil.showShortToast("图片上传成功");
                        // Resetting bitmap to null forces a new pick before another upload.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bitmap = null;
                                et_angel_name.setText("");
                                et_angel_name.setHint("请输入西施名称...");
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.angel_take_photo));
                            }
                        });
                    }
					else if(object.getString("RSPCOD").equals("000256"))
                        ToastUtil.showShortToast("非vip商户不能上传逗付天使图片");
                    else if(object.getString("RSPCOD").equals("000257"))
                        ToastUtil.showShortToast("每个商户限传5张");
					else
                    	ToastUtil.showShortToast(r.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.showLongToast("网络错误:" + error.getMessage());
			}
			
			// The loading dialog spans the whole request, because onFinish runs after both success
			// and failure.
			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});		
	}

	// 获取图片
	private void getPicture() {
		// The item index drives the switch below: 0 starts the camera, 1 the gallery.
		final String[] strs = { "拍照" , "相册" }; 
		new AlertDialog.Builder(this).setTitle("获取照片").setItems(strs,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					takePicture();
					break;
				case 1:
					selectPicture();
					break;
				}
			}
		}).create().show();
	}

	private void takePicture() {
		isSelectPicture = false;
		// The name has one-second resolution, so two shots in the same second map to the same
		// file; the delete below removes the older one.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(System.currentTimeMillis());
		filename = simpleDateFormat.format(date);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (!path.exists())
			path.mkdirs();
		File outputImage = new File(path, filename + ".jpg");
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			if (outputImage.exists())
				outputImage.delete();
			// An IOException here is only logged, and the camera is still launched with this Uri.
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageUri = Uri.fromFile(outputImage);
		takePhotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		takePhotoIntent.putExtra("orientation", 0);
		// With EXTRA_OUTPUT the camera writes into the file, which is why onActivityResult reads
		// imageUri rather than data for camera results.
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(takePhotoIntent, 0);
	}

	private void selectPicture(){
		isSelectPicture = true;
		Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(selectPhotoIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or shot changes nothing, and any earlier bitmap stays.
		if (resultCode == RESULT_OK) {
			String path = null;
//		从相册图片路径path
			if (isSelectPicture) {
				if (data == null) {
					Toast.makeText(DFAngelActivity.this, "图片没找到", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Uri photoUri = data.getData();
				// Uri 带有 authority 时通过内容查询获取路径
				if (!TextUtils.isEmpty(photoUri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver().query(photoUri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (cursor == null) {
						// 未查询到，或者查询异常
						Toast.makeText(DFAngelActivity.this, "图片没找到",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						// An empty cursor or a missing column leaves path null, which ends in the
						// failure toast below.
						if (cursor.moveToFirst()) {
							int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							if (index >= 0)
								path = cursor.getString(index);
						}
						cursor.close();
					}
				} else {
					// 没有 authority，直接取 Uri 的路径
					path = photoUri.getPath();
				}
			} else {// 调用拍照后的路径
				path = imageUri.getPath();
			}
			Log.e("path", String.valueOf(path));
			// 通知系统，照片被改动了
			Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent2.setData(imageUri);
			this.sendBroadcast(intent2);
			// 加载缩放后的图片
			Bitmap tempValue=path == null ? null : ScreenUtils.decodeScaledFile(path, imageView.getWidth(),imageView.getHeight());
			if (tempValue != null) {
				imageView.setImageBitmap(tempValue);
				imageView.setAdjustViewBounds(true);
				// Together with setAdjustViewBounds, these cap the shown picture at 500 by 600
				// pixels while keeping its aspect ratio.
				imageView.setMaxWidth(500);
				imageView.setMaxHeight(600);
				bitmap = tempValue;	
			} else {
				ToastUtil.showLongToast("图片获取失败,请重试");
			}
		}

	}	
}
