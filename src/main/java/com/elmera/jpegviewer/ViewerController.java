package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.provider.MediaStore;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Central controller for the JPEG viewer.  Owns the {@link JpegViewer}
 * renderers (current, previous and next page slots), drives the animation
 * oscillators and fulfils the paging / deletion workflow.
 */
public class ViewerController {

	/**
	 * Angular frequency of the spring used for the page-turn animations.
	 */
	static final double springFrequency = Math.sqrt(5.0 * 5.0);
	/**
	 * Model units per pixel, set in onSurfaceChanged to 2.1 / width. A 1080-pixel-wide view gives
	 * about 0.00194.
	 */
	private double unitsPerPixel;
	/**
	 * Half the view height in model units, 1.05 * height / width. 1080 by 1920 gives about 1.867.
	 * It plays the part of 1.05 in edgeOffsetY.
	 */
	private double aspectFactor;

	private final ViewerFragment host;
	/**
	 * Holds the current drag offset in model units. It is volatile because touch callbacks write
	 * it and drawAnimatedFrame reads it.
	 */
	private volatile float dragOffset;
	private double touchStartX;
	private double touchStartY;

	/**
	 * onSwipe writes this under its own lock. Drawing copies it into animation under the same
	 * lock, so a frame never sees a half-written set of fields.
	 */
	private Oscillator pendingAnimation;
	/**
	 * Static snapshot used only while drawing, and shared by every controller.
	 */
	static Oscillator animation = new Oscillator();

	public final boolean adobeRgbEnabled;
	/**
	 * Levels correction is on: JpegViewer measures and applies each page's levels, and the colour
	 * correction toggle switches between that corrected decode and the plain one.
	 */
	final boolean autoLevels = true;
	private String directory;

	/**
	 * Renderer slots; each page entry records the slot that shows it.
	 */
	private JpegViewer[] pageRenderers;
	private int currentPage;
	/**
	 * Holds one of the state constants at the end of the class. compareAndSet lets a gesture start
	 * only from the expected state.
	 */
	private AtomicInteger touchState;
	private ViewMode viewMode;
	private FlingPhysics panState;
	private BoundedFling zoomState;
	private double panStartX;
	private double panStartY;
	private float lastX;
	private float lastY;
	private int viewWidth;
	private int viewHeight;

	/**
	 * 
	 * @param host
	 * @param directory
	 * @param index
	 * @param adobeRgbEnabled
	 * @param prefs
	 */
	public ViewerController(final ViewerFragment host, final String directory, final int index, final boolean adobeRgbEnabled, final SharedPreferences prefs) {
		this.host = host;
		this.directory = directory;
		this.pendingAnimation = new Oscillator();
		this.adobeRgbEnabled = adobeRgbEnabled;
		final int bytesPerPixel = BufferPool.instance.blockSize;
		// Three slots. The constructor gives slot 1 to the current page, 0 to the previous page
		// and 2 to the next page, and later page turns rotate them.
		pageRenderers = new JpegViewer[] {
				new JpegViewer(this, bytesPerPixel, prefs),
				new JpegViewer(this, bytesPerPixel, prefs),
				new JpegViewer(this, bytesPerPixel, prefs)
				};
		currentPage = index;
		touchState = new AtomicInteger();
		touchState.set(ViewerController.IDLE);
		viewMode = ViewMode.SINGLE_VIEW;
		panState = new FlingPhysics();
		zoomState = new BoundedFling();
		zoomState.resetWithBounds(1.0, 0.5, 10.0);
		// Must run before openImage. The fragment calls JpegViewer.load just before it builds the
		// controller.
		JpegViewer.waitForLoad();
		final PageEntry pe = ThumbnailList.current.get(index);
		// Every draw finds its renderer through the page's slot, so the slot is set before
		// anything is drawn.
		pe.slot = 1;
		final JpegViewer jv = pageRenderers[1];
		jv.loadPreviewNow(index);
		updateCorrectionTitle(true);
		updateTitle(pe.name, jv);
		// The first and last pages have only one neighbour, which leaves slot 0 or slot 2 idle.
		if (index > 0)
			assignSlot(index - 1, 0);
		if (index + 1 < ThumbnailList.current.size())
			assignSlot(index + 1, 2);
	}

	/**
	 * Loads a preview of the page at the index into the given renderer slot.
	 * @param index
	 * @param slot
	 */
	private void assignSlot(final int index, final int slot) {
		pageRenderers[slot].startPreview(index);
		ThumbnailList.current.get(index).slot = slot;
	}

	/**
	 * Sets the activity title to the given value, along with an indicator for
	 * the current status of free conversion.
	 *
	 * @param title
	 *            The text to display.
	 * @param jv The renderer showing the page.
	 */
	private void updateTitle(final String title, final JpegViewer jv) {
		// A detached fragment has no activity. The title update is then dropped, not queued.
		final Activity activity = host.getActivity();
		if(activity != null)
			activity.runOnUiThread(new TitleUpdater(this, jv, activity, title));
	}

