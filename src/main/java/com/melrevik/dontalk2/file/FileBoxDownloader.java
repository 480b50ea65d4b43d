/*
 * Downloads one file-box entry through the inherited FileDownloader, fetching it by the entry's
 * storage key into a free name under the external storage directory. start picks the destination,
 * shows a notification and executes. The progress, completion, error and cancel callbacks then
 * keep that notification in step through the FileInfoManager singleton. On completion the saved
 * path is passed to the media scanner and recorded against the FileInfo.
 */
package com.melrevik.dontalk2.file;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;

public class FileBoxDownloader extends FileDownloader {
	private String TAG = FileBoxDownloader.class.getSimpleName();

	private FileInfo fileinfo = null;
	/**
	 * Last percentage computed by onProgress; it stays 0 until the first progress callback.
	 */
	private int percent;

	FileBoxDownloader(Context context, FileInfo fileinfo, FileDownloader.IOnFileDownLoaderCallback callback) {
		super(context,callback);
		this.fileinfo = fileinfo;
	}

	@Override
	public void onProgress(float progress) {
		// Turns the 0..1 fraction into a whole percent by truncation and caps it at 100, so 0.457
		// gives 45 and 1.02 gives 100.
		percent = (int)(progress*100);
		if(percent >= 100) percent = 100;
		if (callbacks == null) return;
		for(IOnFileDownLoaderCallback callback: callbacks) {
			callback.onProgress( percent);
		}
		FileInfoManager.inst().updateDownloadNotification(fileinfo,percent);
	}

	@Override
	public void onCompleted(String path) {
		super.onCompleted(path);
		
		if(path != null){
			// Has the media scanner index the saved file so other apps can find it.
			MediaScannerConnection.scanFile(mContext, new String[]{ path }, null, null);
		}
		FileInfoManager.inst().finishDownloadNotification(mContext, fileinfo);
		FileInfoManager.inst().putLocalPathData(mContext, fileinfo, path);
	}

	@Override
	public void onError(int errorCode) {
		super.onError(errorCode);
		FileInfoManager.inst().cancelDownloadNotification(fileinfo);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		FileInfoManager.inst().cancelDownloadNotification(fileinfo);
	}

	public void start(){
		// Does nothing without an entry or while a download is already running, so repeated calls
		// do not execute twice.
		if(fileinfo == null || isRunning()){ return;}

		// The free destination name is chosen and stored before execute runs.
		String dest = getExternalStroagePath();
		FileInfoManager.inst().setDownloadNotification(mContext, fileinfo);
		setExternalStroagePath(dest);
		execute(fileinfo.getFileStorageKey());
	}

	public void stop(){
		this.cancel(true);
		FileInfoManager.inst().cancelDownloadNotification(fileinfo);
	}

	/**
	 * 동일이름 파일이 있었을 경우 각 파일에 file(1) file(2) 식으로 이름을 붙이는 작업에서 뒤에 (1), (2)이 붙었을때 확장자를 올바른 위치에 붙일 수 있도록 하기 위해 사용됨.
	 * case) 1. AndroidVersion.txt     ->   AndroidVersion(1).txt
	 *       2. lastKey.mp4            ->   lastKey(2).mp4
	 * @return
     */
	public String getExternalStroagePath()
	{
		if( fileinfo == null )
			return null;
		
		String fileName = fileinfo.getFileName();
		if( fileName == null )
			return null;

		// Keeps only the last path component, so any directory part of the stored name is dropped.
		fileName = new File(fileName).getName();
		if( fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName) )
			return null;

		// Splits on every dot, so report.tar.gz gives base report and extension .tar.gz, and
		// .bashrc gives an empty base and extension .bashrc.
		String[] splitedFileName = fileName.split("\\.");
		fileName = splitedFileName[0];
		String extention = "";

		if( splitedFileName.length > 1 ){
			for(int nIndex = 1; nIndex < splitedFileName.length; nIndex++ )
				extention = extention + "." + splitedFileName[nIndex];
		}else{
			if( fileName.contains(".") )
				extention = extention + ".";
		}

		
		
		String path;
		int duplicatedFileNum = 0;
		while(true){
			path = fileName + extention;
			File file = new File(Utils.getExternalStorageDirectory() + File.separator + path);
			if( !file.exists()) break;
			duplicatedFileNum++;
			// Each candidate is built from the original base, so numbers replace rather than
			// stack: with report.tar.gz and report(1).tar.gz taken, the result is
			// report(2).tar.gz.
			fileName = splitedFileName[0] + "(" + duplicatedFileNum + ")";
		}
		
		return new File(Utils.getExternalStorageDirectory() + File.separator + path).getAbsolutePath();
	}

	public FileInfo getFileInfo(){
		return fileinfo;
	}

	// 다운로드 일경우 progress 리턴
	public int getProgressPercentage(){
		return percent;
	}
}
