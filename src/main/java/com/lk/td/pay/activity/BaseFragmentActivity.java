package com.lk.td.pay.activity;

/**
 * 含Fragment界面的基类，与BaseActivity相同
 */
public class BaseFragmentActivity extends BaseActivity {
}