	/**
	 * 
	 * @param isReady
	 */
	private void updateCorrectionTitle(final boolean isReady) {
		final Activity activity = host.getActivity();
		if(activity != null)
			activity.runOnUiThread(new FlagUpdater(this, activity, isReady));
	}

	/**
	 *
	 * @param slot0
	 * @param slot1
	 * @return The renderer slot used by neither slot0 nor slot1.
	 */
	private static int freeSlot(final int slot0, final int slot1) {
		// Expects two different slots from 0 to 2 and returns the third. For example, (0, 2) gives
		// 1 and (2, 1) gives 0.
		int freeSlot = 0;
		if (slot0 < slot1) {
			if (slot0 <= 0)
				freeSlot = slot1 < 2 ? 2 : 1;
		} else if (slot1 <= 0) {
			freeSlot = slot0 < 2 ? 2 : 1;
		}
		return freeSlot;
	}
	private void onPanFling(final float posX, final float posY, final float velocityX, final float velocityY) {
		// Repeated events at the same position are ignored, so they cannot relaunch the fling with
		// stale velocities.
		if (posX != lastX || posY != lastY) {
			synchronized (panState) {
				lastX = posX;
				lastY = posY;
				panState.timestamp = System.currentTimeMillis();
				// drawFrame advances the fling from this time.
				panState.lastTime = panState.timestamp / 1000.0;
				// Converts pixel velocities to model units divided by the zoom. The y term keeps its
				// sign while x is negated, because screen y grows downwards.
				final double revScale = unitsPerPixel / zoomState.position / 4.0;
				panState.launch(panState.lastTime, -velocityX * revScale, revScale * velocityY);
				// Freezes the zoom at its current value during the pan.
				zoomState.setState(panState.lastTime, zoomState.position, 0.0);
				touchState.set(ViewerController.TWO_FINGER_PAN);
			}
			enableContinuousRender();
		}
	}

	/**
	 *
	 * @param targetPage
	 * @return The modelview translation for a page (including spacing).
	 */
	static double pageOffset(final int targetPage) {
		// Pages sit 2.1 units apart, the same width that unitsPerPixel maps the view onto. Page 3
		// sits at 6.3.
		return targetPage * 2.1;
	}

	private void onPanDrag(final float posX, final float posY) {
		synchronized (panState) {
			final int state = touchState.get();
			// Within one second of the last drag event the fling keeps running instead of being
			// settled.
			if (state == ViewerController.TWO_FINGER_PAN && System.currentTimeMillis() < panState.timestamp + 1000l)
				return;
			panState.settle();
			zoomState.stopMotion();
			// A pinch leaves the pan where the zoom put it and keeps the ZOOMING state.
			if (state == ViewerController.ZOOMING)
				return;
			// The new pan is the start position minus the finger movement in model units at this
			// zoom. y is reversed for screen coordinates.
			panState.setX(panStartX - unitsPerPixel * (posX - touchStartX) / zoomState.position);
			panState.setY(panStartY - unitsPerPixel * (touchStartY - posY) / zoomState.position);
			touchState.set(ViewerController.IDLE);
		}
		enableContinuousRender();
	}

	private void preloadNextPage() {
		// Counts page turns.
		Global.mode++;
		// The page two places ahead takes the slot that no neighbour uses.
		final int targetIndex = currentPage + 2;
		final int slotToWorkOn = ThumbnailList.current.get(currentPage).slot;
		final JpegViewer targetRenderer = pageRenderers[slotToWorkOn];
		targetRenderer.setActive();
		// Near the end there is no page two places ahead, so the slot keeps its old page.
		if (targetIndex < ThumbnailList.current.size()) {
			assignSlot(targetIndex, freeSlot(
					slotToWorkOn,
					ThumbnailList.current.get(currentPage + 1).slot));
		}
	}

	/**
	 * Mirror of preloadNextPage. It counts a turn and gives the page two places back the slot that
	 * neither the current nor the previous page uses.
	 */
	private void preloadPrevPage() {
		Global.mode++;
		final int targetIndex = currentPage - 2;
		final int slotToWorkOn = ThumbnailList.current.get(currentPage).slot;
		final JpegViewer targetRenderer = pageRenderers[slotToWorkOn];
		targetRenderer.setActive();
		if (targetIndex >= 0) {
			assignSlot(targetIndex, freeSlot(
					slotToWorkOn,
					ThumbnailList.current.get(currentPage - 1).slot));
		}
	}

