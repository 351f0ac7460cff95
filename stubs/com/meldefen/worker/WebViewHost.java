/*
 * Stand-in for the WebView host that a device has and Robolectric lacks: an installed WebView
 * package, which Capacitor's Bridge checks, and android.webkit.ServiceWorkerController, whose
 * getInstance() Robolectric cannot answer without a WebView provider. Test build only.
 */
package com.meldefen.worker;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class WebViewHost {
    /** Installs a WebView package; call it before MainActivity starts. */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null here, where Android's controller returns a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
