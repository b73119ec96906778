/*
 * Searches for audio-link parameters that let this phone exchange data reliably with an
 * AudioDevice. startAdapte walks every combination of wave thresholds, head/tail one counts and
 * inversion flags, writing each into a PhonePrefer and sending random data through
 * sendAndCheckResult. When one send succeeds, it confirms that combination with successRateTest.
 * The first accepted combination goes into a text report and is serialized to the app's files
 * directory; a run with no accepted combination still produces a report. minVolumeAdapter uses the
 * same send and rate checks to pick a volume, and stop() ends any running loop through the shared
 * volatile testRunning flag.
 */
package com.renveZa.audioDevice;

import android.content.Context;
import android.os.Build;

import com.renveZa.config.PhonePrefer;
import com.renveZa.logs.O;
import com.renveZa.logs.TxtFileSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * 
 * 类名称：AutoMobileParamsAdapter
 * <br>
 * 功能：移动设备参数适配器，通过不断循环测试来达到设备参数自适配
 *
 */
public class AutoMobileParamsAdapter {

	public static AutoMobileParamsAdapter autoMobileParamsAdapter = null;
	private Context context;

	/**自动适配时参数的组合的循环次数*/
	public int curAutoAdapterCounter = 0;
	
	/**测试时当前状态、进度描述*/
	public String testState = null;
	
	/**成功率测试轮次*/
	public int curSuccessRateTestCounter = 0;
	
	/**当前适配的稳定率*/
	public float curSuccessRate = 0;	
	
	/**测试失败后重试并测试的次数*/
	public int tryTimesIfFailed = 2;
	
	public int successRateTryTimes = 10;
	
	/** 波形阈值 */
	int[][] thresholdValuesOfWave = { { 1500, -1500 } };
	
	/** 前后导1的个数 */
	int[][] headAndTailOneNums = { { 50, 50 }, { 100, 100 }, { 300, 300 } };

	/**
	 * Each pair is {converse analysis wave, converse output wave}; with one threshold pair and
	 * three head/tail pairs this gives 1 × 3 × 4 = 12 combinations in startAdapte.
	 */
	boolean[][] wavConverseList = new boolean[][] { { false, true },
			{ false, false }, { true, true }, { true, false }
			};
	int randomInputNum = 64;
	
	/**
	 * Minimum success rate, in percent, that successRateTest needs before it reports a pass.
	 */
	int passRate = 75;
	
	RandomStringGenerator randomStringGenerator = new RandomStringGenerator();
	
	String methodName = "RECTANGULAR_WAVE";

	/**
	 * Checked by every test loop; it is volatile so that a stop() called from another thread ends
	 * the loops at their next check.
	 */
	volatile boolean testRunning = true;
	
	int volumeResult = 0;
	OnDialogListener listener = null; 
	
	/**
	 * 适配状态流程接口类
	 *
	 */
	public interface OnDialogListener {
		/**初始化单次交易成功率测试界面*/
		public void singleSuccessRateTestInit();
		/**结束单次成功率测试*/
		public void singleSuccessRateTestFinished();
		/**更新单次交易成功率参数*/
		public void updateSuccessRateTestParams();
		/**更新适配参数*/
		public void updateNormalTestParams();
	}

	/**
	 * 移动设备参数适配构造方法
	 */
	public AutoMobileParamsAdapter() {
	}

	/**
	 * 获取移动设备参数适配器的单例
	 * @param _context 上下文
	 * @return AutoMobileParamsAdapter
	 */
	public static AutoMobileParamsAdapter getInstance(Context _context) {
		// The context is stored only when the instance is first created; contexts passed on later
		// calls are ignored.
		if (autoMobileParamsAdapter == null) {
			autoMobileParamsAdapter = new AutoMobileParamsAdapter();
			autoMobileParamsAdapter.context = _context;
		}
		return autoMobileParamsAdapter;
	}

