/*
 * Runs a hardware test and data-sampling screen around the OpenShortCheck calls, keeping blocking
 * work on worker threads and showing results on the UI thread. onCreate first requires an intent
 * action, then applies an optional locale, takes a wake lock, builds the view and the result
 * handler, and stops early if HotKnot is enabled. Otherwise it opens the node, sets the data and
 * ini directories, and may auto-start a command from the intent extras. Workers report through
 * mHandler, where what 0 is progress and what 1 is final. A final message colours the text, may
 * restart a loop test, clears mThread and may close the activity. A result carrying
 * _BETWEEN_ACCORD_AND_LINE is handed to DrawLineTest, and onActivityResult merges its answer and
 * then either reports it or runs the remaining iterations.
 */
package com.ralmetro.rawdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.jni.RalmetroJNI;
import com.ralmetro.share.OpenShortCheck;
import com.log.LinkLog;
import com.mediatek.hotknot.HotKnotAdapter;

import java.util.Locale;

public class RawDataTest extends Activity {
    private final static String TAG = "RALMETRO";
    private Button mSampleBtn;
    private Button mTestBtn;
    private TextView mTextView;
    /**
     * Result code kept for the caller. It stays -1 until a test finishes, exitApp returns it as
     * the testResult extra, and onActivityResult may OR _BEYOND_ACCORD_LIMIT into it.
     */
    private int mResult = -1;
    private Handler mHandler;
    /**
     * Guards against starting a second worker. mHandler sets it back to null only when a what-1
     * message arrives, so every worker must end by posting one.
     */
    private Thread mThread = null;
    private String mLibraryVersion;
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    /**
     * Each constant is one bit of the result word from opneShortTest. Several bits can be set at
     * once, and displayTestDetail turns each set bit into its own message.
     */
    private static final int _GT_SHORT = (1 << 22);
    private static final int _VERSION_ERR = (1 << 16);
    private static final int _MODULE_TYPE_ERR = (1 << 19);
    private static final int _KEY_BEYOND_MAX_LIMIT = (1 << 12);
    private static final int _KEY_BEYOND_MIN_LIMIT = (1 << 13);
    private static final int _BEYOND_FLASH_LAYER_LIMIT = (1 << 24);
    /**
     * A result with this bit set asks for the DrawLineTest step. The bit is masked out before the
     * value is stored in mResult.
     */
    private static final int _BETWEEN_ACCORD_AND_LINE = (1 << 30);
    private static final int _BEYOND_UNIFORMITY_LIMIT = (1 << 23);
    private static final int _BEYOND_MAX_LIMIT = (1 << 0);
    private static final int _BEYOND_MIN_LIMIT = (1 << 1);
    private static final int _BEYOND_ACCORD_LIMIT = (1 << 2);
    private static final int _BEYOND_OFFSET_LIMIT = (1 << 3);
    private static final int _BEYOND_JITTER_LIMIT = (1 << 4);
    private static final int _CHANNEL_PASS = 0;

    /**
     * 是否自动返回
     **/
    private boolean mAutofinish = false;

    /**
     * 测试成功是否退出
     **/
    private boolean mSucExit = false;

    /**
     * 采样得到的原始或差分数据及通道信息
     **/
    private short[] mAccord;
    /**
     * Channel counts taken from bytes 0 to 4 of the getICMsg buffer in sampleRawOrDiffdata. The
     * last three of them size mAccord.
     */
    private int mDrvCnt;
    private int mSenCnt;
    private int mScDrvCnt;
    private int mScSenCnt;
    private int mKeyCnt;

    /**
     * Number of test iterations still to run. The worker decrements it before each test, and
     * mHandler resets it to 1 after a final result.
     */
    private int mFrequences = 1;
    /**
     * Mode handed to getRawOrDiff: 1 comes from the SampleRaw menu item and 2 from SampleDif.
     */
    private int rawOrdiff;

