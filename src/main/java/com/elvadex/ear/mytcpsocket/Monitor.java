/*
 * Shows a live video feed on a SurfaceView. After attach() registers this view with the
 * MyEarVideoClient singleton, each frame arrives through receiveFrameDataObj, is kept as the last
 * frame and is handed to show(). show() decodes the frame with BitmapFactory, cuts out the crop
 * rectangle, mirrors and rotates it, and draws it scaled into mRectCanvas. The crop rectangle is
 * shared state: show() picks a default when none is set, setImgCrop replaces it, and
 * setZoomProgress shrinks it around its centre. surfaceChanged sizes the drawing target, and
 * surfaceDestroyed detaches the view and disconnects the video client.
 */
package com.elvadex.ear.mytcpsocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.elvadex.ear.tools.Configuration;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback,
        IYUVCallback, View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 0;
    private static final float DEFAULT_MAX_ZOOM_SCALE = 2.0f;
    private static final int PTZ_SPEED = 8;
    private static final int PTZ_DELAY = 1500;
    private final String TAG = "monitor";
    private int debugLog = 0;


    /**
     * Only declared here; touch forwarding goes through handler instead.
     */
    Runnable dispatchTouchRunnable;
    /**
     * Built in the constructor; each message is expected to carry a MotionEvent in msg.obj, which
     * is passed to the listener set with setTouchListener.
     */
    Handler handler;
    private long mLastTimestamp;
    private double mLastAngle;

    private GestureDetector mGestureDetector;
    private float mOrigDist = 0;
    private float mCurrentScale = 1.0f;
    private float mCurrentMaxScale = DEFAULT_MAX_ZOOM_SCALE;
    private long mLastZoomTime;
    private SurfaceHolder mSurHolder = null;

    private Rect mRectCanvas = new Rect();
    private Rect mRectMonitor = new Rect();
    public IPlayListener playListener;

    private Lock mLastFrameLock = new ReentrantLock();
    private AVFrame mLastFrameObj;
    private View.OnTouchListener onTouchListener;

    private int mCurVideoWidth = 0;
    private int mCurVideoHeight = 0;
    /**
     * A negative mCropX means no crop has been chosen yet, and the next show() call then computes
     * a centred default.
     */
    private int mCropX = -1;
    private int mCropY = -1;
    private int mCropWidth = -1;
    private int mCropHeight = -1;
    private int zoomProgress = 0;
    private Boolean cameraFocus = false;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurHolder = this.getHolder();
        mSurHolder.addCallback(this);
        mGestureDetector = new GestureDetector(this);
        this.setOnTouchListener(this);
        this.setLongClickable(true);
        handler = new Handler(new Handler.Callback() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean handleMessage(Message msg) {
                if (getOnTouchListener() != null) {
                    getOnTouchListener().onTouch(Monitor.this, (MotionEvent) msg.obj);
                }
                // Returning false tells the Handler the message was not fully handled by this
                // callback.
                return false;
            }
        });

        if (cameraFocus) {
            int[] wides = Configuration.getWides(getContext());
            int hight = wides[3];
            setSurfaceViewCorner(hight / 2);
        }

    }

    private OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public void setTouchListener(OnTouchListener listener) {
        this.onTouchListener = listener;
    }


    /**
     * The cast needs the view to sit in a RelativeLayout with layout params already set. A radius
     * of half the layout height rounds the short sides into full semicircles, and false removes
     * the rounding with radius 0.
     */
    public void setCameraFocus(Boolean cameraFocus) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        this.cameraFocus = cameraFocus;
        setSurfaceViewCorner(cameraFocus ? params.height / 2 : 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to the view's normal touch handling.
        return false;
    }

    public void setMaxZoom(float maxZoom) {
        mCurrentMaxScale = maxZoom;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Holds the monitor on this while both rectangles change, so code synchronising on the
        // view never sees one rectangle updated without the other.
        synchronized (this) {
            Log.i(TAG, String.format("sufaceChanged: width:%d height:%d", width, height));
            mRectMonitor.set(0, 0, width, height);
            // Outside square mode, the target keeps a 1280:720 shape; for a surface width of 1080
            // the canvas rect becomes 1080 by 607.
            if (Configuration.SHOW_MONITOR_SQUARE)
                mRectCanvas.set(0, 0, width, width);
            else
                mRectCanvas.set(0, 0, width, width * 720 / 1280);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        L.d("surfaceCreated", "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        L.d("surfaceCreated", "surfaceDestroyed");
        // Stops frame delivery before closing the connection. Destroying this surface therefore
        // disconnects the shared video client for every user of it.
        detach();
        L.d(TAG, "goto disconnect");
        MyEarVideoClient.getInstance().disconnect();
        L.d(TAG, "disconnect end");
    }

    public void attach() {
        mSurHolder.addCallback(this);
        Log.i(TAG, "start attach");
        // Frames reach receiveFrameDataObj only after this registration; detach() undoes it.
        MyEarVideoClient.getInstance().registerYUVDataListener(this);
        Log.i(TAG, "end attach");

    }

    public void detach() {
        Log.i(TAG, "start detach");
        MyEarVideoClient.getInstance().unregisterYUVDataListener(this);
        Log.i(TAG, "end detach");
    }

    public Bitmap snapshot() {
        // Reads the field once into a local, so a frame arriving meanwhile cannot change the
        // object between the null check and the decode.
        AVFrame avFrame = mLastFrameObj;
        if (avFrame != null) {
            return BitmapFactory.decodeByteArray(avFrame.getFrmData(),
                    0, avFrame.getFrmSize());
        }
        return null;
    }

    public byte[] jpegData() {
        AVFrame avFrame = mLastFrameObj;
        if (avFrame != null) {
            // Returns the same bytes that snapshot() decodes, or null before the first frame.
            return avFrame.getFrmData();
        }
        return null;
    }

    public AVFrame getLastFrame() {
        return mLastFrameObj;
    }

    public interface IPlayListener {
        void onSnapshot(AVFrame frame);

        void recvFrameLoss();
    }

    @Override
    public void callbackYUVData(byte[] YUVData,
                                int width,
                                int height,
                                int ptr) {

    }

    @Override
    public void receiveFrameData(Bitmap imgData, double angle, long timestamp) {

    }

    @Override
    public void receiveFrameDataObj(AVFrame avFrame) {
        if (avFrame == null) return;
        // A frame with snap equal to 1 is also handed to playListener before it is stored and
        // drawn.
        if (avFrame.snap == 1) {
            if (playListener != null) {
                playListener.onSnapshot(avFrame);
            }
        }
        mLastFrameObj = avFrame;
        // Each new frame resets the zoom scale to 1.
        mCurrentScale = 1f;

        this.show(avFrame);
        // debugLog stays 0 through the whole first call to show(), so the first-frame logs there
        // print once and then stop.
        if (this.debugLog == 0) {
            Log.i(TAG, "show(avFrame)");
            this.debugLog++;
        }
    }

    @Override
    public void receiveFrameLoss() {
        if (playListener != null) {
            playListener.recvFrameLoss();
        }

    }

    /**
     * Distance between the first two touch pointers; the event must hold at least two, or getX(1)
     * throws.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the two points into point instead of allocating a new one.
     */
    private void parseMidPoint(PointF point, float x1, float y1, float x2,
                               float y2) {

        point.set(((x1 + x2) / 2), ((y1 + y2) / 2));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        // Only onScroll reports the gesture as consumed.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Clips the view to a rounded rectangle of the given radius. The outline size is taken from
     * the visible on-screen rectangle, so it follows the view's current scaled size.
     */
    private void setSurfaceViewCorner(final float radius) {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                //获取已经缩放过的view的Rect的宽高
                view.getGlobalVisibleRect(rect);
                //初始位置在0,0点，所以Rect的宽即右边的位置，rect的高即底边的位置
                outline.setRoundRect(new Rect(0, 0, rect.right - rect.left,
                        rect.bottom - rect.top), radius);
            }
        });
        //执行clipRoundRect
        setClipToOutline(true);
    }

    /**
     * Zooms by cropping pos percent off each dimension and keeping the old crop centre where it
     * fits. For a 1280 by 720 frame with the default crop 437,157,405,405 and pos 50, newWidth is
     * 640 and centerX is 639, so mCropX becomes 319.
     */
    public void setZoomProgress(int pos) {
        Log.i(TAG, "setZoomProgress progress:" + pos);
        // Accepts 0 to 90 only, so at least a tenth of each dimension always stays visible.
        if (pos < 0 || pos > 90) return;
        // mCurVideoWidth is set only once show() has decoded a frame, so zoom is ignored before
        // then.
        if (mCurVideoWidth == 0) return;

        int newHeight = mCurVideoHeight - pos * mCurVideoHeight / 100;
        int newWidth = mCurVideoWidth - pos * mCurVideoWidth / 100;
        int centerX = mCropX + mCropWidth / 2;
        int centerY = mCropY + mCropHeight / 2;
        // Pins the crop to the left edge when the centred box would start before 0, or pulls it
        // back when it would run past the frame width.
        if (centerX < newWidth / 2)
            mCropX = 0;
        else if (mCropX + newWidth > mCurVideoWidth)
            mCropX = mCurVideoWidth - newWidth;
        else
            mCropX = centerX - newWidth / 2;
        mCropWidth = newWidth;
        if (centerY < newHeight / 2)
            mCropY = 0;
        else if (mCropY + newHeight > mCurVideoHeight)
            mCropY = mCurVideoHeight - newHeight;
        else
            mCropY = centerY - newHeight / 2;
        mCropHeight = newHeight;
        Log.i(TAG, String.format("video w:%d h:%d crop:%d,%d,%d,%d", mCurVideoWidth, mCurVideoHeight,
                mCropX, mCropY, mCropWidth, mCropHeight));
    }

    /**
     * The values are stored as given without checking; show() uses them on the next frame.
     */
    public void setImgCrop(int x, int y, int width, int height) {
        mCropX = x;
        mCropY = y;
        mCropWidth = width;
        mCropHeight = height;
    }

    public void show(AVFrame avFrame) {
        if (avFrame == null) {
            return;
        }
        Bitmap bitmap = null;
        Canvas canvas = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(avFrame.getFrmData(),
                    0, avFrame.getFrmSize());
            // Undecodable data returns before the canvas is locked, so nothing needs posting.
            if (bitmap == null) return;
            mCurVideoWidth = bitmap.getWidth();
            mCurVideoHeight = bitmap.getHeight();
            if (debugLog == 0)
                Log.i(TAG, String.format("bitmap (%d,%d)", mCurVideoWidth, mCurVideoHeight));
            // Default crop, centred: for 1280 by 720, size is 720*720/1280 = 405, giving x 437 and
            // y 157.
            if (mCropX < 0) {
                Log.d(TAG, "mCurVideoWidth:" + mCurVideoWidth);
                Log.d(TAG, "mCurVideoHeight:" + mCurVideoHeight);
                // square crop, limited to the frame width
                int size = mCurVideoHeight * mCurVideoHeight / mCurVideoWidth;
                if (size > mCurVideoWidth)
                    size = mCurVideoWidth;
                mCropWidth = size;
                mCropHeight = size;
                mCropX = (mCurVideoWidth - mCropWidth) / 2;
                mCropY = (mCurVideoHeight - mCropHeight) / 2;
            }
            if (mSurHolder == null) {
                mSurHolder = getHolder();
            }
            // lockCanvas can return null, for example while no surface exists; drawing is then
            // skipped.
            canvas = mSurHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                Matrix matrix = new Matrix();

                boolean mirror = PlayState.getInstance().isMirror();
                // A horizontal flip; the rotation below is then negated so the picture still turns
                // the same way on screen.
                if (mirror) {
                    matrix.postScale(-1, 1);//镜像水平翻转
                }

                try {
                    if (debugLog == 0)
                        Log.i(TAG, String.format("(%d,%d)(%d,%d)", mCropX, mCropY, mCropWidth, mCropHeight));
                    // Bitmap.createBitmap throws if the crop runs outside the decoded frame, and
                    // the catch below then skips drawing only this frame.
                    Bitmap createBitmapRaw = Bitmap.createBitmap(bitmap, mCropX, mCropY, mCropWidth, mCropHeight);
                    // Rotates about the crop centre by the angle carried in the frame.
                    matrix.postRotate((mirror ? -1 : 1) * avFrame.getRotateAngle(), mCropWidth / 2, mCropHeight / 2);
                    createBitmapRaw = Bitmap.createBitmap(createBitmapRaw, 0, 0, mCropWidth, mCropHeight, matrix, true);
                    // A rotated bitmap can be larger than the crop, as its bounding box; left and
                    // top pick the crop-sized centre of it. A 90-degree turn of a square crop
                    // keeps the size, so both are 0.
                    int left = (createBitmapRaw.getWidth() - mCropWidth) / 2;
                    int top = (createBitmapRaw.getHeight() - mCropHeight) / 2;
                    Rect bitmapRect = new Rect();
                    bitmapRect.set(left, top, left + mCropWidth, top + mCropHeight);
                    canvas.drawBitmap(createBitmapRaw, bitmapRect, mRectCanvas, null);
                    if (debugLog == 0) Log.i(TAG, "show end");


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Posts the canvas even when drawing threw, so the surface is never left locked.
            if (canvas != null)
                mSurHolder.unlockCanvasAndPost(canvas);
        }
    }

}
