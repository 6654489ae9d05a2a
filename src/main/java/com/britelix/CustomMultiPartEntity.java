/*
 * Wraps the stream a multipart body is written to, so that every write passes through a counter
 * that reports the running byte total to the listener after each chunk. A new counter is made on
 * each writeTo call, so writing the entity a second time starts again from zero.
 */
package com.britelix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes it has written so far, as it writes
 * them.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		super.writeTo(new CountingOutputStream(outStream, listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writing the array straight to the wrapped stream keeps FilterOutputStream's default,
			// which writes through write(int) one byte at a time, from counting the same bytes
			// twice. The total is cumulative: writes of 4096 and then 1000 bytes report 4096 and
			// then 5096.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