    /**
     * Return value of openNode. A negative value makes onCreate show not_support_func and skip all
     * setup, and onDestroy calls closeNode only when the value is positive.
     */
    private int mAllocResourceSuccess = 0;
    /**
     * Counts messages handled by mHandlerLoop. It is logged with each result and reset to 0 on an
     * NG result.
     */
    int loopNo = 0;
    /**
     * Toggled by the LoopTest menu item. While it is true, every pass result schedules another
     * rawdataTest.
     */
    boolean loopSwitch = false;
    /**
     * This handler is created with the activity, so it runs on the main looper and rawdataTest is
     * called from the UI thread.
     */
    public Handler mHandlerLoop = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loopNo++;
            switch (msg.what) {
                case 0:// 消息类型
                    rawdataTest();
                    break;

            }
        }
    };

    /**
     * False while a worker is running. onKeyDown and onKeyUp consume BACK and MENU until it is
     * true again.
     */
    private boolean testEnd = true;
    /**
     * Workers cannot touch views directly, so they post 0 here to disable both buttons and 1 to
     * enable them again.
     */
    public Handler mHandlerEnableBtn = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 消息类型
                    mTestBtn.setEnabled(false);
                    mSampleBtn.setEnabled(false);
                    break;
                case 1:
                    mTestBtn.setEnabled(true);
                    mSampleBtn.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * 开启电源锁
     */
    private void acquireWakeLock() {
        // The lock is created only once. Because it is not reference counted, a single release
        // frees it however often acquire was called.
        if (wakeLock == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE,
                    "RawDataTestWK");
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
                Log.d(TAG, "Acquire wakelock!");
            }
        }
    }

    /**
     * 释放电源锁
     */
    private void releaseWakeLock() {
        // The field is cleared after release so that a later acquireWakeLock would build a fresh
        // lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "Release wakelock!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Rawdat oncreate");
        Intent intent = getIntent();
        // Without an action the activity closes at once. super.onCreate must still run before
        // returning, because Android throws if an Activity's onCreate skips it.
        if (null == intent || intent.getAction() == null) {
            Log.e(TAG,
                    "Null intent or Null Action. Please add 'setAction' to this intent");
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // The locale is applied before super.onCreate and before initView inflates the layout, so
        // the strings load in the requested language.
        String language = intent.getStringExtra("language");
        if (null != language && 0 != language.length()) {
            updateActivity(language);
        }
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Is In debug: " + isApkInDebug(RawDataTest.this));
        // Logging started here is stopped in onDestroy.
        LinkLog.log.Start();
        acquireWakeLock();
        initView();
        // Handles what 0 as progress text in white and what 1 as a final result. The NG check runs
        // before the pass check, and text matching neither string, such as sample_success, is only
        // displayed and resets the state.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                mTextView.setTextColor(Color.WHITE);
                mTextView.setText(msg.obj.toString());
                if (msg.what == 1) {
                    if (msg.obj.toString().contains(
                            getResources().getString(R.string.test_ng))) {
                        mTextView.setTextColor(Color.RED);

                        Log.d(TAG, "test_ng is"
                                + msg.obj.toString().replaceAll(
                                "(\r\n|\r|\n|\n\r)", "") + ",loop test No."
                                + loopNo);
                        loopNo = 0;
                    } else if (msg.obj.toString().contains(
                            getResources().getString(R.string.test_pass))) {
                        mTextView.setTextColor(Color.GREEN);
                        // The loop message is queued, and mThread is set to null further down in
                        // this same call, so the next rawdataTest finds no worker and can start
                        // one.
                        if (loopSwitch) {
                            mHandlerLoop.sendEmptyMessage(0);
                        }

                        Log.d(TAG, "test_ng is"
                                + msg.obj.toString().replaceAll(
                                "(\r\n|\r|\n|\n\r)", "") + ",loop test No."
                                + loopNo);

                    }

                    mThread = null;
                    mFrequences = 1;
                    // autofinish closes the activity after any final message, while successfinish
                    // closes it only when the text contains test_pass.
                    if (mAutofinish) {
                        exitApp();
                    } else if (mSucExit
                            && msg.obj.toString().contains(
                            getResources().getString(R.string.test_pass))) {
                        exitApp();
                    }
                }
            }
        };

        // When HotKnot is enabled the method returns here and the node is never opened, so the
        // dialog's exit button is the only way forward.
        if (checkHotknotService()) {
            return;
        }

        mAllocResourceSuccess = OpenShortCheck.openNode();
        if (mAllocResourceSuccess < 0) {
            if (mTextView != null) {
                mTextView.setText(getResources().getString(
                        R.string.not_support_func));
            }
        } else {
            mSampleBtn.setEnabled(true);
            mTestBtn.setEnabled(true);
            // The storage path is joined to "Rawdata" with no separator added. These defaults are
            // set before preStartCommand so that intent extras can override them.
            RalmetroJNI.deepFile(getApplicationContext(), "iniFile");
            String dir = RalmetroJNI.getStoragePath();
            OpenShortCheck.setDataSaveDir(dir + "Rawdata");
            OpenShortCheck.setIniFindDir(dir);
            preStartCommand();
        }

    }

    /**
     * Reads intent extras. Non-empty resultdir, inidir and iniformat values override the defaults.
     * command 1 runs the test with frequences, autofinish and successfinish, command 2 samples
     * with autofinish, and any other value, including the default 0, starts nothing.
     */
    private void preStartCommand() {
        Intent intent = this.getIntent();
        if (null == intent) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }
        int cmd = bundle.getInt("command", 0);
        String value = bundle.getString("resultdir");
        if (null != value && 0 != value.length()) {
            OpenShortCheck.setDataSaveDir(value);
        }
        value = bundle.getString("inidir");
        if (null != value && 0 != value.length()) {
            OpenShortCheck.setIniFindDir(value);
        }
        value = bundle.getString("iniformat");
        if (null != value && 0 != value.length()) {
            OpenShortCheck.setIniFormat(value);
        }
        switch (cmd) {
            case 1:
                mFrequences = bundle.getInt("frequences", 1);

                mAutofinish = bundle.getBoolean("autofinish",
                        false);
                mSucExit = bundle
                        .getBoolean("successfinish", false);

                rawdataTest();
                break;
            case 2:

                mAutofinish = bundle.getBoolean("autofinish",
                        false);

                sampleRawdata();
                break;
        }

    }

    /**
     * Returns true when a HotKnot adapter exists and is enabled, and then shows a blocking dialog.
     * Errors are caught as well as Exceptions, so a missing adapter class ends in false instead of
     * a crash.
     */
    boolean checkHotknotService() {
        boolean res = false;
        try {

            HotKnotAdapter mHotknotAdapter = HotKnotAdapter
                    .getDefaultAdapter(this);

            if (mHotknotAdapter != null) {
                if (mHotknotAdapter.isEnabled()) {
                    res = true;
                }
            }
        } catch (Error e) {

        } catch (Exception e) {

        }
        if (res) {
            // The dialog cannot be cancelled, so its positive button, which calls exitApp, is the
            // only way to dismiss it.
            new AlertDialog.Builder(this)
                    .setTitle(
                            getResources().getString(
                                    R.string.dialog_title))
                    .setMessage(
                            getResources().getString(
                                    R.string.stop_hotknot_tips))
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.dialog_positive_btn),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    exitApp();
                                }
                            }).show();

        }
        return res;

    }

    /**
     * Reads FLAG_DEBUGGABLE from the application flags. It is used only for the debug log in
     * onCreate.
     */
    public static boolean isApkInDebug(Context context) {
        boolean debuggable = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            debuggable = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            Log.d("RALMETRO",e.toString());
        }
        return debuggable;
    }

    @Override
    protected void onDestroy() {
        if (mAllocResourceSuccess > 0) {
            OpenShortCheck.closeNode();
        }

        // Clearing the handler turns any later sendMessage from a still-running worker into a
        // no-op.
        mHandler = null;

        LinkLog.log.Stop();
        releaseWakeLock();

        super.onDestroy();
        // Ends the whole process after teardown, which also stops any worker thread still inside
        // an OpenShortCheck call.
        System.exit(0);

    }

    /**
     * Can be called from any thread. The message is delivered on the thread that created mHandler,
     * which is the UI thread.
     */
    private void sendMessage(String text, int what) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = text;
            message.what = what;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Called after every non-drawing test iteration and again after DrawLineTest returns, so
     * listeners can receive several results from one run.
     */
    private void broadcastTestResult(int result) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ralmetro");
        intent.putExtra("testResult", result);

        sendBroadcast(intent);
    }

    // 先对设备进行测试，再发送消息
    private void rawdataTest() {
        // A worker that has finished but is not yet cleared may be replaced. onActivityResult
        // relies on this, because the worker that launched DrawLineTest has already ended when it
        // calls rawdataTest again.
        if (mThread == null || !mThread.isAlive()) {
            synchronized (this) {
                sendMessage(getResources().getString(R.string.testing_tips), 0);
                mThread = new Thread() {
                    @Override
                    public void run() {
                        testEnd = false;
                        mHandlerEnableBtn.sendEmptyMessage(0);
                        int result = -1;
                        boolean isLastAllPass = true;
                        // 测试返回0表示成功，负数表示失败，需要画线测试时置位_BETWEEN_ACCORD_AND_LINE

                        while (mFrequences-- > 0) {
                            result = OpenShortCheck.opneShortTest();
                            if (result > 0
                                    && ((result & _BETWEEN_ACCORD_AND_LINE) != 0)) {
                                isLastAllPass = false;
                                // For example, a result of 0x40000001 is stored as 0x1.
                                mResult = (result & (~_BETWEEN_ACCORD_AND_LINE));
                                startDrawLine();// 画线
                                break;
                            } else {
                                // Each plain result is broadcast, followed by a 200 ms pause. Only
                                // the result of the last iteration is shown on screen.
                                broadcastTestResult(result);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                        // Skipped when the loop broke out for DrawLineTest, because
                        // onActivityResult reports that case.
                        if (isLastAllPass) {
                            mResult = result; // NG显示errorno
                            sendMessage(displayTestDetail(result), 1);
                        }
                        testEnd = true;
                        mHandlerEnableBtn.sendEmptyMessage(1);

                    }
                };
                mThread.start();
            }
        }
    }

    /**
     * While a worker runs, BACK and MENU return true so the framework does not act on them. All
     * other keys are passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (testEnd) {
                return super.onKeyDown(keyCode, event);
            }

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (testEnd) {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    // 采样原始数据,转入子线程
    private void sampleRawdata() {
        // Unlike rawdataTest, this checks only for null, so it cannot start while mThread is set,
        // even if that thread has already ended.
        if (mThread == null) {
            synchronized (this) {
                sendMessage(getResources().getString(R.string.sample_data), 0);
                mThread = new Thread() {
                    @Override
                    public void run() {
                        testEnd = false;
                        mHandlerEnableBtn.sendEmptyMessage(0);

                        // The value 50 is passed to sampleRawDataProc as a byte, and any negative
                        // return is reported as sample_fail.
                        byte channels = 50;
                        // 测试返回负数，表示失败
                        if (OpenShortCheck.sampleRawDataProc(channels) < 0) {
                            sendMessage(getResources().getString(
                                    R.string.sample_fail), 1);
                        } else {
                            sendMessage(getResources().getString(
                                    R.string.sample_success), 1);
                        }
                        mHandlerEnableBtn.sendEmptyMessage(1);
                        testEnd = true;
                    }
                };
                mThread.start();
            }
        }
    }

    /**
     * Reads the channel counts and sizes mAccord before checking mThread, then fetches and logs
     * the samples on a worker. The worker does not change testEnd or the buttons.
     */
    private void sampleRawOrDiffdata(int rawOrdiff) {
        byte[] mIcMsg = new byte[20];
        OpenShortCheck.getICMsg(mIcMsg);
        // Masking with 0xFF reads each byte as unsigned, so a byte of -1 gives 255 instead of -1.
        mDrvCnt = mIcMsg[0] & 0xFF;//驱动通道数，解析方式是去掉byte的符号后转int，否则byte是有符号类型-128~127,然后转成int也是负值
        mSenCnt = mIcMsg[1] & 0xFF;
        mScDrvCnt = mIcMsg[2] & 0xFF;
        mScSenCnt = mIcMsg[3] & 0xFF;
        mKeyCnt = mIcMsg[4] & 0xFF;

        // For example, 10 and 20 self-capacitance channels plus 2 keys give an array of 202
        // shorts.
        int accordLength = mScDrvCnt * mScSenCnt + mKeyCnt;
        mAccord = new short[accordLength];
        this.rawOrdiff = rawOrdiff;
        Log.d(TAG, "mScDrvCnt = " + mScDrvCnt + ",mScSenCnt = " + mScSenCnt + ",mKeyCnt = " + mKeyCnt);
        if (mThread == null) {
            synchronized (this) {
                sendMessage(getResources().getString(R.string.sample_data), 0);
                mThread = new Thread() {
                    @Override
                    public void run() {
                        OpenShortCheck.getRawOrDiff(mAccord, mAccord.length, RawDataTest.this.rawOrdiff);
                        Log.d(TAG, "mAccord.length = " + mAccord.length);
                        for (int i = 0; i < 200 && i < mAccord.length; i++) {
                            Log.d(TAG, "mAccord[" + i + "] = " + mAccord[i]);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Logging is split into the first 200 values and the rest, with a 100 ms
                        // pause in between. An array of 202 therefore logs indices 200 and 201
                        // after the pause.
                        if (mAccord.length >= 200) {
                            for (int i = 200; i < mAccord.length; i++) {
                                Log.d(TAG, "mAccord[" + i + "] = " + mAccord[i]);
                            }
                        }
                        sendMessage(getResources().getString(R.string.sample_success), 1);
                    }
                };
                mThread.start();
            }
        }
    }

    /**
     * BACK while idle calls exitApp and then also reaches super.onKeyUp. While a worker exists or
     * a test is running, BACK and MENU are consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( mThread != null || !testEnd)
                return true;
            else
                exitApp();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ( mThread != null || !testEnd)
                return true;
            super.onKeyUp(keyCode, event);

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Item ids for the options menu, matched in onOptionsItemSelected.
     */
    private class MenuValue {
        public static final int SampleRaw = 0;
        public static final int SampleDif = 1;
        public static final int LoopTest = 2;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it is about to be shown, so the items never
        // duplicate.
        menu.clear();
        menu.add(Menu.NONE, MenuValue.SampleRaw, Menu.NONE, "SampleRaw");
        menu.add(Menu.NONE, MenuValue.SampleDif, Menu.NONE, "SampleDif");
        menu.add(Menu.NONE, MenuValue.LoopTest, Menu.NONE, "LoopTest");
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MenuValue.SampleRaw:
                sampleRawOrDiffdata(1);
                break;
            case MenuValue.SampleDif:
                sampleRawOrDiffdata(2);
                break;
            // Toggles loop mode and relabels the test button. The new mode applies from the next
            // pass result.
            case MenuValue.LoopTest:
                if (loopSwitch) {
                    loopSwitch = false;
                    mTestBtn.setText("整机测试");

                } else {
                    loopSwitch = true;
                    mTestBtn.setText("整机循环测试");

                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Replaces the locale in the current Resources configuration. Strings fetched afterwards use
     * the new language.
     */
    public void updateActivity(String lan) {
        Locale myLocale = new Locale(lan);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    // 退出结束Activity
    private void exitApp() {
        // The result code is always RESULT_CANCELED, so callers must read the testResult extra to
        // learn the outcome.
        Intent intent = this.getIntent();
        intent.putExtra("testResult", this.mResult);
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    // 根据错误码显示具体信息，会显示多项，多种错误会同时存在，按位解析
    private String displayTestDetail(int result) {
        StringBuffer testResultState = new StringBuffer();
        // 错误码小于0，SDK调用出错
        if (result < 0) {
            testResultState.append(getResources()
                    .getString(R.string.test_fail)
                    + Integer.toHexString(result));
        } else if (result == 0) {
            // 测试成功
            testResultState.append(getResources()
                    .getString(R.string.test_pass));
        } else {
            testResultState.append(getResources().getString(
                    R.string.test_ng));
            //模组超过最大值限制
            if ((result & _BEYOND_MAX_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_max_limit));
            }
            //模组超过最小值限制
            if ((result & _BEYOND_MIN_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_min_limit));

            }
            //临界值
            if ((result & _BEYOND_ACCORD_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_accord_limit));

            }
            //偏移值
            if ((result & _BEYOND_OFFSET_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_offest_limit));
            }
            //抖动值
            if ((result & _BEYOND_JITTER_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_jitter_limit));

            }
            //超过按键最大允许值
            if ((result & _KEY_BEYOND_MAX_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_key_max_limit));

            }
            //超过按键最小允许值
            if ((result & _KEY_BEYOND_MIN_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_key_min_limit));

            }
            //均匀性
            if ((result & _BEYOND_UNIFORMITY_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.beyond_uniformity_limit));
            }

            //flash layer 错误
            if ((result & _BEYOND_FLASH_LAYER_LIMIT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.flash_layer_error));
            }
            //固件版本错误
            if ((result & _VERSION_ERR) != 0) {
                testResultState.append(getResources().getString(
                        R.string.version_error));
            }
            //模组型号错误
            if ((result & _MODULE_TYPE_ERR) != 0) {
                testResultState.append(getResources().getString(
                        R.string.module_type_error));
            }
            if ((result & _GT_SHORT) != 0) {
                testResultState.append(getResources().getString(
                        R.string.gt_short));
            }


        }
        return testResultState.toString();
    }

    private void initView() {
        PackageManager manager;
        manager = this.getPackageManager();
        PackageInfo info = null;
        mLibraryVersion = "Version:";
        try {
            info = manager.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // The package version is looked up first, and "Unknow" is used if the package cannot
            // be found.
            mLibraryVersion += info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLibraryVersion += "Unknow";
            e.printStackTrace();
        }
        mLibraryVersion += "  so:";
        byte version[] = new byte[20];
        OpenShortCheck.getLibraryVersion(version);
        // All 20 bytes are decoded, so any trailing zero bytes from getLibraryVersion stay in the
        // displayed text.
        mLibraryVersion += new String(version);
        setContentView(R.layout.raw_data_test);
        mTextView = findViewById(R.id.text_view);
        mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        ((TextView) findViewById(R.id.text_version))
                .setText(mLibraryVersion);

        mSampleBtn = findViewById(R.id.sample_raw_btn);
        mSampleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sampleRawdata();
            }
        });
        // The button is grey while pressed and gets its colour back on ACTION_UP. Returning false
        // lets the click listener still fire.
        mSampleBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSampleBtn.setBackgroundColor(getResources().getColor(
                            R.color.sample_raw_data_btn));
                    mSampleBtn.invalidate();

                } else {
                    mSampleBtn.setBackgroundColor(Color.LTGRAY);
                    mSampleBtn.invalidate();
                }
                return false;
            }
        });

        mTestBtn = findViewById(R.id.raw_test_btn);
        mTestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rawdataTest();


            }
        });
        mTestBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTestBtn.setBackgroundColor(getResources().getColor(
                            R.color.raw_data_test_btn));
                    mTestBtn.invalidate();
                } else {
                    mTestBtn.setBackgroundColor(Color.LTGRAY);
                    mTestBtn.invalidate();
                }
                return false;
            }
        });
    }
    /**
     * Request code 0 is used, but onActivityResult does not check it.
     */
    private void startDrawLine() {
        Intent intent = new Intent(this, DrawLineTest.class);
        startActivityForResult(intent, 0);
    }

    /**
     * A missing drawlinetest extra counts as a pass. A false value adds _BEYOND_ACCORD_LIMIT, and
     * the result is then broadcast and either shown or followed by the remaining iterations. When
     * data or its extras are null, nothing is reported.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                boolean result = bundle.getBoolean(
                        "drawlinetest", true);
                if (!result) {
                    mResult = mResult | _BEYOND_ACCORD_LIMIT;
                }
                broadcastTestResult(mResult);
                if (mFrequences <= 0) {
                    sendMessage(displayTestDetail(mResult), 1);
                } else {
                    rawdataTest();
                }

            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

}
