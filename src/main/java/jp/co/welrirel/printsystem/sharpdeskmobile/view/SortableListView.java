/*
 * Turns a ListView into one whose rows can be reordered by dragging, once sorting is enabled. A
 * long press on a row, with more than one row present, starts the drag. The row is copied into a
 * bitmap and shown in a separate window-manager overlay. Later touch moves slide that overlay
 * vertically and auto-scroll the list near its edges. A DragListener is told of the start, each
 * move and the drop, and can remap or cancel the tracked position.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SortableListView extends ListView
        implements AdapterView.OnItemLongClickListener {

    //ドラッグ時のスクロール量
    private static final int SCROLL_SPEED_FAST = 25;    //境界に近づいた時
    private static final int SCROLL_SPEED_SLOW = 8;     //境界から離れた時

    private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * A private copy of the last ACTION_DOWN; startDrag replays it so the overlay first appears
     * where the press began.
     */
    private MotionEvent mActionDownEvent;           //ロングタップ用
    private Context mContext;
    /**
     * When false, touches go straight to ListView and a long press never starts a drag.
     */
    private boolean mSortable = false;
    private boolean mDragging = false;              //ドラッグ中の状態

    /**
     * The default listener keeps positions unchanged, so a drag proceeds unless a caller supplies
     * one that returns an out-of-range value.
     */
    private DragListener mDragListener = new DeviceDragListener();

    private int mBitmapBackgroundColor = Color.argb(128, 217, 217, 217);
    private Bitmap mDragBitmap = null;              //ドラッグ用のビットマップ

    private ImageView mDragImageView = null;
    private WindowManager.LayoutParams mLayoutParams = null;

    /**
     * Adapter position of the dragged row, -1 before any drag; each listener callback may replace
     * it.
     */
    private int mPositionFrom = -1;                 //ドラッグ前のポジション

    public SortableListView(final Context context) {
        super(context);
        mContext = context;

        // Registering itself means a long press reaches onItemLongClick, which is where a drag
        // begins.
        this.setOnItemLongClickListener(this);      //自身をセット（自身で開始処理を行うため）
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        this.setOnItemLongClickListener(this);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        this.setOnItemLongClickListener(this);
    }

    public static interface DragListener {
        /*
         * ドラッグ開始時に呼ばれる
         * position ドラッグ中の項目のポジション
         * return 開始処理を続ける場合は、positionのまま、続けられない場合はAdapteViewの範囲外(-1等)を返してください。
         */
        int onStartDrag(int position);
        /*
         * ドラッグ中に指が動くたびに呼ばれる
         * position ドラッグ中の項目のもともとのポジション
         * targetPosition ドラッグ中の項目がさしている項目のポジション
         * return 処理を続ける場合は、positionのまま、続けられない場合はAdapteViewの範囲外(-1等)を返してください。
         */
        int onDuringDrag(int position, int targetPosition);
        /*
         * ドロップ時に呼ばれる
         * return 続けられる場合はtrue,だめな場合はfalse
         * position ドラッグ中の項目のもともとのポジション
         * targetPosition 項目をドロップした位置の項目ポジション
         */
        boolean onStopDrag(int position, int targetPosition);
    }

    public static class DeviceDragListener implements DragListener {

        public int onStartDrag(int position) {
            return position;
        }
        public int onDuringDrag(int position, int targetPosition) {
           return position;
        }
        public boolean onStopDrag(int position, int targetPosition) {
            // Example: position 3, target 3 gives true through the second clause; only both
            // negative, or a negative target with position equal to it, gives false.
            return (position != targetPosition && position >= 0) || targetPosition >= 0;
        }
    }

    public void setDragListener(DragListener dragListener) {
        mDragListener = dragListener;
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    /**
     * This overrides View.setBackgroundColor without calling super, so it changes only the drag
     * overlay's colour and never the list's own background.
     */
    public void setBackgroundColor (int bitmapBackgroundColor)
    {
        mBitmapBackgroundColor = bitmapBackgroundColor;
    }

    public boolean getSortable() {
        return mSortable;
    }

    //MotionEventから項目のポジションを取得
    private int eventToPosition(MotionEvent event) {
        return pointToPosition((int)event.getX(), (int)event.getY());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        // With sorting off, touch handling is exactly ListView's.
        if (mSortable == false) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:       //タップの開始
                // The down event is kept because a long press is only recognised later, after the
                // original event is gone.
                storeMotionEvent(event);
                break;

            case MotionEvent.ACTION_UP:         //指を離した時  ドラッグが開始している場合、ドロップ処理を行う
                // Returning true consumes the event so the list does not also scroll or click
                // while a drag ends or moves.
                if (stopDrag(event, true)) return true;
                break;

            case MotionEvent.ACTION_MOVE:       //指が動いている間   ドラッグ中の場合、ドロップポジションを更新等の移動処理を行う
                if (duringDrag(event)) return true;
                break;

            case MotionEvent.ACTION_CANCEL:     //何らかの理由でタッチがキャンセルされた時
            case MotionEvent.ACTION_OUTSIDE:    //タッチのイベントがこのViewの外にあり、移動の情報がまだない時　ドラッグ中の場合、終了(cancel)処理を行う
                // Cancel and outside end the drag without calling onStopDrag, so no reordering is
                // reported.
                if (stopDrag(event, false)) return true;
                break;
        }

        return super.onTouchEvent(event);
    }

    /*
     * 項目の長押しで呼ばれる
     */
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
        // Defaults to true, so the long press counts as handled even when no drag is started.
        boolean ret = true;

        //項目が1つ以下の場合は、ドラッグ移動処理を行わない
        if (mSortable && this.getCount() > 1) {
            ret = startDrag(position);
        }

        return ret;
    }

    /*
     * ロングタップの開始のためのMotionEventを保持する
     */
    private void storeMotionEvent(MotionEvent e) {
        // obtain returns a new copy that must be recycled, so the previous copy is released before
        // the next is taken.
        if (mActionDownEvent != null) mActionDownEvent.recycle();
        mActionDownEvent = MotionEvent.obtain(e);
    }
    //ドラッグを開始する
    private boolean startDrag(int position) {

        mPositionFrom = position;

        // INVALID_POSITION (-1) arrives when the press was not on a row.
        if (mPositionFrom < 0) return false;

        //以下、ドラッグ用の描画に必要な処理
        //ドラッグ中としてフラグを立てる
        mDragging = true;

        //ドラッグ中のアイコン用のビットマップを作成、アイコンの背景のリソースは透明にする
        View v = getChildByIndex(mPositionFrom);

        final Canvas canvas = new Canvas();
        final WindowManager windowManager = getWindowManager();

        // The row background is cleared only while drawing, so the snapshot holds just the content
        // over the overlay's own colour; it is then restored.
        v.setBackgroundResource(android.R.color.transparent);

        mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), DRAG_BITMAP_CONFIG);
        canvas.setBitmap(mDragBitmap);

        v.draw(canvas);
        // 項目の背景を元に戻す
        v.setBackgroundResource(R.drawable.list_row);

        // 既存のドラッグ用ビューがあれば取り除いて作り直す
        if (mDragImageView != null) {
            // A leftover overlay is removed first so two never sit in the window at once.
            windowManager.removeView(mDragImageView);
        }

        // Layout params are built once and reused for every later drag.
        if (mLayoutParams == null) {
            initLayoutParams();
        }

        mDragImageView = new ImageView(mContext);
        mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
        mDragImageView.setImageBitmap(mDragBitmap);
        windowManager.addView(mDragImageView, mLayoutParams);

        if (mDragListener != null)
            mPositionFrom = mDragListener.onStartDrag(mPositionFrom);

        // The listener may veto by returning an out-of-range value; the overlay just added is then
        // removed and the drag state is cleared.
        if (mPositionFrom < 0 || mPositionFrom >= getCount()) {
            windowManager.removeView(mDragImageView);
            mDragImageView = null;
            mDragBitmap = null;
            mDragging = false;
            return false;
        }

        // Positions the overlay at the original press point straight away.
        return duringDrag(mActionDownEvent);
    }

    /*
     * ドラッグ中の処理
     * ドロップポジションの調節、ドラッグ中の項目の描画を行う
     */
    private boolean duringDrag(MotionEvent e) {
        if (!mDragging || mDragImageView == null) {
            return false;
        }

        //座標の取得
        final int x = (int) e.getX();
        final int y = (int) e.getY();

        //リストの高さの取得
        final int height = getHeight();
        final int center = height /2;

        //速くスクロールする範囲
        int fastRange = height / 9;

        int speed = 0;

        //---------------------------------
        //スクロール速度の判定
        //---------------------------------
        if (e.getEventTime() - e.getDownTime() >= 500) {

            if (y < height / 4) {
                //リストの上からのポジションが1/4の位置以内の場合
                if (y < fastRange) {
                    //リストの高さを9で割った範囲の場合は速くスクロール
                    speed = -SCROLL_SPEED_FAST;
                } else {
                    //上記以外の範囲の場合は遅くスクロール
                    speed = -SCROLL_SPEED_SLOW;
                }
            } else if (y > height - height / 4) {
                // リストの下からのポジションが1/4の位置以内の場合
                if (y > height - fastRange) {
                    // リストの高さを9で割った範囲の場合は速くスクロール
                    speed = SCROLL_SPEED_FAST;
                } else {
                    // 上記以外の範囲の場合は遅くスクロール
                    speed = SCROLL_SPEED_SLOW;
                }
            }
        }

        if (speed != 0) {

            // Uses the row at the vertical middle as an anchor; if that point hits no row, such as
            // a divider, it tries 64 px plus one divider lower.
            int pos = pointToPosition(0, center);
            if (pos == -1) pos = pointToPosition(
                    0, center + getDividerHeight() + 64);

            View item = getChildByIndex(pos);
            if (item != null) {
                // Moving the anchor's top up by speed scrolls toward later rows when speed is
                // positive and toward earlier rows when it is negative.
                setSelectionFromTop(pos, item.getTop() - speed);
            }
        }

        // ドラッグ用の項目の表示を必要な場合のみ切り替える
        if (mDragImageView.getHeight() < 0)
        {
            mDragImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            mDragImageView.setVisibility(View.VISIBLE);
        }

        //ドラッグ中のアイテムの高さ分ずらした位置に表示する
        updateLayoutParams(x, y);
        // Only the overlay's y follows the finger: list top plus touch y minus 32. Its x stays at
        // the list's left.
        getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);


        if (mDragListener != null) {
            // Can be -1 while the finger is between or outside rows; the listener's return becomes
            // the new tracked position.
            final int pos = pointToPosition(x, y);
            mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, pos);
        }
        return true;
    }

    private boolean stopDrag(MotionEvent e, boolean drop) {
        if (!mDragging) return false;

        if (drop && mDragListener != null) {
            // The drop target is -1 if the finger lifts outside any row.
            mDragListener.onStopDrag(mPositionFrom, eventToPosition(e));
        }

        mDragging = false;
        if (mDragImageView != null) {
            getWindowManager().
                    removeView(mDragImageView);
            mDragImageView = null;
            mDragBitmap = null;

            // True only when an overlay existed, so the caller consumes the event.
            return true;
        }

        return false;
    }

    private View getChildByIndex(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    private void initLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams();
        // Top-left gravity makes x and y plain offsets from the top-left corner.
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches pass through to the list underneath;
        // no-limits lets the overlay reach past screen edges.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;
        mLayoutParams.x = getLeft();
        mLayoutParams.y = getTop();
    }

    private void updateLayoutParams(int x, int y) {
        final int DRAG_VIEW_OFFSET = 32;
        mLayoutParams.y = getTop() + y - DRAG_VIEW_OFFSET;
    }
}
