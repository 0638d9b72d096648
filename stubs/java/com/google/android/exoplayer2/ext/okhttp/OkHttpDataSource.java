/*
 * Stand-in for ExoPlayer's okhttp extension (exoplayer-okhttp), which is not served on Maven
 * Central. It holds only the members the app calls (OkHttpDataSource.Factory with
 * setUserAgent / setDefaultRequestProperties) and does the real work over OkHttp: ranged GETs
 * from the DataSpec, reading, response headers and closing.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** An {@link HttpDataSource} that reads over an OkHttp {@link Call.Factory}. */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    /** Creates {@link OkHttpDataSource} instances sharing one call factory and defaults. */
    public static final class Factory implements HttpDataSource.Factory {

        private final Call.Factory callFactory;
        private final RequestProperties defaultRequestProperties = new RequestProperties();
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            // The factory in this stub has no transfer listener, cache control or content-type
            // predicate, so each source it creates carries none of them; ExoPlayer's factory can
            // set all three, reports transfers to its listener and can reject responses by content
            // type.
            return new OkHttpDataSource(callFactory, userAgent, defaultRequestProperties.getSnapshot());
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;
    private final Map<String, String> defaultRequestProperties;
    private final RequestProperties requestProperties = new RequestProperties();

    private DataSpec dataSpec;
    private Response response;
    private InputStream responseStream;
    private boolean opened;
    private long bytesToRead;
    private long bytesRead;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> defaults) {
        super(/* isNetwork= */ true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaults;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return response == null ? -1 : response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        transferInitializing(dataSpec);

        Request request = makeRequest(dataSpec);
        try {
            response = callFactory.newCall(request).execute();
            ResponseBody body = response.body();
            responseStream = body != null ? body.byteStream() : null;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int code = response.code();
        // Every non-2xx answer throws here, including a 416 whose requested position equals the
        // resource size; ExoPlayer's source treats that 416 as a successful open with nothing left
        // to read.
        if (!response.isSuccessful()) {
            byte[] errorBody;
            try {
                errorBody = response.body() != null ? response.body().bytes() : new byte[0];
            } catch (IOException e) {
                errorBody = new byte[0];
            }
            Map<String, List<String>> headers = response.headers().toMultimap();
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(code, response.message(), null, headers, dataSpec, errorBody);
        }

        // A 200 answer to a ranged request carries the whole resource: skip up to the position.
        long bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = response.body() != null ? response.body().contentLength() : -1;
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        opened = true;
        transferStarted(dataSpec);
        try {
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeConnectionQuietly();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, remaining);
        }
        try {
            int read = responseStream == null ? -1 : responseStream.read(buffer, offset, length);
            if (read == -1) return C.RESULT_END_OF_INPUT;
            bytesRead += read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeConnectionQuietly();
        response = null;
        dataSpec = null;
    }

    private Request makeRequest(DataSpec spec) throws HttpDataSourceException {
        okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(spec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", spec,
                    PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
        }
        Request.Builder b = new Request.Builder().url(url);
        Map<String, String> headers = new HashMap<>(defaultRequestProperties);
        headers.putAll(requestProperties.getSnapshot());
        headers.putAll(spec.httpRequestHeaders);
        for (Map.Entry<String, String> h : headers.entrySet()) b.header(h.getKey(), h.getValue());

        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + spec.position + "-";
            if (spec.length != C.LENGTH_UNSET) range += (spec.position + spec.length - 1);
            b.header("Range", range);
        }
        if (userAgent != null) b.header("User-Agent", userAgent);
        if (!spec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) b.header("Accept-Encoding", "identity");

        RequestBody body = null;
        if (spec.httpBody != null) {
            body = RequestBody.create(spec.httpBody, (MediaType) null);
        } else if (spec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            body = RequestBody.create(new byte[0], (MediaType) null);
        }
        b.method(spec.getHttpMethodString(), body);
        return b.build();
    }

    private void skipFully(long bytes) throws IOException {
        byte[] skip = new byte[4096];
        while (bytes > 0 && responseStream != null) {
            int read = responseStream.read(skip, 0, (int) Math.min(bytes, skip.length));
            if (read == -1) throw new IOException("EOF while skipping to the requested position");
            bytes -= read;
        }
    }

    private void closeConnectionQuietly() {
        if (response != null && response.body() != null) {
            response.body().close();
        }
        responseStream = null;
    }
}