	/**
	 * Draw a frame in zoomed view. 
	 */
	private void drawFrame() {
		final double curTime = System.currentTimeMillis() / 1000.0;
		final double offX;
		final double offY;
		final double zoomValue;
		final boolean stopRendering;
		synchronized (panState) {
			// Only a later frame advances the physics, and only while a pan fling runs.
			if (curTime > panState.lastTime) {
				if (touchState.get() == ViewerController.TWO_FINGER_PAN) {
					panState.advanceTo(panState.lastTime, curTime);
					zoomState.clampToBounds(panState.lastTime, curTime);
				}

				panState.lastTime = curTime;
			}
			offX = panState.getX();
			offY = panState.getY();
			zoomValue = zoomState.position;
			stopRendering = zoomState.isAtRest() && panState.isAtRest();
		}
		if (zoomValue >= 1.0) {
			// Overshoot past the pan limits is shown as a stretch. An overshoot of 0.4 units
			// scales that axis by 1.1 and shifts the image by 0.2.
			final double overshootX = panState.overshootX();
			final double overshootY = panState.overshootY();
			final double translateX;
			// Move the image by the total reverse correction plus bounce.
			if (overshootX != 0.0)
				translateX = pageOffset(currentPage)
						* (1.0 + Math.abs(overshootX) / 4.0)
						+ offX - overshootX / 2.0;
			else {
				translateX = pageOffset(currentPage) + offX;
			}
			Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
					(float) -translateX,
					(float) -(offY - overshootY / 2.0),
					(float) (-JpegViewRenderer.scale / zoomValue));
			if (overshootX != 0.0 || overshootY != 0.0)
				Matrix.scaleM(JpegViewRenderer.modelMatrix, 0, (float)(1.0 + Math.abs(overshootX) / 4.0), (float)(1.0 + Math.abs(overshootY) / 4.0), 1.0f);
		} else {
			// Below zoom 1 the viewport shrinks instead. Zoom 0.8 on a 1000-pixel width gives an
			// inset of 100 pixels on each side and an 800-pixel viewport.
			final double marginRatio = (1.0 - zoomValue) / 2.0;
			// Switch to partial viewport to play squishy zoom-out animation.
			final int insetX = (int) (viewWidth * marginRatio);
			final int insetY = (int) (marginRatio * viewHeight);
			GLES20.glViewport(insetX, insetY, viewWidth - insetX * 2, viewHeight - insetY * 2);
			Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
					(float) -ViewerController.pageOffset(currentPage),
					0.0f,
					(float) (-JpegViewRenderer.scale * Math.pow(zoomValue, 0.8)));
		}
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		JpegViewRenderer.multiplyMatrices();
		pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
		// Rendering stops once pan and zoom are both at rest. Single view returns only at a zoom
		// of exactly 1.0.
		if (stopRendering) {
			disableContinuousRender();
			if (zoomValue == 1.0) {
				viewMode = ViewMode.SINGLE_VIEW;
				touchState.set(ViewerController.IDLE);
			}
		}		
	}

	double edgeOffsetX(final double width, final double zoom) {
		// 1.05 is half the view width in model units, and the result is the pan limit. Width 1.0
		// at zoom 2 gives 0.525 - 0.5 = 0.025.
		return 1.05 / zoom - width / 2.0;
	}

	String pagePath(final int index) {
		return new StringBuilder().append(directory).append(File.separator).append(ThumbnailList.current.get(index).name).toString();
	}

	void enableContinuousRender() {
		host.getSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * Callback to handle moves in single-page view.
	 *
	 * @param xCoord
	 */
	public void onHorizontalDrag(final float xCoord) {
		// The first drag turns ONE_FINGER into TWO_FINGER_PAN, which drawAnimatedFrame renders as
		// a page drag.
		if (touchState.compareAndSet(ViewerController.ONE_FINGER, ViewerController.TWO_FINGER_PAN) || touchState.get() == ViewerController.TWO_FINGER_PAN) {
			// Convert the drag distance to model units.
			double offset = unitsPerPixel * (xCoord - touchStartX);
			// A positive offset drags towards the previous page. At either end the rubber band
			// stops at 1 unit.
			if (offset > 0.0) {
				// Restrict further if currently on the first page.
				if (currentPage == 0 && offset > 1.0D)
					offset = 1.0D;
			} else if (offset < 0.0D) {
				if (currentPage == ThumbnailList.current.size() - 1 && offset < -1.0D)
					offset = -1.0D;
			}
			dragOffset = (float) offset;
			// Let the GL thread render the drag.
			enableContinuousRender();
		}
	}

	/**
	 *
	 */
	public void onTouchDown(final float xCoord, final float yCoord) {
		// Start positions for the deltas used by onHorizontalDrag, onSwipe and onPanDrag.
		touchStartX = xCoord;
		touchStartY = yCoord;
		panStartX = panState.getX();
		panStartY = panState.getY();
		switch (viewMode) {
			case SINGLE_VIEW:
				// Only an idle view starts a new touch, so a running swipe animation keeps its
				// state.
				if (touchState.compareAndSet(ViewerController.IDLE, ViewerController.ONE_FINGER))
					dragOffset = 0.0F;
			break;
			case ZOOMED_VIEW:
				touchState.set(ViewerController.IDLE);
				// Stop inertia for new input, under the lock that drawFrame advances it with.
				synchronized (panState) {
					panState.settle();
					zoomState.stopMotion();
				}
			break;
		}
	}

	void zoomAt(final float posX, final float posY, final double zoomFactor) {
		switch (viewMode) {
			case SINGLE_VIEW:
				// A pan yields to a pinch only while the drag is within 0.1 units. Otherwise the
				// call returns without zooming.
				if (zoomFactor != 1.0
						&& (touchState.compareAndSet(ViewerController.IDLE, ViewerController.ZOOMING)
						|| touchState.compareAndSet(ViewerController.ONE_FINGER, ViewerController.ZOOMING)
						|| (Math.abs(dragOffset) <= 0.1 && touchState.compareAndSet(ViewerController.TWO_FINGER_PAN, ViewerController.ZOOMING)))) {
					viewMode = ViewMode.ZOOMED_VIEW;
					// Touch point relative to the view centre in model units, with y pointing
					// upwards. The division by 2 is integer division.
					final double posAdjX = (posX - viewWidth / 2) * unitsPerPixel;
					final double posAdjY = (viewHeight / 2 - posY) * unitsPerPixel;
					// Moves the pan so the touched point stays under the finger. Zoom 2 gives 0.5,
					// half the distance to the touch point.
					final double zoomCorrection = 1.0 - 1.0 / zoomFactor;
					int slot = ThumbnailList.current.get(currentPage).slot;
					final JpegViewer renderer = pageRenderers[slot];
					final double maxEdgeX = edgeOffsetX(renderer.scaledWidth(), zoomFactor);
					final double maxEdgeY = edgeOffsetY(renderer.scaledHeight(), zoomFactor);
					// Center view relative to point touched (if possible);
					zoomState.resetWithBounds(zoomFactor, 1.0, 10.0);
					panState.resetWithBounds(
							zoomCorrection * posAdjX,
							maxEdgeX,
							-maxEdgeX,
							zoomCorrection * posAdjY,
							maxEdgeY,
							-maxEdgeY);
					break;
				}
				// A refused zoom changes nothing and does not start continuous rendering.
				return;
			case ZOOMED_VIEW:
				synchronized (panState) {
					touchState.set(ViewerController.ZOOMING);
					// The touched point in image coordinates at the current zoom.
					final double tPosX = (posX - viewWidth / 2) * unitsPerPixel / zoomState.position + panState.getX();
					final double tPosY = (viewHeight / 2 - posY) * unitsPerPixel / zoomState.position + panState.getY();
					final double currentZoom = zoomState.position;
					// Here zoomFactor is the new absolute zoom, so the ratio is taken against the
					// current zoom.
					final double zoomRatio = zoomFactor / currentZoom;
					// Compensate the pan offset for zoom correction.
					final double tCorX = (panState.getX() - tPosX) / zoomRatio + tPosX;
					final double tCorY = (panState.getY() - tPosY) / zoomRatio + tPosY;
					int slot = ThumbnailList.current.get(currentPage).slot;
					final JpegViewer renderer = pageRenderers[slot];
					final double maxEdgeX = edgeOffsetX(renderer.scaledWidth(), zoomFactor);
					final double maxEdgeY = edgeOffsetY(renderer.scaledHeight(), zoomFactor);
					panState.resetWithBounds(
							tCorX,
							maxEdgeX,
							-maxEdgeX,
							tCorY,
							maxEdgeY,
							-maxEdgeY);
					zoomState.resetWithBounds(zoomFactor, 1.0, 10.0);
				}
			break;
		}
		enableContinuousRender();
	}

	/**
	 * Callback to handle the release of a touch, with its fling velocity, in zoom and single-page
	 * view.
	 */
	public void onRelease(final float posX, final float posY, final float velocityX, final float velocityY) {
		switch (viewMode) {
			case SINGLE_VIEW:
				onSwipe(posX, velocityX);
			break;
			case ZOOMED_VIEW:
				onPanFling(posX, posY, velocityX, velocityY);
			break;
		}
	}

	/**
	 * 
	 * @param pageIndex
	 * @param offsetX
	 */
	void applyPageOffset(final int pageIndex, final double offsetX) {
		// Dragging past the first page (offset below 0) or the last page (offset above 0)
		// stretches the page instead of moving it. An offset of -1 shifts it 0.5 units and scales
		// x by 1.25.
		if (pageIndex == 0 && offsetX < 0.0) {
			Matrix.translateM(JpegViewRenderer.modelMatrix, 0, -(float) (ViewerController.pageOffset(pageIndex) + offsetX / 2.0), 0.0f, -JpegViewRenderer.scale);
			Matrix.scaleM(JpegViewRenderer.modelMatrix, 0, (float) (1.0 - offsetX / 4.0), 1.0f, 1.0f);
		} else if (pageIndex >= ThumbnailList.current.size() - 1 && offsetX > 0.0) {
			// Here the page offset is multiplied by the same stretch factor as the scale.
			Matrix.translateM(JpegViewRenderer.modelMatrix, 0, -(float) (ViewerController.pageOffset(pageIndex) * (1.0 + offsetX / 4.0) + offsetX / 2.0), 0.0f, -JpegViewRenderer.scale);
			Matrix.scaleM(JpegViewRenderer.modelMatrix, 0, (float) (1.0 + offsetX / 4.0), 1.0f, 1.0f);
		} else
			Matrix.translateM(JpegViewRenderer.modelMatrix, 0, -(float) (ViewerController.pageOffset(pageIndex) + offsetX), 0.0f, -JpegViewRenderer.scale);
	}

	/**
	 * 
	 * @param surface
	 * @param width
	 * @param height
	 */
	public void onSurfaceChanged(final JpegSurfaceView surface, final int width, final int height) {
		// Change render mode to lazy until individual invalidations.
		surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Fits 2.1 model units across the width. A 1080 by 1920 view gives aspectFactor about
		// 1.867 and unitsPerPixel about 0.00194.
		aspectFactor = 1.05 * height / width;
		unitsPerPixel = 2.1 / width;
		viewWidth = width;
		viewHeight = height;
		for (int i = pageRenderers.length - 1; i >= 0; i--)
			pageRenderers[i].setSurface(surface, width, height);
		// The pool is released only after every renderer has the new surface.
		BufferPool.instance.releaseAll();
		final PageEntry pe = ThumbnailList.current.get(currentPage);
		updateTitle(pe.name, pageRenderers[pe.slot]);
		// Any gesture or animation in progress is dropped, while viewMode is kept.
		touchState.set(ViewerController.IDLE);
	}

	void updateMenuItems(final boolean isReady, final boolean canCalibrate) {
		final Activity activity = host.getActivity();
		if (activity != null)
			((ColourCalibrationActivity) activity).updateMenuItems(isReady, canCalibrate);
	}

	/**
	 * Deletes the item currently in view, and restores a working state.
	 * @param ctx Context used to update the media store.
	 */
	boolean deleteCurrentPage(final Context ctx) {
		// The file is deleted first. The media row and the list entry are removed only if that
		// succeeded; otherwise nothing changes and false is returned.
		final boolean success = (new File(pagePath(currentPage))).delete();
		if (success) {
			final PageEntry entry = ThumbnailList.current.get(currentPage);
			final Uri rowUri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.id);
			ctx.getContentResolver()
					.delete(rowUri, null, null);
			final int slot = entry.slot;
			final JpegViewer freedRenderer = pageRenderers[slot];
			freedRenderer.setActive();
			// Removing the entry shifts every later page down one index.
			ThumbnailList.current.removeAt(currentPage);
			// When the list becomes empty, no page is resumed and currentPage is left unchanged.
			if (ThumbnailList.current.size() != 0) {
				// The last page was deleted, so step back and give the freed slot to the new
				// previous page.
				if (currentPage == ThumbnailList.current.size()) {
					final PageEntry lastEntry = ThumbnailList.current.get(--currentPage);
					final JpegViewer newRenderer = pageRenderers[lastEntry.slot];
					newRenderer.resume();
					final int prevIndex = currentPage - 1;
					if (prevIndex >= 0)
						assignSlot(prevIndex, slot);
				} else {
					// The following page moves into the place of the deleted one.
					final PageEntry nextEntry = ThumbnailList.current.get(currentPage);
					final JpegViewer newRenderer = pageRenderers[nextEntry.slot];
					// This page's index dropped by one, so its renderer moves back one page width
					// of 2.1 units.
					newRenderer.pan(-ViewerController.pageOffset(1));
					newRenderer.resume();
					final int nextIndex = currentPage + 1;
					// The freed slot previews the page after the new current page.
					if (nextIndex < ThumbnailList.current.size())
						assignSlot(nextIndex, slot);
				}			
				// The title follows the page now shown.
				final PageEntry shown = ThumbnailList.current.get(currentPage);
				updateTitle(shown.name, pageRenderers[shown.slot]);
			}
			requestRender();
		}
		return success;
	}

	/**
	 *
	 */
	double edgeOffsetY(final double height, final double zoom) {
		// Vertical counterpart of edgeOffsetX, with aspectFactor as half the view height.
		return (aspectFactor) / zoom - height / 2.0;
	}

	/**
	 * 
	 * @param index
	 * @return The ID of the picture at the index.
	 */
	int getPageId(final int index) {
		return ThumbnailList.current.get(index).id;
	}

	void disableContinuousRender() {
		host.getSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 *
	 */
	public void onDrag(final float posX, final float posY) {
		switch (viewMode) {
			case SINGLE_VIEW:
				onHorizontalDrag(posX);
			break;
			case ZOOMED_VIEW:
				// In zoomed view a drag event moves the pan.
				onPanDrag(posX, posY);
			break;
		}
	}

	double getZoom() {
		return zoomState.position;
	}

	int getPageRotation(final int index) {
		return ThumbnailList.current.get(index).orientation;
	}

	public void onSwipe(final float posX, final float velX) {
		final int state = touchState.get();
		if (state == ViewerController.TWO_FINGER_PAN || state == ViewerController.ONE_FINGER) {
			synchronized (pendingAnimation) {
				// Convert the drag distance to model units.
				double offset = unitsPerPixel * (posX - touchStartX);
				// Stored before clamping, so drawing shows the unclamped offset.
				dragOffset = (float) offset;
				// Clamping to exactly 1.0 stops the turn branches below from running when there is
				// no page to turn to, or once the limit is reached.
				if (offset > 1.0) {
					// Restrict further if currently on the first page or the limit is reached.
					if (currentPage <= 0 || !host.isWithinTrialLimit())
						offset = 1.0D;
				} else if (offset < -1.0) {
					if (currentPage >= ThumbnailList.current.size() - 1 || !host.isWithinTrialLimit())
						offset = -1.0D;
				}
				// No movement since touch down, so stop rendering and go idle.
				if (offset == 0.0) {
					disableContinuousRender();
					touchState.set(ViewerController.IDLE);
					return;
				}
				// The fling velocity converted to model units and halved.
				double velocity = velX / 2.0f * unitsPerPixel;
				pendingAnimation.startTime = System.currentTimeMillis();
				// The drag is already past 1 unit, so turn straight to the neighbour with only a
				// tail swing towards plus or minus 2.
				if (offset > 1.0) {
					preloadPrevPage();
					final double availableRange = 2.0 - offset;
					pendingAnimation.splitTime = 0.0;
					// A fling away from the target starts the swing at rest. Phase acos(0) = π/2
					// gives a duration of 314 ms at springFrequency 5.
					if (velocity <= 0.0) {
						pendingAnimation.tailAmplitude = -availableRange;
						velocity = 0.0;
					} else
						pendingAnimation.tailAmplitude = -Math.sqrt(availableRange * availableRange + (velocity * velocity) / 25.0);
					pendingAnimation.tailPhase = Math.acos(-velocity / pendingAnimation.tailAmplitude / ViewerController.springFrequency);
					pendingAnimation.tailOffset = 2.0;
					enableContinuousRender();
					// At this duration the sine reaches 0, which leaves the value at tailOffset.
					pendingAnimation.duration = pendingAnimation.tailPhase / ViewerController.springFrequency * 1000.0;
					touchState.set(ViewerController.SWIPE_CONTINUITY_TO_PREVIOUS);
					return;
				} else if (offset < -1.0) {
					preloadNextPage();
					final double availableRange = offset + 2.0;
					pendingAnimation.splitTime = 0.0;
					if (velocity >= 0.0) {
						pendingAnimation.tailAmplitude = availableRange;
						velocity = 0.0;
					} else
						pendingAnimation.tailAmplitude = Math.sqrt(availableRange * availableRange + (velocity * velocity) / 25.0);
					pendingAnimation.tailPhase = Math.acos(-velocity / pendingAnimation.tailAmplitude / ViewerController.springFrequency);
					pendingAnimation.tailOffset = -2.0;
					enableContinuousRender();
					pendingAnimation.duration = pendingAnimation.tailPhase / ViewerController.springFrequency * 1000.0;
					touchState.set(ViewerController.SWIPE_CONTINUITY_TO_NEXT);
					return;
				}
				pendingAnimation.amplitude = Math.sqrt(offset * offset + (velocity * velocity) / 25.0);
				// Spring back when the swing cannot pass 1 unit, the limit is reached, the fling
				// opposes the drag, or there is no neighbour in that direction.
				if (pendingAnimation.amplitude <= 1.0 || !host.isWithinTrialLimit()
						|| (offset > 0.0 &&
								(velocity <= 0.0 || currentPage <= 0)
							|| (offset < 0.0 &&
								(velocity >= 0.0 || currentPage >= ThumbnailList.current.size() - 1)))) {
					// A duration of phase / 5 seconds brings headValue to 0, back on the current
					// page.
					if (offset > 0.0D) {
						pendingAnimation.phase = Math.acos(-velocity / pendingAnimation.amplitude / ViewerController.springFrequency);
						pendingAnimation.duration = pendingAnimation.phase / ViewerController.springFrequency * 1000.0;
						touchState.set(ViewerController.SWIPE_BACK_PREVIOUS);
					} else {
						// Negated so the swing starts on the negative side the drag came from.
						pendingAnimation.amplitude = -pendingAnimation.amplitude;
						pendingAnimation.phase = Math.acos(-velocity / pendingAnimation.amplitude / ViewerController.springFrequency);
						pendingAnimation.duration = pendingAnimation.phase / ViewerController.springFrequency * 1000.0;
						touchState.set(ViewerController.SWIPE_BACK_NEXT);
					}
				} else if (offset < 0.0) {
					pendingAnimation.amplitude = -pendingAnimation.amplitude;
					preloadNextPage();
					pendingAnimation.phase = Math.acos(-velocity / pendingAnimation.amplitude / ViewerController.springFrequency);
					// Phase at which the swing reaches the next page; the tail swing continues from there.
					final double directionPhase = Math.PI - Math.asin(-1.0 / pendingAnimation.amplitude);
					// splitTime is the time in ms for the head swing to reach -1 unit.
					pendingAnimation.splitTime = (pendingAnimation.phase - directionPhase) / ViewerController.springFrequency * 1000.0;
					final double reversedAmplitude = -pendingAnimation.amplitude;
					final double rotatedDirX = Math.cos(directionPhase) * reversedAmplitude;
					pendingAnimation.tailAmplitude = Math.sqrt(1.0 + rotatedDirX * rotatedDirX);
					pendingAnimation.tailPhase = Math.acos(-rotatedDirX / pendingAnimation.tailAmplitude);
					// The tail ends at -2 units, where the next page is reached.
					pendingAnimation.tailOffset = -2.0;
					// The total length is the head swing up to splitTime plus the tail swing.
					pendingAnimation.duration = pendingAnimation.tailPhase / ViewerController.springFrequency * 1000.0 + pendingAnimation.splitTime;
					touchState.set(ViewerController.SWIPE_CONTINUITY_TO_NEXT);
					enableContinuousRender();
					return;
				} else {
					preloadPrevPage();
					pendingAnimation.phase = Math.acos(-velocity / pendingAnimation.amplitude / ViewerController.springFrequency);
					// Phase at which the swing reaches the previous page; the tail swing continues from there.
					final double directionPhase = Math.PI - Math.asin(1.0 / pendingAnimation.amplitude);
					pendingAnimation.splitTime = (pendingAnimation.phase - directionPhase) / ViewerController.springFrequency * 1000.0;
					final double reversedAmplitude = -pendingAnimation.amplitude;
					final double rotatedDirX = Math.cos(directionPhase) * reversedAmplitude;
					pendingAnimation.tailAmplitude = -Math.sqrt(1.0 + rotatedDirX * rotatedDirX);
					pendingAnimation.tailPhase = Math.acos(-rotatedDirX / pendingAnimation.tailAmplitude);
					pendingAnimation.tailOffset = 2.0;
					pendingAnimation.duration = pendingAnimation.tailPhase / ViewerController.springFrequency * 1000.0 + pendingAnimation.splitTime;
					touchState.set(ViewerController.SWIPE_CONTINUITY_TO_PREVIOUS);
					enableContinuousRender();
					return;
				}
			}
			enableContinuousRender();
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * @return The currently active zoom or picture renderer.
	 */
	JpegViewer currentRenderer() {
		return pageRenderers[ThumbnailList.current.get(currentPage).slot];
	}

	/**
	 * Cancels the work of all page renderers.
	 */
	public void releaseRenderers() {
		for (int i = pageRenderers.length - 1; i >= 0; i--)
			pageRenderers[i].cancel();
	}

	/**
	 * Render a single frame (for GLSurfaceView).
	 */
	public void onDraw() {
		switch (viewMode) {
			case SINGLE_VIEW:
			drawAnimatedFrame();
			break;
			case ZOOMED_VIEW:
			drawFrame();
			break;
		}
	}

	/**
	 * Render a frame for the animation state (if any).
	 *
	 * @return true if the current page was fully drawn while idle.
	 */
	public boolean drawAnimatedFrame() {
		boolean rendered = false;
		final int currentState = touchState.get();
		switch (currentState) {
			case ViewerController.IDLE:
			case ViewerController.ONE_FINGER: {
				Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
						-(float) ViewerController.pageOffset(currentPage),
						0.0f,
						-JpegViewRenderer.scale);
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
				JpegViewRenderer.multiplyMatrices();
				final boolean rendering = pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
				// Only an idle view reports completion. During ONE_FINGER the result is ignored.
				if (currentState == ViewerController.IDLE)
					rendered = rendering;
			} break;
			case ViewerController.TWO_FINGER_PAN: {
				// Swipe according to finger position.
				final float offset = dragOffset;
				applyPageOffset(currentPage, -offset);
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
				JpegViewRenderer.multiplyMatrices();
				// Display the neighbouring page in the swipe direction.
				if (offset > 0.0f) {
					if (currentPage > 0)
						pageRenderers[ThumbnailList.current.get(currentPage - 1).slot].draw();
				} else {
					if (currentPage < ThumbnailList.current.size() - 1)
						pageRenderers[ThumbnailList.current.get(currentPage + 1).slot].draw();
				} 
				pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
			} break;
			case ViewerController.SWIPE_BACK_PREVIOUS: {
				final double holdAmount;
				synchronized (pendingAnimation) {
					// Takes a snapshot under the lock, so onSwipe can replace the animation while
					// this frame uses a consistent copy.
					pendingAnimation.copyTo(ViewerController.animation);
				}
				final long timePassed = System.currentTimeMillis() - ViewerController.animation.startTime;
				final double headAmplitude = ViewerController.animation.headValue(timePassed);
				// At the end the page is drawn at rest, and the state returns to IDLE after this
				// last frame.
				if (timePassed >= ViewerController.animation.duration) {
					holdAmount = 0.0;
					disableContinuousRender();
				} else
					holdAmount = headAmplitude;
				applyPageOffset(currentPage, -holdAmount);
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
				JpegViewRenderer.multiplyMatrices();
				if (currentPage > 0)
					pageRenderers[ThumbnailList.current.get(currentPage - 1).slot].draw();
				pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
				if (timePassed >= ViewerController.animation.duration) {
					touchState.set(ViewerController.IDLE);
				}
				} break;
			case ViewerController.SWIPE_BACK_NEXT: {
				final double holdAmount;
				synchronized (pendingAnimation) {
					pendingAnimation.copyTo(ViewerController.animation);
				}
				final long timePassed = System.currentTimeMillis() - ViewerController.animation.startTime;
				final double headAmplitude = ViewerController.animation.headValue(timePassed);
				if (timePassed >= ViewerController.animation.duration) {
					holdAmount = 0.0;
					disableContinuousRender();
				} else
					holdAmount = headAmplitude;
				applyPageOffset(currentPage, -holdAmount);
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
				JpegViewRenderer.multiplyMatrices();
				if (currentPage < ThumbnailList.current.size() - 1)
					pageRenderers[ThumbnailList.current.get(currentPage + 1).slot].draw();
				pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
				if (timePassed >= ViewerController.animation.duration) {
					touchState.set(ViewerController.IDLE);
				}
			} break;
			case ViewerController.SWIPE_CONTINUITY_TO_PREVIOUS: {
				synchronized (pendingAnimation) {
					pendingAnimation.copyTo(ViewerController.animation);
				}
				final long timePassed = System.currentTimeMillis() - ViewerController.animation.startTime;
				final double fullAmplitude = ViewerController.animation.valueAt(timePassed);
				final int nextIndex = currentPage - 1;
				// onSwipe enters this state only when a previous page exists, so currentPage - 1
				// is at least 0.
				final PageEntry nextPage = ThumbnailList.current.get(nextIndex);
				final JpegViewer nextRenderer = pageRenderers[nextPage.slot];
				// When the animation ends, the previous page becomes current: its renderer
				// resumes, the title changes and the frame is drawn at that page's own position.
				if (timePassed >= ViewerController.animation.duration) {
					// Translate by actual index and not edge.
					final double translateAmount = ViewerController.pageOffset(nextIndex);
					nextRenderer.resume();
					updateCorrectionTitle(true);
					updateTitle(nextPage.name, nextRenderer);
					Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
							-(float) translateAmount,
							0.0f,
							-JpegViewRenderer.scale);
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
					JpegViewRenderer.multiplyMatrices();
					// Continuous rendering stops only once the new page reports a full draw.
					// Otherwise the IDLE path keeps drawing.
					if (nextRenderer.draw()) {
						disableContinuousRender();
					}
					// Changed after drawing, because translateAmount and nextRenderer were taken
					// from the old index.
					currentPage--;
					touchState.set(ViewerController.IDLE);				
				} else {
					// The swing value is measured from the current page's position.
					final double translateAmount = ViewerController.pageOffset(currentPage) - fullAmplitude;
					Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
							-(float) translateAmount,
							0.0f,
							-JpegViewRenderer.scale);
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
					JpegViewRenderer.multiplyMatrices();
					nextRenderer.draw();
					pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
				}
			} break;
			case ViewerController.SWIPE_CONTINUITY_TO_NEXT: {
				synchronized (pendingAnimation) {
					pendingAnimation.copyTo(ViewerController.animation);
				}
				final long timePassed = System.currentTimeMillis() - ViewerController.animation.startTime;
				final double fullAmplitude = ViewerController.animation.valueAt(timePassed);
				final int nextIndex = currentPage + 1;
				// onSwipe enters this state only when a next page exists.
				final PageEntry nextPage = ThumbnailList.current.get(nextIndex);
				final JpegViewer nextRenderer = pageRenderers[nextPage.slot];
				if (timePassed >= ViewerController.animation.duration) {
					// Translate by actual index and not edge.
					final double translateAmount = ViewerController.pageOffset(nextIndex);
					nextRenderer.resume();
					updateCorrectionTitle(true);
					updateTitle(nextPage.name, nextRenderer);
					Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
							-(float) translateAmount,
							0.0f,
							-JpegViewRenderer.scale);
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
					JpegViewRenderer.multiplyMatrices();
					if (nextRenderer.draw()) {
						disableContinuousRender();
					}
					// Changed after drawing, for the same reason as the previous-page case.
					currentPage++;
					touchState.set(ViewerController.IDLE);				
				} else {
					final double translateAmount = ViewerController.pageOffset(currentPage) - fullAmplitude;
					Matrix.translateM(JpegViewRenderer.modelMatrix, 0,
							-(float) translateAmount,
							0.0f,
							-JpegViewRenderer.scale);
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
					JpegViewRenderer.multiplyMatrices();
					nextRenderer.draw();
					pageRenderers[ThumbnailList.current.get(currentPage).slot].draw();
				}
			} break;
		}
		return rendered;
	}

	/**
	 * @return The value reported by the renderer of the current page.
	 */
	public int requestFullView() {
		return pageRenderers[ThumbnailList.current.get(currentPage).slot].requestFullView();
	}
	void requestRender() {
		host.getSurfaceView().requestRender();
	}

	/**
	 * Values of touchState.
	 */
	private final static int IDLE = 0;
	private final static int ONE_FINGER = 1;
	/**
	 * Also used for single-view page drags in onHorizontalDrag and for zoomed pan flings in
	 * onPanFling.
	 */
	private final static int TWO_FINGER_PAN = 2;
	private final static int SWIPE_BACK_PREVIOUS = 3;
	private final static int SWIPE_BACK_NEXT = 4;
	private final static int SWIPE_CONTINUITY_TO_NEXT = 5;
	private final static int SWIPE_CONTINUITY_TO_PREVIOUS = 6;
	private final static int ZOOMING = 7;
}
