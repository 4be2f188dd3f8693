/*
 * Builds, sends and parses the REST calls for file operations, block uploads, sharing, device
 * status and configuration, provisioning and login. Each public method prepares an Apache HTTP
 * request with a JSON or form-encoded body. It then hands the request, a relative path, the auth
 * token and a timeout value to one of the SMHTTP helpers for the API, device or accounts services.
 * JSON responses are parsed here with org.json or LoganSquare, and parse failures are rewrapped as
 * PublicAPIError. Uploads are split: uploadBlock sends a block under its hash, and
 * createFileFromBlocks or createCameraUploadFromBlocks then PUT an inode whose JSON lists block
 * refs. Every member is static and no mutable state is shared; only the device name from Settings
 * and identifiers from SyncApplication are read.
 */
package com.soldetra.syncapp.backend.restclient;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.NotFoundError;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.MimeTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static REST client for the sync API, the device configuration API and the accounts service.
 */
public class SMRestClient {
	private static final String TAG = Log.getLogTag(SMRestClient.class);
	/**
	 * Seven characters, the length of a year-month prefix such as 2015-04; camera upload names are
	 * cut to this length to pick their date directory.
	 */
	private static final int DATE_DIR_LENGTH = "2015-04".length();

	private SMRestClient() {
	}

	/**
	 * Uri.encode percent-encodes everything except the listed characters, so the space in Camera
	 * Uploads or in the device name becomes %20, while slashes and an existing % pass through
	 * unchanged.
	 */
	private static String getCameraDatesDir() {
		return Uri.encode(String.format("/v1/inode/home/Camera Uploads/%s/", Settings.get().getAndroidDeviceName()), "@#&=*+-_.,:!?()/~'%");
	}

	/**
	 * Extracts the content ID from an url
	 */
	public static String urlToContentId(@Nullable String url) {
		// Drops the first seven characters and the last one, so "/inode/abc/" yields "abc". A null
		// url or "/" gives an empty string, and any other url shorter than eight characters makes
		// substring throw StringIndexOutOfBoundsException.
		return (null == url || url.equals("/"))
		       ? ""
		       : url.substring(7, url.length() - 1);
	}

	/**
	 * creates an url out of an content id and a uri - these days we shouldn't need to do that
	 */
	@Deprecated
	@NonNull public static String contentIdToUrl(String contentId, String type) {
		// Every '=' is removed from the id first, so type "inode" and id "ab==" give "/inode/ab/".
		// With a five-letter type, the result maps back through urlToContentId to the same id only
		// when the id held no '='.
		return "/" + type + "/" + contentId.replaceAll("=", "") + "/";
	}

