/*
 * Runs a camera preview on a SurfaceView and hands frames to a CaptureActivityHandler for barcode
 * decoding; subclasses override handleDecode to use the decoded text. The camera can only be
 * opened once the preview surface exists, so hasSurface carries that state between the surface
 * callbacks and onResume. onPause stops the handler and closes the camera on each pause. Each
 * resume prepares a short beep if the ringer is in normal mode and enables vibration, and the base
 * handleDecode fires both on each decode.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lk.td.pay.camera.CameraManager;
import com.lk.td.pay.decoding.CaptureActivityHandler;
import com.lk.td.pay.decoding.InactivityTimer;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.ViewfinderView;

import dalravex.R;

import java.io.IOException;
import java.util.Vector;

/**
 * 基本扫描类
 */

public class BaseScanActivity extends Activity implements
		SurfaceHolder.Callback {

	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed, which lets onResume open the camera at
	 * once instead of waiting for a callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on every resume, so the handler is always created with null formats and a null
	 * character set.
	 */
	private Vector<BarcodeFormat> decodeFormats;

	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(com.lk.td.pay.zxb.R.layout.activity_capture);
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(com.lk.td.pay.zxb.R.id.qr_viewfinder_view);
		CommonTitleBar commonTitleBar = (CommonTitleBar) findViewById(com.lk.td.pay.zxb.R.id.titlebar_qr_ac);
		commonTitleBar.setTitleText(getString(com.lk.td.pay.zxb.R.string.play_scan_qrcode));
		commonTitleBar.setActivity(this, true);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onDestroy() {
		// The timer and player are released here rather than in onPause, because onResume reuses
		// an existing player and the timer is only created in onCreate.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(com.lk.td.pay.zxb.R.id.qr_preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// Both paths end in initCamera: directly when the surface survived the pause, otherwise
		// from surfaceCreated once the holder reports it.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent or vibrate mode turns the beep off for this resume. A player created on an
		// earlier resume is kept but not started.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second initCamera if the callback fires again while the flag is
		// already set.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Null before the camera opens and after onPause.
	 */
	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.clearResultBitmap();
	}

	public void handleDecode(Result result, Bitmap barcode) {
		// The base handling marks activity for the inactivity timer, beeps and vibrates, and then
		// only logs non-empty text.
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = result.getText();
		if (resultString.equals("")) {
			Toast.makeText(BaseScanActivity.this, getString(com.lk.td.pay.zxb.R.string.scan_fail),
					Toast.LENGTH_SHORT).show();
		} else {
			Logger2.printWithTag("resultString",resultString);
		}

	}
    /**
     * 初始化摄像头
     */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Any open failure returns quietly. No handler is created, so nothing is decoded and no
		// message is shown.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Created once per open cycle; onPause nulls it so the next resume builds a new one.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	private final OnCompletionListener beepListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start replays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
    /**
     * 初始化提示声音
     */
	private void initBeepSound() {
		// The player is built once and reused. If preparing it fails it is dropped, and there is
		// no beep until a later resume tries again.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// Plays at a tenth of full volume on both channels.
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}
    /**
     * 启动报警声音和震动
     */
	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds per decode.
			vibrator.vibrate(200L);
		}
	}
}
