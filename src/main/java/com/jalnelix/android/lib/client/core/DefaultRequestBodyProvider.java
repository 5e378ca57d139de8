/*
 * Default RequestBodyProvider. File sources become FileRequestBody objects that open a FileChannel
 * only when asked, byte sources become ByteBufferRequestBody over a slice, and forms and
 * multiparts are wrapped in their own body types.
 */
package com.jalnelix.android.lib.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DefaultRequestBodyProvider implements RequestBodyProvider {
    @Override
    public final RequestBody create(final String mimeType, final RandomAccessFile file) {

        return new FileRequestBody(mimeType, new FileChannelSource() {
            @Override
            public FileChannel openChannel() throws IOException {
                // Returns the RandomAccessFile's own channel, so reading through it moves the
                // file's shared position.
                return file.getChannel();
            }
        });
    }

    @Override
    public final RequestBody create(final String mimeType, final File file) {

        return new FileRequestBody(mimeType, new FileChannelSource() {
            @Override
            public FileChannel openChannel() throws IOException {
                return new FileInputStream(file).getChannel();
            }
        });
    }

    @Override
    public final RequestBody create(String mimeType, ByteBuffer buffer) {
        return new ByteBufferRequestBody(mimeType, buffer.slice());
    }

    @Override
    public final RequestBody create(String mimeType, byte[] content, int offset, int count) {
        // wrap then slice re-bases the view at zero. For example, offset 4 with count 10 gives a
        // buffer whose indices 0 to 9 are content[4] to content[13].
        return new ByteBufferRequestBody(mimeType, ByteBuffer.wrap(content, offset, count).slice());
    }

    @Override
    public final RequestBody create(String mimeType, byte[] content) {
        return create(mimeType, content, 0, content.length);
    }

    @Override
    public RequestBody create(Form form) {
        return new FormRequestBody(form);
    }

    @Override
    public RequestBody create(Multipart multipart) {
        return new MultipartRequestBody(multipart);
    }
}
