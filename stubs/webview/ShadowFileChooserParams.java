/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: a Robolectric shadow of
 * FileChooserParams.parseResult. It turns the picker's result into the Uri array the page expects,
 * the picked data Uri on RESULT_OK, null otherwise. Registered with shadows= in
 * robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
