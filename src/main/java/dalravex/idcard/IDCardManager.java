/*
 * Holds one shared set of ID card scanning settings and carries a scan session between the calling
 * app and CaptureActivity. setView picks the mode: a non-null view turns on custom mode, where
 * recognizeWithSide takes a ViewEvent; a null view selects the default mode, where it takes an
 * IDCallBack. Each call is ignored in the wrong mode. The pause, continue, stop, flash and photo
 * controls post numbered messages to the handler that CaptureActivity hands over through
 * setmContext, so they do nothing until that activity is bound. The scan page stores an outcome
 * with setResult and setStatus and then calls onCardDectected, which reports it and resets both.
 */
package dalravex.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import dalravex.engine.ViewEvent;
import dalravex.exocrengine.EXIDCardResult;

/**
 * 
 * Title: IDCard -身份证识别产品
 */
public class IDCardManager{

	/**
	 * Tag for the log lines written when recognizeWithSide is called in the wrong mode.
	 */
	private static final String TAG = IDCardManager.class.getSimpleName();

	/**
	 * JVM class initialization creates the single instance the first time getInstance touches this
	 * holder.
	 */
	private static class LazyHolder {
		private static IDCardManager INSTANCE = new IDCardManager();
	}

	/**
	 * The constructor is private, so there is only one instance. Every setting below therefore
	 * stays in place from one scan to the next until it is changed again.
	 */
	private IDCardManager() {
	}

	public static IDCardManager getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	//------------------------------内部参数-----------------------------------//
	
	/**
	 * 暂停识别标志位
	 */
	private boolean Pause = false;
	
	/**
	 * 继续识别方法
	 * @param isFront true 表示识别人像面，false 表示识别国徽面
	 */
	public void continueRecognizeWithSide(boolean isFront){
		// This works only in custom mode. The pause flag is cleared even when no capture page is
		// bound. Message 1004 is posted only when both the handler and the ViewEvent are present.
		if(isCustom){
			Pause = false;
			if(recoHandler != null && viewEvent != null){
				// The side is stored before message 1004 is posted, so isFront() already returns
				// the new side when the capture page handles that message.
				this.isFront = isFront;
				
				viewEvent.refreshScanViewByRecoContnueWithSide(isFront);
				Message msg = recoHandler.obtainMessage(1004);
				recoHandler.sendMessage(msg);
			}
		}
	}

	//--------------------------------------------------------------------------//

	//----------------------------------回调-------------------------------------//
	private Activity activity;
	/**
	 * Set only by the default-mode recognizeWithSide.
	 */
	private IDCallBack callBack;
	/**
	 * Set only by the custom-mode recognizeWithSide. stopRecognize clears it.
	 */
	private ViewEvent viewEvent;
	/**
	 * The capture page's handler, taken in setmContext. While it is null, every control method
	 * that posts a message does nothing.
	 */
	private Handler recoHandler;
	
	/**
	 * 身份证识别回调接口，识别结果通过此接口返回
	 */
	public interface IDCallBack {
		/**
		 * These values match the internal status that onCardDectected switches on: -1 failure, 0
		 * success, 1 cancel, -2 timeout.
		 */
		int CARD_CODE_FAIL = -1;
		int CARD_CODE_SUCCESS = 0;
		int CARD_CODE_CANCEL = 1;
		int CARD_CODE_TIMEOUT = -2;

		/**
		 * @param status 识别状态值
		 * @param card   识别结果
		 */
		void onRecSuccess(int status, EXIDCardResult card);

		/**
		 * @param status     识别状态值
		 * @param standImage 识别失败时的标准卡片图，没有时为 null
		 */
		void onRecFailed(int status, Bitmap standImage);

		/**
		 * @param status 识别状态值
		 */
		void onRecCanceled(int status);

		/**
		 * 相机不可用时回调
		 */
		void onCameraDenied();
	}

