/*
 * Turns asset files or local files into Bitmaps with down-sampling, and saves an image from a URL
 * to a file. loadBitmap chooses assets or a file, and both paths decode through fromInputStream.
 * Decode failures are logged and come back as null instead of being thrown. Only downloadBitmap
 * reports errors, as ColoringException.
 */
package com.rallato.coloring.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import com.rallato.coloring.L;
import com.rallato.coloring.exception.ColoringException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class BitmapUtil {

	public static Bitmap fromResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(),
				resId);
	}

	
	/**
	 * When asset is true, path is resolved inside the app's assets; otherwise it is a file system
	 * path. A null result means the file could not be opened or decoded.
	 */
	public static Bitmap loadBitmap(Context context, boolean asset, String path, int sampleFactor){
		L.e("load bitmap %s | %s | %d", asset, path, sampleFactor);
		if (asset){
			return BitmapUtil.fromAssets(context.getAssets(), path, sampleFactor);
		}else{
			return BitmapUtil.fromFile(path, sampleFactor);
		}
	}


	
	/**
	 * fromInputStream catches every Throwable, so once open succeeds the stream always reaches
	 * close. An IOException from open is printed and gives null.
	 */
	private static Bitmap fromAssets(AssetManager am, String filename, int sampleFactor) {
		Bitmap bitmap = null;
		InputStream is;
		try {
			is = am.open(filename);
			bitmap = fromInputStream(is, sampleFactor);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private static Bitmap fromFile(String path, int sampleFactor) {
		try {
			InputStream is = new FileInputStream(path);
			Bitmap bmp = fromInputStream(is, sampleFactor);
			is.close();
			return bmp;
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;

	}

	/**
	 * 8 * 8 * 1024 = 65536 bytes of read buffer.
	 */
	private static int BUFFER_SIZE = 8 * 8 * 1024;

	private static Bitmap fromInputStream(InputStream is, int sampleFactor) {
		try {
			BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

			BitmapFactory.Options resample = new BitmapFactory.Options();
			// BitmapFactory shrinks each side by this factor. For example, 2 turns a 1000x800
			// image into 500x400, a quarter of the pixels.
			resample.inSampleSize = sampleFactor;
			return BitmapFactory.decodeStream(bis, null, resample);
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public static void downloadBitmap(String url, String out) throws ColoringException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// This exception is thrown inside the try, so the catch below takes it and throws the
			// general "can not download image" instead. Callers never see the status code.
			if (statusCode != HttpStatus.SC_OK) {
				throw new ColoringException(1, "HTTP Status " + statusCode);
			}

			HttpEntity entity = response.getEntity();
			// A response with no body returns without writing the output file and without raising
			// an error.
			if (entity == null) {
				return;
			}
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
				try {
					OutputStream output = new FileOutputStream(out);
					try {
						final byte[] buffer = new byte[1024];
						int read;
						// read returns -1 at end of stream, which ends the loop. Each pass copies
						// up to 1024 bytes.
						while ((read = inputStream.read(buffer, 0,
								buffer.length)) >= 0) {
							output.write(buffer, 0, read);
						}
					} finally {
						output.close();
					}
				} finally {
					inputStream.close();
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				entity.consumeContent();
			}
		} catch (Exception e) {
			getRequest.abort();
			throw new ColoringException(1, "can not download image");
		} finally {
			// The client is closed on every path: success, no body, or failure.
			if (client != null) {
				client.close();
			}
		}

	}


}
