/*
 * Lets the user pick a POS device type from a ViewPager of images, with one dot indicator per page
 * and a title that follows the page. Tapping an image maps the page index to a device type code
 * and checks that type against the deviceList extra. A type missing from the list starts
 * BindDeviceManager's bind screen. A listed type is saved as the "merchent_type" preference. The
 * page finishes in both cases. posNames and posImages are parallel arrays of six entries each.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.utils.ImagePagerAdapter;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

	private ViewPager viewPager; // 定义ViewPager对象
	private List<ImageView> pageViews; // 定义图片存放在集合中
	private ImageView[] pointViews;
	/**
	 * Built when the class loads from MApplication.instance, which must already be set. The same
	 * index selects the name here and the image in posImages.
	 */
	public static String[] posNames = new String[]{MApplication.instance.getString(R.string.pos_tianyu_bluetooth), MApplication.instance.getString(R.string.pos_mofang_bluetooth), MApplication.instance.getString(R.string.pos_zhongci), MApplication.instance.getString(R.string.pos_zxb_bluetooth), MApplication.instance.getString(R.string.pos_baifu_bluetooth), MApplication.instance.getString(R.string.pos_donglian)};
	public static int[] posImages = new int[]{R.drawable.pos_bluetooth_ty, R.drawable.pos_mofang, R.drawable.pos_zhongci, R.drawable.pos_bluetooth_zxb, R.drawable.pos_bluetooth_baifu, R.drawable.pos_bluetooth_donglian};
	private TextView pageTitle;
	private LinearLayout pointsLayout;
	private ArrayList<String> deviceList = new ArrayList<>();
	int currentPage;

	/**
	 * The index is reduced modulo the page count, so index 7 with six pages highlights dot 1.
	 */
	private void highlightPoint(int index) {
		for (int i = 0; i < pageViews.size(); i++) {
			if (i == (index % pageViews.size())) {
				pointViews[i]
						.setBackgroundResource(R.drawable.device_select_on);
			} else {
				pointViews[i]
						.setBackgroundResource(R.drawable.device_select_off);
			}
		}
	}

	/**
	 * The type string for the code is looked up twice, once for the membership test and once for
	 * the stored preference.
	 */
	private void selectDevice(int deviceType) {
		if (!deviceList
				.contains(BindDeviceManager.getDeviceType(currentActivity, deviceType))) {
			startActivity(BindDeviceManager.createBindIntent(currentActivity,
					deviceType));
			finish();

		} else {
			MApplication.preferences.putString("merchent_type", BindDeviceManager
					.getDeviceType(currentActivity, deviceType));
			ToastUtil.showShortToastOnUi(this, getString(R.string.setting_success));
			finish();
		}
	}

	private void initPointIndicators() {
		pageViews = new ArrayList<ImageView>();
		// Sized from posNames while the loop runs over posImages. The two arrays have the same
		// length, so each dot slot gets filled.
		pointViews = new ImageView[posNames.length];
		for (int i = 0; i < posImages.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setImageResource(posImages[i]);
			// A final copy of the loop index lets each click listener report its own page.
			final int page = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeviceTypeChosen(page);
				}
			});
			pageViews.add(imageView);
			ImageView pointView = new ImageView(this);
			// Each dot is 10 by 10 pixels with 5-pixel side margins, and only the first one starts
			// highlighted.
			pointView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			pointViews[i] = pointView;
			if (i == 0) { // 默认选中第一张图片
				pointViews[i].setBackgroundDrawable(getResources().getDrawable(
						R.drawable.device_select_on));
			} else {
				pointViews[i].setBackgroundDrawable(getResources().getDrawable(
						R.drawable.device_select_off));
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			pointsLayout.addView(pointView, layoutParams);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	// 覆写该方法实现轮播效果的监听
	public void onPageSelected(int arg0) {
		// The title comes from posNames at the same wrapped index used for the dots.
		pageTitle.setText(posNames[(arg0 % pageViews.size())]);
		highlightPoint(arg0);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/**
	 * 选择POS机类型
	 * 
	 * @param posType 选项下标
	 */
	public void onDeviceTypeChosen(int posType) {

		if (deviceList != null) {
			// The page index is mapped to the type code passed to selectDevice. For example,
			// tapping the first page selects type 3, and an index with no case does nothing.
			switch (posType) {
				case 0:
					selectDevice(3);
					break;
				case 1:
					selectDevice(10);
					break;
				case 2:
					selectDevice(9);
					break;
				case 3:
					selectDevice(1);
					break;
				case 4:
					selectDevice(7);
					break;
				case 5:
					selectDevice(5);
					break;
				case 6:
					selectDevice(5);
					break;
				case 7:
					selectDevice(13);
					break;
				case 8:
					selectDevice(14);
					break;
				default:
					break;
			}

		} else {

			ToastUtil.showLongToast(getString(R.string.pos_list_mistake));
		}

	}

	public void initViews() {

		((CommonTitleBar)findViewById(R.id.commonTitleBar1)).bindActivity(this, true).setTitle(getString(R.string.set_pos));

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pageTitle = (TextView) findViewById(R.id.image1);
		pointsLayout = (LinearLayout) findViewById(R.id.ll_points);

		initPointIndicators();

		ImagePagerAdapter adapter = new ImagePagerAdapter(pageViews, this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);

		currentPage = 0;
		viewPager.setCurrentItem(currentPage);

		// If the extra is missing, the empty list stays in place. Every choice then goes to the
		// bind screen instead of being saved.
		ArrayList<String> list = getIntent().getStringArrayListExtra("deviceList");
		if (list != null)
			deviceList = list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_select);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
