/*
 * Keeps one lazily made loading dialog per fragment. It never shows it twice, and it skips showing
 * when detached or the host is finishing, since the dialog needs a live window.
 */
package com.lk.td.pay.fragment;

import android.support.v4.app.Fragment;

import com.lk.td.pay.dialog.LoadingDialog;

/**
 * Fragment基类：showLoadingDialog()显示加载框，dismissLoadingDialog()关闭加载框
 */
public class BaseFragment extends Fragment {
	private LoadingDialog loadingDialog;

	public void showLoadingDialog() {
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

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
