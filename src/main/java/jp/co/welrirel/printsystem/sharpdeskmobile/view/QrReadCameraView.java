/*
 * Shows a camera preview on this surface and, once asked, decodes QR codes from the preview
 * frames. resume opens the camera and pause releases it. startPreview runs only when the camera is
 * open and the surface exists, whichever comes last, and mRotation at -1 marks that no preview is
 * running. readQRCode makes this view the frame callback, and frames are decoded until one
 * succeeds. Reading then stops and the text goes to the listener. A screen turn after the preview
 * has started is reported through the rotate listener rather than handled here.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * カメラのプレビューを表示し、QRコードを読み取るView
 */
@SuppressWarnings("deprecation")
public class QrReadCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrReadCameraView";

    /** カメラの準備完了を通知するリスナー */
    public interface OnCameraReadyListener {
        void onCameraReady();
    }

    /** QRコードの読み取りを通知するリスナー */
    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text);
    }

    /** 画面の回転を通知するリスナー */
    public interface OnCameraRotateListener {
        void onCameraRotate();
    }

    /**
     * Used only to read the display rotation. Without it the preview assumes ROTATION_0.
     */
    private Activity mActivity;
    private Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, and startPreview waits for it.
     */
    private boolean mIsSurfaceReady;
    /**
     * True from readQRCode until a frame decodes or pause runs. Frames that arrive while it is
     * false are ignored.
     */
    private boolean mIsReading;
    /** プレビュー開始時の画面の向き */
    private int mRotation = -1;
    /**
     * A single reader serves every frame and is reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private OnCameraReadyListener mOnCameraReadyListener;
    private OnQRCodeReadListener mOnQRCodeReadListener;
    private OnCameraRotateListener mOnCameraRotateListener;

    public QrReadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for surface events so that surfaceCreated can start the preview once the
        // camera is open.
        getHolder().addCallback(this);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * カメラを開いてプレビューを開始する（Surfaceの準備ができ次第）
     */
    public void resume() {
        // If opening fails, the error is logged and mCamera stays null. startPreview then returns
        // at once and no ready callback fires.
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                LogUtil.outputStackTrace(TAG, e);
            }
        }
        // The preview starts now only if the surface already exists. Otherwise surfaceCreated
        // starts it later.
        startPreview();
    }

    /**
     * 読み取りを止めてカメラを解放する
     */
    public void pause() {
        // Cleared so that, after the next resume, readQRCode must be called again before frames
        // are decoded.
        mIsReading = false;
        if (mCamera != null) {
            // The callback, the preview and the camera are torn down in this order, and the field
            // is nulled so that resume opens a fresh camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Reset to -1 so that the next startPreview is allowed to run.
        mRotation = -1;
    }

    /**
     * プレビューのフレームからQRコードの読み取りを開始する
     */
    public void readQRCode() {
        // Has no effect while no camera is open, for example before resume or after pause.
        if (mCamera != null) {
            mIsReading = true;
            mCamera.setPreviewCallback(this);
        }
    }

    public void setOnCameraReadyListener(OnCameraReadyListener listener) {
        mOnCameraReadyListener = listener;
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mOnQRCodeReadListener = listener;
    }

    public void setOnCameraRotateListener(OnCameraRotateListener listener) {
        mOnCameraRotateListener = listener;
    }

    public void removeOnCameraReadyListener() {
        mOnCameraReadyListener = null;
    }

    public void removeOnQRCodeReadListener() {
        mOnQRCodeReadListener = null;
    }

    public void removeOnCameraRotateListener() {
        mOnCameraRotateListener = null;
    }

    private void startPreview() {
        // mRotation other than -1 means a preview is already running, so repeated resume or
        // surfaceCreated calls do not restart it.
        if (mCamera == null || !mIsSurfaceReady || mRotation != -1) {
            return;
        }
        try {
            // Recorded before the calls below. If one of them throws, mRotation stays set and
            // later startPreview calls return early until pause resets it.
            mRotation = getDisplayRotation();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // The display turn in degrees is subtracted from the sensor angle. A sensor at 90 with
            // ROTATION_90 (value 1) gives (90 - 90 + 360) % 360 = 0. The +360 keeps the result
            // non-negative, so a sensor at 0 with ROTATION_270 gives (0 - 270 + 360) % 360 = 90.
            mCamera.setDisplayOrientation((info.orientation - mRotation * 90 + 360) % 360);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.outputStackTrace(TAG, e);
            return;
        }
        // Reached only after the preview has started without an exception.
        if (mOnCameraReadyListener != null) {
            mOnCameraReadyListener.onCameraReady();
        }
    }

    private int getDisplayRotation() {
        return mActivity == null ? Surface.ROTATION_0
                : mActivity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps the orientation it started with, so the screen is rebuilt on a turn.
        if (mRotation != -1 && mRotation != getDisplayRotation() && mOnCameraRotateListener != null) {
            // Fires on each surface change while the current rotation differs from the one
            // recorded at start, until pause resets mRotation.
            mOnCameraRotateListener.onCameraRotate();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before pause so that a later resume waits for a new surface.
        mIsSurfaceReady = false;
        pause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mIsReading) {
            return;
        }
        // The frame size comes from the current preview settings. The luminance source reads the
        // whole frame, from 0,0 to width,height, without mirroring it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Stops further decoding, so the listener gets one result for each readQRCode call.
            mIsReading = false;
            if (mOnQRCodeReadListener != null) {
                mOnQRCodeReadListener.onQRCodeRead(result.getText());
            }
        } catch (ReaderException e) {
            // No QR code in this frame; the next frame is tried.
        } finally {
            // Reset in finally so that no state from this attempt, whether it failed or succeeded,
            // carries into the next frame.
            mReader.reset();
        }
    }
}
