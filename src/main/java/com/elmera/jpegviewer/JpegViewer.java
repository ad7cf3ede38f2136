/*
 * Decodes JPEG pages into two tiled textures, a smaller preview in decoders[0] and a larger full
 * view in decoders[1], and draws whichever is ready, with optional automatic levels correction and
 * a colour lookup table chosen per device. The static load path picks that table from the display
 * and starts a loader thread that initialises the native decoder; waitForLoad blocks callers on
 * that thread's monitor until the load succeeds or fails. For each page, background threads run
 * runStep, which chains loadHeader, decodePreview and decodeNextView, while startPreview,
 * setActive, resume, cancel and requestFullView change the shared state field under the object's
 * lock. A request that arrives while a worker is busy only records pendingIndex and, where a
 * decode is running, raises the shared interrupt; after each stage the worker reads the state and
 * continues, stops or restarts on the pending page. Measured levels are cached in
 * SharedPreferences by page id, so later visits skip the measuring decode.
 */
package com.elmera.jpegviewer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class JpegViewer {

	/**
	 * Shared by all viewers. Holds the thread that initialises the native decoder, and waitForLoad
	 * waits on this thread object as its monitor; the field goes back to null whenever the load
	 * fails, including inside decodeStream.
	 */
	static Thread loaderThread = null;
	/**
	 * Set true only by a loader thread after every table it needs has decoded; nothing here resets
	 * it.
	 */
	static boolean loaded = false;

	/**
	 * When above zero while colour calibration runs, draw shows the calibration grid at this level
	 * instead of the image.
	 */
	private static int forcedLevel = 0;
	/**
	 * Pixel count of the display, set by load; applyDimensions caps decoded sizes at four times
	 * this and at 5000001, so load must run before any header is read.
	 */
	private static int screenArea;

	private final ViewerController source;

	private JpegSurfaceView surface;
	/**
	 * Index 0 is the preview texture and index 1 the full view; both share interruptHandle, so one
	 * setInterupt call reaches whichever is decoding.
	 */
	private final TiledTexture[] decoders;
	private final int bytesPerPixel;

	/**
	 * Set by computeScale; pixelStep is chosen so that scaledWidth and scaledHeight come out as
	 * twice scaleX and twice scaleY.
	 */
	private double scaleX, scaleY, pixelStep;
	private int viewWidth, viewHeight;
	/**
	 * Starts at the page's offset from ViewerController.pageOffset in loadHeader and is moved by
	 * pan.
	 */
	private double panOffset;
	private int imageWidth, imageHeight;
	private int rotation;

	/**
	 * Levels range, stored in prefs as low | high << 8; adjustLow of -1 means nothing is cached
	 * yet, so decodePreview measures it, and 0 with 255 means no correction.
	 */
	private int adjustHigh, adjustLow;

	private RawResourceBuffer reader;

	private SharedPreferences prefs;
	private String cacheKey;
	/**
	 * Width and height pairs ended by a negative width, filled by the native header decode and
	 * rewritten by applyDimensions to the preview size at 0 and 1 and, if different, the full size
	 * at 2 and 3; headerDims[2] below zero means there is no separate full view.
	 */
	private int[] headerDims;

	public boolean useAdobeLut;
	/**
	 * Raised when a newer request supersedes a running decode, and cleared by clearInterrupt
	 * before a worker starts its next stage.
	 */
	private long interruptHandle = Global.createInterupt();

	/**
	 * Page asked for while a worker was busy; the worker reads it when it finds a DELAYED or
	 * IGNORED state.
	 */
	private int pendingIndex;
	/**
	 * Guards surface, which setSurface writes and a finished full decode reads to request a
	 * render.
	 */
	private final Object lock = new Object();
	/**
	 * Read and changed under synchronized (this) in most methods; workers check it after every
	 * stage to decide whether to continue, stop or switch page.
	 */
	private int state = STATE_FULL_DECODE;
	/**
	 * setSurface clears this so that the next draw recomputes the scale once for the new view
	 * size.
	 */
	private volatile boolean sizeDirty = false;

	// decoder states
	private static final int STATE_TRANSITION = 0;
	/**
	 * Each HEADER state has a LOADER twin: setActive turns LOADER into HEADER and resume does the
	 * reverse. A HEADER preview ends after the preview, a LOADER preview goes on into the full
	 * view, and a full decode in a HEADER state applies levels when autoLevels is on.
	 */
	private static final int STATE_PREVIEW_HEADER = 1;
	private static final int STATE_PREVIEW_LOADER = 2;
	private static final int STATE_PREVIEW_DECODE = 3;
	private static final int STATE_FULL_HEADER = 4;
	private static final int STATE_FULL_LOADER = 5;
	private static final int STATE_FULL_DECODE = 6;
	private static final int STATE_TEXTURED = 7;
	/**
	 * STOPPING_FULL marks a full decode cut short by setActive, which decodeNextView turns back
	 * into the preview state; UNPLUGGING_FULL is the same after a later resume and makes
	 * decodeNextView decode again.
	 */
	private static final int STATE_STOPPING_FULL = 9;
	private static final int STATE_UNPLUGGING_FULL = 11;
	private static final int STATE_STOPPING = 12;
	private static final int STATE_STOPPED = 13;
	private static final int STATE_OPEN_HEADER = 14;
	private static final int STATE_OPEN_LOADER = 15;
	/**
	 * DELAYED states carry a page that came during a preview decode, IGNORED states one that came
	 * during a full decode or its stop, and DELAYED_IGNORED states one that came during a header
	 * load; the method running at that time picks it up.
	 */
	private static final int STATE_OPEN_HEADER_DELAYED = 16;
	private static final int STATE_OPEN_LOADER_DELAYED = 17;
	private static final int STATE_OPEN_HEADER_IGNORED = 18;
	private static final int STATE_OPEN_LOADER_IGNORED = 19;
	private static final int STATE_OPEN_HEADER_DELAYED_IGNORED = 20;
	private static final int STATE_OPEN_LOADER_DELAYED_IGNORED = 21;
	private static final int STATE_FULL_HEADER_IGNORED = 22;
	private static final int STATE_FULL_LOADER_IGNORED = 23;
	/**
	 * ACTIVE states follow a page whose file could not be read or parsed, so the placeholder image
	 * is shown; beginTransition and draw treat FULL_LOADER_IGNORED_ACTIVE like a finished full
	 * view.
	 */
	private static final int STATE_OPEN_LOADER_DELAYED_ACTIVE = 24;
	private static final int STATE_FULL_LOADER_IGNORED_ACTIVE = 25;

	/**
	 * Maps the four device tables that have an Adobe variant to that variant; Integer.MAX_VALUE
	 * means none, and the loaders then skip the second table.
	 */
	public static int toAdobeLut(int lut) {
		if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_7_2013)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_7_2013_ADOBE);
		} else if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_S4)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_S4_ADOBE);
		} else if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_6)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_6_ADOBE);
		} else if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_TAB_S10)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_TAB_S10_ADOBE);
		} else {
			return Integer.MAX_VALUE;
		}
	}

	/** Picks the colour lookup table for this device model and screen width. */
	public static int detectLut(Display display) {
		Point point = new Point();
		display.getSize(point);
		// Matching on the width as well tells apart two models that report the same name.
		int width = point.x;
		if (Build.MODEL.equals("Nexus 7") && (width == 1920 || width == 1200)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_7_2013);
		} else if (Build.MODEL.equals("BNTV600")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NOOK_HD_PLUS);
		} else if (Build.MODEL.equals("Nexus 5")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_5);
		} else if (Build.MODEL.equals("Nexus 7") && (width == 1280 || width == 800)) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_7_2012);
		} else if (Build.MODEL.equals("XT1033")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_MOTO_G);
		} else if (Build.MODEL.equals("GT-I9505") || Build.MODEL.equals("GT-I9500")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_S4);
		} else if (Build.MODEL.equals("Nexus 6")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_6);
		} else if (Build.MODEL.equals("SM-T800")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_TAB_S10);
		} else if (Build.MODEL.equals("E5353")) {
			return LutDrawableMap.getLutResource(LutProfile.LUT_XPERIA_C4);
		} else {
			// Integer.MAX_VALUE stands for no table; startRawLoad then initialises an identity
			// decoder.
			return Integer.MAX_VALUE;
		}
	}

	static void setForcedLevel(int level) {
		forcedLevel = level;
	}

	public JpegViewer(ViewerController source, int bytesPerPixel, SharedPreferences prefs) {
		this.bytesPerPixel = bytesPerPixel;
		this.source = source;
		this.prefs = prefs;

		surface = null;
		decoders = new TiledTexture[] {
			new TiledTexture(interruptHandle),
			new TiledTexture(interruptHandle)
		};
		headerDims = new int[9];
		cacheKey = null;
		reader = new RawResourceBuffer(this);
	}

	/** Blocks until the decoder is initialised, or its load has failed. */
	static void waitForLoad() {
		// Returns at once when no load was started or the load failed, since failures reset
		// loaderThread to null, and wakes when a load it waits for fails. loaded only becomes true
		// on success.
		final Thread thread = loaderThread;
		if (thread == null) {
			return;
		}
		// Waits on the loader thread object itself, the monitor the loader notifies on success and
		// failLoad notifies on failure; the local copy keeps that monitor even after the field is
		// cleared.
		synchronized (thread) {
			while (!loaded && loaderThread != null) {
				try {
					thread.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cases fall through on purpose: entering at any stage runs every later one in order, from
	 * header to preview to full view, so each caller picks the stage to start from.
	 */
	void runStep(int page, LoadStage step) {
		int next;
		for (;;) {
			switch (step) {
				case LOAD_HEADER:
					// false means the viewer was stopped during the header load, so nothing more
					// runs.
					if (!loadHeader(page)) {
						return;
					}

				case INIT_PREVIEW:
					decoders[0].setDimensions(headerDims[0], headerDims[1],
												panOffset, rotation);
				case DECODE_PREVIEW:
					next = decodePreview();
					// Integer.MAX_VALUE from either decode method means this worker has nothing
					// left to do.
					if (next == Integer.MAX_VALUE) {
						return;
					}
					// -1 goes on with the full view, any other value is the next page
					if (next != -1) {
						page = next;
						// continue reruns the switch from the same step with the new page.
						continue;
					}

				case INIT_FULL_VIEW:
					decoders[1].setDimensions(headerDims[2], headerDims[3],
												panOffset, rotation);
				case DECODE_FULL_VIEW:
					next = decodeNextView();
					if (next == Integer.MAX_VALUE) {
						return;
					}
					// A full decode superseded by a page request returns that page, and the loop
					// starts over from its header.
					page = next;
					step = LoadStage.LOAD_HEADER;
			}
		}
	}

	/** Ends a failed load on its own thread: loaderThread is cleared and waitForLoad returns. */
	private static void failLoad() {
		final Thread self = Thread.currentThread();
		synchronized (self) {
			// Clearing the field under the thread's monitor before notifyAll lets waitForLoad see
			// null and stop waiting.
			loaderThread = null;
			self.notifyAll();
		}
	}

	private static void startRawLoad(final Resources res, final int lutId,
									 final int adobeLutId) {
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean ok;
					// With no device table an identity decoder is used; otherwise the table is
					// read from a packed raw resource.
					ok = lutId == Integer.MAX_VALUE ? Global.initialiseIdentityDecoder()
								: JpegViewer.decodeStream(res.openRawResource(lutId), true, false);
					// When the device has an Adobe table, it is a second decode with adobe true;
					// both must succeed before loaded is set.
					if (ok && (adobeLutId == Integer.MAX_VALUE || JpegViewer.decodeStream(res.openRawResource(adobeLutId), true, true))) {
						synchronized (loaderThread) {
							JpegViewer.loaded = true;
							loaderThread.notify();
						}
					} else {
						failLoad();
					}
				} catch (Resources.NotFoundException e) {
					Log.e("JpegViewer", "raw resource not found.");
					failLoad();
				}
			}
		});
		loaderThread.start();
	}

	private static void startFileLoad(final Resources res,
									  final String path, final int adobeLutId) {
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The table file is read unpacked; only the Adobe table comes from a packed
					// resource.
					if (JpegViewer.decodeStream(new FileInputStream(path), false, false) && (adobeLutId == Integer.MAX_VALUE || JpegViewer.decodeStream(res.openRawResource(adobeLutId), true, true))) {
						synchronized (loaderThread) {
							JpegViewer.loaded = true;
							loaderThread.notify();
						}
					} else {
						failLoad();
					}
				} catch (FileNotFoundException e) {
					Log.e("JpegViewer", "raw resource not found.");
					failLoad();
				} catch (Resources.NotFoundException e) {
					Log.e("JpegViewer", "raw resource not found.");
					failLoad();
				}
			}
		});
		loaderThread.start();
	}

	public static void load(String path, Display display, Resources res,
							boolean force) {
		// A load runs once unless force is set; after a failure loaderThread is null again, so the
		// next call tries anew.
		if (loaderThread == null || force) {
			Point point = new Point();
			display.getSize(point);
			int bytesPerPixel, lut;
			screenArea = point.x * point.y;
			lut = detectLut(display);
			// Global.hasAdobeLut is true exactly for the devices that toAdobeLut maps to an Adobe
			// table.
			if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_6)) {
				// This bytesPerPixel is a local passed to BufferPool, not the instance field set
				// by the constructor.
				bytesPerPixel = 4;
				Global.hasAdobeLut = true;
			} else if (lut == LutDrawableMap.getLutResource(LutProfile.LUT_NEXUS_7_2013) ||
					lut == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_S4) ||
					lut == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_TAB_S10)) {
				Global.hasAdobeLut = true;
				bytesPerPixel = 3;
			} else {
				Global.hasAdobeLut = false;
				bytesPerPixel = 3;
			}
			BufferPool.init(bytesPerPixel);
			// A non-null path loads the table from that file instead of the detected device table,
			// while the Adobe table still follows the device.
			if (path != null) {
				startFileLoad(res, path, toAdobeLut(lut));
			} else {
				startRawLoad(res, lut, toAdobeLut(lut));
			}
		}
	}

	/**
	 * Returns true only when no worker is running, so the caller must start one for page.
	 * Otherwise it records page in pendingIndex, raises the interrupt where a decode is under way,
	 * and moves to a state the running worker acts on. STOPPING and STOPPED reach default, so
	 * after cancel no new page starts.
	 */
	private boolean beginTransition(int page, boolean active) {
		synchronized (this) {
			switch (state) {
				case STATE_TRANSITION:
				case STATE_PREVIEW_DECODE:
				case STATE_FULL_DECODE:
				case STATE_TEXTURED:
				case STATE_FULL_LOADER_IGNORED_ACTIVE:
					// page is not stored here; the caller hands it straight to the new worker.
					state = active ? STATE_OPEN_HEADER : STATE_OPEN_LOADER;
					return true;

				case STATE_PREVIEW_HEADER:
				case STATE_PREVIEW_LOADER:
				case STATE_OPEN_HEADER_DELAYED:
				case STATE_OPEN_LOADER_DELAYED:
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
					// A preview decode is running; decodePreview will hand back pendingIndex.
					Global.setInterupt(interruptHandle, true);
					pendingIndex = page;
					state = active ? STATE_OPEN_HEADER_DELAYED : STATE_OPEN_LOADER_DELAYED;
					break;

				case STATE_FULL_HEADER:
				case STATE_FULL_LOADER:
				case STATE_FULL_HEADER_IGNORED:
				case STATE_FULL_LOADER_IGNORED:
					// Falls through: a running full decode is interrupted, and in every one of
					// these states decodeNextView picks up pendingIndex.
					Global.setInterupt(interruptHandle, true);
				case STATE_STOPPING_FULL:
				case STATE_UNPLUGGING_FULL:
				case STATE_OPEN_HEADER_IGNORED:
				case STATE_OPEN_LOADER_IGNORED:
					state = active ? STATE_OPEN_HEADER_IGNORED : STATE_OPEN_LOADER_IGNORED;
					pendingIndex = page;
					break;

				case STATE_OPEN_HEADER:
				case STATE_OPEN_LOADER:
				// A header load is running; no interrupt is raised, and loadHeader loops with
				// pendingIndex once it finishes.
				case STATE_OPEN_HEADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_IGNORED:
					state = active ? STATE_OPEN_HEADER_DELAYED_IGNORED : STATE_OPEN_LOADER_DELAYED_IGNORED;
					pendingIndex = page;
					break;

				default:
					break;
			}
		}
		return false;
	}

	public void startPreview(int page) {
		if (beginTransition(page, true)) {
			new Thread(new HeaderLoadRunnable(this, page)).start();
		}
	}

	/** Loads the header and the preview of the given page on the calling thread. */
	public void loadPreviewNow(int page) {
		// Runs the same stages as a worker up to the preview, on the caller's thread; resume then
		// decides whether a full view follows.
		if (beginTransition(page, true) && loadHeader(page)) {
			decoders[0].setDimensions(headerDims[0], headerDims[1], panOffset, rotation);
			decodePreview();
			resume();
		}
	}

	/** Initialises the decoder from the contents of a stream, closing the stream. */
	static boolean decodeStream(InputStream is, boolean compressed,
								boolean adobe) {
		// The stream is closed both after reading and in finally, whichever path is taken. compressed
		// selects zip-packed resource data over a plain file.
		boolean ok;
		try {
			try {
				// The buffer is sized by available() and filled by a single read; len is the count
				// that read returned.
				int size = is.available();
				ByteBuffer buffer = ByteBuffer.allocate(size);
				if (buffer == null) {
					loaderThread = null;
					return false;
				}
				byte[] bytes = buffer.array();
				int len = is.read(bytes, 0, size);
				is.close();
				ok = compressed ? Global.initialiseDecoderFromZip(bytes, len,
																	   adobe)
						  : Global.initialiseDecoderFromFile(bytes, len,
																			 adobe);
				// A failed decode clears loaderThread here as well as in the caller.
				if (!ok) {
					loaderThread = null;
				}
			} catch (IOException e) {
				loaderThread = null;
				ok = false;
				Log.e("JpegViewer", e.toString());
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("JpegViewer", e.toString());
				}
			}
		} catch (Resources.NotFoundException e) {
			Log.e("JpegViewer", "raw resource not found.");
			loaderThread = null;
			return false;
		}
		return ok;
	}

	/**
	 * Read without the lock; false only in the plain full-view states, while such a decode runs or
	 * once it has finished.
	 */
	boolean isReady() {
		switch (state) {
			case STATE_FULL_LOADER:
				return false;

			case STATE_TEXTURED:
				return false;

			case STATE_FULL_LOADER_IGNORED:
				return false;
		}
		return true;
	}

	/**
	 * True once a page is fully shown, corrected or plain, with no worker left for it.
	 */
	boolean isIdle() {
		synchronized (this) {
			return state == STATE_FULL_DECODE || state == STATE_TEXTURED;
		}
	}

	/**
	 * Withholds the full view: a preview now ends after the preview, a running full decode is
	 * interrupted, and a finished full texture is destroyed so the preview is drawn. Only
	 * STATE_TRANSITION reaches the throw.
	 */
	public void setActive() {
		synchronized (this) {
			switch (state) {
				case STATE_PREVIEW_HEADER:
				case STATE_PREVIEW_DECODE:
				case STATE_STOPPING_FULL:
					return;
				case STATE_PREVIEW_LOADER:
					state = STATE_PREVIEW_HEADER;
					return;
				case STATE_FULL_HEADER:
				case STATE_FULL_LOADER:
				case STATE_FULL_HEADER_IGNORED:
				case STATE_FULL_LOADER_IGNORED:
					Global.setInterupt(interruptHandle, true);
					state = STATE_STOPPING_FULL;
					return;
				case STATE_FULL_DECODE:
				case STATE_TEXTURED:
					if (headerDims[2] < 0) {
						// no full texture was ever requested, don't bother
						return;
					}
					// Falls through into the break, so the menu items are updated below.
					decoders[1].destroy();
					state = STATE_PREVIEW_DECODE;
				case STATE_STOPPING:
				case STATE_STOPPED:
				case STATE_OPEN_HEADER:
				case STATE_OPEN_HEADER_DELAYED:
				case STATE_OPEN_HEADER_IGNORED:
				case STATE_OPEN_HEADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
				case STATE_FULL_LOADER_IGNORED_ACTIVE:
					break;
				case STATE_UNPLUGGING_FULL:
					state = STATE_STOPPING_FULL;
					return;
				case STATE_OPEN_LOADER:
					state = STATE_OPEN_HEADER;
					return;
				case STATE_OPEN_LOADER_DELAYED:
					state = STATE_OPEN_HEADER_DELAYED;
					return;
				case STATE_OPEN_LOADER_IGNORED:
					state = STATE_OPEN_HEADER_IGNORED;
					return;
				case STATE_OPEN_LOADER_DELAYED_IGNORED:
					state = STATE_OPEN_HEADER_DELAYED_IGNORED;
					return;

				default:
					Log.d("JpegViewer", "setActive whilst decoding");
					throw new RuntimeException();
			}
		}
		source.updateMenuItems(false, false);
	}

	/**
	 * Releases the tiles of both decoders and invalidates the shared grid before the new surface
	 * is published under lock.
	 */
	public void setSurface(JpegSurfaceView surface, int width, int height) {
		TiledTexture.invalidateGrid();
		viewWidth = width;
		viewHeight = height;
		sizeDirty = false;
		resetDecoders();
		synchronized (lock) {
			this.surface = surface;
		}
	}

	protected void stopDecoders() {
		decoders[0].destroy();
		decoders[1].destroy();
	}

	/**
	 * Fits the image to the view: when the width limits (a <= b) it fills the width with scaleX 1,
	 * otherwise it fills the height with scaleY set to viewHeight / viewWidth. For a 1000x2000
	 * view and a 4000x3000 image, a is 0.25 and b 0.667, so scaleX is 1, scaleY 0.75 and pixelStep
	 * 0.0005.
	 */
	private void computeScale() {
		double a = (double) viewWidth / imageWidth;
		double b = (double) viewHeight / imageHeight;
		double c = (double) viewHeight / viewWidth;
		if (a <= b) {
			this.scaleX = 1.0f;
			this.scaleY = (double) imageHeight / imageWidth;
			pixelStep = (scaleX * 2.0) / imageWidth;
		} else {
			this.scaleY = c;
			this.scaleX = (imageWidth * c) / imageHeight;
			pixelStep = (scaleY * 2.0) / imageHeight;
		}
	}

	/** Loads the header and detects the current orientation of the given image
	 * 
	 * @param page the index of the page whose header is to be loaded
	 * @return false if loading was stopped meanwhile
	 */
	public boolean loadHeader(int page) {
		long ptr;
		for (;;) {
			// Both textures of the previous page are destroyed before the file is read; the loop
			// can run again for a newer page.
			stopDecoders();
			panOffset = ViewerController.pageOffset(page);
			ptr = Global.readFile(source.pagePath(page));
			if (ptr != 0) {
				reader.setNativePtr(ptr);
				if (Global.decodeJpegHeader(ptr, true, headerDims)) {
					rotation = source.getPageRotation(page);
					// Adobe correction applies only on devices with an Adobe table and when the
					// EXIF colour space is not 1.
					useAdobeLut = Global.hasAdobeLut && Global.decodeExifColorSpace(ptr) != 1;
				} else {
					// From here ptr 0 marks the placeholder, both for the cache choice and for the
					// state chosen below.
					ptr = 0;
					reader.loadRawResource(R.raw.broken_mdpi);
					Global.decodeJpegHeader(reader.getNativePtr(),
											true, headerDims);
					rotation = 0;
				}
			} else {
				reader.loadRawResource(R.raw.broken_mdpi);
				Global.decodeJpegHeader(reader.getNativePtr(),
					true, headerDims);
				rotation = 0;
			}
			// Picks the preview and full sizes and sets imageWidth and imageHeight, which
			// computeScale needs right after.
			applyDimensions(headerDims);
			computeScale();
			if (ptr != 0) {
				// Levels are cached per page id under a hex key; a cached 0xF00A gives adjustLow
				// 10 and adjustHigh 240.
				cacheKey = Integer.toHexString(source.getPageId(page));
				int cached;
				synchronized (prefs) {
					cached = prefs.getInt(cacheKey, -1);
				}
				if (cached >= 0) {
					this.adjustLow = cached & 0xFF;
					this.adjustHigh = (cached >> 8) & 0xFF;
				} else {
					this.adjustLow = -1;
				}
			} else {
				// The placeholder gets no cache key and the range 0 to 255, so decodePreview
				// neither measures nor stores levels for it.
				cacheKey = null;
				this.adjustLow = 0;
				this.adjustHigh = 0xFF;
			}
			synchronized (this) {
				switch (state) {
					case STATE_STOPPING:
					case STATE_STOPPED:
						return false;

					case STATE_OPEN_HEADER:
						// The placeholder goes to an ACTIVE state, so its preview decode ends as a
						// finished view instead of going on to a full decode.
						state = (ptr != 0) ? STATE_PREVIEW_HEADER : STATE_OPEN_LOADER_DELAYED_ACTIVE;
						break;
					// Resumed while its header loaded: the preview goes on into the full view.
					case STATE_OPEN_LOADER:
						state = (ptr != 0) ? STATE_PREVIEW_LOADER : STATE_OPEN_LOADER_DELAYED_ACTIVE;
						break;

					// A newer page came during this load: start over with it, keeping the HEADER
					// or LOADER kind.
					case STATE_OPEN_HEADER_DELAYED_IGNORED:
						state = STATE_OPEN_HEADER;
						page = pendingIndex;
						continue;

					case STATE_OPEN_LOADER_DELAYED_IGNORED:
						state = STATE_OPEN_LOADER;
						page = pendingIndex;
						continue;

					default:
						Log.d("JpegViewer", "loadHeader whilst " + state);
						throw new RuntimeException();
				}
				// Clears an interrupt left from a superseded page, which would otherwise cut short
				// the preview decode that follows.
				clearInterrupt();
				return true;
			}
		}
	}

	protected void applyDimensions(int[] dims) {
		// maxSize allows at most four screens' worth of pixels and never more than 5000001.
		int maxSize = Math.min(screenArea * 4, 5000001);
		int dest = 0;
		int index = 0;
		int alt = -1;
		for (;; index += 2) {
			// Without a terminator the first pair is used.
			if (index >= dims.length) {
				index = 0;
				break;
			}
			// A negative width ends the list, so the last listed pair is used.
			if (dims[index] < 0) {
				index -= 2;
				break;
			}
			// alt is the first size of at least 500000 pixels, kept as the preview.
			if (alt < 0 && (dims[index] * dims[index + 1]) >= 500000) {
				alt = index;
			}
			// | 255 sets the low eight bits of each side, so 4000x3000 is checked as 4095x3071.
			if (((dims[index] | 255) * (dims[index + 1] | 255)) >= maxSize) {
				// first size reaching the memory limit
				break;
			}
		}
		// With pairs 1000x750, 2000x1500, 4000x3000 and maxSize 5000001, alt is 0 and the loop
		// stops at 4000x3000, so dims becomes 1000,750,4000,3000,-1. When alt equals the chosen
		// pair or none was found, only the chosen pair is kept and dims[2] is -1.
		if (alt >= 0 && alt != index) {
			dims[0] = dims[alt];
			dims[1] = dims[alt + 1];
			dest = 2;
		}
		imageWidth = dims[dest] = dims[index];
		imageHeight = dims[dest + 1] = dims[index + 1];
		dims[dest + 2] = -1;
		// imageWidth and imageHeight follow the displayed orientation, so any rotation other than
		// 0 or 180 swaps them; dims keeps the stored orientation.
		switch (rotation) {
			case 0:
			case 180:
				break;
			default:
				// swap width and height
				int tmp;
				tmp = imageWidth;
				this.imageWidth = imageHeight;
				this.imageHeight = tmp;
				break;
		}
	}

	double scaledWidth() {

		return pixelStep * imageWidth;
	}

	double scaledHeight() {
		return pixelStep * imageHeight;
	}

	void resetDecoders() {
		for (int i = decoders.length - 1; i >= 0; i--) {
			decoders[i].releaseTiles();
		}
	}

	public void clearInterrupt() {
		Global.setInterupt(interruptHandle, false);
	}

	/**
	 * Lets the full view go ahead: a running preview now continues into it, a finished preview
	 * starts a full decode on a new thread, and a full decode stopped by setActive is marked to
	 * decode again. The throw is reached in STATE_TRANSITION and in the four running full-decode
	 * states.
	 */
	public void resume() {
		synchronized (this) {
			switch (state) {
				case STATE_PREVIEW_HEADER:
					state = STATE_PREVIEW_LOADER;
					return;
				case STATE_PREVIEW_LOADER:
				case STATE_UNPLUGGING_FULL:
				case STATE_OPEN_LOADER:
				case STATE_OPEN_LOADER_DELAYED:
				case STATE_OPEN_LOADER_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
				case STATE_FULL_LOADER_IGNORED_ACTIVE:
					return;
				case STATE_PREVIEW_DECODE:
				case STATE_STOPPING:
				case STATE_STOPPED:
					// With no full size the preview is already the final view.
					if (headerDims[2] < 0) {
						state = STATE_FULL_DECODE;
						return;
					}
					// Any earlier interrupt is cleared so the new full decode runs.
					state = STATE_FULL_HEADER;
					clearInterrupt();
					break;
				case STATE_FULL_DECODE:
					if (source.autoLevels) {
						source.updateMenuItems(true, true);
					}
					return;
				case STATE_TEXTURED:
					if (source.autoLevels) {
						source.updateMenuItems(true, false);
					}
					return;
				case STATE_STOPPING_FULL:
					state = STATE_UNPLUGGING_FULL;
					return;
				case STATE_OPEN_HEADER:
					state = STATE_OPEN_LOADER;
					return;
				case STATE_OPEN_HEADER_DELAYED:
					state = STATE_OPEN_LOADER_DELAYED;
					return;
				case STATE_OPEN_HEADER_IGNORED:
					state = STATE_OPEN_LOADER_IGNORED;
					return;
				case STATE_OPEN_HEADER_DELAYED_IGNORED:
					state = STATE_OPEN_LOADER_DELAYED_IGNORED;
					return;

				default:
					Log.d("JpegViewer", "setActive whilst decoding");
					throw new RuntimeException();
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Page 0 is a filler; decodeNextView returns the real next page when one is
				// pending.
				runStep(0, LoadStage.INIT_FULL_VIEW);
			}
		}).start();
	}

	/** Draws the current image. */
	public boolean draw() {
		int decoder;
		boolean animating = false;
		synchronized (this) {
			switch (state) {
				case STATE_STOPPING:
				case STATE_STOPPED:
					return false;
				case STATE_TRANSITION:
				case STATE_PREVIEW_HEADER:
				case STATE_PREVIEW_LOADER:
				case STATE_OPEN_HEADER:
				case STATE_OPEN_LOADER:
				case STATE_OPEN_HEADER_DELAYED:
				case STATE_OPEN_LOADER_DELAYED:
				case STATE_OPEN_HEADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
					decoder = -1;
					break;

				case STATE_FULL_DECODE:
				case STATE_TEXTURED:
				case STATE_FULL_LOADER_IGNORED_ACTIVE:
					// The full texture is drawn only when a full size exists; otherwise the
					// preview is the final view.
					decoder = (headerDims[2] <= 0) ? 0 : 1;
					break;

				default:
					// Preview states and running full decodes draw the preview texture.
					decoder = 0;
					break;
			}
		}
		boolean calibrating = ColourCalibrationActivity.calibrating;
		if ((forcedLevel > 0) & calibrating) {
			// The pattern is the same for every decoder; decoder is -1 while no texture exists yet.
			decoders[0].drawGrid((double) viewHeight / viewWidth, forcedLevel);
			animating = true;
		} else if (decoder >= 0) {
			// Recomputes the scale once after setSurface, then sets the flag so later frames skip
			// it.
			if (!sizeDirty) {
				sizeDirty = true;
				computeScale();
			}
			// The third argument is true in every state but TEXTURED.
			animating = decoders[decoder].draw(scaleX, scaleY, state != STATE_TEXTURED);
		} else {
			// fill frame as placeholder
			decoders[0].drawFrame(scaleX, scaleY);
		}
		return animating;
	}

	/**
	 * Only the preview texture gets the new offset here.
	 */
	void pan(double dY) {
		panOffset += dY;
		decoders[0].setOffset(panOffset, scaleX, scaleY);
	}

	/**
	 * Idle states stop at once and destroy both textures; with a worker running the state becomes
	 * STOPPING and the worker finishes the stop when it next checks. STOPPING and STOPPED are left
	 * unchanged.
	 */
	public void cancel() {
		synchronized (this) {
			switch (state) {
				case STATE_TRANSITION:
				case STATE_PREVIEW_DECODE:
				case STATE_FULL_DECODE:
				case STATE_TEXTURED:
				case STATE_FULL_LOADER_IGNORED_ACTIVE:
					state = STATE_STOPPED;
					stopDecoders();
					break;
				case STATE_PREVIEW_HEADER:
				case STATE_PREVIEW_LOADER:
				case STATE_FULL_HEADER:
				case STATE_FULL_LOADER:
				case STATE_OPEN_HEADER_DELAYED:
				case STATE_OPEN_LOADER_DELAYED:
				case STATE_FULL_HEADER_IGNORED:
				case STATE_FULL_LOADER_IGNORED:
					// Interrupts the running preview or full decode so the stop is seen sooner.
					Global.setInterupt(interruptHandle, true);
					// fall through
				case STATE_STOPPING_FULL:
				case STATE_UNPLUGGING_FULL:
				case STATE_OPEN_HEADER:
				case STATE_OPEN_LOADER:
				case STATE_OPEN_HEADER_IGNORED:
				case STATE_OPEN_LOADER_IGNORED:
				case STATE_OPEN_HEADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_IGNORED:
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
					state = STATE_STOPPING;
					break;
				default:
					break;
			}
		}
	}

	/** Starts decoding the full view of the current image.
	 * 
	 * @return 0 if nothing was started, otherwise 1 when leaving the textured
	 * state and -1 when leaving the preview state.
	 */
	public int requestFullView() {
		int result;
		LoadStage step;
		synchronized (this) {
			switch (state) {
				case STATE_FULL_DECODE:
					result = 0;
					// With no full size yet, the preview size becomes the full size, so the full
					// texture must be set up before its decode.
					if (headerDims[2] < 0) {
						headerDims[2] = headerDims[0];
						headerDims[3] = headerDims[1];
						headerDims[4] = -1;
						state = STATE_FULL_LOADER;
						step = LoadStage.INIT_FULL_VIEW;
					} else {
						// An existing full texture is reused, so decoding starts at
						// DECODE_FULL_VIEW without setDimensions.
						decoders[1].unlock();
						state = STATE_FULL_LOADER_IGNORED;
						step = LoadStage.DECODE_FULL_VIEW;
					}
					break;
				
				case STATE_TEXTURED:
					result = 1;
					if (headerDims[2] < 0) {
						headerDims[2] = headerDims[0];
						headerDims[3] = headerDims[1];
						headerDims[4] = -1;
						state = STATE_FULL_HEADER;
						step = LoadStage.INIT_FULL_VIEW;
					} else {
						decoders[1].unlock();
						state = STATE_FULL_HEADER_IGNORED;
						step = LoadStage.DECODE_FULL_VIEW;
					}
					break;
				
				default:
					return 0;
			}
			clearInterrupt();
		}
		source.updateMenuItems(false, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// step is assigned once on every path that reaches here, so the thread can capture
				// it.
				runStep(/*pageIndex*/0, step);
			}
		}).start();
		// result 0 from FULL_DECODE gives -1 and 1 from TEXTURED gives 1; 0 is returned only by
		// the default case.
		return result > 0 ? 1 : -1;
	}

	/**
	 * Decodes the preview and returns -1 to go on to the full view, a pending page to switch to,
	 * or Integer.MAX_VALUE to stop.
	 */
	private int decodePreview() {
		boolean ok;
		if (source.autoLevels) {
			// No cached levels: measure them during this decode.
			if (adjustLow < 0) {
				ok = decoders[0].decodeMeasuringLevels(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, true);
				if (ok) {
					adjustLow = decoders[0].getLowLevel();
					adjustHigh = decoders[0].getHighLevel();
					// A measured range from 7 or less up to 240 or more counts as full range and
					// is stored as 0 and 255.
					if (adjustLow <= 7 && adjustHigh >= 240) {
						adjustLow = 0;
						adjustHigh = 255;
					} else if (headerDims[2] < 0) {
						headerDims[2] = headerDims[0];
						headerDims[3] = headerDims[1];
						headerDims[4] = -1;
					}
					synchronized (prefs) {
						SharedPreferences.Editor edit = prefs.edit();
						// For example, low 12 and high 230 are stored as 12 | 230 << 8 = 58892.
						edit.putInt(cacheKey, adjustLow | (adjustHigh << 8));
						edit.commit();
					}
				}
			} else if (adjustLow != 0 || adjustHigh != 255) {
				ok = decoders[0].decodeWithLevels(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, adjustLow, adjustHigh, true);
			} else {
				ok = decoders[0].decodeWithTable(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, true);
			}
		} else {
			ok = decoders[0].decodePlain(reader.getNativePtr(), bytesPerPixel,
					useAdobeLut, true);
		}
		// On a failed decode the placeholder replaces the page, rerunning the header steps and a
		// plain decode; cacheKey is cleared so nothing is cached for it.
		if (!ok) {
			reader.loadRawResource(R.raw.broken_mdpi);
			Global.decodeJpegHeader(reader.getNativePtr(), true, headerDims);
			rotation = 0;
			applyDimensions(headerDims);
			computeScale();
			this.cacheKey = null;
			this.adjustLow = 0;
			this.adjustHigh = 255;
			decoders[0].setDimensions(headerDims[0], headerDims[1], panOffset, rotation);
			decoders[0].decodePlain(reader.getNativePtr(), bytesPerPixel,
					useAdobeLut, true);
		}
		synchronized (this) {
			switch (state) {
				case STATE_PREVIEW_HEADER:
				case STATE_PREVIEW_LOADER:
					// Without a full size the preview is the finished view.
					if (headerDims[2] < 0) {
						state = STATE_FULL_DECODE;
						if (source.autoLevels) {
							source.updateMenuItems(true, true);
						}
						break;
					}
					// A resumed preview continues straight into the full view in the same worker.
					if (state == STATE_PREVIEW_LOADER) {
						state = STATE_FULL_HEADER;
						clearInterrupt();
						return -1;
					}
					// A HEADER preview waits in PREVIEW_DECODE until resume.
					state = STATE_PREVIEW_DECODE;
					break;
				
				case STATE_STOPPING:
					state = STATE_STOPPED;
					stopDecoders();
					break;
					
				case STATE_STOPPED:
					break;
					
				// A page came during this decode: hand it back to runStep.
				case STATE_OPEN_HEADER_DELAYED:
					state = STATE_OPEN_HEADER;
					return pendingIndex;
					
				case STATE_OPEN_LOADER_DELAYED:
					state = STATE_OPEN_LOADER;
					return pendingIndex;
					
				// The placeholder page ends in a state that draw shows as a finished view.
				case STATE_OPEN_LOADER_DELAYED_ACTIVE:
					state = STATE_FULL_LOADER_IGNORED_ACTIVE;
					break;

				default:
					Log.d("JpegViewer", "decodePreview whilst " + state);
					throw new RuntimeException();
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Decodes the full view into decoders[1], with levels when autoLevels is on and the state is a
	 * HEADER one, then acts on the state; it loops only when a stopped decode was resumed
	 * meanwhile. corrected stays fixed for the whole call.
	 */
	private int decodeNextView() {
		boolean ok;
		boolean corrected = source.autoLevels && (state == STATE_FULL_HEADER || state == STATE_FULL_HEADER_IGNORED);
		for (;;) {
			if (!corrected) {
				ok = decoders[1].decodePlain(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, true);
			} else if (adjustLow != 0 || adjustHigh != 255) {
				ok = decoders[1].decodeWithLevels(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, adjustLow, adjustHigh, true);
			} else {
				ok = decoders[1].decodeWithTable(reader.getNativePtr(),
						bytesPerPixel, useAdobeLut, true);
			}
			boolean again;
			synchronized (this) {
				switch (state) {
					case STATE_FULL_HEADER:
					case STATE_FULL_LOADER:
					case STATE_FULL_HEADER_IGNORED:
					case STATE_FULL_LOADER_IGNORED:
						// LOADER states end in the plain TEXTURED view, HEADER states in the
						// corrected FULL_DECODE view.
						if (state != STATE_FULL_HEADER && state != STATE_FULL_HEADER_IGNORED) {
							state = STATE_TEXTURED;
							if (source.autoLevels) {
								source.updateMenuItems(true, false);
							}
						} else {
							state = STATE_FULL_DECODE;
							if (source.autoLevels) {
								source.updateMenuItems(true, true);
							}
						}
						// A failed full decode drops the full size, so draw and later requests use
						// the preview alone.
						if (!ok) {
							headerDims[2] = -1;
							decoders[1].destroy();
						} else {
							synchronized (lock) {
								if (surface != null) {
									surface.requestRender();
								}
							}
						}
						again = false;
						break;

					// setActive stopped this decode: fall back to the preview.
					case STATE_STOPPING_FULL:
						state = STATE_PREVIEW_DECODE;
						again = false;
						break;

					// resume came after setActive: decode again from the start.
					case STATE_UNPLUGGING_FULL:
						state = STATE_FULL_HEADER;
						clearInterrupt();
						again = true;
						break;

					// cancel reached this worker, which completes the stop by destroying both
					// textures.
					case STATE_STOPPING:
						state = STATE_STOPPED;
						stopDecoders();
						return Integer.MAX_VALUE;

					case STATE_STOPPED:
						return Integer.MAX_VALUE;

					// A new page was requested; runStep loads its header next.
					case STATE_OPEN_HEADER_IGNORED:
						state = STATE_OPEN_HEADER;
						return pendingIndex;

					case STATE_OPEN_LOADER_IGNORED:
						state = STATE_OPEN_LOADER;
						return pendingIndex;

					default:
						Log.d("JpegViewer", "decodeNextView whilst " + state);
						throw new RuntimeException();
				}

				if (!again) {
					return Integer.MAX_VALUE;
				}
			}
		}
	}
}
