package stubs.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

/**
 * Stand-in for the device's WebView icon database, which Robolectric does not provide (its
 * getInstance throws): a database that keeps no icons, as current WebViews do.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		public void open(String path) {
		}

		public void close() {
		}

		public void removeAllIcons() {
		}

		public void requestIconForPageUrl(String url, IconListener listener) {
		}

		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
		}

		public void retainIconForPageUrl(String url) {
		}

		public void releaseIconForPageUrl(String url) {
		}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
