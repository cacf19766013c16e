/*
 * Downloads a file over HTTP on a background AsyncTask and, when the bytes written equal the
 * reported content length, unzips it into the file's directory with a second AsyncTask, then tells
 * the caller's OnDownload whether it completed or was canceled. Both tasks drive one ProgressBar:
 * its maximum is twice the content length, the download fills up to the content length, and
 * extraction adds its unpacked byte count on top of the zip's size. The static progressMax and
 * progressText fields are shared by both tasks, and the static BaseWindowActivity.downloadCancel
 * flag, reset when a download starts, stops either copy loop.
 */
package com.priredor.b2b.abb.utils;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.beans.Volume;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileControl {

	/**
	 * Shared by both tasks and set to twice the content length, so a 1000-byte file gives 2000 and
	 * the percentage text reads 50 when the download ends.
	 */
	private static int progressMax = 0;
	/**
	 * Set only by the TextView overload and never cleared here, so later downloads keep updating
	 * the last TextView given.
	 */
	private static TextView progressText;

	/**
	 * Outcome callbacks, run from the tasks' onPostExecute on the UI thread.
	 */
	public interface OnDownload{
		public void onCompleted();
		public void onCanceled();
	}

	/**
	 * Looks for index.xml in the volume's pad or phone directory under contentDir, picked by
	 * BaseWindowActivity.isTab.
	 */
	public static boolean isContentExists(Volume volume){
		String dir;
		if (BaseWindowActivity.isTab) {
			dir = volume.getDirectoryPad();
		}else{
			dir = volume.getDirectoryPhone();
		}

		File content = new File(BaseWindowActivity.contentDir, dir + "/index.xml");
		return content.exists();
	}

	public static void downloadFile(ProgressBar progressBar, String downUrl, File downloadFile, OnDownload onDownload){
		new DownloadAsyncTask(progressBar, downUrl, downloadFile, onDownload).execute();
	}

	/**
	 * Stores the TextView in the shared static field first, so both tasks also write percentage
	 * text.
	 */
	public static void downloadFile(TextView progressText, ProgressBar progressBar, String downUrl, File downloadFile, OnDownload onDownload){
		FileControl.progressText = progressText;
		new DownloadAsyncTask(progressBar, downUrl, downloadFile, onDownload).execute();
	}

	/**
	 * AsnycTask的继承类
	 * @param progressBar 进度条
	 * @param downUrl 下载地址
	 * @param downloadFile 存放文件
	 */
	public static class DownloadAsyncTask extends AsyncTask<String, Integer, Long> {

		private int progressStatus;
		private FileOutputStream outputStream;
		/**
		 * Header content length; it is -1 when unknown, which no byte count equals, so such a
		 * download ends as canceled.
		 */
		private int totalSize;
		private ProgressBar progressBar;
		private String downloadURL;
		private File downloadFile;
		private OnDownload onDownload;

		public DownloadAsyncTask(ProgressBar progressBar, String downUrl, File downloadFile, OnDownload onDownload) {
			this.progressBar = progressBar;
			this.downloadURL = downUrl;
			this.downloadFile = downloadFile;
			this.onDownload = onDownload;
		}

		// 作用 : execute()方法调用之后会马上执行.
		// 参数 : 无.
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		// 作用 : 实际执行下载bg操作的一些代码
		// 参数 : 下载链接
		// 返回值 : 目前无
		@Override
		protected Long doInBackground(String... params) {
			// Exceptions are printed and swallowed; onPostExecute judges the outcome from the byte
			// counts alone.
			try {
				URL url;
				HttpURLConnection urlConnection;
				InputStream inputStream;
				int bufferLength = 0;
				
				if(!downloadFile.getParentFile().exists()){
					downloadFile.getParentFile().mkdirs();
				}

				// The first connection supplies only the content length; the body is read through
				// a separate openStream request.
				url = new URL(downloadURL);
				urlConnection = (HttpURLConnection) url.openConnection();

				totalSize = urlConnection.getContentLength();
				progressMax = totalSize * 2;
				progressBar.setMax(progressMax);
				inputStream = new URL(downloadURL).openStream();
				outputStream = new FileOutputStream(downloadFile);
				// The flag is static and read by both copy loops; resetting it here keeps an
				// earlier cancel from stopping this run.
				BaseWindowActivity.downloadCancel = false;
				byte[] buffer = new byte[1024*1024];

				while ((bufferLength = inputStream.read(buffer)) > 0) {
					if(BaseWindowActivity.downloadCancel){
						break;
					}
					outputStream.write(buffer, 0, bufferLength);
					progressStatus += bufferLength;
					publishProgress(progressStatus);
				}
				outputStream.close();
				inputStream.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		// 作用 : 显示下载结束后的相关处理
		// 参数 : 无
		// 返回值 : 无
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// Only an exact count is complete: 1000 of 1000 bytes starts extraction, while 600 of
			// 1000 after a cancel deletes the partial file and reports onCanceled.
			if(progressStatus == totalSize){
				new ExtractContentsData(progressBar, downloadFile, onDownload).execute();	//下载完，解压
			}else{
				downloadFile.delete();
				onDownload.onCanceled();
			}
		}

		// 作用 : 即时更新进度条与进度文字
		// 参数 : values[0]为当前已下载字节数
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
			if (progressText != null) {
				// For example, 500 bytes with progressMax 2000 shows 25.
				int progress = (int)((float) values[0] / (float) progressMax * 100);
				progressText.setText("Downloading " + progress + " of 100");
			}
			
		}

		@Override
		/**
		 * overrides from AsyncTask
		 */
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * 内容文件解压缩
	 * @param progressBar 进度条
	 * @param downloadFile zipfile
	 */
	public static class ExtractContentsData extends AsyncTask<String, Integer, Long> {
		private int fileCntSum;
		private FileOutputStream fileOutputStream;
		/**
		 * The zip's directory; entries unpack beside the zip, and this whole directory is deleted
		 * on cancel or failure.
		 */
		private File contentsDir;
		private ZipFile zipFile;
		private File downloadFile;
		private ProgressBar progressBar;
		private OnDownload onDownload;
		/**
		 * The zip's size, so the bar resumes where the download left it.
		 */
		private int startProgress;
		private boolean failed;

		public ExtractContentsData(ProgressBar progressBar, File downloadFile, OnDownload onDownload){
			this.downloadFile = downloadFile;
			this.progressBar = progressBar;
			this.onDownload = onDownload;
			contentsDir = downloadFile.getParentFile();
		}

		@Override
		protected Long doInBackground(String... params) {
			try {
				zipFile = new ZipFile(downloadFile);
				startProgress = (int) downloadFile.length();
				Enumeration<? extends ZipEntry> zenum = zipFile.entries();
				fileCntSum = 0;
				byte[] buffer = new byte[8*1024*1024];

				while(zenum.hasMoreElements()){
					ZipEntry zEntry = zenum.nextElement();
					// Strips one leading all-digit folder: '12/pages/a.jpg' becomes 'pages/a.jpg',
					// and the bare '12/' entry becomes empty and is skipped.
					String currentEntry = zEntry.getName().replaceFirst("^[0-9]+/","");
					if(!currentEntry.equals("")){
						File targetFile = new File(contentsDir, currentEntry);
						// Entries whose canonical path leaves contentsDir, such as names
						// containing '..', are skipped.
						if(!isInsideDirectory(contentsDir, targetFile)){
							continue;
						}
						if(zEntry.isDirectory()){
							targetFile.mkdirs();
						} else {
							// Parents are created here too, since a file entry may come before, or
							// without, its directory entry.
							targetFile.getParentFile().mkdirs();
							InputStream input = zipFile.getInputStream(zEntry);
							fileOutputStream = new FileOutputStream(targetFile);							
                            int len = 0;
                            while ((len = input.read(buffer)) != -1) {
                                if(BaseWindowActivity.downloadCancel){
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, len);
                                fileCntSum += len;         
                                publishProgress(fileCntSum);
                            }
                            input.close();
                            fileOutputStream.close();
						}
					}
				}
				zipFile.close();
				// A cancel breaks only the inner loop, so the remaining entries are still created,
				// each stopping at its first read. The zip is then deleted. This line is not
				// reached when an IOException is thrown, and the extraction counts as failed.
				downloadFile.delete();
			}catch (FileNotFoundException e) {
				e.getStackTrace();
				failed = true;
			} catch (IOException e) {
				e.getStackTrace();
				failed = true;
			}
			return null;
		}

		/**
		 * Canonical paths resolve '..' and links; the trailing separator keeps a sibling like
		 * '/a/content2' from passing as inside '/a/content', and the directory itself counts as
		 * inside.
		 */
		private static boolean isInsideDirectory(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// A cancel or a failed extraction deletes what was extracted and reports cancellation.
			if(!BaseWindowActivity.downloadCancel && !failed){
				onDownload.onCompleted();
			}else{
				FileControl.deleteDirectoryFiles(contentsDir);
				onDownload.onCanceled();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(startProgress + values[0]);
			if (progressText != null) {
				int progress = (int)((float) (startProgress + values[0]) / (float) progressMax * 100);
				// Unpacked data can exceed the zip's size, so the text is capped: 1000 + 1500 over
				// 2000 gives 125, shown as 100.
				if (progress > 100) {
					progress = 100;
				}
				progressText.setText("Downloading " + progress + " of 100");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 파일 삭제하는 method
	 * @param dir 삭제할 디렉토리
	 * @return 항상 true
	 */
	public static boolean deleteDirectoryFiles(File dir) {
		// Deletes depth-first, so files and subdirectories go before dir, which can only be
		// removed once empty; individual delete results are not checked.
		String[] files = dir.list();
		for(String filename : files){
			File file = new File(dir, filename);
			if(file.isDirectory()){
				deleteDirectoryFiles(file);
			} else {
				file.delete();
			}
		}
		dir.delete();
		return true;
	}

	/**
	 * Blocking download on the calling thread: one connection gives the length and a second
	 * openStream request gives the body; errors are printed and the method returns normally.
	 */
	public static void downloadFile(String downUrl, File file) {
		try {
			URL url = new URL(downUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// this will be useful so that you can show a tipical 0-100% progress bar
			int lenghtOfFile = conexion.getContentLength();

			// create the new connection
			InputStream is = url.openStream();

			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(file);

			byte[] data = new byte[1024];

			long total = 0;
			int count;
			int progress_temp;
			int progress = 0;

			while ((count = is.read(data)) != -1) {
				total += count;
				// content length is unknown (-1) or zero for some responses
				if (lenghtOfFile > 0) {
					// Records each tenth percent: with a 1000-byte file, 300 bytes gives 30 and is
					// stored, and 350 gives 35 and is not.
					progress_temp = (int) total * 100 / lenghtOfFile;
					if ((progress_temp % 10 == 0) && (progress != progress_temp)) {
						progress = progress_temp;
					}
				}
				fos.write(data, 0, count);
			}

			is.close();
			fos.close();


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

}
