/*
 * Connects to a URL, follows redirects by hand, checks the media type and copies the body to disk.
 * Callers chain the three calls: openConnection returns a 2xx connection,
 * hasUnacceptableContentType inspects its Content-Type header, and download reads the body,
 * reports progress through ProgressCallback and always disconnects.
 */
package com.mivorio.dev889531.app1024753;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Opens HTTP connections and streams their bodies into files
public final class HttpDownloader
{
	public interface ProgressCallback
	{
		int getUpdateThreshold();

		// Returns true when the download should stop
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 5;

	private HttpDownloader()
	{
	}

	// Returns a connection whose response is 2xx. Redirects are followed by hand, since
	// HttpURLConnection does not follow them between http and https.
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		URL location = new URL(url);
		// Each pass opens a fresh connection to the current location; redirects counts hops
		// already followed, so at most 5 are taken before the next 3xx fails.
		for (int redirects = 0; ; redirects++)
		{
			HttpURLConnection connection = (HttpURLConnection)location.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null)
			{
				connection.setRequestProperty("User-Agent", userAgent);
			}
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300)
			{
				return connection;
			}
			String next = connection.getHeaderField("Location");
			String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + location;
			connection.disconnect();
			// Any non-2xx status that is not a 3xx with a Location header fails with the status
			// line and URL, e.g. a 404, or a 302 without Location.
			if (code < 300 || code >= 400 || next == null || redirects >= MAX_REDIRECTS)
			{
				throw new IOException(message);
			}
			location = new URL(location, next);
		}
	}

	static boolean hasUnacceptableContentType(HttpURLConnection c, Collection<String> mimeTypes)
	{
		String type = c.getContentType();
		if (type == null)
		{
			return false;
		}
		int end = type.indexOf(';');
		// Parameters and case are dropped, so "Text/HTML; charset=utf-8" is looked up as
		// "text/html"; entries of mimeTypes must be lowercase to match.
		return mimeTypes.contains((end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US));
	}

	// Streams the body into a temporary file next to the target and renames it when complete.
	// A stop requested by the callback deletes the partial file and leaves the target alone.
	static void download(HttpURLConnection c, File target, ProgressCallback cb) throws IOException
	{
		File partial = new File(target.getPath() + ".part");
		boolean complete = false;
		try
		{
			// An unknown length of -1 is passed on as 0.
			cb.setTotalBytes(Math.max(c.getContentLength(), 0));
			long threshold = Math.max(cb.getUpdateThreshold(), 1);
			long bytes = 0;
			long nextReport = threshold;
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try
			{
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					bytes += n;
					// nextReport grows by one threshold per report, so with a 100000-byte
					// threshold and full 16384-byte reads the first report comes at 114688 bytes.
					if (bytes >= nextReport)
					{
						nextReport += threshold;
						if (cb.onProgress(bytes))
						{
							return;
						}
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// && binds tighter than ||: if an old target cannot be deleted, the rename is not
			// tried, and either failure leaves complete false so the .part file is removed.
			if (target.exists() && !target.delete() || !partial.renameTo(target))
			{
				throw new IOException("Unable to write " + target);
			}
			complete = true;
		}
		finally
		{
			if (!complete)
			{
				partial.delete();
			}
			c.disconnect();
		}
	}
}
