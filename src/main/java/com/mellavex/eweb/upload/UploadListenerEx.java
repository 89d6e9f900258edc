/*
 * Holds the latest upload progress for one UploadEx: UploadEx calls update once per part with the
 * running byte count, the request length and the item count, and pollers read these from the
 * session directly or through getJSON.
 */
package com.mellavex.eweb.upload;

import com.mellavex.eweb.util.AbsParamContext;

import java.io.Serializable;

import org.apache.commons.fileupload.ProgressListener;

/**
 * 上传进度信息，包含读到的数据数量，一共需要数据量
 *
 */
public class UploadListenerEx extends AbsParamContext implements ProgressListener, Serializable {

	private static final long serialVersionUID = -8786549499529584835L;

	private long megaBytes = -1;

	private long _readBytes = 0;

	private long _totalBytes = 0;

	/**
	 * Stays false until the first update, so a read count of 0 with hasUpdate false means nothing
	 * has been reported yet.
	 */
	private boolean hasupdate;

	private UploadEx owner;

	public UploadListenerEx(UploadEx ex) {
		owner = ex;
	}

	/*
	 * 根据监视到的情况自动调用(non-Javadoc)
	 * 
	 * @see org.apache.commons.fileupload.ProgressListener#update(long, long, int)
	 */
	public void update(long pBytesRead, long pContentLength, int pItems) {
		hasupdate = true;
		_readBytes = pBytesRead;
		_totalBytes = pContentLength;
		// Counts steps of 1,000,000 bytes: 2,999,999 read gives 2 and 3,000,000 gives 3.
		long mBytes = pBytesRead / 1000000;
		if (megaBytes == mBytes) { return; }
		megaBytes = mBytes;
	}

	public boolean hasUpdate() {
		return hasupdate;
	}

	public long getReadBytes() {
		return _readBytes;
	}

	public long getTotalBytes() {
		return _totalBytes;
	}

	public String getJSON() {
		// E.g. 500 of 1000 bytes yields [{read:500,total:1000}], with unquoted keys.
		StringBuffer buf = new StringBuffer("[{read:");
		buf.append(_readBytes);
		buf.append(",total:");
		buf.append(_totalBytes);
		buf.append("}]");
		return buf.toString();
	}

	public UploadEx getOwner() {
		return owner;
	}
}
