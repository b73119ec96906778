package com.lk.td.pay.fragment;

import android.support.v4.app.Fragment;

import com.lk.td.pay.dialog.LoadingDialog;

/**
 * Fragment基类：a()显示加载框，b()关闭加载框
 */
public class BaseFragment extends Fragment {
	private LoadingDialog loadingDialog;

	public void a() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void b() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
