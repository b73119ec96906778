/*
 * Shows the photos the current customer has uploaded, as a grid of names and images. onCreate
 * posts a request keyed by custId. onSuccess turns each imgList entry into an AngelDetailBean with
 * a name and a full URL in detailS. onFinish then attaches DFAngelAdapter over detailS and starts
 * one LoadImageTask per bean. Each task takes its bitmap from the shared BitmapCache or from
 * ImageDownloader, stores it on its bean and refreshes the adapter, so images appear one by one.
 */
package com.lk.td.pay.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.GridView;

import com.lk.td.pay.adapter.DFAngelAdapter;
import com.lk.td.pay.beans.AngelDetailBean;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.Urls;
import com.lk.td.pay.tool.Logger;
import com.lk.td.pay.async.AsyncHttpCilentUtil;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.ImageDownloader;
import com.lk.td.pay.utils.BitmapCache;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class DFAngelDetailActivity extends BaseActivity{
	
	private GridView gridView;
	private DFAngelAdapter adapter;
	/**
	 * Static and set in initView; LoadImageTask reads it from background threads.
	 */
	public static BitmapCache imageLoader;
	/**
	 * Holds only entries whose path is non-empty.
	 */
	private ArrayList<String>imgs=new ArrayList<>();
	private ArrayList<Bitmap> beans=new ArrayList<>();
	private AngelDetailBean angelDetailBean;

	/**
	 * The adapter's data, filled in the order of the server's list.
	 */
	private ArrayList<AngelDetailBean>detailS=new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.angel_detail_layout);
		// This only starts the request; gridView, which onFinish needs, is assigned by initView
		// right after.
		getAngelUrl();
		initView();
	}
	
//	获取逗付美女图片url
	private void getAngelUrl(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custId", AppConfig.custId);
		AsyncHttpCilentUtil.getInstance().post(this,Urls.GETANGELPHOTO,params,new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Logger.json(responseBody);
				try {
					BasicResponse json = new BasicResponse(new org.json.JSONObject(new String(responseBody))).process();
					// Only code 000000 is handled; any other code shows nothing and leaves the
					// grid empty.
					if(json.getBody().getString("RSPCOD").equals("000000")){
						JSONArray array=json.getBody().optJSONArray("imgList");
						String temp=null;
						String name=null;
						for(int i=0;i<array.length();i++){
							temp=array.getJSONObject(i).optString("appimgPath");
							name=array.getJSONObject(i).optString("photoName");
							Log.i("ding","name++>>>"+name);

							angelDetailBean=new AngelDetailBean();
							angelDetailBean.setName(name);
							// Every entry gets a bean, even one with an empty path, so names show
							// without images.
							angelDetailBean.setImgurl("http://203.0.113.10:8080/mpcctp/"+temp);

							detailS.add(angelDetailBean);

							if(!TextUtils.isEmpty(temp)){
								imgs.add("http://203.0.113.10:8080/mpcctp/"+temp);
							}
						}
						if(array.length()==0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.showShortToast("上传后可查看！");
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				
			}
			
			 // Runs after both success and failure, so a failed request still attaches an empty
			 // grid.
			 @Override    
		        public void onFinish() {     
		            super.onFinish();  
					for(int i=0;i<detailS.size();i++){
						AngelDetailBean bean=detailS.get(i);
						// Tasks finish in any order, and each updates only its own bean.
						new LoadImageTask(bean).execute(bean.getImgurl());
					}
					// The adapter is created once; later calls reattach the same instance.
					if(adapter==null){
						adapter = new DFAngelAdapter(DFAngelDetailActivity.this, detailS);
						gridView.setAdapter(adapter);
					}else{
						gridView.setAdapter(adapter);
					}
		        }
		});
	}
	
	
	private void initView(){
		imageLoader = BitmapCache.getInstance();

		CommonTitleBar actionBar=(CommonTitleBar) findViewById(R.id.detail_title);
		actionBar.setActName("上传记录");
		actionBar.setCanClickDestory(this,true);
		
		gridView=(GridView) findViewById(R.id.angel_detail_gridview);
	}

	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String mImageUrl;
		private AngelDetailBean bean;

		public LoadImageTask(AngelDetailBean bean) {
			this.bean = bean;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mImageUrl = params[0];
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(mImageUrl)) {
				// Memory cache first, then ImageDownloader. An empty URL or a failed load returns null.
				bitmap = imageLoader.getBitmap(mImageUrl);
				// A miss in memory falls through to ImageDownloader, which is passed the cache.
				if (bitmap == null)
					bitmap = ImageDownloader.loadCachedBitmap(imageLoader, mImageUrl);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed load leaves the bean without a bitmap; each success redraws the whole grid.
			if (bitmap != null) {
				bean.setImgBitmap(bitmap);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