	/**
	 * 设置波形
	 * @param methodName String
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	/**
	 * 设置界面监听器
	 * @param listener  OnDialogListener
	 */
	public void setListener(OnDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 开启参数适配
	 * @return boolean  返回适配是否成功
	 */
	public boolean startAdapte(){
		// Counters and the running flag are reset so that a new run starts from the first
		// combination, even after stop().
		curAutoAdapterCounter = 0;
		volumeResult = 0;
		testRunning = true;
		boolean isSuccess = false;
		StringBuilder testProcess = new StringBuilder("测试开始!\n");
		
		AudioVolumeModifier.getDefault().setMediaVolumeToMax();
		
		PhonePrefer phonePrefer =  PhonePrefer.getInstanceOfdefaultParams();
		/*单次交易条件调节*/
		for (int thTime = 0; testRunning == true && thTime < thresholdValuesOfWave.length; thTime++) {
			phonePrefer.minThresholdValueOfTopWave = (short) thresholdValuesOfWave[thTime][0];
			phonePrefer.maxThresholdValueOfBottomWave = (short) thresholdValuesOfWave[thTime][1];
			for (int hatTime = 0; testRunning == true && hatTime < headAndTailOneNums.length; hatTime++) {
				phonePrefer.headOneNumber = headAndTailOneNums[hatTime][0];
				phonePrefer.tailOneNumber = headAndTailOneNums[hatTime][1];
				for (int wcTime = 0; testRunning == true && wcTime < wavConverseList.length; wcTime++) {
					phonePrefer.isNeedConverseAnalasisWave = wavConverseList[wcTime][0];
					phonePrefer.isNeedConverseOutputWave = wavConverseList[wcTime][1];

					// Counts combinations, not retries: with tryTimesIfFailed at 2, the 12
					// combinations allow up to 24 sends, but the counter ends at 12.
					curAutoAdapterCounter += 1;
					if (listener != null) {
						listener.updateNormalTestParams();
					}
					/*单次交易调节, 如果失败则重试, 最多测试 tryTimesIfFailed 次*/
					for (int curTryTimes = 0; testRunning == true
							&& curTryTimes < tryTimesIfFailed; curTryTimes++) {
						// Fresh random data is made for every attempt, so a retry does not resend
						// the same bytes.
						byte[] byteBuff = getRandomBytes(randomInputNum);

						String s = "\n第 " + curAutoAdapterCounter + " 轮测试"
								+ "\n1.是否反置输入波: " + phonePrefer.isNeedConverseAnalasisWave
								+ "\n2.是否反置输出波: " + phonePrefer.isNeedConverseOutputWave
								+ "\n3.前导1数量: " + phonePrefer.headOneNumber
								+ "\n4.后导1数量: " + phonePrefer.tailOneNumber
								+ "\n5.解析算法: " + phonePrefer.analysisAlgorithmId
								+ "\n6.波形1的最小采样点数量:" + phonePrefer.minSampleNumOfWavOne
								+ "\n7.波形0的最小采样点数量:" + phonePrefer.minSampleNumOfWavZero
								+ "\n8.上半波的最小采样阀值:"+ phonePrefer.minThresholdValueOfTopWave
								+"\n9.下半波的最大采样阀值"+ phonePrefer.maxThresholdValueOfBottomWave+"\n";
						testProcess.append(s);

						if (listener != null) {
							listener.singleSuccessRateTestInit();
						}
						/**更新参数并测试*/
						AudioDevice.getInstance().setParams(phonePrefer);
						// Runs right after setParams has applied the current combination, so the
						// result reflects those parameters.
						CompareResult cr = sendAndCheckResult(byteBuff);
						String s2 = "该次测试返回结果:\n" + cr.str + "\n";
						testState = s2;
						testProcess.append(s2);
						O.d2(s + s2);
						// One good exchange is not enough: the combination must also pass
						// successRateTest, by default 10 rounds at 75 percent or more.
						if (cr.returnCode == 0) {
							/** 发送交易解析成功后 需再依成功率判断参数是否OK */
							isSuccess = successRateTest(listener, successRateTryTimes,testProcess, false, 64);
							if (isSuccess)
							{
								/*发送交易与成功率交易都OK*/
								phonePrefer.phoneName = Build.MODEL;
								// The search stops at the first accepted combination: the phone
								// model is recorded, the report is written and the parameters are
								// saved, leaving later combinations untested.
								buildReport(phonePrefer, isSuccess, testProcess.toString(),methodName);
								
								//返回记录测试正确的参数。保存。
								saveAdapterResult(phonePrefer, isSuccess);
								return isSuccess;
							}
						}

						if (listener != null) {
							listener.updateNormalTestParams();
						}
					}
				}
			}
		}
		// Reaching here means no combination was accepted or stop() ended the loops, so isSuccess
		// is false; the report records a failure and saveAdapterResult writes nothing.
		phonePrefer.phoneName = Build.MODEL;
		buildReport(phonePrefer, isSuccess, testProcess.toString(),methodName);
		
		//返回记录测试正确的参数。保存。
		saveAdapterResult(phonePrefer, isSuccess);
		return isSuccess;
	}
	private void saveAdapterResult(PhonePrefer phonePrefer,boolean isSuccess) {
		// 保存成功的 phonePrefer到本地
		if (isSuccess) {
			try {
				O.d2("begin save AdapteResult~");
				FileOutputStream fos;
				
				// Serializes the whole PhonePrefer under a fixed file name, replacing any earlier
				// saved result; an IOException, including a serialization failure, is only
				// printed.
				fos = new FileOutputStream(
						context.getFilesDir().getAbsolutePath() + File.separator + "adapterSuccess");
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(phonePrefer);
				oos.flush();
				oos.close();
				fos.close();
				
				O.d2(" save AdapteResult finsh!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止适配
	 */
	public void stop() {
		AudioDevice audioDevice = AudioDevice.getInstance();
		// The device is closed before the flag is cleared; the running loops stop at their next
		// check of testRunning.
		audioDevice.close();
		testRunning = false;
	}
	/**
	 * 交易成功率测试
	 * @param listener  OnDialogListener
	 * @param tryTimes  int 测试次数
	 * @param testProcess testProcess 测试流程
	 * @param invokedAlone boolean 独立调用
	 * @param testDataNum int 测试字符串长度
	 * @return boolean 测试是否成功
	 */
	public boolean successRateTest(OnDialogListener listener, int tryTimes,
			StringBuilder testProcess,boolean invokedAlone,int testDataNum) {
		curSuccessRateTestCounter = 0;
		curSuccessRate = 0;
		int passTimes = 0;
		int failTimes = 0;
		boolean isSuccess = false;
		// testRunning is reset only for a standalone call, so a nested call from startAdapte or
		// minVolumeAdapter still honors an earlier stop().
		if (invokedAlone) {
			testRunning = true;
		}
		while (testRunning == true && curSuccessRateTestCounter < tryTimes) {
			curSuccessRateTestCounter += 1;
			if (listener != null)
				listener.singleSuccessRateTestInit();
			if (listener != null)
			listener.updateSuccessRateTestParams();
			
			if (testProcess != null) {
				testProcess.append("成功率测试   "
						+ "第" + curSuccessRateTestCounter + "测试," );
			}
			
			if (testDataNum <= 0) {
				testDataNum = 64;
			}
			byte[] t_Data = getRandomBytes(testDataNum);

			CompareResult r = sendAndCheckResult(t_Data);

			String ss = "该次测试返回结果:\n" + r.str + "\n";
			if (testProcess != null) {
				testProcess.append(ss);
			}
			testState = ss;
			
			if (r.returnCode == 0) {
				passTimes += 1;
			} else {
				failTimes += 1;
			}
				
			// Stops early once failures reach half of tryTimes, for example 5 of 10; with tryTimes
			// at 1 the limit 1/2 is 0, so the loop ends after the first attempt whatever its
			// result.
			if (failTimes >= tryTimes/2) {
				O.d2("失败次数:" + failTimes + " 大于总的测试次数的一半:" + tryTimes/2 + " 中止自动测试！");
				break;
			}
			
			/*设置当前通过率*/
			curSuccessRate = passTimes * 100 / curSuccessRateTestCounter;
			
			if (listener != null)
				listener.updateSuccessRateTestParams();
		}

		//计算成功率，未进行任何测试时为0
		curSuccessRate = curSuccessRateTestCounter > 0 ? passTimes * 100 / curSuccessRateTestCounter : 0;
		// curSuccessRate comes from integer division before it becomes a float, so 7 passes in 9
		// rounds gives 77.0, not 77.8; 8 of 10 gives 80.0 and meets the 75 threshold, while 7 of
		// 10 gives 70.0 and fails.
		String strRate = String.format("成功率：%3.1f", curSuccessRate);
		if (testProcess != null) {
			testProcess.append(strRate + "%" + "\n");
		}
		
		O.d2("curSuccessRate:" + curSuccessRate + "passRate:" + passRate);		
		if (curSuccessRate >= passRate)
		{
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 测试出最合适的音量值 
	 * @param pPrefer  PhonePrefer 设备参数类
	 * @param listener  OnDialogListener 界面监听器
	 * @param testProcess  StringBuilder 测试过程描述
	 * @param successRateTestTimes int 
	 * @param invokedAlone boolean 是否独立测试
	 * @return int 适配得到的音量值，未通过时为0
	 */
	public int minVolumeAdapter(PhonePrefer pPrefer,OnDialogListener listener,StringBuilder testProcess,int successRateTestTimes,boolean invokedAlone) {
		// Volumes 6 through 15 are tried in rising order, so the result is the lowest volume whose
		// single send and rate test both pass, or 0 when none does.
		int minVolume = 6; 
		int maxVolume = 15;
		int result = 0;
		AudioVolumeModifier volumeSetting = AudioVolumeModifier.getDefault();
		curAutoAdapterCounter = 0;
		if(invokedAlone)
			testRunning = true;
		/*遍历所有音量值*/
		for (int volume = minVolume; (testRunning == true) && volume <= maxVolume;volume++) {
			curAutoAdapterCounter += 1;
			if (listener != null) {
				listener.updateNormalTestParams();
			}
			volumeSetting.setRandomVolume(volume);

			if(listener != null)
				listener.singleSuccessRateTestInit();
			
			CompareResult r = sendAndCheckResult(getRandomBytes(64));
			testState = r.str;
			
			if(listener != null)
				listener.updateNormalTestParams();
			
			if (r.returnCode == 0) {
				/*1次声音测试成功,则进行多次测试*/
				boolean isPass = successRateTest(listener,successRateTestTimes,null,false,64);
				if (isPass) {
					result = volume;
					break;
				}
			}
			testState = "成功率测试未能通过！";
			if(listener != null)
				listener.updateNormalTestParams();
		}
		if (testProcess != null) {
			testProcess.append("最终得到的音量适配值为:" + result + "\n");
		}
		
		// The result is stored in the given PhonePrefer, including 0 when no volume passed.
		pPrefer.setMinVoiceVolume(result);
		return result;
	}

	/**
	 * 输出音量适配测试结果
	 * @param pp PhonePrefer 音量参数
	 * @param mobileName String 手机类型
	 * @return String 返回音量适配测试结果
	 */
	public static String outputPreference(PhonePrefer pp,String mobileName) {
		// Builds one line of source text, put(name, new PhonePrefer(...)), from the tested values.
		// The long constructor form is used only when a threshold differs from the 1500/-1500
		// defaults or a min volume is set; thresholds of 1500 and -1500 with volume 0 give the
		// short form, which ends right after the wave type.
		boolean isOutputALL = false;
	
		String strMaxThresholdValueOfBottomWave = "PhonePrefer.defaultMaxThresholdValueOfBottomWave";
		if (pp.maxThresholdValueOfBottomWave != -1500) {
			isOutputALL = true;
			strMaxThresholdValueOfBottomWave = "(short)" + pp.maxThresholdValueOfBottomWave;
		}
		
		if (pp.getMinVoiceVolume() != 0) {
			isOutputALL = true;
		}
		String strMinThresholdValueOfTopWave = "PhonePrefer.defaultMinThresholdValueOfTopWave";
		if (pp.minThresholdValueOfTopWave != 1500) {
			isOutputALL = true;
			strMinThresholdValueOfTopWave = "(short)" + pp.minThresholdValueOfTopWave;
		}
		
		String headStr = "put(\""+mobileName+"\",new PhonePrefer(\""+mobileName+"\",PhoneBrand.,null"
		+","+pp.isNeedConverseAnalasisWave+","+pp.isNeedConverseOutputWave+","+pp.headOneNumber+","+pp.tailOneNumber
		+","+"PhonePrefer.RECTANGULAR_WAVE";	
		
		String tailStr = "));";
		String returnStr = "";
		if (isOutputALL) {
			String middleStr = ",PhonePrefer.SINE_WAVE_TYPE" +","+ 
				"PhonePrefer.defaultInputHeadOneNumber "+","+
				"PhonePrefer.defaultInputTailOneNumber "+","+
				"PhonePrefer.defaultminSampleNumOfWavOne"+","+
				"PhonePrefer.defaultminSampleNumOfWavZero"+","+
				strMinThresholdValueOfTopWave+","+			
				strMaxThresholdValueOfBottomWave+","+				
				pp.getMinVoiceVolume() +","+
				"PhonePrefer.defaultSupportWave "+", "+		
				"PhonePrefer.defaultRecordPosition "+", "+			
				"false";		
			returnStr = headStr+middleStr+tailStr;
		}
		else {
		    returnStr = headStr+tailStr;
		}
		O.d1(returnStr);
		return returnStr;
	}

	/**
	 * 生成测试字节并进行验证
	 * @param byteBuffer byte[]
	 * @return CompareResult
	 */
	private CompareResult sendAndCheckResult(byte[] byteBuffer) {
		CompareResult cr = null;
		AudioDevice audioDevice = AudioDevice.getInstance();
		ReadResult r;
		
		String end;
		r = audioDevice.send(byteBuffer);
		if (r!= null){
		// A flag of 0 with data is checked against the sent buffer by Utils.compare. Flags -5 and
		// -8 add a hint about audio record and track initialization. Any other flag, or a null
		// result, gives return code -1.
		end = "返回码: " + r.flag;
		if (r.flag == 0 && r.data != null){
			cr = Utils.compare(byteBuffer, r.data,r.consumeTime);
		}
		else if (r.flag == -5 || r.flag == -8)
		{
			end += " \n AUDIO_RECORD AUDIO_TRACK 没有初始化，有可能是手机管家屏蔽了权限,尤其是联想的乐安全";
			cr = new CompareResult(-1, end);
		}
		else {
			cr = new CompareResult(-1, end);
		}}
		else {
			end = "返回结果为空";
			cr = new CompareResult(-1, end);
		}
		O.d1("解析结果为:" + cr.returnCode + " " + cr.str);
		// The shared AudioDevice is closed after every exchange, whatever the outcome.
		audioDevice.close();
		return cr;
	}

	/**
	 * 生成测试报告
	 * @param pPrefer  PhonePrefer
	 * @param isSuccess  boolean 是否测试成功
	 * @param process  String 手机测试流程
	 * @param methodName  String 
	 */
	private void buildReport(PhonePrefer pPrefer,boolean isSuccess,String process,String methodName) {
		// The report holds the conclusion, the full process log and the test time; on success it
		// also adds the outputPreference line for this phone model.
		TxtFileSaver s = new TxtFileSaver();
		String mobileName = Build.MODEL;
		s.kingOrder = true;
		String title = "Test Report of "+ mobileName +" ";
		s.create(title);
		s.save("《 "+ title+" 》\n");
		s.save("=====================================\n");
		String a = "测试结论： ";
		if (isSuccess) {
			a += "成功!\n\n";
		} else {
			a += "失败(┬＿┬)\n\n";
		}
		s.save(a+"\n");
		/*流程*/
		s.save("测试过程记录:\n");
		s.save(process + "\n");
		s.save("测试时间"+Time.getTime()+"\n");
		/*输出核心适配参数 如果成功则输出 */
		if (isSuccess) {
			s.save("核心适配参数得到:");
			s.save(AutoMobileParamsAdapter.outputPreference(pPrefer, mobileName));
		}

		s.close();

	}
	
	/**
	 * 获取随机字节数
	 * @param num int生成字节数 
	 * @return byte[] 返回随机输出的字节
	 */
	private byte[] getRandomBytes(int num) {
		byte[] byteBuffer = null;
		boolean t = true;
		
		// Repeats until a random string is generated and parsed as hex without an exception,
		// logging each failure.
		while (t) {
			try {
				String  randomText = randomStringGenerator.getRandom(num);
				byteBuffer = Utils.parseHexBytesFromHexString(randomText);
				t=false;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				O.d1("发送的数据输入有误，请检查，哥们!");
			}
		}	
		return byteBuffer;
	}
	

}
