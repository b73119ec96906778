/*
 * A test screen for a card reader reached over Bluetooth through HaiKeD121PaxMpos: the user picks
 * a device address and one of five test cases, then presses the test button. runSelectedTest opens
 * a progress dialog and starts the chosen reader call, and the inner callback classes close it and
 * report what happened. All output reaches resultView through showResult and appendResult, which
 * post messages to handler. Checking a card can chain further calls: checkCard leads to magProcess
 * or startPBOC, and startPBOC can lead to onlineDataProcess, each with its own callback.
 */
package com.pax.haike.d121.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pax.commonlib.convert.Convert;
import com.pax.haike.R;
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.CheckCardListener;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.DeviceSearchListener;
import com.pax.haike.d121.listener.GetDeviceInfoListener;
import com.pax.haike.d121.listener.MagProcessListener;
import com.pax.haike.d121.listener.PBOCOnlineDataProcessListener;
import com.pax.haike.d121.listener.StartPBOCListener;
import com.pax.haike.d121.mis.Enum.CardType;
import com.pax.haike.d121.mis.MagProcessResult;
import com.pax.haike.d121.mis.MposDeviceInfo;
import com.pax.haike.d121.mis.OnlineDataProcessResult;
import com.pax.haike.d121.mis.PBOCOnlineData;
import com.pax.haike.d121.mis.StartPBOCParam;
import com.pax.haike.d121.mis.StartPBOCResult;
import com.pax.ucswiper.mis.UEnum.UPBOCResultOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {

	/**
	 * The spinner position is used both as an index into this array and as the switch case in
	 * runSelectedTest, so each label's numeric prefix must match the position of its case.
	 */
	private static final String[] testCases = {
			"0-startSearchDev",
			"1-connect",
			"2-closeDevice",
			"3-getDeviceInfo",
			"4-checkCard"
	};
	
	private BluetoothAdapter bluetoothAdapter;
	private ArrayList<BluetoothDevice> scannedDevices;
	private Spinner macSpinner;
	private Button scanButton;
	private String selectedMac;
	private Spinner testCaseSpinner;
	private Button testButton;
	private TextView resultView;
	private ProgressDialog progressDialog;
	private HaiKeD121PaxMpos paxMpos;
	/**
	 * Both request codes are compile-time constants, which lets onActivityResult use them as
	 * switch labels to tell the two startActivityForResult calls apart.
	 */
	private final int requestEnableBt = 1;
	private final int requestDeviceList = 2;
	
	/**
	 * Stays 0, the first entry, until the test case spinner reports a selection.
	 */
	private int selectedTestCase = 0; 
	
	@SuppressLint("SdCardPath")
	private void runSelectedTest(){
		
		showResult("Testing "+testCases[selectedTestCase]);
		// The dialog stays open until a callback dismisses it. Making it cancelable lets the user
		// close it if no callback ever arrives.
		progressDialog=ProgressDialog.show(this, "","Testing...");
		progressDialog.setCancelable(true);
		// Fetched before the switch so the callback classes, which reach the reader through
		// paxMpos, have an instance when they chain further calls.
		paxMpos = HaiKeD121PaxMpos.getInstance(this);
			
		switch(selectedTestCase){
		case 0:
			DeviceSearchCallback dsl=new DeviceSearchCallback();
			paxMpos.startSearchDev(10, dsl);
			break;
		case 1:
			ConnectCallback openListener = new ConnectCallback();
			// Uses whatever address the MAC spinner last put into selectedMac.
			paxMpos.connect(selectedMac, openListener);
			break;
		case 2:
			paxMpos.closeDevice();
			// closeDevice takes no listener, so no callback will close the dialog and it must be
			// dismissed here.
			progressDialog.dismiss();
			break;
		case 3:
			DeviceInfoCallback listener =new DeviceInfoCallback();
			paxMpos.getDeviceInfo(listener);
			break;
		case 4:
			CheckCardCallback checkCardlistener =new CheckCardCallback();
			int timeout=60;
			// Accepts either kind of card. CheckCardCallback then picks the follow-up call from
			// the card type it is given.
			paxMpos.checkCard(CardType.MAGNETIC_IC_CARD,timeout, checkCardlistener);
			break;

		}
		
	}
	
	private void setSelectedTestCase(int index){
		selectedTestCase = index;
	}
	
	/**
	 * what = 0 tells handler to replace the result text. appendResult uses what = 1 to add a line
	 * instead.
	 */
	private void showResult(String result){ 
		Message msg = new Message();
		msg.what = 0;
		Bundle data = new Bundle();
		data.putString("result", result);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	private void appendResult(String result){ 
		Message msg = new Message();
		msg.what = 1;
		Bundle data = new Bundle();
		data.putString("result", result);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = null;
			Bundle data = null;
			switch(msg.what){
			case 0:
				data = msg.getData();
				result = data.getString("result");
				resultView.setText(result);
				break;
			case 1:
				data = msg.getData();
				result = data.getString("result");
				// Each append rebuilds the whole text, so the old text plus a newline is followed
				// by the new line.
				String s=resultView.getText().toString();
				resultView.setText(s+"\n"+result);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		scannedDevices = new ArrayList<BluetoothDevice>();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		macSpinner = (Spinner) findViewById(R.id.spBtMac);
		scanButton = (Button) findViewById(R.id.btScanBtn);	
		scanButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// When Bluetooth is off, the app asks to turn it on first. onActivityResult opens
				// the device list only if that request returns RESULT_OK.
				if(!bluetoothAdapter.isEnabled()) {
					Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(it,requestEnableBt);					
				}else{
					Intent it = new Intent(MainActivity.this, BluetoothDeviceListActivity.class);
					startActivityForResult(it, requestDeviceList);
				}
			}});
		
		testCaseSpinner = (Spinner) findViewById(R.id.spTestCases);
		// Each label goes into a one-key map so SimpleAdapter can bind the "testcase" key to
		// tvTestCase.
		List<HashMap<String,String>> testCasesList= new ArrayList<HashMap<String,String>>();
		for(int i=0 ; i<testCases.length ; i++){
			HashMap<String,String> testCase= new HashMap<String,String>();
			testCase.put("testcase", testCases[i]);
			testCasesList.add(testCase);
		}

		testCaseSpinner.setAdapter(new SimpleAdapter(this, testCasesList,
				R.layout.testcase_item, new String[] { "testcase" },
				new int[] { R.id.tvTestCase }));
		testCaseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setSelectedTestCase(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		testButton = (Button) findViewById(R.id.btTest);
		testButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				runSelectedTest();
			}
		});
		
		resultView = (TextView) findViewById(R.id.tvResult);
	
		// This must be set before refreshMacList runs, which looks it up in the list and otherwise
		// adds an entry for it through getRemoteDevice.
		selectedMac = "00:00:00:00:00:00";
		refreshMacList();
	}
	
	/**
	 * Rebuilds the address spinner with bonded devices first, then scanned devices that are not
	 * bonded, then an entry for selectedMac if none matched. hit records the position to select.
	 * Example: with 2 bonded devices, 1 unbonded scanned device and no match, positions 0 to 2 are
	 * used, the extra entry goes to 3, and hit = 3.
	 */
	private void refreshMacList() {		
		List<HashMap<String,String>> macItems= new ArrayList<HashMap<String,String>>();
		int position = 0, hit = -1;
		Set<BluetoothDevice> btBondedDevs = bluetoothAdapter.getBondedDevices();
		for(BluetoothDevice bondedDev : btBondedDevs){

			HashMap<String,String> macItem= new HashMap<String,String>();
			// Each row is "name\naddress". The spinner listener relies on this layout to read the
			// address back from the row. A device with no name shows as "null".
			macItem.put("macText", bondedDev.getName() + "\n" + bondedDev.getAddress());
			macItems.add(macItem);
			if (bondedDev.getAddress().equals(selectedMac)){
				Log.i("MainActivity", "hit " + position);
				hit = position;
			}
			position++;
		}
		
		for(BluetoothDevice scannedDev : scannedDevices){
			// Bonded devices were already added from getBondedDevices, so skipping them here keeps
			// them from being listed twice.
			if(scannedDev.getBondState() == BluetoothDevice.BOND_BONDED){
				continue;
			}
			HashMap<String,String> macItem= new HashMap<String,String>();
			macItem.put("macText", scannedDev.getName() + "\n" + scannedDev.getAddress());
			macItems.add(macItem);
			if (scannedDev.getAddress().equals(selectedMac)){
				Log.i("MainActivity", "hit " + position);
				hit = position;
			}
			position++;
		}	
		
		if (hit < 0){
			HashMap<String,String> macItem= new HashMap<String,String>();
			// getRemoteDevice throws IllegalArgumentException for a malformed address, so
			// selectedMac must hold a valid address.
			BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(selectedMac);
			macItem.put("macText", dev.getName() + "\n" + dev.getAddress());
			macItems.add(macItem);
			hit = position;
		}

		macSpinner.setAdapter(new SimpleAdapter(this, macItems,
				R.layout.btmac_item, new String[] { "macText" },
				new int[] { R.id.tvBtMac }));
		
		macSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Gets the address from the second line of the displayed row text, not from the
				// adapter data.
				TextView btMacTv = (TextView) view.findViewById(R.id.tvBtMac);
				String[] btInfo = btMacTv.getText().toString().split("\n");
				selectedMac = btInfo[1];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Selecting the row makes the listener above set selectedMac to that row's address.
		macSpinner.setSelection(hit);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case requestDeviceList:
			if(resultCode == RESULT_OK){
				// The scan results replace the previous list instead of being added to it.
				scannedDevices.clear();							
				String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				selectedMac = address;	
				
				ArrayList<String> devices = data.getExtras().getStringArrayList(BluetoothDeviceListActivity.ALL_DEVICE_ADDRESS);
				// Each entry has the same "name\naddress" form, so element 1 is the address given
				// to getRemoteDevice.
				for(String s : devices){
					String [] info = s.split("\n");
					scannedDevices.add(bluetoothAdapter.getRemoteDevice(info[1]));
				}			

				refreshMacList();
			}
			break;
		case requestEnableBt:
			if(resultCode == RESULT_OK){			
				Intent it = new Intent(this, BluetoothDeviceListActivity.class);
				startActivityForResult(it, requestDeviceList);
			}
			break;
		}
	}
	
	/**
	 * Shows a one-line alert whose only button does nothing. Because the alert cannot be
	 * cancelled, the user has to press that button to close it.
	 */
	private void showAlert(String title){
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog ad = builder.create();
		ad.setCancelable(false);
		ad.show();
	}

	class DeviceSearchCallback implements DeviceSearchListener {
		@Override
		public void onDiscoveredOneDevice(String deviceName,String Identifier ) {

			Log.d(">>>", "Name: " + deviceName);
			Log.d(">>>", "identifier: " + Identifier);
			// Each discovered device adds two lines to the results as it arrives. onFinished adds
			// the closing message.
			appendResult("Name: " + deviceName);
			appendResult("identifier: " + Identifier);
			
		}
		@Override
		public void onFinished() {
			Log.d(">>>", "call onFinished");
			// The search ends here, so the progress dialog opened in runSelectedTest is closed
			// here.
			progressDialog.dismiss();
			appendResult("search BT device finished");
			showAlert("蓝牙搜索完成");
		}
	}
	
	
	class ConnectCallback implements ConnectListener{

		@Override
		public void onError(int errcode, String errDesc) {
			Log.d(">>>", "bt open fail: " + errDesc);
			progressDialog.dismiss();
			appendResult("bt open fail: " + errDesc);	
		}

		@Override
		public void onSucc() {
			Log.d(">>>", "bt connect success");	
			progressDialog.dismiss();
			appendResult("bt connect success");
		}
		
	}

	class DeviceInfoCallback implements GetDeviceInfoListener {

		@Override
		public void onError(int errCode, String errDesc) {
			progressDialog.dismiss();
			appendResult("get device infor error:" + errDesc);
		}

		@Override
		public void onSucc(MposDeviceInfo devInfo) {
			progressDialog.dismiss();
			appendResult(
					"appVersion="+ devInfo.getAppVersion()+ 
					"\ncustomerSN="+ devInfo.getCustomerSN()+ 
					"\nmodel="+ devInfo.getModel()+ 
					"\nproductSN="+ devInfo.getProductSN()+ 
					"\nvendor="+ devInfo.getVendor()
					);
		}
	}
	class CheckCardCallback implements CheckCardListener{
		@Override
		public void onError(int errCode, String errDesc) {
			appendResult("check card error:" + errDesc);
			progressDialog.dismiss();
		}

		@Override
		public void onSucc(CardType cardType) {
			// Only a magnetic or IC card leads to a follow-up call. Any other type is just
			// reported.
			appendResult("check card return "+ cardType);		
			
			if (cardType == CardType.MAGNETIC_CARD) {
				Log.i("iii", "CheckCard---磁条卡");
				appendResult("\nmagCard processing...\n");
				MagProcessCallback listener=new MagProcessCallback();
				paxMpos.magProcess(listener);
			} else if (cardType == CardType.IC_CARD) {
				Log.i("iii", "CheckCard---IC卡");
				appendResult("\nIC card processing...");
				// The PBOC start parameters are fixed test values, the same on every run.
				StartPBOCParam param = new StartPBOCParam();
				param.setTransType((byte) 0); // 具体PBOC交易信息见EMV资料
				param.setDateTime("150504163400");// 创建时交易日期时间，决定
													// 9F21 (Transaction Time)和9A
													// (Transaction Date)
				param.setAuthAmount("000000000001");// 授权金额
				param.setOtherAmount("000000000000");// 其它金额
				StartPbocCallback listener=new StartPbocCallback();
				paxMpos.startPBOC(param,listener);
			} 
			// This runs on every path, so the dialog closes as soon as the follow-up call starts,
			// not when it finishes. The follow-up callbacks call dismiss on the same dialog.
			progressDialog.dismiss();
		}
	}

	class StartPbocCallback implements StartPBOCListener{

		@Override
		public void onError(int errCode, String errDesc) {
			appendResult("start pboc error:" + errDesc);
			progressDialog.dismiss();
		}

		@Override
		public void onSucc(StartPBOCResult result) {
			progressDialog.dismiss();
			// The byte-array fields are shown through Convert.bcd2Str, and the other fields are
			// printed as returned.
			appendResult(
					"CardSeq="+ result.getCardSeq()+ 
					"\n Expiry="+ result.getExpiry() + 
					"\nIccData="+ Convert.bcd2Str(result.getIccData())+ 
					"\n Optionl="+ result.getOptionl()+ 
					"\n Pan="+ result.getPan()+
					"\n random = + "+ Convert.bcd2Str(result.getRandom()) + 
					"\n track2length="+ result.getTrack2length()+
					"\nTrack2Cipher=" + Convert.bcd2Str(result.getTrack2Cipher())
					);
			// Only an ONLINE result goes on to onlineDataProcess, with a fixed response code and
			// fixed online data. Any other option ends the flow after the fields above are
			// printed.
			if (result.getOptionl() == UPBOCResultOption.ONLINE) {
				appendResult("\nonline processing...");
				PBOCOnlineData onlineData = new PBOCOnlineData();
				onlineData.setAuthRespCode("00");
				onlineData.setOnlineData("0000".getBytes());
				OnlineDataCallback listener=new OnlineDataCallback();
				paxMpos.onlineDataProcess(onlineData, listener);
			}
		}
		
	}
	
	class OnlineDataCallback implements PBOCOnlineDataProcessListener{

		@Override
		public void onError(int errCode, String errDesc) {
			appendResult("onPBOCOnlineDataProcess error:" + errDesc);
			progressDialog.dismiss();
		}

		@Override
		public void onSucc(OnlineDataProcessResult result) {
			// The ICC data may be null, so it goes to bcd2Str only when it is present. Otherwise a
			// plain success line is printed.
			if (result.getIccData() != null ) {
				appendResult("PBOCOnlineDataProcess return " + Convert.bcd2Str(result.getIccData()));
			} else {
				appendResult("PBOCOnlineDataProcess success - no icc data");
			}
			progressDialog.dismiss();
		}
	}

	class MagProcessCallback implements MagProcessListener {

		@Override
		public void onError(int errCode, String errDesc) {
			progressDialog.dismiss();
			appendResult("magCard process error:" + errDesc);
		}

		@Override
		public void onSucc(MagProcessResult result) {
			progressDialog.dismiss();
			appendResult("pan="+result.getPan());
			
			// The track 2 length and cipher are printed only when cipher data is present. Track 3
			// follows the same rule below.
			if (result.getCipherTrack2() != null) {
				// 读取二磁道明文数据长度
				appendResult("\ntrack2length="+result.getTrack2length());
				// 读取二磁道密文数据
				appendResult("\ncipherTrack2="+ Convert.bcd2Str(result.getCipherTrack2()));
			}
			// 查询三磁道数据
			if (result.getCipherTrack3() != null) {
				// 读取三磁道明文数据长度
				appendResult("\ntrack3length="+result.getTrack3length());
				// 读取三磁道密文数据
				appendResult("\ncipherTrack3="+ Convert.bcd2Str(result.getCipherTrack3()));
			}
			// Unlike the track data, the random value goes to bcd2Str without a null check.
			appendResult(" random =  " + Convert.bcd2Str(result.getRandom()));

			// 查询有效期
			appendResult("expiry="+result.getExpiry());
			appendResult("\nmag card proccess success");	
		}
	}

}
