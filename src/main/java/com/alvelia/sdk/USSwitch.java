/*
 * Asks a server whether a switch is on, trying up to TOT times, and stores the answer in isOn.
 * isReady marks that checking ended, whether by success or by giving up. startChecking builds the
 * signed parameters and posts a runnable that calls updateStatus; each failure reposts it after
 * interval milliseconds. Every ending sends an empty Message, and handleMessage calls the
 * listener's qdServiceCallFunc. desFunc is read when the message arrives, so setCallFunc takes
 * effect if called before then.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class USSwitch{
	private static Context mContext;
	private static String TAG = USSwitch.class.getSimpleName();
	private static USListener desFunc = null;

	private static final String URL = "http://sdk.support.example/api/check_status.php";
	/**
	 * Total attempts allowed.
	 */
	private static final int TOT = 3;
	private static volatile boolean isOn = false;
	private static volatile boolean isReady = false;
	/**
	 * Attempts left; both the offline branch and each request thread decrement it.
	 */
	private static volatile int count = TOT;
	private static int interval = 1000;
	private static String ret = null;
	private static Handler handler = null;
	private static Runnable runnable = null;
	private static Map<String, String> msgParams = null;

	static void setCallFunc(USListener resFunc) {
		USMakeLog.d(TAG, "Alvelia Switch: set abstract function");
		desFunc = resFunc;
	}

	static boolean getReadyStatus() {
		return isReady;
	}

	static boolean getSwitchStatus() {
		return isOn;
	}
	/**
	 * Marks checking done without any request.
	 */
	static void setStatus(boolean status) {
		isOn = status;
		isReady = true;
	}

	static void startChecking(Context context) {
		USMakeLog.d(TAG, "Alvelia Switch: start asking");
		mContext = context;
		if(desFunc == null) {
			desFunc = new USListener() {
				@Override
					public void qdServiceCallFunc() {
					USMakeLog.d(TAG, "setCallFunc never called, are you sure you won't need it?");
				}
			};
		}

		msgParams = new HashMap<String, String>();
		String _gameid  = USUserInfo.output(msgParams, "gameid",   "gameid");
		String _platformid = USUserInfo.output(msgParams, "pid", "platformid");
		String _ditchid = USUserInfo.output(msgParams, "ditchid", "ditchid");
		String _key = USUserInfo.output("key");

		String sign = USHttpReq.md5(_gameid + _platformid + _ditchid + _key);
		msgParams.put("sign", sign);
		

		// The no-argument Handler binds to the calling thread's Looper, so startChecking must run
		// on a thread that has one, and callbacks run there.
		handler = new Handler() {
			@Override
				public void handleMessage(Message msg) {
				super.handleMessage(msg);
				desFunc.qdServiceCallFunc();
			} 
		};

		runnable = new Runnable() {
			@Override
			public void run() {
				try
				{
					updateStatus();

				} catch( Exception e ) {
					e.printStackTrace();
					USMakeLog.e(TAG, e.toString());
				}
			}
		};

		handler.postDelayed(runnable, 0);
	}

	/**
	 * With TOT of 3 and no network, the calls leave count at 2 and then 1, each reposting the
	 * runnable, and at 0 the third call gives up. Once count is used up, a later call makes one
	 * attempt without retry.
	 */
	static void updateStatus() {
		USMakeLog.d(TAG, "Alvelia Switch: make request at time " + (TOT - count));

		if (!USHttpReq.isNetworkConnected(mContext)) {
			USMakeLog.e(TAG, "Alvelia Switch: network error");
			if (--count > 0) {
				handler.postDelayed(runnable, interval);
			} else {
				isReady = true;
				handler.sendMessage(new Message());
			}
			return;//没有网络连接,结束函数
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {   //放开当前线程的 StrictMode 限制
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// Decremented before the request, so the retry test in the catch block
						// sees the attempts still left.
						count--;
						ret = USHttpReq.doRequest(URL, msgParams);
						USMakeLog.d(TAG, "get result: " + ret);
						JSONObject json = new JSONObject(ret);
						// Only a trimmed status of "1" turns the switch on. A missing key or bad
						// JSON throws and takes the retry path.
						isOn = json.getString("status").trim().equals("1");
						isReady = true;

						handler.sendMessage(new Message());
					} catch(Exception e) {
						USMakeLog.e(TAG, e.toString());
						if (count > 0) {
							USMakeLog.d(TAG, "Alvelia Switch: previous request fail, retry at time " + (TOT - count));
							handler.postDelayed(runnable, interval);
						} else {
							isReady = true;
							handler.sendMessage(new Message());
						}
					}
				}
			}).start();
	}
}
