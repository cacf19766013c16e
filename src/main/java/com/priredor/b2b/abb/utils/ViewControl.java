/*
 * Loads cover and article images into ImageViews off the UI thread, can add a fading mirrored
 * reflection below a cover, and keeps the cached covers in step with an update value from the
 * server. setHttpImageBitmap downloads a missing cover into the cover directory; when the file
 * already exists it calls checkCoverUpdate. That method compares Update.update with the value
 * stored in update.txt and, when the server value is larger, deletes every cached cover and
 * downloads this one again. saveFile and loadFile write and read that stored value. The flag and
 * string fields are written by checkCoverUpdate, so every task started from one instance shares
 * them.
 */
package com.priredor.b2b.abb.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.beans.Update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

public class ViewControl {
	
	/**
	 * Parsed forms of the server value and the stored value. They are static, so every instance
	 * and every background task shares them.
	 */
	private static long longUpdate;
	private static long longCurdate;	
	
	/**
	 * Status flags set by checkCoverUpdate and saveFile results; nothing in this class reads them
	 * back.
	 */
	boolean existDate = false;
	boolean createFile = false;
	boolean isSaved = false;
	boolean isDeleted = false;
	
	/**
	 * strUpdate copies Update.update, and strCurdate holds the text read from update.txt.
	 */
	String strUpdate = null;
	String strCurdate = null;
			