	/**
	 * @return 当前activity
	 */
	public Activity getActivity() {
		// Returns the bound activity only in custom mode. In default mode it returns null even
		// when an activity is bound.
		if (isCustom) {
			if (activity != null) {
				return activity;
			}
		}
		return null;
	}
	
	/**
	 * Turns the stored status into one callback. Failure and timeout pass the result's standard
	 * card image when it exists. For example, status -2 with a result holding stdCardIm calls
	 * onRecFailed(-2, image). A status outside the four codes calls nothing.
	 */
	void onCardDectected(){
		if(callBack != null){
			switch(status){
			case -1:
				if(result != null){
					if(result.stdCardIm != null){
						callBack.onRecFailed(IDCallBack.CARD_CODE_FAIL, result.stdCardIm);
					}else{
						callBack.onRecFailed(IDCallBack.CARD_CODE_FAIL, null);
					}
				}else{
					callBack.onRecFailed(IDCallBack.CARD_CODE_FAIL, null);
				}
				
				break;
			case 0:
				callBack.onRecSuccess(IDCallBack.CARD_CODE_SUCCESS, result);
				break;
			case 1:
				callBack.onRecCanceled(IDCallBack.CARD_CODE_CANCEL);
				break;
			case -2:
				if(result != null){
					if(result.stdCardIm != null){
						callBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT, result.stdCardIm);
					}else{
						callBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT, null);
					}
				}else{
					callBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT, null);
				}
				break;
				
			}
		}
		// The reset runs even when there is no callback. Calling this twice without a new
		// setStatus reports a failure with a null image the second time.
		result = null;
		setStatus(-1);
	}
	
	/**
	 * This has no mode check. True passes the current result to the ViewEvent and false passes
	 * null.
	 */
	void onCardDectectedCustom(boolean detected){
		if(viewEvent != null){
			if(detected){
				viewEvent.onCardDetected(result);
			}else{
				viewEvent.onCardDetected(null);
			}
		}
	}
	
	/**
	 * Brightness goes to the ViewEvent only in custom mode.
	 */
	void onLightChanged(float brightness){
		if(isCustom){
			if(viewEvent != null){
				viewEvent.onLightChanged(brightness);
			}
		}
	}
	
	void onRecoErrorWithWrongSide(){
		if(isCustom){
			if(viewEvent != null){
				viewEvent.onRecoErrorWithWrongSide();
			}
		}
	}
	
	void onTimeOut(){
		if(isCustom){
			if(viewEvent != null){
				viewEvent.onTimeOut();
			}
		}
	}
	
	/**
	 * Unlike the other forwarders, back is passed on in either mode.
	 */
	void onBack(){
		if(viewEvent != null){
			viewEvent.onBack();
		}
	}
	
	/**
	 * 绑定识别页并获取其 handler
	 */
	void setmContext(CaptureActivity activity) {
		// Binding a null activity also clears the handler, which turns the control methods back
		// into no-ops.
		this.activity = activity;
		if (activity != null) {
			recoHandler = activity.getmHandler();
		}else{
			recoHandler = null;
		}
	}
	
	/**
	 * Starts as an empty result, but each recognizeWithSide sets it to null before launching.
	 */
	private EXIDCardResult result = new EXIDCardResult();
	private boolean photoRecUseOriginalImg = false;
	/**
	 * A status of -1 is the failure code, so an outcome that never gets set is reported as a
	 * failure.
	 */
	private int status = -1;

	void setResult(EXIDCardResult result) {
		this.result = result;
	}
	
	void setStatus(int status){
		this.status = status;
	}

	public void setPhotoRecUseOriginalImg(boolean photoRecUseOriginalImg) {
		this.photoRecUseOriginalImg = photoRecUseOriginalImg;
	}

	boolean isPhotoRecUseOriginalImg() {
		return photoRecUseOriginalImg;
	}

	//-----------------------------------------------------------------------//

	//----------------------------------------------------------------------//
	/**
	 * 设置开发者包名
	 * @param packageName 包名
	 */
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	/**
	 * 获取当前开发者的package
	 */
	String getPackageName(){
		return packageName;
	}
	//-----------------------------------------------------------------------------//

	//----------------------------------扫描参数-------------------------------------//
	/**
	 * 检查相机能否打开并设置参数
	 */
	private boolean hardwareSupportCheck() {
		// Checks the camera by opening it and writing its own parameters back. If either step
		// throws, the result is false.
		Camera camera = null;
		boolean canUse = false;
		try {
			camera = Camera.open();
			camera.setParameters(camera.getParameters());
			canUse = true;
		} catch (Exception e) {
			canUse = false;
		}
		// A camera that could not be opened is never released. An opened one is always released
		// before returning.
		if (null == camera) {
			return false;
		} else {
			camera.release();
			return canUse;
		}
	}
	
	/**
	 * Time is in milliseconds. useTimeOut stays false until setTimeOut is called, so both values
	 * are read together through getTimeOut and isUseTimeOut.
	 */
	private long timeOut = 10000;
	/**
	 * 设置识别超时时间
	 * @param time 时间值，单位 ms（毫秒）
	 */
	public void setTimeOut(long time){
		useTimeOut = true;
		timeOut = time;
	}
	
	
	/**
	 * 获取超时时间
	 */
	 long getTimeOut(){
		return timeOut;
	}

	/**
	 * 设置是否输出日志，默认输出
	 * @param flag 是否输出日志
	 */
	public void setUseLog(boolean flag){
		this.useLog = flag;
	}
	
	/**
	 * 日志信息是否显示开关
	 */
	boolean isUseLog(){
		return useLog;
	}

	/**
	 * 设置是否开启自动对焦闪光灯
	 * @param flag  默认true - 开启自动对焦闪光灯 ，  false - 关闭自动对焦闪光灯
	 */
	public void setAutoFlash(boolean flag){
		this.autoFlash = flag;
	}
	
	/**
	 * 是否开启自动对焦闪光灯
	 */
	boolean isAutoFlash(){
		return autoFlash;
	}
	//----------------------------------------------------------------------------//

	//---------------------------------扫描模式---------------------------------------//
	/**
	 * 原始图扫描模式：低
	 */
	public static final int ID_IMAGEMODE_LOW = 0;

	/**
	 * 原始图扫描模式：中
	 */
	public static final int ID_IMAGEMODE_MEDIUM = 1;

	/**
	 * 原始图扫描模式：高（默认）
	 */
	public static final int ID_IMAGEMODE_HIGH = 2;


	/**
	 * 设置原始图扫描模式
	 * @param mode
	 */
	public void setScanMode(int mode) {
		// There is no range check. Values other than 0 to 2 are stored as given.
		scanMode = mode;
	}


	/**
	 * @return 原始图扫描模式
	 */
	int getScanMode() {
		return scanMode;
	}

	private int scanMode = ID_IMAGEMODE_HIGH;
	//------------------------------------------------------------------------------//

	//-------------------------------闪光灯管理-------------------------------------//
	/**
	 * 默认true - 开启自动对焦闪光灯 ，  false - 关闭自动对焦闪光灯
	 */
	private boolean autoFlash = true;


	/**
	 * 是否已设置闪光灯图标
	 */
	private boolean hasFlashIcon = false;

	boolean isHasFlashIcon() {
		return hasFlashIcon;
	}

	/**
	 * @return 闪光灯开启图标
	 */
	Bitmap getFlashOnIcon() {
		return flashOnIcon;
	}

	/**
	 * @return 闪光灯关闭图标
	 */
	Bitmap getFlashIcon() {
		return flashIcon;
	}

	/**
	 * 是否开启闪光灯
	 *
	 * @param flag
	 */
	public void setFlash(boolean flag) {
		if (isCustom) {
			if (recoHandler != null) {
				// The flag travels as the message object with code 1007.
				Message msg = recoHandler.obtainMessage(1007, flag);
				recoHandler.sendMessage(msg);
			}
		}
	}


	//------------------------------------------------------------------------------//

	//--------------------------------界面自定义------------------------------------//
	private View mView = null;
	private boolean isCustom = false;

	boolean isCustom() {
		return isCustom;
	}

	/**
	 * @return 终端自定义视图
	 */
	View getView() {
		return mView;
	}

	/**
	 * 自定义扫描视图，传入 null 关闭自定义扫描视图
	 */
	public void setView(View view) {
		// This is the only place the mode changes. It also decides whether the icon setters below
		// have any effect.
		this.mView = view;
		if (mView != null) {
			this.isCustom = true;
		} else {
			this.isCustom = false;
		}
	}
	//----------------------------------------------------------------------------//

	//------------------------------------底图设置------------------------------------//
	private boolean hasPhotoIcon = false;
	private boolean hasBackIcon = false;
	private boolean hasScanLine = false;

	private Bitmap scanLine = null;
	private Bitmap photoIcon = null;
	private Bitmap flashOnIcon = null;
	private Bitmap flashIcon = null;

	boolean isHasPhotoIcon() {
		return hasPhotoIcon;
	}

	boolean isHasScanLine() {
		return hasScanLine;
	}


	Bitmap getScanLine() {
		return scanLine;
	}

	boolean isHasBackIcon() {
		return hasBackIcon;
	}

	/**
	 * 识别页扫描框线段颜色
	 */
	private int scanFrameColor = 0xFF1A6CC7;
	
	/**
	 * 识别页扫描框矩形线段颜色
	 * @param color 例如 0xFF + 6位颜色值
	 */
	public void setScanFrameColor(int color){
		scanFrameColor = color;
	}

	/**
	 * 识别页扫描框矩形线段颜色
	 */
	int getScanFrameColor(){
		// The OR forces the alpha byte to full opacity. For example, 0x001A6CC7 becomes
		// 0xFF1A6CC7.
		return (0xFF000000 | scanFrameColor);
	}


	/**
	 * @param res     资源管理对象
	 * @param resPath 资源路径
	 */
	public void setScanLine(Resources res, int resPath) {
		// Ignored in custom mode, so it must be called before setView. The flag is set only when
		// decoding returns a bitmap, and an exception clears it.
		if (!isCustom) {
			try {
				scanLine = BitmapFactory.decodeResource(res, resPath);
				if (scanLine != null) {
					hasScanLine = true;
				}
			} catch (Exception e) {
				hasScanLine = false;
			}
		}
	}

	/**
	 * @param res     资源管理对象
	 * @param resPath 资源路径
	 */
	public void setPhotoIcon(Resources res, int resPath) {
		// Same rule as setScanLine: ignored in custom mode, and the flag is set only on a decoded
		// bitmap.
		if (!isCustom) {
			try {
				photoIcon = BitmapFactory.decodeResource(res, resPath);
				if (photoIcon != null) {
					hasPhotoIcon = true;
				}
			} catch (Exception e) {
				hasPhotoIcon = false;
			}
		}
	}

	/**
	 * @param res     资源管理对象
	 * @param resPath 资源路径
	 */
	public void setBackIcon(Resources res, int resPath) {
		// Same pattern for the back icon.
		if (!isCustom) {
			try {
				backIcon = BitmapFactory.decodeResource(res, resPath);
				if (backIcon != null) {
					hasBackIcon = true;
				}
			} catch (Exception e) {
				hasBackIcon = false;
			}
		}
	}

	/**
	 * 设置闪光灯图标开关，默认不使用，如果需要使用需设置此项
	 */
	public void setFlashIcon(Resources res, int onIcon, int offIcon) {
		if (!isCustom) {
			try {
				flashOnIcon = BitmapFactory.decodeResource(res, onIcon);
				flashIcon = BitmapFactory.decodeResource(res, offIcon);
				// The flag needs both icons decoded. One missing bitmap leaves it as it was.
				if (flashIcon != null && flashOnIcon != null) {
					hasFlashIcon = true;
				}
			} catch (Exception e) {
				hasFlashIcon = false;
			}
		}
	}
	//----------------------------------------------------------------------------//


	//-----------------------------------数据返回---------------------------------//
	
	private int tipRightColor = 0xFF1A6CC7;
	private int tipErrorColor = 0xFFFF0000;
	/**
	 * Defaults to the portrait side. Both recognizeWithSide overloads and
	 * continueRecognizeWithSide overwrite it.
	 */
	private boolean isFront = true;

	/**
	 * 是否识别人像面 true 人像面， false 国徽面
	 */
	boolean isFront(){
		return isFront;
	}
	
	/**
	 * 扫描框描边正确颜色
	 * @param color
	 */
	public void setTipRightColor(int color){
		tipRightColor = color;
	}
	
	/**
	 * 正确提示文字颜色
	 */
	int getTipRightColor(){
		return tipRightColor;
	}
	
	/**
	 * 扫描框描边错误颜色
	 */
	public void setTipErrorColor(int color){
		tipErrorColor = color;
	}
	
	/**
	 * 错误提示文字颜色
	 */
	int getTipErrorColor(){
		return tipErrorColor;
	}
	
	private int tipTextSize = 24;
	
	/**
	 * 设置提示文字大小
	 */
	public void setTipTextSize(int size){
		this.tipTextSize = size;
	}
	
	
	/**
	 * 提示文字大小
	 */
	int getTipTextSize(){
		return tipTextSize;
	}
	
	/**
	 * Default prompt texts for the right and wrong side. The four setters replace them with no
	 * null check.
	 */
	private String tipFrontRightText = "请将身份证放在屏幕中央，正面朝上";
	private String tipFrontErrorText = "检测到身份证背面，请将正面朝上";
	private String tipBackRightText = "请将身份证放在屏幕中央，背面朝上";
	private String tipBackErrorText = "检测到身份证正面，请将背面朝上";
	/**
	 * 设置正面正确提示文字
	 */
	public void setTipFrontRightText(String text){
		this.tipFrontRightText = text;
	}
	
	/**
	 * 设置正面错误提示文字
	 */
	public void setTipFrontErrorText(String text){
		this.tipFrontErrorText = text;
	}
	
	/**
	 * 设置背面正确提示文字
	 */
	public void setTipBackRightText(String text){
		this.tipBackRightText = text;
	}
	/**
	 * 设置背面错误提示文字
	 */
	public void setTipBackErrorText(String text){
		this.tipBackErrorText = text;
	}
	
	/**
	 * 获取正面正确提示文字
	 */
	String getTipFrontRightText(){
		return tipFrontRightText;
	}
	
	/**
	 * 获取正面错误提示文字
	 */
	String getTipFrontErrorText(){
		return tipFrontErrorText;
	}
	
	/**
	 * 获取背面正确提示文字
	 */
	String getTipBackRightText(){
		return tipBackRightText;
	}
	/**
	 * 获取背面错误提示文字
	 */
	String getTipBackErrorText(){
		return tipBackErrorText;
	}
	
	
	private boolean showPhoto = true;
	private boolean showLogo = true;
	
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}

	public void setShowPhoto(boolean showPhoto) {
		this.showPhoto = showPhoto;
	}
	
	/**
	 * 打开相册识别身份证
	 */
	public void openPhoto(){
		// Posts message 1006, only in custom mode and only while a capture page is bound.
		if(isCustom) {
			if(recoHandler != null) {
				Message msg = recoHandler.obtainMessage(1006);
				recoHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 识别结果回调接口
	 */
	public interface PhotoCallBack{
		void onPhotoRecSuccess(EXIDCardResult card);
		void onPhotoRecFailed(Bitmap bitmap);
	}
	
	/**
	 * 相册图片识别服务
	 * @param bitmap 识别图片
	 * @param back 识别结果回调接口
	 */
	public void recPhoto(Bitmap bitmap, PhotoCallBack back){
		// Recognizes on the caller's thread and works in either mode. A null result reports
		// failure with the same bitmap that was passed in.
		IDPhoto mIdPhoto = new IDPhoto();
		EXIDCardResult result = mIdPhoto.photoRec(bitmap);
		if(result != null){
			back.onPhotoRecSuccess(result);
		}
		else{
			back.onPhotoRecFailed(bitmap);
		}
	}
	
	/**
	 * 暂停当前识别的接口
	 * @param flag 停止视频流标志
	 */
	public void pauseRecognizeWithStopStream(boolean flag){
		// The pause flag is set and the ViewEvent notified even when no handler is bound. Only
		// message 1005, carrying the stop-stream flag, needs the handler.
		if(isCustom && viewEvent != null){
			Pause = true;
			viewEvent.onPauseRecognize();
			if(recoHandler != null){
				Message msg = recoHandler.obtainMessage(1005, flag);
				recoHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 完成识别业务的结束接口
	 */
	public void stopRecognize(){
		// Posts 1002 and then drops the ViewEvent. After that, pause and continue do nothing until
		// the next recognizeWithSide.
		if(isCustom){
			Pause = false;
			if(recoHandler != null){
				Message msg = recoHandler.obtainMessage(1002);
				recoHandler.sendMessage(msg);
				viewEvent = null;
			}
		}
	}
	
	/**
	 * 启动身份证识别
	 * @param context
	 * @param isFront 必传
	 *            true - 识别正面
	 *            false - 识别反面
	 */
	public void recognizeWithSide(ViewEvent viewEvent, Context context, boolean isFront) {
		// Stores the side and clears the old result and status before launching, so nothing from
		// an earlier scan is reported. The side reaches the activity under the extra key "isFont".
		if (isCustom) {
			this.viewEvent = viewEvent;
			this.isFront = isFront;
			result = null;
			this.status = -1;
			if(hardwareSupportCheck()){
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtra("isFont", isFront);
				context.startActivity(intent);
			}else{
				// A failed camera check is reported through the ViewEvent passed to this call, and
				// the scan page is not started.
				viewEvent.onCameraDenied();
			}
		} else {
			Log.d(TAG,"调用自定义视图识别前需调用setView(view)接口设置自定义视图");
		}
	}
	

	/**
	 * 识别处理
	 *
	 * @param callBack
	 * @param context
	 * @param isFront  true 表示识别人像面  false 表示识别国徽面
	 */
	public void recognizeWithSide(IDCallBack callBack, Context context, boolean isFront) {
		// Default-mode counterpart: the outcome later returns through this callBack, by way of
		// onCardDectected.
		if (!isCustom) {
			this.callBack = callBack;
			this.isFront = isFront;
			result = null;
			this.status = -1;
			if(hardwareSupportCheck()){
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtra("isFont", isFront);
				context.startActivity(intent);
			}else{
				callBack.onCameraDenied();
			}
		} else {
			Log.d(TAG,"调用setView(view)接口后，不能调用默认扫描页识别，可以传入空值以关闭自定义扫描页接口");
		}
	}

	//-------------------------------------------------------------------------------//

	//-------------------------------------内部参数-------------------------------------//

	private boolean useLog = true;
	/**
	 * Turned on only by setTimeOut. It is never turned off again.
	 */
	private boolean useTimeOut = false;

	boolean isShowPhoto() {
		return showPhoto;
	}

	boolean isShowLogo() {
		return showLogo;
	}
	private String packageName = null;

	private Bitmap backIcon = null;
	boolean isPause() {
		return Pause;
	}

	Bitmap getPhotoIcon() {
		return photoIcon;
	}

	Bitmap getBackIcon() {
		return backIcon;
	}

	boolean isUseTimeOut() {
		return useTimeOut;
	}
}
