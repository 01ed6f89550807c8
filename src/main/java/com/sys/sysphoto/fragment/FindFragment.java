/*
 * Shows a remote page in a WebView with JavaScript on, under a progress dialog that closes when a
 * page finishes loading. Links to ".html" pages are reported to the host through
 * OnHtmlRequestListener, and the host must implement it or onAttach throws.
 */
package com.sys.sysphoto.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sys.sysphoto.R;

/**
 * 发现页面
 */

public class FindFragment extends android.support.v4.app.Fragment {
    private ProgressDialog progressDialog;
    private OnHtmlRequestListener listener;

    public interface OnHtmlRequestListener {// 显示show详情页面的回调事件
        void onHtmlRequest(WebView webView, String url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.request_internet_data));
        // Shown right away and dismissed in onPageFinished.
        progressDialog.show();

        final WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Reports every requested URL containing ".html", subresources included. Returning
                // the default response lets the WebView still load it. WebView calls this method
                // off the main thread, so the listener runs there too.
                if (url.contains(".html")) {
                    listener.onHtmlRequest(webView, url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Above API 21 a ".html" target goes to the host and is not loaded here (true);
                // any other link loads in this WebView (false).
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    if (url.contains(".html")) {
                        listener.onHtmlRequest(webView, url);
                        return true;
                    }
                    return false;
                } else {
                    // Falls back to the String overload's default handling.
                    return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
            }
        });
        webView.loadUrl("https://show.memories.example/");

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnHtmlRequestListener.
        listener = (OnHtmlRequestListener) context;
    }
}