	/**
	 * The layout is inflated with a null parent, so the layout_* attributes on its root element
	 * are not applied until it is added to a parent.
	 */
	public View getInflatedView(Context context, int resource) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(resource, null);
		return inflatedView;
	}
	
	public void setHttpImageBitmap(final ImageView imageView, final String coverURL) {
		this.setHttpImageBitmap(imageView, coverURL, false);
	}
	
	/**
	 * Downloading, the update check and decoding run in doInBackground on a worker thread;
	 * onPostExecute then sets the bitmap on the UI thread.
	 */
	public void setHttpImageBitmap(final ImageView imageView, final String coverURL, final boolean useReflect) {
		new AsyncTask<Void, Void, Void>() {
			private Bitmap bitmap = null;
			@Override
			protected Void doInBackground(Void... params) {
				
				// The local name is the text after the last '/', so a URL ending "/covers/v12.jpg"
				// gives "v12.jpg". With no '/', lastIndexOf gives -1, and the +1 makes the whole
				// string the name.
				final String imageFileName = coverURL.substring(coverURL.lastIndexOf("/")+1, coverURL.length());
				final File imageFile = new File(BaseWindowActivity.coverDir, imageFileName);
				
				if(!imageFile.exists()) {
					FileControl.downloadFile(coverURL, imageFile.getAbsoluteFile());
				} else {
					// The existing file is reused unless checkCoverUpdate finds a larger server
					// value and downloads it again.
					checkCoverUpdate(coverURL, imageFile);					
				}

				if(useReflect) {
					bitmap = createReflectedImages(imageFile.getPath());
					// createReflectedImages returns null when the file cannot be decoded. A plain
					// decode is then tried, and if that also gives null the view is cleared.
					if(bitmap == null) {
						bitmap = BitmapFactory.decodeFile(imageFile.getPath());	
					}
				} else {
					bitmap = BitmapFactory.decodeFile(imageFile.getPath());	
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				imageView.setImageBitmap(bitmap);
				// Drops the task's own reference once the view holds the bitmap.
				this.bitmap = null;
			}

		}.execute();
	}
	
	public void setArticleImage(final File volumeDir, final ImageView imageView, final Article article) {
		new AsyncTask<Void, Void, Void>(){
			
			private Bitmap bitmap = null;
			
			@Override
			protected void onPreExecute() {
				// Clears the view before decoding, so a reused view does not show the previous
				// article's image while the new one loads.
				imageView.setImageBitmap(null);
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The image is read from "images/<img>" under the given volume directory, with no
				// download.
				final File imageFile = new File(volumeDir, "images/"+article.getImg());
				bitmap = BitmapFactory.decodeFile(imageFile.getPath());		
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				imageView.setImageBitmap(bitmap);
				this.bitmap = null;
			}

		}.execute();
	}
	
	/**
	 * View의 모든 Child를 재귀호출하며 배경과 ImageView의 Drawable을 해제하고,
	 * AdapterView가 아닌 ViewGroup은 Child를 모두 제거한다.
	 */
	public void recursiveRecycle(View root) {
		if(root != null) {
			root.setBackgroundDrawable(null);
			if(root instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)root;

				int count = group.getChildCount();
				for(int i=0;i<count;i++)
					recursiveRecycle(group.getChildAt(i));

				// AdapterView does not support removeAllViews and throws
				// UnsupportedOperationException, so its children are recycled but left in place.
				if(!(root instanceof AdapterView))
					group.removeAllViews();
			}
			if(root instanceof ImageView) {
				((ImageView)root).setImageDrawable(null);
			}
		}
	}
	
	/**
	 * Returns the original with the bottom quarter of it mirrored underneath, fading out, in a
	 * bitmap 1.25 times as tall. For a 200x400 source, rows 300–399 are flipped into a 200x100
	 * strip, and the result is 200x500 with the strip at y 400–499.
	 */
	public Bitmap createReflectedImages(String filePath) {
		Bitmap bitmap = null; 
		
		final int reflectionGap = 0;
		Bitmap originalImage;
		int width;
		int height;
		// decodeFile gives null for a missing or undecodable file; getWidth then throws, and the
		// catch returns null.
		try{
			originalImage = BitmapFactory.decodeFile(filePath);

			width = originalImage.getWidth();
			height = originalImage.getHeight();
		}catch (Exception e) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		// A y scale of -1 flips the cut-out strip upside down.
		matrix.preScale(1, -1);

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height*3/4, width, height/4, matrix, false);

		bitmap = Bitmap.createBitmap(width, (height+height/4), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(originalImage, 0, 0, null);
		
		Paint deafaultPaint = new Paint();
		// reflectionGap is 0, so this rectangle has no height and the reflection starts right at
		// the original's bottom edge.
		canvas.drawRect(0, height, width, height+reflectionGap, deafaultPaint);
		canvas.drawBitmap(reflectionImage, 0, height+reflectionGap, null);
		
		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the top of the reflection to 0 at the bottom.
		// DST_IN keeps the pixels already drawn, scaled by the paint's alpha, so the reflection
		// fades to transparent.
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmap.getHeight()+reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		canvas.drawRect(0, height, width, bitmap.getHeight()+reflectionGap, paint);
		
		return bitmap;
	}
	
	/**
	 * 업데이트 파일 생성
	 */
	public boolean saveFile(String updateFile, String updateDate){
		// Returns true only after open, write and close all succeed; any exception leaves false.
		// The file is overwritten, not appended.
		boolean writeUT = false;
		try {
			FileOutputStream fos = new FileOutputStream(updateFile);
			fos.write(updateDate.getBytes());
			fos.close();
			
			writeUT = true;
			
		} catch (Exception e) {		
		}
		
		return writeUT;
		
	}
	
	/**
	 * 업데이트 파일 읽기
	 */
	public String loadFile(String updateFile){
		// Rejoins the lines with '\n' and trims the result. An empty file gives "", and any
		// exception, such as a missing file, gives null.
		StringBuilder date = null;
		String returnDate = null;
		try {
			date = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(updateFile));
			String str = null;
			while((str = br.readLine()) != null){
				date.append(str);
				date.append('\n');
			}
			br.close();
			
			returnDate = date.toString().trim();
		} catch (Exception e) {
		}
		
		return returnDate;
	}
			
	/**
	 * 커버 이미지 삭제
	 */
	public void removeCoverFiles(){
		
		// Deletes every entry in the cover directory. dir.list() is null when the path is not a
		// readable directory, and then nothing is deleted.
		String coverPath = BaseWindowActivity.coverDir.getAbsolutePath();
    	File dir = new File(coverPath);
    	String[] coverFiles = dir.list();
    	if(coverFiles != null){
	    	for(int i=0; i<coverFiles.length; i++){
	    		String fileName = coverFiles[i];
	    		File f = new File(coverPath, fileName);
	    		if(f.exists())
	    			f.delete();
	    	}
    	}
    	return;
	}
	
	/**
	 * 업데이트 파일 삭제
	 */
	public boolean removeUpdateFile(){
		
		// Returns true on every path, whatever the listing or the deletes did.
		String updatePath = BaseWindowActivity.coverDirDate.getAbsolutePath();
    	File dir = new File(updatePath);
    	String[] updateFiles = dir.list();
    	if(updateFiles != null){
	    	for(int i=0; i<updateFiles.length; i++){
	    		String fileName = updateFiles[i];
	    		File f = new File(updatePath, fileName);
	    		if(f.exists())
	    			f.delete();
	    	}
    	}else{	
    		return true;
    	}
    	return true;
	}
	
	/**
	 * 커버 이미지 업데이트 체크
	 */
	public void checkCoverUpdate(final String coverURL, final File imageFile){
		
		// XMLParser.getVolumeData sets Update.update from the feed's "update" tag. When it is null
		// here, no file is created and no comparison is made.
		strUpdate = Update.update; // 서버에서 받은 업데이트 값
		// 업데이트 파일 경로
		String fileChk = BaseWindowActivity.coverDirDate.getAbsolutePath()+"/update.txt";
		File dateFile = new File(fileChk);
		// 업데이트 파일 존재안할 경우 
		if(!dateFile.exists()){
			try {						
				// 업데이트 파일 생성
				if(strUpdate != null){
					// On the first run the server value is only recorded; the existing cover is
					// not compared or downloaded again.
					createFile = dateFile.createNewFile();
					if(createFile){
						existDate = true;
					}
					isSaved = saveFile(fileChk, strUpdate);
					isDeleted = false;
				}

			} catch (Exception e) {	
				createFile = false;
			}

		}else{	// 업데이트 파일 존재할 경우 
			existDate = true;
			strCurdate = loadFile(fileChk); // 현재 저장된 업데이트 값
			// An unreadable or empty stored value is replaced by the server value. The two values
			// then match, so nothing is downloaded again.
			if((strCurdate == null) || (strCurdate.equals(""))){
				if(strUpdate != null){	// 저장할 업데이트 값
					isSaved = saveFile(fileChk, strUpdate);
					strCurdate = strUpdate;
				}
			}
			if((strUpdate != null) && (strCurdate != null)){
				// A non-numeric value in either string makes Long.valueOf throw
				// NumberFormatException, which this method does not catch. For example, server
				// "105" against stored "100" passes the check below.
				longUpdate = Long.valueOf(strUpdate);
				longCurdate = Long.valueOf(strCurdate);
				if(longUpdate > longCurdate){
					// Every cached cover is deleted, not just this one. The others are downloaded
					// again when next requested, because their files no longer exist.
					removeCoverFiles();		// 커버 이미지 삭제
					FileControl.downloadFile(coverURL, imageFile.getAbsoluteFile()); // 커버 이미지 다운로드
					isSaved = saveFile(fileChk, strUpdate); // 업데이트 된 시간 저장
				}
			}
		}
	}
	
}
