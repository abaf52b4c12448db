/*
 * Keeps decoded bitmaps in a static map keyed by URL, held through soft references so the garbage
 * collector may reclaim them, and also writes each one as a PNG file into a directory the caller
 * passes in. saveBitmap fills both layers, getImage tries memory first and falls back to decoding
 * the file, and deleteAll removes the files but leaves the map as it is. The file name is the
 * decimal form of url.hashCode(), so two URLs with equal hash codes share one file.
 */
package jp.obmenix.android.urlimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 画像データをキャッシュする
 */
public class ImageCache {
	
	/**
	 * Shared by all callers in the process. Entries are only replaced when the same URL is saved
	 * again and are never removed, though their bitmaps can be cleared.
	 */
	private static HashMap<String,SoftReference<Bitmap>> cache = new HashMap<String,SoftReference<Bitmap>>();
	
	/**
	 * ifsファイル名を取得
	 * @param url
	 * @return
	 */
	private static String getFileName(String url){
		// urlをmd5かけるなりして取り敢えずハッシュ値にしちゃおう
		return String.valueOf(url.hashCode());
	}
	
	/**
	 * Bitmapイメージをキャッシュし、ifsファイルとして保存する。
	 * @param url
	 * @param image
	 */
	public static void saveBitmap(File cacheDir, String url,Bitmap image){
		// The memory entry is stored before the file write, so it is available even when
		// compression or the file open fails.
		cache.put(url, new SoftReference<Bitmap>(image));		
		String fname = getFileName(url);
		File dest = new File(cacheDir, fname);
		FileOutputStream out = null;
		
		try{
			out = new FileOutputStream(dest);
			// For PNG, which is lossless, Bitmap.compress ignores the quality value 90.
			image.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		catch(OutOfMemoryError error)
		{
			error.printStackTrace();
		}
		
		finally{
			// The stream is null when FileOutputStream failed to open, so close is attempted only
			// for an opened file.
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w("save","finally");
				}
			}
		}
	}
	
	/**
	 * アクセスしたいURLを指定し、キャッシュから取得する
	 * @param url
	 * @return
	 */
	public static SoftReference<Bitmap> getImage(File cacheDir, String url){
		// A memory hit needs both an entry and a referent that has not been cleared; a cleared
		// reference falls through to the disk read.
		SoftReference<Bitmap> bm = cache.get(url);
		
		//キャッシュが存在する場合
		if(bm != null && bm.get() != null) return bm;
		
		//IOアクセスをしてロード
		String fname = getFileName(url);
		File file = new File(cacheDir, fname);
		bm = null;
		
		try{
			// decodeFile returns null for a missing or undecodable file, so the result can be a
			// SoftReference wrapping null, and callers must check get(). A disk hit is not put
			// back into the map.
			bm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(file.getPath()));
			
        }catch(Exception ex )
	    {
			ex.printStackTrace();
	    }
		catch(OutOfMemoryError error)
		{
			error.printStackTrace();
		}
		
		return bm;
	}
	
	
	public static void deleteAll (File cacheDir) {
		// A non-directory gives an early return, and subdirectories inside it are skipped.
		if (! cacheDir.isDirectory()) return;
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			if (file.isFile()) file.delete();
		}
	}
}
