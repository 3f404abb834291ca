/*
 * Writes a multipart/form-data body: each string parameter becomes a form field, each FilePart a
 * file field with name, filename and content type, and a final delimiter ends the body. File
 * content is copied from each part's open stream, and close closes those streams.
 */
package jp.jalvevik.sdk.net.http;

import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.net.util.StreamUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

class MultipartBody implements Closeable {

	private ArrayList<FilePart> files;

	public int getCount() {
		return files == null ? 0 : files.size();
	}

	public void writeTo(OutputStream stream, Map<String, String> params, String boundary) throws IOException {

		if (ErrorLogger.isDebug()) {
			if (params != null)
				for (String key : params.keySet())
					ErrorLogger.debug(true, key + " : " + params.get(key));
			if (files != null)
				for (FilePart filePart : files) {
					ErrorLogger.debug(true, "UPLOAD FILE:" + filePart.path);
					ErrorLogger.debug(true, "CONTENT TYPEFILE:" + filePart.contentType);
				}
		}

		writeFields(stream, params, boundary);

		if (files != null)
			for (int i = 0; i < files.size(); i++)
				files.get(i).writeTo(stream, boundary);

		// This is the closing delimiter, written after all fields and files; boundary B gives
		// "--B--\r\n".
		stream.write(("--" + boundary + "--" + "\r\n").getBytes());
	}

	private void writeFields(OutputStream stream, Map<String, String> params, String boundary) throws IOException {

		for (String key : params.keySet()) {

			String value = params.get(key);

			// With key k, value v and boundary B, each field is framed as
			// "--B\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n".
			stream.write(("--" + boundary + "\r\n").getBytes());
			stream.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());

			stream.write("\r\n\r\n".getBytes());
			stream.write(value.getBytes());
			stream.write("\r\n".getBytes());

		}

	}

	@Override
	public void close() throws IOException {
		if (files != null) {
			for (FilePart file : files) {
				if (file != null) {
					try {
						// A failure is logged as a warning and the loop goes on, so one bad part
						// does not leave the others open.
						file.close();
					} catch (IOException e) {
						ErrorLogger.warn(e.getMessage());
					}
				}
			}
		}
	}

	public static class FilePart implements Closeable {

		String name;
		String path;
		InputStream stream;
		String contentType;

		public void writeTo(OutputStream outputStream, String boundary) throws IOException {

			// Only the last path segment is sent as the filename, e.g. "/data/a/pic.jpg" gives
			// "pic.jpg". The content itself comes from stream, not from the path.
			File file = new File(path);

			outputStream.write(("--" + boundary + "\r\n").getBytes());
			outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes());
			outputStream.write(("; filename=\"" + file.getName() + "\"").getBytes());
			outputStream.write("\r\n".getBytes());
			outputStream.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());

			StreamUtils.copy(stream, outputStream);
			outputStream.write("\r\n".getBytes());

		}

		@Override
		public void close() throws IOException {
			try {
				this.stream.close();
			} finally {
				// The reference is cleared even when close throws, so the part no longer points at
				// the stream.
				this.stream = null;
			}
		}

	}
}
