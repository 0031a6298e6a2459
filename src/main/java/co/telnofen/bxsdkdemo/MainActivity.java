/*
 * Shows a web shop inside a Tencent X5 WebView, starting at an intent-supplied URL or at
 * Contants.url. MyWeb configures the view and wires three listeners. A chrome client flags a
 * failed-load title. A window layout listener hides a branding label. A page client drives the
 * spinner, error panel, cover and margins at each page start, blocks a few images, and injects
 * element-hiding scripts after each finish. The url field is written in onPageStarted and read by
 * onKeyDown to decide whether Back closes the activity; net_err is set in onReceivedError and read
 * in onPageFinished.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private SpinKitView spin_kit;
    private RelativeLayout net_error;
    /**
     * Read once from the intent extra of the same name; when true, onResume zeroes the WebView's
     * top and bottom margins.
     */
    private boolean gotoqq = false;
    /**
     * Last URL reported to onPageStarted. Starts empty, which matches none of the pages onKeyDown
     * checks, so until the first page starts Back falls through to history handling.
     */
    private String url="";
    /**
     * Shown only while the started URL equals Contants.url exactly.
     */
    private View cover;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field; the field is only filled later by onPageStarted.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        cover = findViewById(R.id.cover);
        spin_kit = findViewById(R.id.spin_kit);
        // A missing extra falls back to the default start page.
        MyWeb(url == null ? Contants.url : url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The catch covers layout params that are not RelativeLayout.LayoutParams, where the
            // cast would throw ClassCastException.
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){e.printStackTrace();}
        }

    }
    /**
     * Cleared by onPageStarted and set by onReceivedError, so onPageFinished sees whether an error
     * happened during the current load.
     */
    private boolean net_err = false;


    /**
     * Scales dp by screen density and rounds half up before truncating; for example 43 dp at
     * density 2.75 gives 43 * 2.75 + 0.5 = 118.75, cast to 118 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Configures the WebView, installs its listeners, then loads url_top; url_top is also reloaded
     * whenever a non-web link is handed to another app.
     */
    private void MyWeb( final String url_top) {


        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss",title);
                // A page with exactly this title is treated as a failed load: the spinner is
                // hidden and the error panel shown, though net_err is left unchanged, so the panel
                // gets no retry listener from this path.
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };


        webView.setWebChromeClient(webChromeClient);


        webSettings = webView.getSettings();

        // Overview mode is turned on again further down, and that later call is the one in effect.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus();

         webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setUseWideViewPort(true);
        // 设置WebView默认缩放的比例
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");


        webView.getSettings().setUseWideViewPort(true);

        webView.setDrawingCacheEnabled(true);

        // Runs on every layout pass of the whole window, so a label added after this call is still
        // caught.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // 隐藏界面中第一个含“QQ浏览器”文字的视图
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView,"QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                // Only the first matching view is hidden; any further matches stay visible.
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {

                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Web links stay inside this WebView; returning true skips the default handling.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);

                } else {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        // Other schemes go to whatever activity handles ACTION_VIEW for them; if
                        // none exists startActivity throws, and the catch skips the reload and
                        // history clear below.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MainActivity.this.startActivity(in);
                        // After the hand-off the WebView goes back to the start page, and its
                        // history is cleared half a second later, once that load is under way, so
                        // canGoBack in onKeyDown finds no earlier page.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();

                            }
                        }, 500);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                return true;
            }


            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Log.e("ssssssss", url);
                // Records the page for the Back-key check in onKeyDown.
                MainActivity.this.url=url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                // Exact string match: Contants.url with an added slash, path or query does not
                // show the cover.
                if (url.equals(Contants.url)){
                    cover.setVisibility(View.VISIBLE);
                }else {
                    cover.setVisibility(View.GONE);
                }
                // For this one page the WebView is shifted up by 43 dp so its top strip sits
                // off-screen; every other page gets a zero margin. Fresh params are built each
                // time, which also resets bottomMargin to 0.
                if (url.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43f);
                    webView.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    webView.setLayoutParams(lp);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // onPageFinished reads this flag to keep the error panel up and make a tap on it
                // reload the failing page.
                net_err = true;

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Matching below is by substring, so the same path on any host or with any query
                // string also gets the empty response.
                String url = webResourceRequest.getUrl().toString();
                // 这些图片以空响应屏蔽
                if (url.contains("/gz.png")) {
                    return new WebResourceResponse();
                }else if(url.contains("/logo.png")){
                    return new WebResourceResponse();
                }else if(url.contains("/20180909232652_26278.jpg")){
                    return new WebResourceResponse();
                }
                // Every other request is fetched normally.
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }


            @Override
            public void onPageFinished(WebView webView, String url) {

                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, url);
                // Each hiding script runs as a javascript: URL in the finished page, on every page
                // load and not only the pages that carry those elements.
                webView.loadUrl(hideNodeByJs());
                webView.loadUrl(hideNodeByJss());
                webView.loadUrl(hideNodeByJs1());
                webView.loadUrl(hideNodeByJs2());
                webView.loadUrl(hideNodeByJs3());

                // Only on this exact page is the body text rewritten, replacing every occurrence
                // of the first string with the second.
                if(url.equals("http://www.shop.example/wz.php/question_gg?id=9")){
                    webView.loadUrl(getReplaceAllInnerHTML("哈哈","示例商城"));
                }

                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // The listener captures this page's URL, so a tap retries the page that
                    // failed; a later failure replaces it.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }
        });
        webView.loadUrl(url_top);
    }


    /**
     * Builds a javascript: URL that hides the first element with class login-logo by setting its
     * display to none; the three numbered variants below follow the same pattern for other
     * selectors.
     */
    public String hideNodeByJs() {

        return "javascript:(function() { var lis = document.querySelector('.login-logo');" +
                "lis.style.display=\"none\";" +
                "})()";

    }
    public String hideNodeByJss() {

        // Hides the elements with ids wxAndAppShowHtml and fixed_nav_but, in that order.
        return "javascript:(function() { var lis = document.getElementById('wxAndAppShowHtml');" +
                "lis.style.display=\"none\";" +
                "var lis = document.getElementById('fixed_nav_but');" +
                "lis.style.display=\"none\";" +
                "})()";

    }
    public String hideNodeByJs1() {

        return "javascript:(function() { var temp = document.querySelector('.header-l');" +
                "temp.style.display=\"none\";" +
                "})()";

    }
    public String hideNodeByJs2() {

        return "javascript:(function() { var temp = document.querySelector('.login-bot');" +
                "temp.style.display=\"none\";" +
                "})()";

    }
    public String hideNodeByJs3() {

        return "javascript:(function() { var temp = document.querySelector('.service-btn');" +
                "temp.style.display=\"none\";" +
                "})()";

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on one of these pages, matched exactly against the last started URL, closes the
        // activity without walking WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK && (
                "http://www.shop.example/wz.php/".equals(url)||
                "http://www.shop.example/wz.php/pro_menu.html".equals(url)||
                "http://www.shop.example/wz.php/pro_menu.html#".equals(url)||
                "http://www.hockey.example/user/ucenter/".equals(url)))
        {
            finish();
            return true;
        }
        // 如果WebView存在历史页面back操作事件可由WebView来处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Elsewhere Back steps through history and closes the activity once none is left.
            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
            } else {
                finish();
            }
            return true;
        }
        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a javascript: URL that rewrites document.body.innerHTML, replacing every match of
     * title by newTitle using the global and multiline flags. Both arguments go into double-quoted
     * literals as they are, so they must not contain double quotes or backslashes, and title is
     * read as a pattern, so characters such as . or * act as regex operators.
     */
    public String getReplaceAllInnerHTML(String title, String newTitle) {

        return "javascript:(function() { var nodeTemp = document.body;" +
                "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp("+"\""+title+"\","+"\"gm\"),"+"\""+newTitle+"\");"+
                "})()";

    }

}
