/*
 * Bridges Java callers to the native library "openshort" and adds two helpers that run entirely in
 * Java. The static wrappers check their string argument, turn it into bytes and pass the bytes and
 * their length to a native method of the same name. DrawLineTest reads its line-drawing limits
 * from the native side when it is built, then checks finger traces of horizontal lines and draws
 * guide lines on a Canvas. WatchDogShare runs a repeating Timer task that calls an abstract
 * callback when the watchdog is not cleared between two ticks.
 */
package com.ralmetro.share;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OpenShortCheck {   
    
    /**
     * Tag used for both log calls in this file: the library load failure and the parameter parsing
     * failure.
     */
    private static String TAG = "RALMETRO";

    static {
        try {
        	// Runs once, when the class is first initialized; every native method declared below
        	// is resolved against this library.
        	System.loadLibrary ("openshort");
        } catch (Exception e) {
            Log.e(TAG,"Can't find file of .so." + e.toString());
        }
    }

    private native static int setIniFormat(byte[] ininamebuf, int nameLen);
    /**
     * Returns -1 without calling native code for a null or empty name. Otherwise it passes the
     * bytes from the platform default charset and their byte count, which can exceed the character
     * count for non-ASCII names.
     */
    public static int setIniFormat(String formatName) {
    	int ret = -1;
    	if (formatName != null && formatName.length() != 0 ) {
    		byte[] oNameBytes = formatName.getBytes();
    		ret = setIniFormat(oNameBytes,oNameBytes.length);
    	}
    	return ret;
    }    
    
    private native static int setIniFindDir(byte[] dirPathbuf, int pathLen);
    /**
     * Adds a trailing "/" so the native side always gets a directory prefix; for example
     * "/sdcard/ini" is sent as the 12 bytes of "/sdcard/ini/". Null or empty input returns -1 and
     * makes no native call.
     */
    public static int setIniFindDir(String dirPath) {
    	int ret = -1;
    	if (dirPath != null && dirPath.length() != 0 ) {
    		String oName = dirPath;
    		if ( !oName.endsWith("/") )
    			oName += "/";
    		byte[] oNameBytes = oName.getBytes();
    		ret = setIniFindDir(oNameBytes,oNameBytes.length);
    	}
    	return ret;
    }   
    
    private native static int setIniFindDirBak(byte[] dirPathbuf, int pathLen);
    /**
     * Same normalisation and -1 rule as setIniFindDir, for the second search directory.
     */
    public static int setIniFindDirBak(String dirPath) {
    	int ret = -1;
    	if (dirPath != null && dirPath.length() != 0 ) {
    		String oName = dirPath;
    		if ( !oName.endsWith("/") )
    			oName += "/";
    		byte[] oNameBytes = oName.getBytes();
    		ret = setIniFindDirBak(oNameBytes,oNameBytes.length);
    	}
    	return ret;
    }        
    
    private native static int setDataSaveDir(byte[] dirPathbuf, int pathLen);
    /**
     * Same trailing-slash normalisation and -1 rule, for the directory where data is saved.
     */
    public static int setDataSaveDir(String dirPath) {
    	int ret = -1;
    	if (dirPath != null && dirPath.length() != 0 ) {
    		String oName = dirPath;
    		if ( !oName.endsWith("/") )
    			oName += "/";
    		byte[] oNameBytes = oName.getBytes();
    		ret = setDataSaveDir(oNameBytes,oNameBytes.length);
    	}
    	return ret;
    } 
    
    /**
     * Private; only DrawLineTest.getDrawLineTestParameters calls it, with a 300-byte buffer that
     * it reads back as "key=value" lines separated by CRLF.
     */
    private native static int getDrawLineTestParameters(byte[] parasString, int parasStringLenInt);
    public static native int opneShortTest();
    public static native int openNode();
    public static native int closeNode();
    public static native int getICMsg(byte[] icMsp);
    public static native int getLibraryVersion(byte[] libVersion);
    public static native int getAccordLimit(String filepath, short[] deviation);
    public static native int sampleRawDataProc(int framesToSample);
    public static native int getRawOrDiff(short[] PCData, int PCDataLen, int isPCData);
    public static native int readAccordFromFile(String filepath, int sizeRefBuffer, float[] accord);
    public static native int getMaxMinLimit(String filepath, short[] min, short[] max);
    public static native int readRawDataFromFile(String filepath, int PCDataLen, short[] PCData);

    
    /**
     * Checks hand-drawn horizontal lines. In lineMode 1 the user must trace fixed positions from
     * the parameters, in order. In lineMode 0 the user picks positions, and spacing and count
     * limits apply. Parameters are loaded once, in the constructor.
     */
    public static class DrawLineTest {
        
        private float mScreenWidth;
        private float mScreenHeight;
        /**
         * Scale factors from parameter units to screen pixels; every limit is multiplied by one of
         * these before it is compared with touch coordinates.
         */
        private float multipleX;
        private float multipleY;
        private final Paint mTextPaint;
        private final Paint mRefLinePaint;
        private final Paint mBoundingBoxPaint;
        
        /**
         * Set by lineLegalFloatMode when a trace starts. drawRefLineFloatMode reads it to choose
         * what to draw, and analysisLineTestComplete needs it true before a trace can count.
         */
        private boolean mLinePosLegal = true;
        /**
         * One pass flag per fixed position, kept in the same order as sizeLinePos.
         */
        private ArrayList<Boolean> mLinePass = new ArrayList<Boolean>();
        private ArrayList<Float> mHalfUpPosLine = new ArrayList<Float>(); // accepted lines in the upper half of the screen
        private ArrayList<Float> mHalfDownPosLine = new ArrayList<Float>();// accepted lines in the lower half of the screen
        private DrawLineTestParasMeta mLineTestParams;
        /**
         * Text drawn in the middle of the screen after a float-mode start position is rejected;
         * the constructor replaces it when a non-null tips string is given.
         */
        private String mTips = "line illegal";
        
        public DrawLineTest(String tips) {
            mScreenWidth = 0;
            mScreenHeight = 0;
            if ( tips != null )
                mTips = tips;
            
            // Scales stay 1 until initDisplay is called, so limits are applied in raw parameter
            // units until then.
            multipleX = 1;
            multipleY = 1;
            // Screen size stays 1 until initDisplay, so until then lineInUpHalf splits at y = 0.5
            // and guide lines are 1 pixel wide.
            mScreenWidth = 1;
            mScreenHeight = 1;
            
            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(false);
            mTextPaint.setARGB(128, 255, 255, 255);

            mRefLinePaint = new Paint();
            PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);  
            mRefLinePaint.setAntiAlias(true);  
            mRefLinePaint.setPathEffect(effects);
            mRefLinePaint.setARGB(255, 0,255,0); 

            mBoundingBoxPaint = new Paint();
            mBoundingBoxPaint.setAntiAlias(false);  
            mBoundingBoxPaint.setARGB(192, 255, 0,0);
            // Loads the parameters and resets progress. If the native call fails or parsing
            // throws, mLineTestParams stays null: the checks then return their defaults and
            // nothing is drawn.
            initRefLinePos();
        }
        
        /**
         * Must run after construction for scaling to apply. Example: sizeX 20 and a 1080-pixel
         * width give multipleX 54. With no parameters the scales stay 1.
         */
        public void initDisplay(float screenWidth, float screenHeight) {
            mScreenHeight = screenHeight;
            mScreenWidth = screenWidth;
            if (mLineTestParams != null) {
                multipleX = mScreenWidth / mLineTestParams.sizeX;
                multipleY = mScreenHeight / mLineTestParams.sizeY;
            }
        }
        
        /**
         * Does nothing without parameters or when lineMode is neither 0 nor 1.
         */
        public void drawRefLine(Canvas canvas, float[] mTraceY, int mTraceCount, boolean mCurDown){
            if (mLineTestParams != null) {
                if (mLineTestParams.lineMode == 1) {
                    drawRefLineFixedMode(canvas);
                } else if (mLineTestParams.lineMode == 0) {
                    drawRefLineFloatMode(canvas,mTraceY,mTraceCount,mCurDown);
                }
            }
        }
        
        /**
         * Call when a float-mode trace starts, with its first Y. A start is rejected when it is
         * closer than sizeLineDistanceMinLimit to a line already accepted in the same half, or
         * closer than sizeHalfTPLineDistanceMinLimit to a line in the other half. It is also
         * rejected when its half already holds lineNumber/2 lines. Example: lineNumber 5 gives
         * 2.5, so a half at size 2 still admits a third line.
         */
        public boolean lineLegalFloatMode(float startY) {
            mLinePosLegal = true;
            if (mLineTestParams == null)
                return true;
            
            if (mLineTestParams.lineMode != 0)
                return true;
            
            boolean isNewLineLegal = true;
            // A start exactly at mid-height counts as the upper half.
            if (lineInUpHalf(startY)) {
                if ( !lineDistanceMinLimit(startY, mHalfUpPosLine,mLineTestParams.sizeLineDistanceMinLimit * multipleY)
                        ||!lineDistanceMinLimit(startY, mHalfDownPosLine,mLineTestParams.sizeHalfTPLineDistanceMinLimit * multipleY)
                        ||mHalfUpPosLine.size() >= (mLineTestParams.lineNumber / 2.0f) ) {
                    isNewLineLegal = false;
                    mLinePosLegal = false;
                }
            } else {
                if ( !lineDistanceMinLimit(startY, mHalfDownPosLine,mLineTestParams.sizeLineDistanceMinLimit * multipleY)
                        ||!lineDistanceMinLimit(startY, mHalfUpPosLine,mLineTestParams.sizeHalfTPLineDistanceMinLimit * multipleY)
                        ||mHalfDownPosLine.size() >= (mLineTestParams.lineNumber / 2.0f) ) {
                    isNewLineLegal = false;
                    mLinePosLegal = false;
                }
            }
            return isNewLineLegal;
        }
        
        /**
         * Returns true only when the final required line is accepted. Earlier accepted lines
         * return false but still update mLinePass or the float-mode lists. The horizontal-span and
         * local-wobble checks run before the mode check, so a failing trace records nothing.
         */
        public boolean analysisLineTestComplete(float[] mTraceX, float[] mTraceY, int mTraceCount) {
            boolean mLineTestComplete = false;
            if (mLineTestParams == null)
                return false;
            
            if (mLinePosLegal
                    && lineIsLegal(mTraceX, mTraceCount)
                    && lineInDeltaV(mTraceX,mTraceY,mTraceCount)) {
                if (mLineTestParams.lineMode == 1) {
                    mLineTestComplete = lineInDeltaLimitFixedMode(mTraceY,mTraceCount);
                } else if (mLineTestParams.lineMode == 0) {
                    mLineTestComplete = lineInDeltaLimitFloatMode(mTraceY,mTraceCount);
                }
            }                   
            return mLineTestComplete;
        }
            
        private void drawRefLineFixedMode(Canvas canvas) {
            for (int i = 0; i < mLineTestParams.sizeLinePos.size(); i++) {
                if ( mLinePass.get(i))
                    continue;
                float lineFixedY = mLineTestParams.sizeLinePos.get(i) * multipleY;
                float lineFixedBound = (mLineTestParams.sizeDeltaLimit * multipleY) / 2.0f;
                canvas.drawLine(0, lineFixedY, mScreenWidth, lineFixedY,mRefLinePaint);
                this.drawBoundingBox(canvas, lineFixedY, lineFixedBound);
                break; // only draw the first line not yet passed
            }
        }

        /**
         * While the finger is down and the start was legal, draws a box centred on the current
         * trace. Otherwise it draws every accepted line and, after a rejected start, the tips
         * text.
         */
        private void drawRefLineFloatMode(Canvas canvas,float[] mTraceY, int mTraceCount, boolean mCurDown) {
            if ( mCurDown && mLinePosLegal) {
                float lineUpBound = (mLineTestParams.sizeDeltaLimit * multipleY) / 2.0f;
                float nLinePos = 0;
                if (mTraceCount > 0) {
                    float mMaxL = mTraceY[0];
                    float mMinL = mTraceY[0];
                    for (int m = 1; m < mTraceCount; m++) {
                        if (mTraceY[m] > mMaxL) {
                            mMaxL = mTraceY[m];
                        }
                        if (mTraceY[m] < mMinL) {
                            mMinL = mTraceY[m];
                        }
                    }
                    // Centre of the trace's Y range; for example min 300 and max 320 put the box
                    // around 310.
                    nLinePos = (mMaxL + mMinL)/2.0f;
                    drawBoundingBox(canvas, nLinePos, lineUpBound);
                }
            } else {
                for (int i = 0; i < mHalfUpPosLine.size(); i++) {
                    float mNewLineY = mHalfUpPosLine.get(i);
                    canvas.drawLine(0, mNewLineY, mScreenWidth, mNewLineY,mRefLinePaint);                    
                }
                for (int i = 0; i < mHalfDownPosLine.size(); i++) {
                    float mNewLineY = mHalfDownPosLine.get(i);
                    canvas.drawLine(0, mNewLineY, mScreenWidth, mNewLineY,mRefLinePaint);                    
                }
                if (!mLinePosLegal) {
                    canvas.drawText(mTips, 0, mScreenHeight / 2, mTextPaint);
                }
            }
        }
        
        private void drawBoundingBox(Canvas canvas, float nLinePos, float lineUpBound) {
            canvas.drawLine(0, nLinePos - lineUpBound, mScreenWidth, nLinePos - lineUpBound,mBoundingBoxPaint);
            canvas.drawLine(0, nLinePos + lineUpBound, mScreenWidth, nLinePos + lineUpBound,mBoundingBoxPaint);
        }
        
        /**
         * A trace fails if either end lies inside the middle zone, or if its X span is shorter
         * than that zone. It also fails on a NaN X or a jump between consecutive points larger
         * than sizeLineQuickLimit. Example: width 1000, sizeLineDiscard 1 and multipleX 50 give
         * margins at 80 and 920. A trace from 50 to 950 spans 900, which is at least 840, so it
         * passes both range tests. An empty trace is legal.
         */
        private boolean lineIsLegal(float[] mTraceX, int mTraceCount) {
            boolean detectRet = true;
            if (mTraceCount > 0) {
                float discardLeft = 0.03f * mScreenWidth + mLineTestParams.sizeLineDiscard * multipleX;
                float discardRight = mScreenWidth - discardLeft;   
                float lineStartX = mTraceX[0];
                float lineStopX = mTraceX[mTraceCount - 1];
                if ( ( lineStartX > discardLeft && lineStartX < discardRight ) 
                        || ( lineStopX > discardLeft && lineStopX < discardRight ) ) { 
                    detectRet = false;
                } else if( Math.abs(lineStartX - lineStopX) < Math.abs(discardLeft - discardRight) ) {// line must run from one side to the other
                    detectRet = false;
                } else {
                    for (int i = 0; i < mTraceCount - 1; i++) {
                        if ( Float.isNaN(mTraceX[i]) ) {
                            detectRet = false;
                            break;
                        } else if ( Math.abs(mTraceX[i] - mTraceX[i + 1]) > mLineTestParams.sizeLineQuickLimit * multipleX ) {
                            detectRet = false;
                            break;
                        }
                    }
                }
            }
            return detectRet;
        }

        /**
         * For each start point, scans forward over the contiguous run of points within
         * sizeDeltaWidthV horizontally and fails once their Y range exceeds sizeLineDeltaV.
         * Scanning stops at the first point outside the window, so only neighbouring points are
         * compared. An empty trace passes.
         */
        private boolean lineInDeltaV(float[] mTraceX, float[] mTraceY, int mTraceCount) {
            boolean detectRet = true;
            for (int j = 0; j < mTraceCount; j++) {
                float mMaxY = mTraceY[j];
                float mMinY = mTraceY[j];
                for (int k = j + 1; k < mTraceCount; k++) {
                    if (Math.abs(mTraceX[k] - mTraceX[j]) > mLineTestParams.sizeDeltaWidthV * multipleX) { // not in same line
                        break;
                    }
                    if (mTraceY[k] > mMaxY) {
                        mMaxY = mTraceY[k];
                    }
                    if (mTraceY[k] < mMinY) {
                        mMinY = mTraceY[k];
                    }
                    if (Math.abs(mMaxY - mMinY) > mLineTestParams.sizeLineDeltaV * multipleY) {
                        detectRet = false;
                        break;
                    }
                }
                if ( detectRet == false)
                    break;
            }
            return detectRet;
        }
        
        /**
         * Max starts at 0 and min at the screen height, so Y values are taken to lie within the
         * screen. The whole trace's vertical spread must not exceed sizeDeltaLimit. Once that
         * holds, the line is stored and the method returns true when the stored total reaches
         * lineNumber.
         */
        private boolean lineInDeltaLimitFloatMode(float[] mTraceY, int mTraceCount) {
            boolean detectRet = false;
            float mMaxY = 0;
            float mMinY = mScreenHeight;
            
            for (int i = 0; i < mTraceCount; i++) {
                if (mTraceY[i] > mMaxY) {
                    mMaxY = mTraceY[i];
                }
                if (mTraceY[i] < mMinY) {
                    mMinY = mTraceY[i];
                }
            }
            
            if ( Math.abs(mMaxY - mMinY) > mLineTestParams.sizeDeltaLimit * multipleY ) {
                detectRet = false;
            } else {
                // The line is filed by its first point's Y, not by its centre, and that Y is what
                // later spacing checks and drawing use.
                if (lineInUpHalf(mTraceY[0]))
                    mHalfUpPosLine.add(mTraceY[0]);
                else
                    mHalfDownPosLine.add(mTraceY[0]);
                if ( (mHalfDownPosLine.size()+mHalfUpPosLine.size()) >= mLineTestParams.lineNumber ) 
                    detectRet = true;
                else 
                    detectRet = false;
            }
            return detectRet;
        }
        
        private boolean lineInDeltaLimitFixedMode(float[] mTraceY, int mTraceCount) {
            boolean detectRet = false;
            int linePassIndex = 0;
            float topLine = mScreenHeight;
            float bottomLine = mScreenHeight;
            // Picks the first position not yet passed, so fixed positions must be traced strictly
            // in the order of sizeLinePos.
            for (linePassIndex = 0; linePassIndex < mLinePass.size(); linePassIndex++) {
                if ( mLinePass.get(linePassIndex) == false )
                    break;
            }
            // Example: position 30, multipleY 10, sizeDeltaLimit 4 give a band from 280 to 320;
            // any point outside it fails the trace and leaves the flag unset.
            topLine = mLineTestParams.sizeLinePos.get(linePassIndex) * multipleY - ( multipleY * mLineTestParams.sizeDeltaLimit/2.0f );
            bottomLine = mLineTestParams.sizeLinePos.get(linePassIndex) * multipleY + ( multipleY * mLineTestParams.sizeDeltaLimit/2.0f );
            for (int i = 0; i < mTraceCount; i++) {
                if (mTraceY[i] > bottomLine || mTraceY[i] < topLine) {
                    detectRet = false;
                    return detectRet;
                }
            }
            // Post-increment marks the current index, then compares the next index with the list
            // size, so true means the last position has just passed.
            mLinePass.set(linePassIndex++, true);
            if (linePassIndex == mLinePass.size())
                detectRet = true;
            else 
                detectRet = false;

            return detectRet;
        }
        
        /**
         * Screen Y grows downward, so a smaller Y is higher on the screen; Y at or above
         * mid-height counts as the upper half.
         */
        private boolean lineInUpHalf(float nLineY) {
            return nLineY > (mScreenHeight/2.0f) ? false : true;
        }
        
        /**
         * Passes for an empty list and fails when any stored line is strictly closer than
         * minlimit; a null list fails.
         */
        private boolean lineDistanceMinLimit(float nLineY, ArrayList<Float> lines, float minlimit) {
            if ( lines != null ) {    
                int i = 0;
                for (i = 0; i < lines.size(); i++) {
                    if ( Math.abs(nLineY - lines.get(i)) < minlimit )
                        return false;
                }
                return true;
            }
            return false;
        }
        
        /**
         * Clears all progress; the constructor is its only caller.
         */
        private void initRefLinePos() {
            mLinePass.clear();
            mHalfUpPosLine.clear();
            mHalfDownPosLine.clear();
            mLinePosLegal = true;

            mLineTestParams = getDrawLineTestParameters();
            if ( mLineTestParams != null ) {
                for ( int i = 0; i < mLineTestParams.sizeLinePos.size(); i++ ) 
                    mLinePass.add(false);
            }
        }
        
        /**
         * A negative native result gives null. Otherwise the buffer is decoded with the default
         * charset and split on CRLF, then each line is split on "=". Unknown keys are ignored and
         * missing keys leave their fields at 0. Any parse exception discards the whole result and
         * returns null.
         */
        private DrawLineTestParasMeta getDrawLineTestParameters() {
            byte[] parasStringBufInt = new byte[300];
            DrawLineTestParasMeta limits = new DrawLineTestParasMeta();
            if ( OpenShortCheck.getDrawLineTestParameters(parasStringBufInt,parasStringBufInt.length) < 0 )
                limits = null;
            else {
                try {
                    String stbuffer = new String(parasStringBufInt);
                    String[] strs = stbuffer.split("\r\n");
                    for ( int i = 0; i < strs.length; i++ ) {
                        String[] str = strs[i].split("=");
                        // Lines without "=" are skipped; only the first two pieces of a split line
                        // are used.
                        if ( str.length >= 2 ) {
                            if ( str[0].equals("LineMode")) {
                                limits.lineMode = Integer.valueOf( str[1] ).intValue();
                            } else if ( str[0].equals("LineNumber")) {
                                limits.lineNumber = Integer.valueOf( str[1] ).intValue();
                            } else if ( str[0].equals("Size_DeltaLimit")) {
                                limits.sizeDeltaLimit = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_LineDeltaV")) {
                                limits.sizeLineDeltaV = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_DeltaWidthV")) {
                                limits.sizeDeltaWidthV = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_LineDiscard")) {
                                limits.sizeLineDiscard = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_LineQuickLimit")) {
                                limits.sizeLineQuickLimit = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_X")) {
                                limits.sizeX = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_Y")) {
                                limits.sizeY = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_LineDistanceMinLimit")) {
                                limits.sizeLineDistanceMinLimit = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_HalfTPLineDistanceMinLimit")) {
                                limits.sizeHalfTPLineDistanceMinLimit = Float.valueOf( str[1] ).floatValue();
                            } else if ( str[0].equals("Size_LinePos")) {
                                String posStringBuffer = str[1];
                                // Size_LinePos is a comma-separated list of floats. Order is kept
                                // and repeated values are added only once, so mLinePass gets one
                                // flag per distinct position.
                                String[] posLines = posStringBuffer.split(",");
                                for (int j = 0 ; j<posLines.length; j++) {
                                    float nLine = Float.valueOf(posLines[j]).floatValue();
                                    if (!limits.sizeLinePos.contains(nLine)) 
                                        limits.sizeLinePos.add(nLine);
                                }
                            }
                        } 
                    }
                } catch (Exception e) {
                    // A bad number in any recognised key ends up here and makes the caller treat
                    // the test as unconfigured.
                    Log.e(TAG,e.getMessage());
                    limits = null;
                }
            }
            return limits;
        }
        
        /**
         * Plain holder for the parsed parameters; numeric fields stay 0 unless their key appears.
         */
        private class DrawLineTestParasMeta {
            public int lineMode;
            public float sizeDeltaLimit;
            public float sizeLineDeltaV;
            public float sizeDeltaWidthV;
            public float sizeLineDiscard;
            public float sizeLineQuickLimit;
            public float sizeX;
            public float sizeY;
            public ArrayList<Float> sizeLinePos = new ArrayList<Float>();
            public int lineNumber;
            public float sizeLineDistanceMinLimit;
            public float sizeHalfTPLineDistanceMinLimit;
        }
    }
    
    /**
     * Subclasses implement the callback. Each tick arms a flag, and the next tick fires
     * watchDogAnormaly if clearWatchDog has not reset the flag in between.
     */
    public abstract static class WatchDogShare {
        private Timer mTimer = null;
        private TimerTask wdtTask = null;
        /**
         * Volatile because the Timer thread and the callers of clearWatchDog and startWatchDog
         * both write it.
         */
        private volatile boolean mDogFlag = false;
        
        public WatchDogShare() {
            initWatchDog();
        }
        
        private void initWatchDog() {
            if (mTimer == null)
                mTimer = new Timer();

            if (wdtTask == null) {
                wdtTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Example with period 1000 ms: a tick at 0 sets the flag; without a clear
                        // before 1000, the tick at 1000 fires the callback. It keeps firing each
                        // period until cleared.
                        if ( mDogFlag ) {
                            watchDogAnormaly();
                        }
                        mDogFlag = true;
                    }
                };
            }
        }
        
        /**
         * Resets the flag so the first tick only arms. java.util.Timer accepts a given TimerTask
         * only once, so call this once per instance and not after cancelWatchDog, which drops both
         * objects.
         */
        public void startWatchDog(long delay, long period) {
            mDogFlag = false;
            mTimer.schedule(wdtTask, delay,period);
        }
        
        /**
         * Stops the Timer thread and the task and releases both; nothing here recreates them.
         */
        public void cancelWatchDog() {
            mDogFlag = false;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (wdtTask != null) {
                wdtTask.cancel();
                wdtTask = null;
            }
        }
        
        /**
         * Callers must call this more often than the period to keep the callback from firing.
         */
        public void clearWatchDog() {
            mDogFlag = false;
        }
        
        /**
         * Invoked on the Timer's background thread, not the caller's thread.
         */
        public abstract void watchDogAnormaly();
    }    
}
