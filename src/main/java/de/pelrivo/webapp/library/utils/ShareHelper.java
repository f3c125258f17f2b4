/*
 * Builds an ACTION_SEND chooser from ShareData and starts it. With an image URL, it loads a
 * bitmap, either over http or as an attachment from the local images document store. It saves the
 * bitmap to MediaStore and shares it as an image with the message. If no bitmap results, no
 * chooser opens. Without an image URL, it shares plain text made from the subject and message. The
 * chooser title is the share string resource, unless a subject replaces it.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.cloudant.sync.documentstore.Attachment;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class ShareHelper {

	public static class ShareData {

		public String subject = null;
		public String message = null;
		public String imageUrl = null;

		public ShareData(String subject, String message, String imageUrl) {
			this.subject = subject;
			this.message = message;
			this.imageUrl = imageUrl;
		}
	}

	public static Bitmap getImageBitmap(String imageUrl) {

		Bitmap bitmap = null;
		try {
			// get() blocks the calling thread until the task finishes. On failure the error is
			// printed and null is returned.
			bitmap = new AsyncTaskUtil.BitmapAsync().execute(imageUrl).get();
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static void shareIt(final Activity activity, final ShareData shareData)  {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String mailSubject = activity.getString(R.string.dialog_share_title);
		Bitmap bitmap;

		if (!StringUtils.isEmpty(shareData.imageUrl)) {

			// Anything not starting with "http", https included, is treated as a document id in
			// the images store.
			if (shareData.imageUrl.startsWith("http")) {
				bitmap = getImageBitmap(shareData.imageUrl);
			}
			else {
				try {
					File cloudantStorePath = Utils.getCloudantStoreFile(activity);
					SyncDocumentStore imageStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantStorePath);
					Attachment image = imageStore.getAttachmentFromDoc(shareData.imageUrl);
					if (image != null) {
						try (InputStream imageStream = image.getInputStream()) {
							// try-with-resources closes the attachment stream after decoding.
							// decodeStream gives null for data it cannot decode, and the null
							// check below handles that.
							bitmap = BitmapFactory.decodeStream(imageStream);
						}
					} else {
						bitmap = null;
					}
				} catch (IOException e) {
					bitmap = null;
					e.printStackTrace();
				}
			}

			if (bitmap != null) {

				ContentResolver contentResolver = activity.getContentResolver();
				// Each share stores a new copy of the image in the device media store. The
				// returned string is a content URI.
				String bitmapPath = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", "");
				// Null when the media store could not save it: then, as without a bitmap, no share
				// sheet opens.
				if (bitmapPath == null) {
					return;
				}
				Uri bitmapUri = Uri.parse(bitmapPath);

				sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);

				if (StringUtils.isNotEmpty(shareData.message))
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareData.message);

				sendIntent.setType("image/*");
			}
			else {
				return;
			}
		}
		else {

			String iosShareMessage;
			if (StringUtils.isEmpty(shareData.imageUrl))
				sendIntent.setType("text/plain");


			// With subject "A" and message "B", the text is "A\nB" and the title is "A". With only
			// message "B", the text is "B", and the title stays the resource string unless that
			// string is empty.
			if (shareData.subject != null) {
				mailSubject = shareData.subject;
				iosShareMessage = shareData.subject;
			} else {
				iosShareMessage = "";
			}
			if (shareData.message != null) {
				if (StringUtils.isEmpty(mailSubject)) {
					mailSubject = shareData.message;
				}
				if (StringUtils.isNotEmpty(iosShareMessage)) {
					iosShareMessage += "\n";
				}
				iosShareMessage += shareData.message;
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, iosShareMessage);

		}
		// Lets the chosen app read the shared stream URI. The flag is set in both branches.
		sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(sendIntent, mailSubject));
	}
}
