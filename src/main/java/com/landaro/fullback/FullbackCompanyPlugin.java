package com.landaro.fullback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bridge for the company-address page.
 *
 * Changing the company is allowed only from the locally served page;
 * the trust test is the live URL of the WebView, not anything the page says.
 */
@CapacitorPlugin(name = "FullbackCompany")
public class FullbackCompanyPlugin extends Plugin {

    /** Read the live URL on the UI thread, bounded. */
    private String pageUrl() {
        // A one-slot array because the lambda cannot assign a local.
        final String[] out = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(() -> {
            try {
                out[0] = getBridge().getWebView().getUrl();
            } finally {
                latch.countDown();
            }
        });
        // After a 2 s timeout or an interrupt this returns null, which set() rejects.
        try { latch.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        return out[0];
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject r = new JSObject();
        String o = CompanyStore.origin(getContext());
        // No company is reported as an empty url.
        r.put("url", o == null ? "" : o);
        r.put("code", CompanyStore.code(getContext()));
        r.put("name", CompanyStore.name(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String url = pageUrl();
        // Needs exactly localhost, optionally followed by a path, so hosts like localhost.x are
        // refused.
        if (url == null || !(url.equals("https://localhost") || url.startsWith("https://localhost/"))) {
            call.reject("not allowed here");
            return;
        }
        if (!CompanyStore.save(getContext(), call.getString("url"),
                call.getString("code"), call.getString("name"))) {
            call.reject("bad address");
            return;
        }
        // Resolve before recreate so the reply reaches the page before it is torn down.
        call.resolve();
        // Reload so everything picks up the new company.
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }

    @PluginMethod
    public void clear(PluginCall call) {
        CompanyStore.clear(getContext());
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }
}
