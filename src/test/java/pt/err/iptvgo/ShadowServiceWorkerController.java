/*
 * A Robolectric shadow whose getInstance returns a new anonymous ServiceWorkerController on each
 * call. Its settings getter returns null and its client setter ignores the client, so WebView code
 * that asks for the controller gets an object.
 */
package pt.err.iptvgo;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the system WebView's ServiceWorkerController, which Robolectric lacks. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
