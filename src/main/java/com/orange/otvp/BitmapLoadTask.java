/*
 * Downloads an image by url, decodes it into a Bitmap, stores it in the loader's shared cache and
 * hands the result, or a placeholder, to its observers. run() retries up to
 * BitmapLoader.maxAttempts times with a two-second pause between tries. It then starts one waiting
 * task from the loader's retryQueue, drops the url from inFlight and notifies the observers that
 * the constructors registered.
 */
package com.orange.otvp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

final class BitmapLoadTask
  extends Observable
  implements Runnable
{
  final BitmapLoader cache;
  /**
   * When true, a failed download yields a placeholder built at width by height; otherwise the
   * loader's shared placeholder is used.
   */
  private boolean sized = false;
  private String url;
  private int width;
  private int height;
  
  BitmapLoadTask(BitmapLoader loader, String url)
  {
    this.cache = loader;
    this.url = url;
  }
  
  BitmapLoadTask(BitmapLoader loader, String url, ImageViewObserver observer)
  {
    this.cache = loader;
    this.url = url;
    addObserver(observer);
  }
  
  BitmapLoadTask(BitmapLoader loader, String url, int width, int height, ImageViewObserver observer)
  {
    this.cache = loader;
    this.sized = true;
    this.width = width;
    this.height = height;
    this.url = url;
    addObserver(observer);
  }
  
  /**
   * notifyObservers does nothing unless setChanged was called first, so the two calls must stay in
   * this order.
   */
  final void publish(Bitmap bitmap)
  {
    setChanged();
    notifyObservers(bitmap);
  }
  
  private static void copyStream(InputStream input, OutputStream output)
    throws IOException
  {
    // The char literal is code point 0x1000, so the buffer holds 4096 bytes; the copy loop ends
    // when read returns -1 at end of stream.
    byte[] buffer = new byte['က'];
    for (;;)
    {
      int read = input.read(buffer);
      if (read == -1) {
        return;
      }
      output.write(buffer, 0, read);
    }
  }
  
  @Override
  public final void run()
  {
    // Attempts are counted from 1. With maxAttempts of 3, attempts 1, 2 and 3 run and the pause
    // follows only 1 and 2, because the check before sleeping skips it after the last try.
    int attempt = 1;
    Bitmap bitmap = null;
    // Retries the download a limited number of times, pausing between attempts.
    while (attempt <= BitmapLoader.maxAttempts)
    {
      WebFetcher fetcher = new WebFetcher();
      BufferedOutputStream output = null;
      Object input = null;
      try
      {
        InputStream stream = fetcher.getStreamWithShortTimeout(this.url, this.cache.context);
        input = stream;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        output = new BufferedOutputStream(bytes, 4096);
        copyStream((InputStream)input, output);
        output.flush();
        byte[] data = bytes.toByteArray();
        // decodeByteArray returns null for bytes it cannot decode, which is handled like a failed
        // download and retried.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      }
      catch (IOException e)
      {
        // An IOException leaves bitmap null, so the loop logs the failure and tries again.
        if (AppPreferences.getInstance().isLoggingEnabled()) {
          Log.d(BitmapLoader.TAG, e.toString());
        }
      }
      finally
      {
        try
        {
          if (input != null) {
            ((InputStream)input).close();
          }
          if (output != null) {
            output.close();
          }
        }
        catch (IOException closeError)
        {
          if (AppPreferences.getInstance().isLoggingEnabled()) {
            closeError.printStackTrace();
          }
        }
      }
      // The response is released after every attempt, whether or not it succeeded.
      fetcher.releaseResponse();
      if (bitmap != null)
      {
        // The cache map is reached from several download threads, so writes lock on it.
        synchronized (this.cache.cache)
        {
          this.cache.cache.put(this.url, bitmap);
        }
        break;
      }
      if (AppPreferences.getInstance().isLoggingEnabled()) {
        Log.w(BitmapLoader.class.getSimpleName(), "download for " + this.url + " failed (attempt " + attempt + ")");
      }
      attempt += 1;
      if (attempt <= BitmapLoader.maxAttempts) {
        try
        {
          Thread.sleep(2000L);
        }
        catch (InterruptedException e)
        {
          // An interrupt during the pause stops retrying; bitmap stays null and a placeholder is
          // published.
          if (AppPreferences.getInstance().isLoggingEnabled()) {
            e.printStackTrace();
          }
          break;
        }
      }
    }
    // poll returns null on an empty queue. At most one queued task is started per finished task,
    // and only when the loader has an executor.
    BitmapLoadTask nextTask = (BitmapLoadTask)this.cache.retryQueue.poll();
    if ((nextTask != null) && (this.cache.getExecutor() != null))
    {
      this.cache.getExecutor().remove(this);
      this.cache.getExecutor().execute(nextTask);
    }
    // Observers always receive some bitmap: the downloaded one or a placeholder chosen by the
    // sized flag.
    if (bitmap == null)
    {
      if (this.sized) {
        bitmap = this.cache.createPlaceholder(this.width, this.height);
      } else {
        bitmap = this.cache.getPlaceholder();
      }
    }
    // The url leaves inFlight before observers are notified, so a later request for it no longer
    // joins this finished task.
    this.cache.inFlight.remove(this.url);
    publish(bitmap);
  }
}
