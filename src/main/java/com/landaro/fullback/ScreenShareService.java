package com.landaro.fullback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Captures this device's screen and hands it to FullbackScreen as JPEG frames.
// Runs as a foreground service so the capture keeps going while the app is
// in the background. ~9 fps is plenty for reading a screen.
public class ScreenShareService extends Service {

  static volatile boolean running = false;

  private static final String CH = "fullback_share";
  private static final long GAP_MS = 110; // ≈ 9 frames/second
  private static final int MAX_SIDE = 1280;

  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private HandlerThread thread;
  private Handler handler;
  private long last = 0;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a second start while capturing is ignored, so only one projection is ever
    // held.
    if (intent == null || running) return START_NOT_STICKY;

    // The projection is taken inside the foreground service that owns it,
    // so this must come first.
    startAsForeground();

    int code = intent.getIntExtra("code", 0);
    Intent data = intent.getParcelableExtra("data");
    MediaProjectionManager mpm =
        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

    try {
      projection = mpm.getMediaProjection(code, data);
    } catch (Exception e) {
      Log.e("Fullback", "screen share refused", e);
      projection = null;
    }
    if (projection == null) {
      FullbackScreen.stopped("refused");
      stopSelf();
      return START_NOT_STICKY;
    }
    // Set only once a projection exists. On the refused path, onDestroy then sees false and does
    // not report "ended" after "refused".
    running = true;

    thread = new HandlerThread("fb-share");
    thread.start();
    handler = new Handler(thread.getLooper());

    // Stop the service when the projection ends (e.g. stopped from the system UI).
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() { stopSelf(); }
    }, handler);

    DisplayMetrics dm = new DisplayMetrics();
    ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getRealMetrics(dm);

    // Never send the device's full native resolution: cap the longer side at
    // MAX_SIDE so the capture surface, and each frame, stays small.
    float s = Math.min(1f, (float) MAX_SIDE / Math.max(dm.widthPixels, dm.heightPixels));
    // Scales, then rounds each side down to an even number. For example, 1080x2340 gives s =
    // 1280/2340, so w = 591 & ~1 = 590 and h = 1280. Screens already under MAX_SIDE keep s = 1.
    int w = Math.round(dm.widthPixels * s) & ~1, h = Math.round(dm.heightPixels * s) & ~1;

    reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(r -> {
      Image img = null;
      try {
        // A reader replaced or released by release() may still fire once. Its frames are dropped
        // so no released field is used.
        if (!running || reader != r) return;
        img = r.acquireLatestImage();
        if (img == null) return;

        long now = System.currentTimeMillis();
        // Throttled frames are still acquired and closed, which keeps the two-image queue drained.
        // At 60 Hz, about one callback in seven passes.
        if (now - last < GAP_MS) return;
        last = now;

        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int px = plane.getPixelStride();
        // rowStride may be wider than width*px — the padding bytes are part of
        // the bitmap width, so it is allocated as `stride` and cropped after.
        Bitmap bmp = Bitmap.createBitmap(plane.getRowStride() / px, h, Bitmap.Config.ARGB_8888);
        // RGBA_8888 image bytes match the ARGB_8888 bitmap memory layout, so the copy needs no
        // conversion. The bitmap is exactly rowStride by h, which fits the buffer.
        bmp.copyPixelsFromBuffer(buf);
        Bitmap frame = bmp;
        if (bmp.getWidth() != w) {
          frame = Bitmap.createBitmap(bmp, 0, 0, w, h);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(96 * 1024);
        frame.compress(Bitmap.CompressFormat.JPEG, 60, out);
        if (frame != bmp) frame.recycle();
        bmp.recycle();

        FullbackScreen.frame(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), w, h);
      } catch (Throwable t) {
        // A dropped frame is fine; a dead capture loop is not.
        Log.w("Fullback", "screen frame dropped", t);
      } finally {
        // Every acquired image must be closed. Otherwise the reader runs out of its two buffers
        // and stops delivering.
        if (img != null) img.close();
      }
    }, handler);

    display = projection.createVirtualDisplay(
        "fullback-share", w, h, dm.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.getSurface(), null, handler);

    return START_NOT_STICKY;
  }

  private void startAsForeground() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm.getNotificationChannel(CH) == null) {
      nm.createNotificationChannel(
          new NotificationChannel(CH, "Screen sharing", NotificationManager.IMPORTANCE_LOW));
    }
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 7, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new NotificationCompat.Builder(this, CH)
        .setSmallIcon(R.drawable.ic_stat_fullback)
        .setContentTitle("Sharing your screen")
        .setContentText("Everyone in the call sees your screen. Open Fullback to stop.")
        .setOngoing(true)
        .setContentIntent(pi)
        .build();

    // From API 29, a projection service must declare its foreground type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(4401, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(4401, n);
    }
  }

  @Override
  public void onDestroy() {
    boolean wasRunning = running;
    running = false;
    // The capture thread is still delivering frames while this runs, so it has
    // to be stopped ON that thread before its objects are released — otherwise
    // a frame callback can land with reader/projection already null.
    if (handler != null && thread != null && thread.isAlive()) {
      final CountDownLatch done = new CountDownLatch(1);
      if (handler.post(() -> { release(); done.countDown(); })) {
        // The wait is capped at 1.5 s. On timeout or interrupt, shutdown goes on without
        // confirmation.
        try { done.await(1500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
      } else {
        // post fails when the looper is already quitting, so release runs here instead.
        release();
      }
    } else {
      release();
    }
    if (thread != null) thread.quitSafely();
    thread = null;
    handler = null;
    // Let the UI know the capture is gone.
    if (wasRunning) FullbackScreen.stopped("ended");
    super.onDestroy();
  }

  private void release() {
    // Fields are nulled before releasing, so a second call does nothing.
    VirtualDisplay d = display;
    ImageReader r = reader;
    MediaProjection p = projection;
    display = null;
    reader = null;
    projection = null;
    try { if (d != null) d.release(); } catch (Throwable ignored) {}
    // The listener is cleared before closing so no callback reaches a closed reader.
    try { if (r != null) { r.setOnImageAvailableListener(null, null); r.close(); } } catch (Throwable ignored) {}
    try { if (p != null) p.stop(); } catch (Throwable ignored) {}
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