	/**
	 * The move api supports setting the contents of |newName| to something other than |file.getName()|.
	 * <p/>
	 * This function also supports moving |file| to a different parent.
	 */
	public static void move(
			@NonNull String authtoken,
			@NonNull FileObject file,
			@NonNull FileObject sourceParent,
			@NonNull FileObject destParent,
			@NonNull String newName) throws PublicAPIError {

		// nothing to do if neither the parent nor the name changes
		if (newName.equals(file.getName()) && sourceParent.equals(destParent)) {
			Log.i(TAG, "Parent and name equal, move doing nothing: ('" + newName + "' == '" + file.getName() + "') && (" + sourceParent + " == " + destParent + ")");
			return;
		}

		// construct the JSON body that is POSTed to the move API
		JSONObject body = new JSONObject();
		try {
			body.put("content_id", file.getContentId());
			// Within one parent the target is just the new name; across parents it is
			// "<destination content id>/<new name>", e.g. "d42/report.txt".
			if (sourceParent.equals(destParent)) {
				body.put("target", newName);
			} else {
				String destContentId = destParent.getContentId();
				body.put("target", String.format("%s/%s", destContentId, newName));
			}
		} catch (JSONException e) {
			throw new PublicAPIError(e);
		}

		// The file is addressed by its source parent's content id and its current name, not by its
		// own content id, which travels in the body instead; appendPath encodes each segment on
		// its own.
		String url = Uri.parse("/v1/move").buildUpon()
		                     .appendPath(sourceParent.getContentId())
		                     .appendPath(file.getName())
		                     .build()
		                     .toString();

		HttpEntity entity;
		try {
			entity = new StringEntity(body.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		Log.i(TAG, "Moving file: " + url);
		HttpPost post = new HttpPost();
		post.setHeader("Content-Type", "application/json");
		post.setEntity(entity);
		// The response body is discarded; errors from loadApiString reach the caller, and the
		// finally block only logs.
		try {
			SMHTTP.loadApiString(post, url, authtoken, 60.0, null);
		} finally {
			Log.v(TAG, "move completed");
		}
	}

	/**
	 * Renames a file within its parent.
	 * <p/>
	 * A network/server error causes a PublicAPIError to be thrown.
	 */
	public static void rename(
			@NonNull String authtoken,
			@NonNull FileObject file,
			@NonNull FileObject parent,
			@NonNull String newName) throws PublicAPIError {
		Log.d(TAG, "Moving " + file.getName() + " to " + newName);
		// Passing the same parent as source and destination makes move send only the new name as
		// target; an unchanged name then returns without any request.
		move(authtoken, file, parent, parent, newName);
	}

	/**
	 * Holds the ref lists for one upload: mainRefs becomes storage_refs, and a null downscale or
	 * thumbnail list leaves that key out of the inode JSON.
	 */
	public static class BlockRefs {
		public final List<String> mainRefs;
		@Nullable public final List<String> downscaleRefs;
		@Nullable public final List<String> thumbnailRefs;

		public BlockRefs(List<String> mainRefs, @Nullable List<String> downscaleRefs, @Nullable List<String> thumbnailRefs) {
			this.mainRefs = mainRefs;
			this.downscaleRefs = downscaleRefs;
			this.thumbnailRefs = thumbnailRefs;
		}
	}

	public static String createFileFromBlocks(@NonNull String authtoken, @NonNull FileObject parent, String filename, long ctimeMicros, long mtimeMicros, SMHTTP.RetryCheckCallback retryCheckCallback, @NonNull BlockRefs blockRefs) throws PublicAPIError {
		// slashes in the file name would be taken as path separators
		String s = filename.replace("/", "_");
		// The upload path is /v1/inode/<parent content id>/<sanitized name>, so "a/b.txt" under
		// parent p1 becomes /v1/inode/p1/a_b.txt.
		Uri uploadUrl = Uri.parse("/v1/inode").buildUpon().appendPath(parent.getContentId()).appendPath(s).build();

		// Both times are microseconds; uploadFileGeneric passes them to the same
		// Log.checkTimeMicros again under its own labels.
		Log.checkTimeMicros(TAG, "createFileFromBlocks.ctimeMicros", ctimeMicros);
		Log.checkTimeMicros(TAG, "createFileFromBlocks.mtimeMicros", mtimeMicros);

		return uploadFileGeneric(authtoken, uploadUrl.toString(), ctimeMicros, mtimeMicros, blockRefs.mainRefs, blockRefs.thumbnailRefs, blockRefs.downscaleRefs, retryCheckCallback);
	}

	public static String createCameraUploadFromBlocks(@NonNull String authtoken, String devicePath, String filename, long ctimeMicros, long mtimeMicros, SMHTTP.RetryCheckCallback retryCheckCallback, @NonNull BlockRefs blockRefs) throws PublicAPIError {
		// Unlike createFileFromBlocks, the file name is not sanitized here; the path is
		// /v1/camera/<devicePath>/<filename>, and appendPath encodes each segment, including any
		// slash in it.
		Uri uploadUrl = Uri.parse("/v1/camera").buildUpon().appendPath(devicePath).appendPath(filename).build();

		Log.checkTimeMicros(TAG, "createCameraUploadFromBlocks.ctimeMicros", ctimeMicros);
		Log.checkTimeMicros(TAG, "createCameraUploadFromBlocks.mtimeMicros", mtimeMicros);

		return uploadFileGeneric(authtoken, uploadUrl.toString(), ctimeMicros, mtimeMicros, blockRefs.mainRefs, blockRefs.thumbnailRefs, blockRefs.downscaleRefs, retryCheckCallback);
	}

	/**
	 * Copies refs in order into a new JSONArray; an empty list yields [] rather than leaving the
	 * key out.
	 */
	@NonNull private static JSONArray refsToJson(@NonNull List<String> refs) throws JSONException {
		JSONArray jsonrefs = new JSONArray();
		for (String ref : refs) {
			jsonrefs.put(ref);
		}
		return jsonrefs;
	}

	/**
	 * PUTs {allow_conflict_management, allow_content_dedupe, inode:{metadata, storage_refs,
	 * optional thumbnail_refs and downscale_refs}} to the given url and returns the response body;
	 * both create methods end here.
	 */
	private static String uploadFileGeneric(
			@NonNull String authtoken,
			@NonNull String url,
			long ctimeMicros,
			long mtimeMicros,
			@NonNull List<String> storageRefs,
			@Nullable List<String> thumbnailRefs,
			@Nullable List<String> downscaleRefs,
			SMHTTP.RetryCheckCallback retryCheckCallback) throws PublicAPIError {

		Log.checkTimeMicros(TAG, "uploadFileGeneric.ctimeMicros", ctimeMicros);
		Log.checkTimeMicros(TAG, "uploadFileGeneric.mtimeMicros", mtimeMicros);

		JSONObject object = new JSONObject();
		JSONObject inode = new JSONObject();
		JSONObject metadata = new JSONObject();

		// totalBlocks ends up as the combined size of the storage refs and any non-null thumbnail
		// and downscale refs, and only feeds the timeout below.
		int totalBlocks;
		try {
			metadata.put("type", "FILE");
			// 0644 is an octal Java literal, so the JSON carries the decimal number 420.
			metadata.put("mode", 0644);
			metadata.put("ctime", ctimeMicros);
			metadata.put("mtime", mtimeMicros);
			inode.put("metadata", metadata);


			inode.put("storage_refs", refsToJson(storageRefs));
			totalBlocks = storageRefs.size();

			if (thumbnailRefs != null) {
				inode.put("thumbnail_refs", refsToJson(thumbnailRefs));
				totalBlocks += thumbnailRefs.size();
			}

			if (downscaleRefs != null) {
				inode.put("downscale_refs", refsToJson(downscaleRefs));
				totalBlocks += downscaleRefs.size();
			}

			object.put("allow_conflict_management", true);
			object.put("allow_content_dedupe", true);
			object.put("inode", inode);
		} catch (JSONException e) {
			throw new PublicAPIError("An error creating the JSON data occured", e);
		}
		Log.d(TAG, "createFileFromBlocks " + url + " ("+storageRefs.size()+" blocks) " + object.toString());

		HttpPut put = new HttpPut();
		put.setHeader("Content-Type", "application/json");
		// The device's default time zone id, such as Europe/Berlin, is sent with every inode
		// upload.
		put.setHeader("Time-Zone", TimeZone.getDefault().getID());
		try {
			// The charset is named explicitly, so non-ASCII file names inside the JSON are encoded
			// as UTF-8.
			put.setEntity(new StringEntity(object.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// set the timeout as a function of the number of blocks
		double calculatedTimeout = 240.0;
		// The timeout stays at 240 up to 100 blocks and then grows by 60 per 100 blocks, e.g. 250
		// blocks give 240 + 60 * 250 / 100 = 390.
		if (totalBlocks > 100) {
			calculatedTimeout += (60.0 * totalBlocks) / 100.0;
		}
		return SMHTTP.loadApiString(put, url, authtoken, calculatedTimeout, retryCheckCallback);
	}

	/**
	 * Uploads a block under its hash.
	 */
	public static String uploadBlock(
			@NonNull String authtoken,
			InputStream stream,
			String hash,
			long length,
			@NonNull CountingOutputStream.ProgressListener progressListener,
			SMHTTP.RetryCheckCallback retryCheckCallback) throws PublicAPIError {

		// The listener learns the byte count before the request is built, and the entity below
		// receives the same listener and length.
		progressListener.onBeforeRequest(length);

		Log.d(TAG, "Uploading block of size " + length);

		// The hash becomes one encoded path segment after /v1/blockhash/.
		Uri uri = Uri.parse("/v1/blockhash/").buildUpon().appendPath(hash).build();

		HttpPut put = new HttpPut();
		put.setEntity(new CountingInputStreamEntity(stream, length, progressListener, retryCheckCallback));


		// No Content-Type header is set on this PUT, unlike the JSON requests; the response body
		// is returned as is.
		return SMHTTP.loadApiString(put, uri.toString(), authtoken, 60.0, retryCheckCallback);
	}

	/**
	 * Returns the content ids known for the given block hashes, with null for unknown hashes.
	 */
	@NonNull
	public static ArrayList<String> contentIdsFromBlockHashes(@NonNull String authtoken, @NonNull List<String> hashes, SMHTTP.RetryCheckCallback retryCheckCallback) throws PublicAPIError {
		HttpPost request = new HttpPost();
		JSONArray bodyjson = new JSONArray();
		// The request body is a JSON array of the hashes in input order, e.g. ["h1","h2"].
		for (int index = 0; index < hashes.size(); index++) {
			bodyjson.put(hashes.get(index));
		}
		HttpEntity entity;
		try {
			entity = new StringEntity(bodyjson.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		request.setHeader("Content-Type", "application/json");
		request.setEntity(entity);
		String body;
		try {
			Log.d(TAG, "getting block hashes");
			body = SMHTTP.loadApiString(request, "/v1/batch/blockhash", authtoken, 60.0, retryCheckCallback);
		} finally {
			Log.d(TAG, "block hashes gotten");
		}
		Log.d(TAG, "block hashes: " + body);
		try {
			// Each response entry becomes one list item and an empty string becomes null, so
			// ["c9",""] yields [c9, null]; the list length follows the response, not the input.
			JSONArray jsonresult = new JSONArray(body);
			Log.d(TAG, "jsonresult length: " + jsonresult.length());
			ArrayList<String> result = new ArrayList<>();
			for (int index = 0; index < jsonresult.length(); index++) {
				String value = jsonresult.getString(index);
				if (value.equals("")) {
					result.add(null);
				} else {
					result.add(value);
				}
			}
			return result;
		} catch (JSONException e) {
			// Parse errors are rewrapped with the request and path attached through withinfo.
			throw new PublicAPIError(e).withinfo(request, "/v1/batch/blockhash");
		}
	}

	/**
	 * Creates a directory named directoryPart inside the parent given by its url
	 */
	public static void mkdir(
			@NonNull String authtoken,
			String parenturi,
			String directoryPart) throws PublicAPIError {
		// The parent is reduced to its content id by urlToContentId, so a null or "/" parenturi
		// gives an empty id.
		String parentid = urlToContentId(parenturi);
		String url = Uri.parse("/v1/inode/").buildUpon().appendPath(parentid).appendPath(directoryPart).build().toString();

		Log.i(TAG, "Making directory: " + directoryPart + " in " + parentid);
		// http PUT
		// /v1/inode/:parent_content_id/:name/
		HttpPut put = new HttpPut();
		// The body is {"inode":{"metadata":{"type":"DIR"}}}, with no refs, unlike file uploads.
		JSONObject bodyjson = new JSONObject();
		try {
			JSONObject inodejson = new JSONObject();
			JSONObject metadatajson = new JSONObject();
			metadatajson.put("type", "DIR");
			inodejson.put("metadata", metadatajson);
			bodyjson.put("inode", inodejson);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		HttpEntity entity;
		try {
			entity = new StringEntity(bodyjson.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		put.setHeader("Content-Type", "application/json");
		put.setEntity(entity);
		// The response body is ignored; only errors reach the caller.
		SMHTTP.loadApiString(put, url, authtoken, 60.0, null);
	}

	/**
	 * @param url the url of the inode to get a thumbnail from
	 * @param generation the file name appended to the image url
	 * @return a byte[] containing the image data
	 * @throws PublicAPIError if something goes wrong.
	 */
	public static byte[] getThumbnail(
			@NonNull String authtoken,
			String url,
			String generation,
			int pixelWidth) throws PublicAPIError {
		String inode = urlToContentId(url);
		// Widths over 400 try the downscale endpoint first, and any PublicAPIError there is logged
		// before falling back to the thumbnail. A width of 401 can make two requests, while 400
		// makes only the thumbnail request.
		if(pixelWidth > 400) {
				try {
					return getImageSingle(authtoken, inode, generation, "/v1/downscale");
				} catch(PublicAPIError e) {
					Log.e(TAG, "failed to get a downscaled image, falling back to a thumbnail", e);
				}
		}
		return getImageSingle(authtoken, inode, generation, "/v1/thumbnail");
	}

	private static byte[] getImageSingle(@NonNull String authtoken, String url, String generation, String path) throws PublicAPIError {
			
			// The id gets a trailing colon, which appendPath encodes, and the generation is its
			// own segment, e.g. c7 and g2 on /v1/thumbnail give /v1/thumbnail/c7%3A/g2.
			String fullurl = Uri.parse(path).buildUpon().appendPath(url+":").appendPath(generation).build().toString();
			Log.v(TAG, "Loading image: " + fullurl);
			HttpGet getRequest = new HttpGet();
			// Mimic the behavior of our regular API
			getRequest.addHeader("Accept-Encoding", "gzip");
			return SMHTTP.loadApiBytes(getRequest, fullurl, authtoken, 60.0);
	}

	public static byte[] getImage(
			@NonNull String authtoken,
			String contentId,
			String generation) throws PublicAPIError {
		byte[] data;
		try {
			// Unlike getThumbnail, only NotFoundError triggers the fallback, here to the /v1/file
			// endpoint; any other PublicAPIError propagates.
			data = getImageSingle(authtoken, contentId, generation, "/v1/downscale");
		} catch(NotFoundError e) {
			data = getImageSingle(authtoken, contentId, generation, "/v1/file");
		}
		return data;
	}

	public static void delete(@NonNull String authtoken, @NonNull FileObject item) throws PublicAPIError {
		// The path names the parent content id and the item name, and the item's own content id
		// goes in the query. A null parent makes getContentId throw NullPointerException before
		// any request.
		Uri uri = Uri.parse("/v1/inode").buildUpon()
		      .appendPath(item.getParent().getContentId())
		      .appendPath(item.getName())
		      .appendQueryParameter("content_id", item.getContentId())
		      .build();
		Log.d(TAG, "Executing DELETE request to " + uri.toString());
		try {
			SMHTTP.loadApiString(new HttpDelete(), uri.toString(), authtoken, 60.0, null);
		} finally {
			Log.v(TAG, "DELETE completed");
		}
	}

	/**
	 * Many camera photos have null parent FileObjects. This fills in their date directory parents by looking up
	 * the camera uploads directory of this device.
	 * @param files a list of files needing date string parents
	 * @param authtoken authtoken for requests
	 */
	private static void fillInCameraParents(List<FileObject> files, String authtoken) throws PublicAPIError {
		// Collects files lacking a parent or full path whose name starts with four digits, a dash
		// and two digits, e.g. "2015-04-12 10.33.jpg"; other parentless files are only logged.
		List<FileObject> filesNeedingParents = new ArrayList<>();
		for (FileObject file : files) {
			if (file.getParent() == null || file.getFullPath() == null) {
				if (file.getName() != null && file.getName().matches("^[0-9][0-9][0-9][0-9]-[0-9][0-9].*$")) {
					filesNeedingParents.add(file);
				} else {
					Log.wtf(TAG, "Tried to gallery share parentless file with the wrong name format: " + file);
				}
			}
		}
		if (filesNeedingParents.size() == 0) {
			return;
		}

		Log.i(TAG, "Filling in parents before share...");
		HashMap<String, FileObject> parentIds = new HashMap<>();
		try {
			HttpGet getRequest = new HttpGet();
			// Lists the device's camera uploads folder; the last element of inodes is read as that
			// folder, and its DIR entries are keyed by name, e.g. "2015-04".
			String jsonString = SMHTTP.loadApiString(getRequest, getCameraDatesDir(), authtoken, 60.0, null);
			Log.d(TAG, "Got parents");
			JSONObject obj = new JSONObject(jsonString);
			JSONArray inodes = obj.getJSONArray("inodes");
			// An empty inodes array makes getJSONObject throw JSONException, which is rethrown as
			// PublicAPIError below.
			JSONObject inode = inodes.getJSONObject(inodes.length() - 1);
			JSONObject inodeObject = inode.getJSONObject("inode");
			JSONArray dirents = inodeObject.getJSONArray("dir_ents");
			for (int i = 0; i < dirents.length(); i++) {
				JSONObject direntObject = dirents.getJSONObject(i);
				String type = direntObject.getString("type");
				if (type.equals("DIR")) {
					FileObject obj2 = new FileObject();
					obj2.setContentId(direntObject.getString("content_id"));
					obj2.setObjectId(direntObject.getString("object_id"));
					obj2.setVolumeId(direntObject.getString("volume_id"));
					obj2.setType(0);
					obj2.setName(direntObject.getString("name"));
					parentIds.put(obj2.getName(), obj2);
				}
			}
		} catch (NotFoundError e) {
			// Jump out of the method if we can't query for home folders/parent folders.
			return;
		} catch (JSONException e) {
			throw new PublicAPIError(e);
		}
		// The first seven characters of each name pick the directory. A month without a matching
		// directory leaves that file's parent unchanged, so createGallery later rejects a file
		// that is still parentless.
		for (FileObject f : filesNeedingParents) {
			String name = f.getName();
			if (name != null) {
				String parentName = name.substring(0, DATE_DIR_LENGTH);
				FileObject parent = parentIds.get(parentName);
				Log.v(TAG, "Setting parent for " + f + " to " + parent + ". hopefully it's right.");
				if (parent != null) {
					f.setParent(parent);
				}
			}
		}
	}

	public static String createGallery(@NonNull String authtoken, @NonNull List<FileObject> files) throws PublicAPIError {
		// An empty list is rejected with an unchecked exception before any request.
		if (files.size() == 0) {
			throw new RuntimeException("Must have files to create gallery");
		}

		// Parents are filled in first because each source item needs a parent_content_id.
		fillInCameraParents(files, authtoken);
		Log.i(TAG, "Creating gallery");
		JSONArray thumbnailRefs = null;

		// The first file's inode is fetched only to copy the content_id of each of its
		// thumbnail_refs. Any JSON or API failure here is logged, and the gallery is then created
		// without thumbnail_refs.
		try {
			HttpGet getRequest = new HttpGet();
			// Mimic the behavior of our regular API for this request only
			getRequest.addHeader("Accept-Encoding", "gzip");
			String url = Uri.parse("/v1/inode").buildUpon().appendPath(files.get(0).getContentId()).build().toString();
			JSONObject obj = new JSONObject(SMHTTP.loadApiString(getRequest, url, authtoken, 60.0, null));
			// The thumbnail of the first file is used for the gallery
			JSONArray inodes = obj.getJSONArray("inodes");
			if (inodes.length() == 0) {
				throw new PublicAPIError("no inodes in response");
			}
			JSONObject inode = inodes.getJSONObject(0);
			if (inode.has("thumbnail_refs")) {
				JSONArray refs = inode.getJSONArray("thumbnail_refs");
				thumbnailRefs = new JSONArray();
				for (int j = 0; j < refs.length(); j++) {
					JSONObject ref = refs.getJSONObject(j);
					thumbnailRefs.put(ref.getString("content_id"));
				}
			}
		} catch (JSONException|PublicAPIError e) {
			Log.e(TAG, "Error getting thumbnail: ", e);
		}

		JSONObject object = new JSONObject();
		try {
			JSONArray filesArray = new JSONArray();
			for (FileObject f : files) {
				JSONObject fileObj = new JSONObject();
				fileObj.put("name", f.getName());
				fileObj.put("content_id", f.getContentId());
				// A file still without a parent aborts the whole gallery with PublicAPIError
				// before anything is sent.
				if (f.getParent() == null) {
					throw new PublicAPIError("no parent found for " + f.getName());
				}
				fileObj.put("parent_content_id", f.getParent().getContentId());
				filesArray.put(fileObj);
			}
			object.put("source_items", filesArray);
			if (thumbnailRefs != null) {
				object.put("thumbnail_refs", thumbnailRefs);
			}
		} catch (JSONException e) {
			throw new PublicAPIError(e);
		}

		HttpPut put = new HttpPut();
		try {
			put.setEntity(new StringEntity(object.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		put.setHeader("Accept-Encoding", "gzip");
		put.setHeader("Content-Type", "application/json");
		// Sent through doAPIHttpCentral rather than loadApiString; the response must be JSON with
		// a share_url string.
		String body = SMHTTP.doAPIHttpCentral(put, "/v1/gallery", authtoken, 60.0);

		try {
			JSONObject responseObject = new JSONObject(body);
			return responseObject.getString("share_url");
		} catch (JSONException e) {
			// A response without share_url, or one that is not JSON, is rethrown with the raw body
			// kept in errorData.
			PublicAPIError err = new PublicAPIError(e);
			err.errorData = body;
			throw err;
		}
	}

	public static String createShare(@NonNull String authtoken, @NonNull FileObject file) throws PublicAPIError {
		String path;
		if (file.getFullPath() == null) {
			// sometimes we're dealing with a file whose full path wasn't loaded from the server / wasn't populated,
			// so we use its filename to construct a valid full path
			Log.i(TAG, "Sharing a file without a full path, generating one from the file's name");
			// Needs a name of at least DATE_DIR_LENGTH characters, e.g. "2015-04-12.jpg" gives
			// "Camera Uploads/<device name>/2015-04/2015-04-12.jpg", as getCameraDatesDir lists it.
			path = String.format("Camera Uploads/%s/%s/%s", Settings.get().getAndroidDeviceName(), file.getName().substring(0, DATE_DIR_LENGTH), file.getName());
		} else {
			path = file.getFullPath();
		}
		Log.i(TAG, "Creating share: " + path);
		Uri.Builder uri = Uri.parse("/v1/shares/path").buildUpon();
		// Each slash-separated part becomes its own encoded segment, so "Camera Uploads/x.jpg"
		// gives /v1/shares/path/Camera%20Uploads/x.jpg.
		for (String segment : path.split("/")) {
			uri.appendPath(segment);
		}
		String url = uri.build().toString();

		HttpPost post = new HttpPost();
		// Mimic the behavior of our regular API to make debugging easier
		post.setHeader("Accept-Encoding", "gzip");
		// The POST carries no body; the share URL is read from the JSON response, as in
		// createGallery.
		String body = SMHTTP.doAPIHttpCentral(post, url, authtoken, 60.0);

		try {
			JSONObject responseObject = new JSONObject(body);
			return responseObject.getString("share_url");
		} catch (JSONException e) {
			PublicAPIError err = new PublicAPIError(e);
			err.errorData = body;
			throw err;
		}
	}

	@TargetApi(11)
	@NonNull public static DownloadManager.Request downloadRequest(@NonNull String authtoken, @NonNull String path, @NonNull String title) {
		// The MIME type comes from the path's file name before the URL is built.
		String mimetype = MimeTools.mimeTypeFromFilePath(path);

		Log.d(TAG, "Downloading url " + path);

		// DownloadManager gets the absolute URL returned by getSignedAbsoluteUrl; no auth header
		// is added to the download request here.
		String signedUrl = SMHTTP.getSignedAbsoluteUrl(authtoken, path);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(signedUrl));
		request.setDescription(title);
		request.setTitle(title);
		// Media scanning and the completion notification are set only on API 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setVisibleInDownloadsUi(true);
		// The title doubles as the saved file name in the public Downloads directory.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
		request.setMimeType(mimetype);
		return request;
	}

	public static boolean isDeviceUp(@NonNull String authtoken) throws PublicAPIError {
		HttpGet getRequest = new HttpGet();
		String body = SMHTTP.loadApiString(getRequest, "/v1/status", authtoken, 60.0, null);
		try {
			JSONObject obj = new JSONObject(body);
			// The status object must have exactly one key, whatever its name; that key's value
			// holds the errors object.
			if (obj.length() != 1) {
				throw new PublicAPIError();
			}
			String id = obj.names().getString(0);
			JSONObject statuses = obj.getJSONObject(id);
			JSONObject errors = statuses.getJSONObject("errors");
			// The device counts as up only when errors has statvol and sync null or absent. A
			// missing errors object throws JSONException, which is rethrown as PublicAPIError.
			return errors.isNull("statvol") && errors.isNull("sync");
		} catch (JSONException e) {
			throw new PublicAPIError(e);
		}
	}

	public static String getClientCerts(String authtoken) throws PublicAPIError {
		// POST /v1/client/direct

		List<NameValuePair> params = new ArrayList<>();
        SyncApplication app = SyncApplication.getContext();

		// The form fields identify the client by type, full version, device id and model info.
		params.add(new BasicNameValuePair("client_type", "android"));
        params.add(new BasicNameValuePair("client_version", app.getFullVersion()));
        params.add(new BasicNameValuePair("client_id", app.getDeviceID()));
        params.add(new BasicNameValuePair("client_name", SyncApplication.getModelInfo()));
        Log.d(TAG, "Getting client certs for: v=" + app.getFullVersion() + " id=" + app.getDeviceID() + " dev=" + SyncApplication.getModelInfo());
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String relurl = "/v1/client/direct";
		Log.i(TAG, "Getting client certs: " + relurl);
		HttpPost request = new HttpPost();
		// The form entity supplies its own Content-Type header, and the accounts response body is
		// returned as is.
		request.addHeader(entity.getContentType());
		request.setEntity(entity);
		try {
			return SMHTTP.loadAccountsString(request, relurl, authtoken);
		} finally {
			Log.v(TAG, "getClientCerts completing");
		}
	}

	/**
	 * Get a provisioning token to register a device.
	 * <p/>
	 * The device id is set as a path segment of this POST call: /provision/&lt;device_id&gt;/client.
	 *
	 * @param authtoken             An access token associated with a user account
	 * @param deviceId              A unique id for this device
	 * @param provisioningClientVersion The device_provisioning_version the client supports
	 * @return String A provisioning token
	 * @throws PublicAPIError           If the server fails to return a provisioning token
	 */
	@Nullable public static String getProvisioningToken(String authtoken, String deviceId, int provisioningClientVersion) throws PublicAPIError {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("client_id", "android"));
		params.add(new BasicNameValuePair("device_provisioning_version", String.valueOf(provisioningClientVersion)));

		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// deviceId becomes one encoded path segment, e.g. d1 gives /provision/d1/client.
		String relurl = Uri.parse("/provision/").buildUpon()
		                   .appendPath(deviceId)
		                   .appendPath("client")
		                   .build()
		                   .toString();

		HttpPost post = new HttpPost();
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		return SMHTTP.loadAccountsString(post, relurl, authtoken);
	}

	/**
	 * Logs the provisioning events happening on this client to accounts.
	 *
	 * @param event A ProvisionLogMessage that provides details about the device state.
	 */
	public static void logAccountsEvent(@NonNull ProvisionLogMessage event) throws PublicAPIError {
		HttpEntity entity;
		try {
			// An IOException from LoganSquare serialization, including
			// UnsupportedEncodingException, becomes IllegalStateException rather than
			// PublicAPIError.
			entity = new StringEntity(LoganSquare.serialize(event));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String relurl = "/provision/status";
		HttpPost post = new HttpPost();
		post.setHeader("Content-Type", "application/json");
		post.setEntity(entity);
		SMHTTP.loadAccountsString(post, relurl, null); // No authtoken is needed
	}

	public static double getFractionUsed(@NonNull String authtoken) throws PublicAPIError {
		HttpGet getRequest = new HttpGet();
		String body = SMHTTP.loadApiString(getRequest, "/v1/status", authtoken, 60.0, null);
		try {
			JSONObject obj = new JSONObject(body);
			if (obj.length() != 1) {
				throw new PublicAPIError();
			}
			String id = obj.names().getString(0);
			JSONObject statuses = obj.getJSONObject(id);
			JSONObject volumeStatus = statuses.getJSONObject("statvol");
			// The result is statvol used divided by total, e.g. 250 and 1000 give 0.25. A total of
			// 0 yields Infinity or NaN under double division instead of an exception.
			double available = volumeStatus.getLong("used");
			double total = volumeStatus.getLong("total");
			return available / total;
		} catch (JSONException e) {
			throw new PublicAPIError(e);
		}
	}

	/**
	 * Get the device's bandwidth limits
	 * @return bandwidth settings from /device/config
	 * @throws PublicAPIError if the request or the parsing fails
	 */
	public static DeviceConfigResponse getBandwidthSettings(String authtoken) throws PublicAPIError {
		HttpGet getRequest = new HttpGet();
		// The device config endpoint goes through loadDeviceString; an IOException while parsing
		// becomes PublicAPIError.
		String body = SMHTTP.loadDeviceString(getRequest, "/device/config", authtoken, 60.0);
		try {
			return LoganSquare.parse(body, DeviceConfigResponse.class);
		} catch (IOException e) {
			throw new PublicAPIError(e);
		}
	}

	public static void setBandwidthSettings(DeviceConfigResponse config, String authtoken) throws PublicAPIError {
		HttpEntity entity;
		try {
			// The UnsupportedEncodingException catch must come before the IOException catch
			// because it is a subclass; other serialization errors become PublicAPIError.
			entity = new StringEntity(LoganSquare.serialize(config));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new PublicAPIError(e);
		}
		HttpPost post = new HttpPost();
		post.setHeader("Content-Type", "application/json");
		post.setEntity(entity);
		SMHTTP.loadDeviceString(post, "/device/config", authtoken, 60.0);
	}

	public static String authenticate(String username, String password) throws IOException, AuthenticationException {

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", username));
		params.add(new BasicNameValuePair("password", password));

		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		Log.i(TAG, "Authenticating to: " + "/login");
		// Unlike the other calls, login builds its own client and absolute URL, because the token
		// is read from the client's cookie store rather than from a response body.
		HttpPost post = new HttpPost(SMHTTP.getAccountsAbsoluteUrl("/login"));
		post.addHeader(entity.getContentType());
		addDeviceMetadataHeaders(post);
		post.setEntity(entity);
		try {
			DefaultHttpClient client = SMHTTP.getHttpClient(20.0, 60.0);
			HttpResponse resp = client.execute(post);
			String authToken = null;
			// On 200 the value of the cookie named session becomes the token; if several cookies
			// share that name, the last one read wins.
			if (resp.getStatusLine().getStatusCode() == 200) {
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (Cookie cookie : cookies) {
					if ("session".equals(cookie.getName())) {
						authToken = cookie.getValue();
					}
				}
			} else if (resp.getStatusLine().getStatusCode() == 400) {
				String response = EntityUtils.toString(resp.getEntity());
				try {
					JSONObject jsonResponse = new JSONObject(response);
					String errMsg = jsonResponse.getString("msg");
					Log.e(TAG, "Error authenticating: " + errMsg);
				} catch (JSONException e) {
					Log.e(TAG, "An exception occurred: " + response, e);
				}
			} else if (resp.getStatusLine().getStatusCode() == 401) {
				String response = EntityUtils.toString(resp.getEntity());
				try {
					JSONObject jsonResponse = new JSONObject(response);
					String errMsg = jsonResponse.getString("error");
					Log.e(TAG, "Error authenticating: " + errMsg);
					throw new AuthenticationException(errMsg);
				} catch (JSONException e) {
					Log.e(TAG, "An exception occurred: " + response, e);
				}
			}
			// Any other status, or a 200 without a non-empty session cookie, returns null instead
			// of throwing, so callers must check for null.
			if (authToken != null && authToken.length() > 0) {
				Log.v(TAG, "Successful authenticated");
				return authToken;
			} else {
				Log.e(TAG, "Error authenticating" + resp.getStatusLine());
				return null;
			}
		} finally {
			Log.v(TAG, "getAuthtoken completing");
		}
	}

	/**
	 * Checked exception carrying the server's error text from a 401 login.
	 */
	public static class AuthenticationException extends Exception {
		public AuthenticationException(String detailMessage) {
			super(detailMessage);
		}
	}

	private static void addDeviceMetadataHeaders(HttpRequestBase post) {
		SyncApplication app = SyncApplication.getContext();
		// When Settings has no device name, the model info is sent as the client name as well as
		// the device type.
		String name = Settings.get().getAndroidDeviceName();
		String modelinfo = SyncApplication.getModelInfo();
		if (null == name) {
			name = modelinfo;
		}
		post.addHeader("X-SM-Client-Id", app.getDeviceID());
		post.addHeader("X-SM-Client-Name", name);
		post.addHeader("X-SM-Client-Os", "Android " + Build.VERSION.RELEASE);
		post.addHeader("X-SM-Client-Codebase", "android");
		post.addHeader("X-SM-Client-Device-Type", modelinfo);
		// The core and release version headers both carry the same full version string.
		post.addHeader("X-SM-Client-Core-Version", app.getFullVersion());
		post.addHeader("X-SM-Client-Release-Version", app.getFullVersion());
	}

	@NonNull
	public static UserSelf getUserSelf(@NonNull String authtoken) throws PublicAPIError {
		Log.i(TAG, "checking if provisioning is needed");
		HttpGet request = new HttpGet();
		// Sends the same device metadata headers as login, then parses the accounts response into
		// UserSelf; a parse failure becomes PublicAPIError.
		addDeviceMetadataHeaders(request);
		request.setHeader("Accept-Encoding", "gzip");

		String body = SMHTTP.loadAccountsString(request, "/users/self", authtoken);
		try {
			return LoganSquare.parse(body, UserSelf.class);
		} catch (IOException e) {
			throw new PublicAPIError(e);
		}
	}

	@Nullable
	public static InputStream getAuthenticatedStream(@NonNull String authtoken, @NonNull String url, boolean longTimeout) throws PublicAPIError {
		HttpGet request = new HttpGet();
		request.addHeader("Accept-Encoding", "gzip");

		// longTimeout picks 300 instead of 60 as the timeout value; the stream returned by SMHTTP
		// is passed on unchanged.
		return longTimeout
		?  SMHTTP.loadApiStream(request, url, authtoken, 300.0)
		:  SMHTTP.loadApiStream(request, url, authtoken, 60.0);
	}

	@Nullable
	public static StreamAndSize getAuthenticatedStreamAndSize(@NonNull String authtoken, @NonNull String url, boolean longTimeout) throws PublicAPIError {
		HttpGet request = new HttpGet();
		request.addHeader("Accept-Encoding", "gzip");

		// Same timeout choice as getAuthenticatedStream, but the SMHTTP helper also returns the
		// size.
		return longTimeout
		       ?  SMHTTP.loadApiStreamAndSize(request, url, authtoken, 300.0)
		       :  SMHTTP.loadApiStreamAndSize(request, url, authtoken, 60.0);
	}

	@Nullable
	public static InputStream getDirectoryInputStream(@NonNull String authtoken, @NonNull String inode, boolean longTimeout) throws PublicAPIError {
		// An empty id maps to /v1/inode/home; any other id is concatenated directly, without the
		// segment encoding that appendPath applies elsewhere.
		return getAuthenticatedStream(authtoken, inode.equals("") ? "/v1/inode/home" : "/v1/inode/" + inode, longTimeout);
	}

	public static void devClearManifest(@NonNull String authtoken) throws PublicAPIError {
		HttpDelete request = new HttpDelete();
		// A DELETE with no body to /v1/manifest/ through doAPIHttpCentral; the response is
		// discarded.
		SMHTTP.doAPIHttpCentral(request, "/v1/manifest/", authtoken, 60.0);
	}

	/**
	 * A marker annotation with SOURCE retention and no members, so it is dropped at compile time
	 * and absent from class files.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface FileType {
	}
}
