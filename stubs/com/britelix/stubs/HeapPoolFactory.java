// Stand-in for the device's native memory under Fresco: Fresco keeps encoded images in native
// memory (libmemchunk.so), which exists only on Android. This PoolFactory keeps those bytes on the
// Java heap instead, so that the host (the start command and the tests) can hand it to Fresco
// through ImagePipelineConfig.Builder.setPoolFactory.
package com.britelix.stubs;

import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.memory.PooledByteBufferOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HeapPoolFactory extends PoolFactory {
	public HeapPoolFactory() {
		super(PoolConfig.newBuilder().build());
	}

	@Override
	public PooledByteBufferFactory getPooledByteBufferFactory() {
		return new PooledByteBufferFactory() {
			public PooledByteBuffer newByteBuffer(int size) {
				return new HeapBuffer(new byte[size], size);
			}

			public PooledByteBuffer newByteBuffer(InputStream inputStream) throws IOException {
				return newByteBuffer(inputStream, 16 * 1024);
			}

			public PooledByteBuffer newByteBuffer(byte[] bytes) {
				return new HeapBuffer(bytes.clone(), bytes.length);
			}

			public PooledByteBuffer newByteBuffer(InputStream inputStream, int initialCapacity) throws IOException {
				HeapOutputStream out = new HeapOutputStream(initialCapacity);
				byte[] chunk = new byte[16 * 1024];
				for (int n; (n = inputStream.read(chunk)) != -1; ) {
					out.write(chunk, 0, n);
				}
				return out.toByteBuffer();
			}

			public PooledByteBufferOutputStream newOutputStream() {
				return new HeapOutputStream(16 * 1024);
			}

			public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
				return new HeapOutputStream(initialCapacity);
			}
		};
	}

	private static class HeapOutputStream extends PooledByteBufferOutputStream {
		private final ByteArrayOutputStream bytes;

		HeapOutputStream(int initialCapacity) {
			bytes = new ByteArrayOutputStream(Math.max(initialCapacity, 1));
		}

		@Override
		public void write(int b) {
			bytes.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			bytes.write(b, off, len);
		}

		@Override
		public PooledByteBuffer toByteBuffer() {
			return new HeapBuffer(bytes.toByteArray(), bytes.size());
		}

		@Override
		public int size() {
			return bytes.size();
		}
	}

	private static class HeapBuffer implements PooledByteBuffer {
		private byte[] bytes;
		private final int size;

		HeapBuffer(byte[] bytes, int size) {
			this.bytes = bytes;
			this.size = size;
		}

		public int size() {
			return size;
		}

		public byte read(int offset) {
			return bytes[offset];
		}

		public void read(int offset, byte[] buffer, int bufferOffset, int length) {
			System.arraycopy(bytes, offset, buffer, bufferOffset, length);
		}

		public long getNativePtr() {
			throw new UnsupportedOperationException("heap buffer");
		}

		public void close() {
			bytes = null;
		}

		public boolean isClosed() {
			return bytes == null;
		}
	}
}
