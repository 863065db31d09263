/*
 * Shows a bitmap fitted and centred in the view, then lets the user pan and pinch-zoom it through
 * a transform matrix, or, while editing is active, drag to set brightness (horizontal position)
 * and contrast (vertical position) through a colour matrix on the layer paint. onMeasure records
 * the view size and calls the fit-and-centre step, which resets the scale and derives the margins
 * and the pan limits right and bottom that dragging and scaling clamp against. The touch listener
 * hands each event to the scale detector first, then updates mode and matrix by action. At the end
 * of each event it either refits the image when the scale is exactly 1 or pushes the matrix to the
 * view. An optional linked view gets the same translations, scale steps and mode changes.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.logging.Level;

public class TouchImageView extends ImageView implements Serializable {
    private static final long serialVersionUID = -6184513910941581516L;
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(TouchImageView.class);
    /**
     * Shared by every instance; the edit path sets its fraction digits to zero before each use.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
    private ScaleGestureDetector mScaleDetector;
    private Matrix matrix = new Matrix();
    private boolean isImageEditingActive;

    private boolean zoomed;
    /**
     * Scratch buffer for reading the nine matrix entries, mainly the current translation.
     */
    private float[] matrixValues;

    private float viewPortWidth;
    private float viewPortHeight;

    private float bitmapWidth;
    private float bitmapHeight;

    private float origWidth;
    private float origHeight;

    /**
     * Half the empty space left beside the fitted image, i.e. the margin that centres it on that
     * axis.
     */
    private float redundantYSpaceOffset;

    private float redundantXSpaceOffset;

    /**
     * How far the translation may go negative before the image's far edge passes the view edge;
     * recomputed in scale and in the fit step.
     */
    private float right;
    private float bottom;

    private Context context;

    private int mode = NONE;

    private PointF lastTouchCoord = new PointF();
    private PointF startTouchCoord = new PointF();

    /**
     * Hold the view width and view height, set in onMeasure, as the divisors for brightness and
     * contrast progress.
     */
    private float brightnessRangeY;
    private float contrastRangeY;

    // Scaling Values
    private float minScale = 1f;
    private float maxScale = 5f;
    /**
     * Zoom relative to the fitted size, where 1 means fitted; scale keeps it within minScale and
     * maxScale.
     */
    private float savedScale = 1f;

    private TouchImageViewEditListener touchImageViewEditListener;
    private View.OnTouchListener listener;

    /**
     * Linked view that mirrors this view's drags, zoom steps and mode; null when none is set.
     */
    private TouchImageView referencingTouchImageView;

    public static final int NONE = 0;
    public static final int DRAGGING = 1;
    public static final int ZOOMING = 2;
    public static final int CLICKED = 3;

    /**
     * Identity 4x5 colour matrix in row-major order: indices 0, 6 and 12 are the R, G and B gains,
     * and 4, 9 and 14 their offsets.
     */
    float[] defaultColorMatrix = { 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };
    float[] colorMatrix;

    Paint paint;
    ColorMatrixColorFilter filter;

    /**
     * Lets another component drive this view with an event; the listener exists only once
     * initialise has run.
     */
    public void dispatchTouchEventToListener(MotionEvent e) {
	this.listener.onTouch(this, e);
    }

    /**
     * Starts from a clone so later edits never alter defaultColorMatrix, giving each reset a
     * neutral filter.
     */
    private void setDefaultColorMatrixColorFilter() {
	this.paint = new Paint();
	this.colorMatrix = this.defaultColorMatrix.clone();
	this.filter = new ColorMatrixColorFilter(this.colorMatrix);
	this.paint.setColorFilter(this.filter);
	invalidate();
    }

    /**
     * Replaces the R, G and B gains with one value, e.g. 1.2 lifts each channel by 20 %; it must
     * run before setContrastFilter, which multiplies these gains.
     */
    private void setBrightnessFilter(float brightnessChange) {
	this.colorMatrix[0] = brightnessChange;
	this.colorMatrix[6] = brightnessChange;
	this.colorMatrix[12] = brightnessChange;
	this.filter = new ColorMatrixColorFilter(this.colorMatrix);
	this.paint.setColorFilter(this.filter);
	invalidate();
    }

    /**
     * Multiplies the gains set by setBrightnessFilter, so the final gain is brightness times
     * contrast, and sets all three offsets to scaleTranslate.
     */
    private void setContrastFilter(float contrastChange, float scaleTranslate) {
	this.colorMatrix[0] = this.colorMatrix[0] * contrastChange;
	this.colorMatrix[4] = scaleTranslate;

	this.colorMatrix[6] = this.colorMatrix[6] * contrastChange;
	this.colorMatrix[9] = scaleTranslate;

	this.colorMatrix[12] = this.colorMatrix[12] * contrastChange;
	this.colorMatrix[14] = scaleTranslate;

	this.filter = new ColorMatrixColorFilter(this.colorMatrix);
	this.paint.setColorFilter(this.filter);
	invalidate();
    }

    public TouchImageView(Context context) {
	super(context);
	initialise(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initialise(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initialise(context);
    }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect.
     */
    private void initialise(Context context) {
	this.context = context;

	this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	this.matrixValues = new float[9];
	this.setImageMatrix(this.matrix);
	this.setScaleType(ScaleType.MATRIX);
	this.setDefaultColorMatrixColorFilter();

	this.listener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		// The detector sees every event first, so a pinch can switch mode to ZOOMING before the
		// action switch below.
		TouchImageView.this.mScaleDetector.onTouchEvent(event);
		// Translation before this event's change, used to clamp the drag delta.
		TouchImageView.this.matrix.getValues(TouchImageView.this.matrixValues);
		float x = TouchImageView.this.matrixValues[Matrix.MTRANS_X];
		float y = TouchImageView.this.matrixValues[Matrix.MTRANS_Y];
		PointF currentTouchCoord = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    logger.debug("Action DOWN.");
		    TouchImageView.this.lastTouchCoord.set(currentTouchCoord);
		    TouchImageView.this.startTouchCoord.set(currentTouchCoord);
		    TouchImageView.this.mode = DRAGGING;

		    if (TouchImageView.this.referencingTouchImageView != null) {
			TouchImageView.this.referencingTouchImageView.lastTouchCoord.set(currentTouchCoord);
			TouchImageView.this.referencingTouchImageView.startTouchCoord.set(currentTouchCoord);
			TouchImageView.this.referencingTouchImageView.mode = DRAGGING;
		    }

		    break;

		case MotionEvent.ACTION_MOVE:
		    // Panning only while the finger is down, not zooming, and not editing.
		    if (TouchImageView.this.mode == DRAGGING && !TouchImageView.this.isImageEditingActive) {
			logger.debug("Action MOVE.");
			float deltaX = currentTouchCoord.x - TouchImageView.this.lastTouchCoord.x;
			float deltaY = currentTouchCoord.y - TouchImageView.this.lastTouchCoord.y;
			// Current image size on screen, rounded to whole pixels.
			float scaleWidth = Math.round(TouchImageView.this.origWidth * TouchImageView.this.savedScale);
			float scaleHeight = Math.round(TouchImageView.this.origHeight * TouchImageView.this.savedScale);

			// Image narrower than the view: horizontal movement is dropped and vertical
			// translation is kept within -bottom to 0. Example: y = -10, deltaY = 25 gives 15 > 0,
			// so deltaY becomes 10 and y lands on 0.
			if (scaleWidth < TouchImageView.this.viewPortWidth) {
			    deltaX = 0;
			    if (y + deltaY > 0) {
				deltaY = -y;
			    } else if (y + deltaY < -TouchImageView.this.bottom) {
				deltaY = -(TouchImageView.this.bottom + y);
			    }
			} else if (scaleHeight < TouchImageView.this.viewPortHeight) {
			    deltaY = 0;
			    if (x + deltaX > 0) {
				deltaX = -x;
			    } else if (x + deltaX < -TouchImageView.this.right) {
				deltaX = -(TouchImageView.this.right + x);
			    }
			} else {
			    if (x + deltaX > 0) {
				deltaX = -x;
			    } else if (x + deltaX < -TouchImageView.this.right) {
				deltaX = -(TouchImageView.this.right + x);
			    }

			    if (y + deltaY > 0) {
				deltaY = -y;
			    } else if (y + deltaY < -TouchImageView.this.bottom) {
				deltaY = -(TouchImageView.this.bottom + y);
			    }
			}

			// postTranslate works in screen space, after the existing scale.
			TouchImageView.this.matrix.postTranslate(deltaX, deltaY);
			TouchImageView.this.lastTouchCoord.set(currentTouchCoord);

			// The linked view gets the same clamped delta, so both move the same screen distance.
			if (TouchImageView.this.referencingTouchImageView != null) {
			    TouchImageView.this.referencingTouchImageView.matrix.postTranslate(deltaX, deltaY);
			    TouchImageView.this.referencingTouchImageView.lastTouchCoord.set(currentTouchCoord);
			}
		    } else if (TouchImageView.this.mode == DRAGGING && TouchImageView.this.isImageEditingActive) {
			logger.debug("Action MOVE.");

			// Only touches inside the view bounds change the filter.
			if (currentTouchCoord.x >= 0 && currentTouchCoord.x <= TouchImageView.this.viewPortWidth && currentTouchCoord.y >= 0 && currentTouchCoord.y <= TouchImageView.this.viewPortHeight) {
			    logger.debug("currentTouchCoord x: " + currentTouchCoord.x);
			    logger.debug("currentTouchCoord y: " + currentTouchCoord.y);
			    logger.debug("viewPortHeight: " + TouchImageView.this.viewPortHeight);
			    logger.debug("viewPortWidth: " + TouchImageView.this.viewPortWidth);

			    // Example: width 800, x = 600 gives progress 75 and brightnessChange 1.25; x = 400
			    // gives 1.0, so gains run from 0.5 at the left edge to 1.5 at the right.
			    float brightnessProgress = (currentTouchCoord.x / TouchImageView.this.brightnessRangeY) * 100;
			    if (logger.isLoggable(Level.FINE)) {
				logger.debug("brightnessProgress: " + brightnessProgress);
			    }
			    float brightnessChange = 1 + ((brightnessProgress / 100) - 0.5f);
			    if (logger.isLoggable(Level.FINE)) {
				logger.debug("brightnessChange: " + brightnessChange);
			    }

			    TouchImageView.this.setBrightnessFilter(brightnessChange);

			    // contrastProgress is a 0 to 1 fraction of the height. Example: height 1000, y =
			    // 250 gives 0.25, contrastChange 1.75 and translate (-0.875 + 0.5) * 255 =
			    // -95.625.
			    float contrastProgress = (currentTouchCoord.y / TouchImageView.this.contrastRangeY);
			    float contrastChange = 1.5f + contrastProgress;
			    float contrastTranslate = ((-0.5f * contrastChange) + 0.5f) * 255;

			    if (logger.isLoggable(Level.FINE)) {
				logger.debug("Contrast Scale: " + contrastChange + " " + "Contrast Translate: " + contrastTranslate);
			    }

			    TouchImageView.this.setContrastFilter(contrastChange, contrastTranslate);

			    TouchImageView.NUMBER_FORMAT.setMaximumFractionDigits(0);
			    // Reports both values as whole-number percentages.
			    TouchImageView.this.getTouchImageViewEditListener().onBrightnessChanged(TouchImageView.NUMBER_FORMAT.format(brightnessProgress) + " %");
			    TouchImageView.this.getTouchImageViewEditListener().onContrastChanged(TouchImageView.NUMBER_FORMAT.format(contrastProgress * 100) + " %");
			}
		    }
		    break;

		case MotionEvent.ACTION_UP:
		    logger.debug("Action UP.");
		    TouchImageView.this.mode = NONE;

		    // A release within 3 pixels of the down point on both axes counts as a click.
		    int xDiff = (int) Math.abs(currentTouchCoord.x - TouchImageView.this.startTouchCoord.x);
		    int yDiff = (int) Math.abs(currentTouchCoord.y - TouchImageView.this.startTouchCoord.y);

		    if (xDiff < 3 && yDiff < 3) {
			TouchImageView.this.performClick();
		    }

		    if (TouchImageView.this.referencingTouchImageView != null) {
			TouchImageView.this.referencingTouchImageView.mode = NONE;
		    }
		    break;

		case MotionEvent.ACTION_POINTER_UP:
		    logger.debug("Action POINTER UP.");
		    // Lifting one finger ends the gesture, so panning does not resume until a new
		    // ACTION_DOWN.
		    TouchImageView.this.mode = NONE;

		    if (TouchImageView.this.referencingTouchImageView != null) {
			TouchImageView.this.referencingTouchImageView.mode = NONE;
		    }

		    break;

		default:
		    break;
		}
		// Runs after every event: at exactly scale 1 the image is refitted and centred, dropping
		// any pan; otherwise the changed matrix is applied.
		if (TouchImageView.this.savedScale == 1f) {
		    logger.debug("Resetting Zoom.");
		    TouchImageView.this.resetZoom();

		    if (TouchImageView.this.referencingTouchImageView != null) {
			TouchImageView.this.referencingTouchImageView.resetZoom();
		    }
		} else {
		    TouchImageView.this.commitScalingAndMoving();

		    if (TouchImageView.this.referencingTouchImageView != null) {
			TouchImageView.this.referencingTouchImageView.commitScalingAndMoving();
		    }
		}
		return true; // indicate event was handled
	    }
	};
	this.setOnTouchListener(this.listener);
    }

    /**
     * Matrix changes show only after setImageMatrix and a redraw.
     */
    public void commitScalingAndMoving() {
	this.setImageMatrix(this.matrix);
	this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
	// A software layer drawn with this paint applies the colour filter to the whole view.
	this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
	super.onDraw(canvas);

    }

    /**
     * Used from the next scale step on.
     */
    public void setMaxScale(float max) {
	this.maxScale = max;
    }

    public void setMinScale(float min) {
	this.minScale = min;
    }

    public void resetZoom() {
	// Refits with the last measured view size, which also sets savedScale back to 1.
	this.zoomed = false;
	this.scaleToFitAndCenterImage(this.viewPortWidth, this.viewPortHeight);
	this.invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
	// A null bitmap is ignored; the size of a non-null one feeds the fit step.
	if (bm != null) {
	    super.setImageBitmap(bm);
	    this.bitmapWidth = bm.getWidth();
	    this.bitmapHeight = bm.getHeight();
	}
    }

    @Override
    public void setImageResource(int resId) {
	super.setImageResource(resId);
	// The resource is decoded again so its dimensions can be recorded.
	Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), resId);
	this.setImageBitmap(bm);
    }

    public void setMaxZoom(float x) {
	this.maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
	    logger.debug("onScaleBegin called!");
	    // ZOOMING keeps ACTION_MOVE from panning during a pinch.
	    TouchImageView.this.mode = ZOOMING;

	    if (TouchImageView.this.referencingTouchImageView != null) {
		TouchImageView.this.referencingTouchImageView.mode = ZOOMING;
	    }

	    return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
	    logger.debug("onScale called!");
	    TouchImageView.this.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

	    if (TouchImageView.this.referencingTouchImageView != null) {
		TouchImageView.this.referencingTouchImageView.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		// The linked view is committed here; this view is committed at the end of its touch
		// listener.
		TouchImageView.this.referencingTouchImageView.commitScalingAndMoving();
	    }

	    return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	    logger.debug("onScaleEnd called!");
	}
    }

    private void scale(float action, float focusX, float focusY) {
	this.zoomed = true;
	// The step is limited to 0.5–1.5 and then cut to land on a bound. Example: savedScale 4.5 and
	// factor 1.5 give 6.75 > 5, so savedScale becomes 5 and the factor 5 / 4.5 ≈ 1.11.
	float mScaleFactor = Math.min(Math.max(0.5f, action), 1.5f);
	float origScale = this.savedScale;

	this.savedScale *= mScaleFactor;

	if (this.savedScale > this.maxScale) {
	    this.savedScale = this.maxScale;
	    mScaleFactor = this.maxScale / origScale;
	} else if (this.savedScale < this.minScale) {
	    this.zoomed = false;
	    this.savedScale = this.minScale;
	    mScaleFactor = this.minScale / origScale;
	}

	// Pan limits for the new scale.
	this.right = (this.viewPortWidth * this.savedScale) - this.viewPortWidth - (2 * this.redundantXSpaceOffset * this.savedScale);
	this.bottom = (this.viewPortHeight * this.savedScale) - this.viewPortHeight - (2 * this.redundantYSpaceOffset * this.savedScale);

	// While either side is no larger than the view, zoom about the view centre; when shrinking,
	// pull back only the axis that still overflows.
	if ((this.origWidth * this.savedScale <= this.viewPortWidth) || (this.origHeight * this.savedScale <= this.viewPortHeight)) {
	    this.matrix.postScale(mScaleFactor, mScaleFactor, this.viewPortWidth / 2, this.viewPortHeight / 2);
	    if (mScaleFactor < 1) {
		this.matrix.getValues(this.matrixValues);
		float x = this.matrixValues[Matrix.MTRANS_X];
		float y = this.matrixValues[Matrix.MTRANS_Y];

		if (Math.round(this.origWidth * this.savedScale) < this.viewPortWidth) {
		    if (y < -this.bottom) {
			this.matrix.postTranslate(0, -(this.bottom + y));
		    } else if (y > 0) {
			this.matrix.postTranslate(0, -y);
		    }
		} else {
		    if (x < -this.right) {
			this.matrix.postTranslate(-(this.right + x), 0);
		    } else if (x > 0) {
			this.matrix.postTranslate(-x, 0);
		    }
		}
	    }
	} else {
	    // When the image fills both axes, zoom about the fingers' focus; when shrinking, pull any
	    // edge that has moved inside the view back to the view edge.
	    this.matrix.postScale(mScaleFactor, mScaleFactor, focusX, focusY);
	    this.matrix.getValues(this.matrixValues);
	    float x = this.matrixValues[Matrix.MTRANS_X];
	    float y = this.matrixValues[Matrix.MTRANS_Y];
	    if (mScaleFactor < 1) {
		if (x < -this.right) {
		    this.matrix.postTranslate(-(this.right + x), 0);
		} else if (x > 0) {
		    this.matrix.postTranslate(-x, 0);
		}

		if (y < -this.bottom) {
		    this.matrix.postTranslate(0, -(this.bottom + y));
		} else if (y > 0) {
		    this.matrix.postTranslate(0, -y);
		}
	    }
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	// Viewport size and fit are refreshed on every measure pass.
	this.viewPortWidth = MeasureSpec.getSize(widthMeasureSpec);
	this.viewPortHeight = MeasureSpec.getSize(heightMeasureSpec);

	this.scaleToFitAndCenterImage(this.viewPortWidth, this.viewPortHeight);
	this.brightnessRangeY = this.viewPortWidth;
	this.contrastRangeY = this.viewPortHeight;
    }

    private void scaleToFitAndCenterImage(float viewPortWidth, float viewPortHeight) {
	// Example: a 1000x500 bitmap in an 800x800 view gives scale min(0.8, 1.6) = 0.8, an 800x400
	// image, a vertical margin of (800 - 400) / 2 = 200 and a horizontal margin of 0.
	float scaleX = viewPortWidth / this.bitmapWidth;
	float scaleY = viewPortHeight / this.bitmapHeight;
	float scale = Math.min(scaleX, scaleY);
	this.matrix.setScale(scale, scale);

	this.savedScale = 1;

	this.redundantYSpaceOffset = viewPortHeight - (scale * this.bitmapHeight);
	this.redundantXSpaceOffset = viewPortWidth - (scale * this.bitmapWidth);
	this.redundantYSpaceOffset /= (float) 2;
	this.redundantXSpaceOffset /= (float) 2;

	this.matrix.postTranslate(this.redundantXSpaceOffset, this.redundantYSpaceOffset);

	// Fitted image size in view pixels at scale 1.
	this.origWidth = viewPortWidth - 2 * this.redundantXSpaceOffset;
	this.origHeight = viewPortHeight - 2 * this.redundantYSpaceOffset;
	this.right = (viewPortWidth * this.savedScale) - viewPortWidth - (2 * this.redundantXSpaceOffset * this.savedScale);
	this.bottom = (viewPortHeight * this.savedScale) - viewPortHeight - (2 * this.redundantYSpaceOffset * this.savedScale);
	this.setImageMatrix(this.matrix);

    }

    public boolean isZoomed() {
	return this.zoomed;
    }

    public Boolean getIsImageEditingActive() {
	return this.isImageEditingActive;
    }

    public void setIsImageEditingActive(Boolean isImageEditingActive) {
	// Turning editing on reports 50 % for both values; on or off, the filter goes back to
	// identity.
	if (isImageEditingActive) {
	    getTouchImageViewEditListener().onBrightnessChanged("50 %");
	    getTouchImageViewEditListener().onContrastChanged("50 %");
	}
	setDefaultColorMatrixColorFilter();
	this.isImageEditingActive = isImageEditingActive;
    }

    public TouchImageViewEditListener getTouchImageViewEditListener() {
	return this.touchImageViewEditListener;
    }

    public void setTouchImageViewEditListener(TouchImageViewEditListener touchImageViewEditListener) {
	this.touchImageViewEditListener = touchImageViewEditListener;
    }

    public TouchImageView getReferencingTouchImageView() {
	return this.referencingTouchImageView;
    }

    public void setReferencingTouchImageView(TouchImageView referencingTouchImageView) {
	this.referencingTouchImageView = referencingTouchImageView;
    }

    @Override
    public boolean isInEditMode() {
	return super.isInEditMode();
    }
}
