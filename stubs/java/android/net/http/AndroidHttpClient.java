package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

// SKELETON: to be written for real (issue 6)
public final class AndroidHttpClient {
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return null;
	}

	public void close() {
	}
}
