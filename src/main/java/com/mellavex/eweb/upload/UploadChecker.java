/*
 * Contract for checking an uploaded FileItem under an upload id, with overloads taking allowed and
 * forbidden string arrays and a long max, plus recording per-upload info text.
 */
package com.mellavex.eweb.upload;

import org.apache.commons.fileupload.FileItem;

public interface UploadChecker {

	public void updateUploadInfo(String uploadId, String info);

	public void checkCanUpload(FileItem fItem, String fieldname, String uploadId) throws Exception;

	public void checkCanUpload(FileItem fItem, String fieldname,String uploadId,String[] allowed, String[] forbid,long max) throws Exception;
	
	public void checkCanUpload(FileItem fItem, String fieldname, String uploadId,String[] allowed, String[] forbid) throws Exception;
}
