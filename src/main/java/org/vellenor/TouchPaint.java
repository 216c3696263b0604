/*
 * A freehand drawing view. While drawing is enabled, each touch gesture that moves beyond the
 * touch slop becomes a Path. On lift the Path is stored in two parallel lists: the paths and the
 * colour in use at lift. onDraw replays those stored strokes in order, then draws any stroke still
 * in progress in the current colour. An optional Handler receives message codes when a stroke
 * starts, ends, or is cancelled, and when the stored list becomes empty. backDrawData removes the
 * last stroke and clearAllData removes them all.
 */
package org.vellenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class TouchPaint extends View {

	// for Activity msg
	static public int MESSAGE_DRAW_START = 0x00;
	/**
	 * These codes are sent as Message.what to the Handler set by setHandler.
	 */
	static public int MESSAGE_DRAW_END = 0x01;
	static public int MESSAGE_DRAW_DATA_ZERO = 0x02;
	static public int MESSAGE_DRAW_CANCEL = 0x03;

	// paint
	private Paint paint;
	// 選択Path
	private Path path = null;
	// 描画した全てのpathをarraylistにする
	ArrayList<Path> drawList = new ArrayList<Path>();

	// 各描画Listにたいしての色情報を保存
	ArrayList<Integer> drawInfoList = new ArrayList<Integer>();

	/**
	 * The colour is recorded when a stroke is lifted, so changing it mid-stroke recolours the
	 * whole stroke.
	 */
	private int mColor = Color.BLACK;

	/**
	 * This starts false, so touches are ignored until setDrawStatus(true).
	 */
	private boolean isStart;

	/**
	 * The slop is the density-scaled distance a finger must move before a touch counts as drawing.
	 */
	private int mTouchSlop;
	private int mTouchStartX;
	private int mTouchStartY;

	private Handler mHandler;

	/**
	 * Holds DOWN until the first move past the slop, then MOVE. On lift it tells a tap apart from
	 * a stroke.
	 */
	private int motionEventAction;

	public TouchPaint(Context context) {
		super(context);
		_init(context);
	}

	public TouchPaint(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}

	public TouchPaint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init(context);
	}

	private void _init(Context context) {

		// ペイント設定
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mColor);
		// ペイントスタイル setStyle(mode);
		// mode
		// FILL（中身が塗りつぶされる）
		// FILL_AND_STROKE（中身が塗りつぶされて、枠線もつく）
		// STROKE（枠線はつくけど、中身は塗りつぶされない）
		paint.setStyle(Paint.Style.STROKE);
		// 太さ setStrokeWidth(value);
		paint.setStrokeWidth(12);
		// 線の太さ
		// 線の両先端（キャップ）setStrokeCap(mode);
		// mode
		// BUTT（角を丸くしない）
		// ROUND（角を丸くする）
		// SQUARE（角を四角で囲う。BUTTに似てるけど正方形の領域を確保する）
		paint.setStrokeCap(Paint.Cap.ROUND);
		// 線の結合部分（ジョイント）setStrokeJoin(mode);
		// mode
		// MITER（尖らせない）
		// ROUND（角丸）
		// BEVEL（ベベル）
		paint.setStrokeJoin(Paint.Join.ROUND);

		// 初期化
		isStart = false;

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchStartX = 0;
		mTouchStartY = 0;
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// 初期値はfalse
		boolean result = false;
		// isStartの時だけ処理
		if (isStart) {
			// Touches are consumed only while drawing is on; otherwise false lets them pass to
			// views beneath. A stroke dropped by clearAllData or backDrawData takes no more
			// points until the next DOWN.
			if (path == null && e.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 起点
				mTouchStartX = (int) e.getX();
				mTouchStartY = (int) e.getY();

				path = new Path();
				path.moveTo(e.getX(), e.getY());
				motionEventAction = MotionEvent.ACTION_DOWN;

				break;
			case MotionEvent.ACTION_UP:

				mTouchStartX = 0;
				mTouchStartY = 0;

				// With a handler set, a tap drops its path and sends CANCEL. Without one, the
				// single-point path falls through and is stored like a stroke.
				if (motionEventAction == MotionEvent.ACTION_DOWN) {
					if (mHandler != null) {
						path = null;
						mHandler.sendMessage(mHandler
								.obtainMessage(MESSAGE_DRAW_CANCEL));
						return true;
					}
				} else {
					// 線をひきたす
					path.lineTo(e.getX(), e.getY());
				}
				// 描画Listに追加
				drawInfoList.add(this.mColor);

				// Both lists grow together so that stroke i matches colour i. backDrawData and
				// onDraw rely on that pairing.
				drawList.add(path);
				// pathはから
				path = null;
				if (mHandler != null) {
					mHandler.sendMessage(mHandler
							.obtainMessage(MESSAGE_DRAW_END));
				}

				// 画面を再描画
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// If the first move stays within the slop on both axes, it is ignored. With slop
				// 16 and start (100,100), a move to (110,120) has dy 20, so drawing begins. START
				// is sent only on this switch to MOVE.
				if (motionEventAction == MotionEvent.ACTION_DOWN) {
					if (Math.abs(e.getY() - mTouchStartY) > mTouchSlop
							|| Math.abs(e.getX() - mTouchStartX) > mTouchSlop) {
						if (mHandler != null) {
							mHandler.sendMessage(mHandler
									.obtainMessage(MESSAGE_DRAW_START));
						}
					} else {
						// touchSlop範囲
						break;
					}
					// 線をひきたす
					path.lineTo(e.getX(), e.getY());
					motionEventAction = MotionEvent.ACTION_MOVE;
					// 画面を再描画
					invalidate();
				} else if (motionEventAction == MotionEvent.ACTION_MOVE) {
					// 線をひきたす
					path.lineTo(e.getX(), e.getY());
					motionEventAction = MotionEvent.ACTION_MOVE;
					// 画面を再描画
					invalidate();
				}
				break;
			}
			result = true;
		}
		return result;
	}// TouchEvent　Listener

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Strokes are replayed oldest first, so later strokes paint over earlier ones.
		for (int i = 0; i < drawList.size(); i++) {
			// 色
			paint.setColor(drawInfoList.get(i));
			// パス描画
			canvas.drawPath(drawList.get(i), paint);
		}

		// The unfinished stroke always uses the current colour.
		if (path != null) {
			paint.setColor(mColor);
			canvas.drawPath(path, paint);
		}
	}// onDraw

	/**
	 * Clearing also drops the unfinished stroke, so further moves are ignored until the next DOWN.
	 * DATA_ZERO is sent even if nothing was stored.
	 */
	public void clearAllData() {
		path = null;
		drawInfoList.clear();
		drawList.clear();
		if (mHandler != null) {
			mHandler.sendMessage(mHandler
					.obtainMessage(MESSAGE_DRAW_DATA_ZERO));
		}
		invalidate();
	}

	/**
	 * The unfinished stroke is dropped only when there is a stored stroke to remove. DATA_ZERO is
	 * sent whenever the list ends up empty, including when it already was.
	 */
	public void backDrawData() {
		if (drawList.size() > 0) {
			this.path = null;
			drawList.remove(drawList.size() - 1);
			drawInfoList.remove(drawInfoList.size() - 1);
		}
		if (drawList.size() == 0) {
			if (mHandler != null) {
				mHandler.sendMessage(mHandler
						.obtainMessage(MESSAGE_DRAW_DATA_ZERO));
			}
		}
		invalidate();
	}// backDrawData

	/**
	 * The new colour applies to the stroke in progress and to every later one, not to stored
	 * strokes.
	 */
	public void changeColor(int color) {
		this.mColor = color;
	}


	/**
	 * Returns true when at least one stroke is stored.
	 */
	public boolean checkDrawData() {
		if (this.drawList.size() == 0) {
			return false;
		}
		return true;
	}

	public void setDrawStatus(boolean mode) {
		this.isStart = mode;
	}
	
	/**
	 * Returns null when no stroke is stored, otherwise the colour of the most recent one.
	 */
	public Integer getLastColorData(){
		if (this.drawInfoList.size() == 0) {
			return null;
		}
		return this.drawInfoList.get(this.drawInfoList.size() - 1);
	}
	

}// TouchPaint class
