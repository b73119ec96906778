/*
 * Drives a card reader attached through the headset jack. It tracks plug state from system
 * broadcasts, opens the audio device and runs one command exchange at a time. getCSwiper checks
 * the plug and busy flags, sets a random volume, and may block until audio auto-adaptation
 * finishes before calling beginCSwiper. beginCSwiper starts a SendThread that appends a CRC16 to
 * the hex command, tries up to three times and checks the reply CRC, while the caller waits up to
 * the timeout for its notify. The volatile flags and the shared result field carry state between
 * these threads, and setListener must run before plug events or volume setting work.
 */
package com.zenmeza.xswipe.dfh.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cn.com.fmsh.util.FM_Bytes;

import com.renveZa.audioDevice.AdapterListener;
import com.renveZa.audioDevice.AudioDevice;
import com.renveZa.audioDevice.AudioVolumeModifier;
import com.renveZa.audioDevice.ReadResult;
import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePreferManager;
import com.zenmeza.xswipe.dfh.utils.CRC16;
import com.zenmeza.xswipe.dfh.utils.L;
import com.zenmeza.xswipe.dfh.utils.Lw;
import com.zenmeza.xswipe.dfh.utils.Utils;

public class AudioController {
	private AudioDevice XAudio; // 单例化设置
	private PhonePrefer mPhonePrefer; // 手机参数
	/**
	 * Created in setListener and cleared in CancelListener; while it is null, getCSwiper refuses
	 * with AUDIO_VOLUME_LIMITED.
	 */
	private AudioVolumeModifier mAudioVolumeModifier;
	private SendThread mSendThread = null; // 数据交互线程
	private Context mContext;
	private volatile boolean isPlugin = false; // 用于表示插拔状态，默认拔出
	private volatile boolean isRunning = false; // 用于设备的状态监测
	private volatile boolean isTIMEOUT = true; // 判断是否超时。默认是超时
	private SendListener mSendListener;
	/**
	 * Written by SendThread through getOrder and read by beginCSwiper after the join.
	 */
	private ReadResult result; // 用于接收返回的受理结果

	/**
	 * Applies timeouts and preset 2 params, then installs an adapter listener whose finish
	 * callback applies adapted params and wakes a getCSwiper thread waiting on lock.
	 */
	public AudioController(Context context) {
		L.e("初始化");
		XAudio = AudioDevice.getInstance(context);
		XAudio.setSyncTimeout(4000, 6000);
		mPhonePrefer = PhonePreferManager
				.getPhonePrefer(2);
		XAudio.setParams(mPhonePrefer);
		XAudio.setAdapterListener(new AdapterListener() {

			@Override
			public void onStartAdapte() {
				setEvent(8649, null);
			}

			@Override
			public void onAdapteFinsh(boolean result) {
				// Adapted params are applied before the notify, so the woken thread reopens with
				// them in place.
				PhonePrefer p = XAudio.readAdapterResult();
				if (p != null) {
					XAudio.setParams(p); // 适配成功后,更新参数到操作对象
				}
				// notify wakes only one thread waiting on lock.
				synchronized (lock) {
					lock.notify();
				}
				setEvent(8650, result);
			}
		});

	}

	/**
	 * Static, so waits and notifies from every controller instance meet on this one object.
	 */
	private static Object lock = new Object(); // 用于实现同步的锁

    private Event mEvent;
    /**
     * BECOMING_NOISY and HEADSET_PLUG with state 0 both count as unplug, and state 1 counts as
     * plug-in; a plug intent without a state extra is ignored.
     */
    private BroadcastReceiver mHeadsetListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                setPlugout();
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        setPlugout();
                    } else if (intent.getIntExtra("state", 0) == 1) {
						setPlugin();
                    }
                }
            }
        }
    };

    /**
     * Returns false for a null context or if registration throws. An earlier receiver is removed
     * first, so switching contexts does not leave it registered. The context, Event and volume
     * modifier are replaced even when registration fails.
     */
    public boolean setListener(Context mContexts, Event mEvents) {
        boolean isReceiver = false;
        if (mContexts == null) {
            return isReceiver;
        }
        if (this.mContext != null) { // 防止重复注销广播
            try {
                this.mContext.unregisterReceiver(this.mHeadsetListener);
            } catch (Exception e) {
                L.e("音频注销广播崩溃");
            }
        }
        this.mContext = mContexts;
        this.mAudioVolumeModifier = new AudioVolumeModifier(mContexts);
        this.mEvent = mEvents;
        try {
            IntentFilter mAudioMonitorFilter = new IntentFilter();
            mAudioMonitorFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mAudioMonitorFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mAudioMonitorFilter.setPriority(1000);
            this.mContext.registerReceiver(mHeadsetListener, mAudioMonitorFilter);
            isReceiver = true;
            L.e("监听广播");
        } catch (Exception e) {
            L.e("音频注册广播异常！");
        }
        return isReceiver;
    }

    private void CancelListener() {
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mHeadsetListener);
            } catch (Exception e) {
                L.e("音频注销广播异常！");
            }
        }
        mAudioVolumeModifier = null;
        mContext = null;
    }

    /**
     * Raises event 8640 only on a change from unplugged, so repeated plug broadcasts give one
     * event.
     */
    private void setPlugin() {
        if (!isPlugin) {
            isPlugin = true;
            setEvent(8640, isPlugin);
        }
    }

    /**
     * On unplug, stops any running exchange and closes the device before clearing the flags and
     * raising event 8641.
     */
    private void setPlugout() {
        if (isPlugin) {
            closeCswiper(true);
            isRunning = false;
            isPlugin = false;
            setEvent(8641, isPlugin);

        }
    }

    public void setDebugMode(boolean debug) {
        XAudio.setLogcat(debug, debug);
    }

    /**
     * Opens only while plugged in; any nonzero return from open counts as failure.
     */
    public boolean openCswiper() {
        return isPlugin && XAudio.open() == 0;
    }
	public boolean getPlugIn() {
		return isPlugin;
	}

    /**
     * Interrupts a live SendThread and drops it. Only with isInterrupt true does it also clear
     * isRunning and close the device. beginCSwiper passes false so that isRunning still shows
     * whether a cancel happened.
     */
    public void closeCswiper(boolean isInterrupt) {
        if (mSendThread != null) {
            if (mSendThread.isAlive()) {
                mSendThread.interrupt();
            }
            mSendThread = null;
        }
        if (isInterrupt) {
            isRunning = false;
            L.e("开始取消");
            XAudio.close(); // 取消
			L.e("取消完毕");
        }
    }

    /**
     * The volume is restored before CancelListener nulls the modifier. XAudio becomes null, so
     * later calls that touch it would throw.
     */
    public void Destroy() {
        if (mAudioVolumeModifier != null) {
            mAudioVolumeModifier.recoverToPreviousVolume();
        }
        CancelListener();
        mPhonePrefer = null;
        XAudio = null;
    }

    /**
     * Returns either the reply bytes or an error code encoded by Utils.IntToHex. isRunning serves
     * as the busy flag: it is set here and cleared on each early failure or at the end of
     * beginCSwiper.
     */
    public byte[] getCSwiper(String command, int timeout) {
        byte[] bs;
		L.d("进来了！");
		if (!isPlugin) { //判断设备是否连接
            bs = Utils.IntToHex(ErrorCode.NOT_OPEN_DEVICE);// 设备未连接
		} else if (isRunning) {//判断设备是否繁忙
            bs = Utils.IntToHex(ErrorCode.SYSTEM_BUSY); //系统繁忙
		} else {
			int temp;
			isRunning = true; //设备就绪，开始尝试进行操作
			if (!openCswiper()) { //打开设备
				isRunning = false;
                bs = Utils.IntToHex(ErrorCode.NOT_OPEN_DEVICE);
			} else if (mAudioVolumeModifier != null) {
				temp = mAudioVolumeModifier.setRandomVolume(mPhonePrefer
                                .getMinVoiceVolume());
				if (temp != 0) {
					isRunning = false;
					// A nonzero volume result is shifted by Hbyte; for example, 3 becomes 0x1E03 =
					// 7683.
					bs = Utils.IntToHex(temp + ErrorCode.Hbyte);
				}else {
					boolean support = PhonePreferManager.isSupport(2);
					// Because of the negation, adaptation is considered only when an adapter
					// listener is set and preset 2 is not supported.
					if (!(XAudio.getAdapterListener() == null | support)) { // 表示没有进行调整过录音和播放的音频参数
						PhonePrefer pre = XAudio.readAdapterResult();
						if (pre != null) {
							XAudio.setParams(pre);
						} else {
							// With no stored adapter result, starts auto-adaptation and blocks on
							// lock until onAdapteFinsh notifies; an interrupt is only printed and
							// execution falls through.
							synchronized (lock) {
								try {
									L.d("需要适配！");
									XAudio.startAutoAdapte();
									lock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The return of this second open is not checked; beginCSwiper runs
							// either way.
							XAudio.open(); //double check
						}
					}
                    bs = beginCSwiper(command, timeout);
				}
			} else {
                // Reached when setListener never ran or CancelListener has cleared the modifier.
                bs = Utils.IntToHex(ErrorCode.AUDIO_VOLUME_LIMITED);
			}
		}
		return bs;
	}

	// 刷卡检测
	public byte[] beginCSwiper(String command, int timeout) {
		byte[] result;
		try {
			L.v("beginCSwiper~ command->"+command+",timeout->"+timeout);
			// The worker is handed the caller thread as its monitor. Starting it while holding
			// that monitor means the worker's notify cannot run until wait has released it.
			mSendThread = new SendThread(Thread.currentThread(), command);
			SendThread sender = mSendThread;
			// Reset before each start; only the worker clears it, just before notifying, so a true
			// value after the wait means the time ran out.
			isTIMEOUT = true;
			synchronized (Thread.currentThread()) {
				sender.start();
				// timeout is in seconds, so 5 waits 5000 ms; a timeout of 0 gives wait(0), which
				// waits until notified with no limit.
				Thread.currentThread().wait(timeout * 1000); // 等待结果
			}
			// Read before closing and joining, because the interrupted worker still clears the
			// flag on its way out.
			boolean timedOut = isTIMEOUT;
			// Interrupts the worker without closing the device or clearing isRunning; join then
			// waits until it has finished writing result.
			closeCswiper(false); // 不改变状态
			sender.join();
			if (timedOut) {
				result = Utils.IntToHex(ErrorCode.Common_TIMEOUT); // 超时
			} else {
				// isRunning false here means setPlugout or closeCswiper(true) cancelled the
				// exchange in the meantime.
				if (isRunning) {
					if (this.result != null) {
						if (this.result.flag != ErrorCode.SUCCESS) {
							result = Utils.IntToHex(this.result.flag);
						} else {
							// On success, the raw reply is returned with its two CRC bytes
							// included.
							result = this.result.data;
						}
					} else {
						result = Utils.IntToHex(ErrorCode.RECV_DATA_ERROR);
					}
				} else {
					result = Utils.IntToHex(ErrorCode.Common_Interrupt);
				}
			}
			isRunning = false;
			Lw.WriteLog(mContext, "最终结果：" + FM_Bytes.bytesToInt(result));
		} catch (Exception e) {
			// Any exception, including an interrupt of the waiting caller, stops the worker,
			// clears the busy flag and yields UNKNOW_ERROR.
			closeCswiper(false);
			isRunning = false;
			e.printStackTrace();
			Lw.WriteLog(mContext, "最终结果：发送异常！");
			result = Utils.IntToHex(ErrorCode.UNKNOW_ERROR);
		}
		return result;
	}

	private void getOrder(byte[] packets) throws Exception {
		// Each attempt overwrites the shared result that beginCSwiper reads later.
		result = XAudio.interacte(1, packets);
	}

    /**
     * Listener errors are swallowed, including the one raised when mEvent is still null before
     * setListener.
     */
    private void setEvent(int what, Object obj) {
        try {
            mEvent.setEvent(what, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSendListener(SendListener listener) {
		mSendListener = listener;
	}

    /**
     * Receives one text line for each packet sent and for each reply or failure seen by
     * SendThread.
     */
    public interface SendListener {
		/**
		 * 返回发送解析出来的数据
		 */
		void onData(String data);

	}

    private class SendThread extends Thread {

		private Thread mThread;
		private String command;

		public SendThread(Thread mThread, String command) {
			this.mThread = mThread;
			this.command = command;
		}

		@Override
		public void run() {
			try {
				// The request is the command bytes followed by two CRC16 bytes; for example, a
				// 3-byte command becomes a 5-byte request.
				byte[] data = FM_Bytes.hexStringToBytes(command);
				byte[] crcBytes = CRC16.calcCrc(data);
				byte[] request = new byte[data.length + 2];
				System.arraycopy(data, 0, request, 0, data.length);
				System.arraycopy(crcBytes, 0, request, data.length, 2);
				String show = "即将发送的数据为: " + FM_Bytes.bytesToHexString(request);
				int mCount = 0;
				boolean crcOk = false;
				L.e(isPlugin + "," + isRunning + "," + !Thread.interrupted() + "," + mCount);
				// Runs at most three attempts and stops early on unplug, cancel or interrupt. A
				// device error, busy or null reply ends the loop at once, and a CRC mismatch tries
				// again.
				while (isPlugin && isRunning && (!Thread.interrupted())
						&& (mCount < 3)) {
					mCount++;
					L.e("发送的数据:" + show);
					
					if(mSendListener!=null){
						mSendListener.onData("发送的数据："+FM_Bytes.bytesToHexString(request));
					}
					Lw.WriteLog(mContext, show);
					getOrder(request);
					if (result.flag == ErrorCode.SYSTEM_BUSY) {
						// Busy is passed up unshifted, unlike other device codes.
						result.flag = ErrorCode.SYSTEM_BUSY;
						
						if (mSendListener!=null) {
							mSendListener.onData("收到的数据：设备忙");
						}
						
						break;
					} else if (result.flag != ErrorCode.SUCCESS) {
						L.e("底层返回的错误码：" + (result.flag));
						
						if(mSendListener!=null){
							mSendListener.onData("收到的数据：底层错误码 = " + result.flag);
						}
						
						Lw.WriteLog(mContext, "底层返回的错误码："
								+ result.flag);
						// Other device codes are shifted by Hbyte; for example, 12 becomes 7692.
						result.flag = result.flag + ErrorCode.Hbyte;
						break;
					} else if (result.data == null) {
						result.flag = ErrorCode.RECV_DATA_ERROR;
						
						if(mSendListener!=null){
							mSendListener.onData("收到的数据：null");
						}
						
						break;
					} else {
						String msg = FM_Bytes.bytesToHexString(result.data);
						
						Lw.WriteLog(mContext, "READ：" + msg);
						L.e("READ:" + msg);
						
						if (mSendListener!=null) {
							mSendListener.onData("收到的数据：" + msg);
						}
						
						// The last two reply bytes are compared with a CRC16 recomputed over the
						// rest. A reply shorter than two bytes throws here and ends up as
						// ERR_DEVICE_UNKOWN.
						byte[] respon = new byte[result.data.length - 2];
						System.arraycopy(result.data, 0, respon, 0,
								result.data.length - 2);
						byte[] crc = CRC16.calcCrc(respon);
						if ((result.data[result.data.length - 2] == crc[0])
								&& (result.data[result.data.length - 1] == crc[1])) {
							crcOk = true;
							break;// 校验成功退出循环
						}
					}


				}

				// mCount above 2 means all three attempts ran; if none passed the CRC check and
				// the flag still says success, it becomes CRC_ERROR.
				if (mCount > 2 && !crcOk && result.flag == ErrorCode.SUCCESS) {
					result.flag = ErrorCode.CRC_ERROR;

				}
			} catch (Exception e) {
				e.printStackTrace();
				L.e("发送数据唤醒App子线程异常！");
				if (result != null) {
					result.flag = ErrorCode.ERR_DEVICE_UNKOWN;
				}
			}
			// Runs on every exit path, so a finished or failed exchange wakes beginCSwiper before
			// its timeout and isTIMEOUT reads false.
			synchronized (mThread) {
				isTIMEOUT = false;
				mThread.notify(); // 子线程结束
			}
		}
		
	}

}
