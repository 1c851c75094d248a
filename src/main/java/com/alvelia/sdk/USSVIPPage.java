/*
 * Shows a member web page in a WebView that has only close and reload buttons. start opens it only
 * when the stored pid is non-empty and differs from USUserInfo.getIMEI(); otherwise it logs and
 * shows a toast. onCreate builds the layout, waiting dialog and buttons. initView then sets up the
 * WebView and loads the page with a signed query. No script interface, file chooser or active flag
 * is used here, and closing leaves USSwitch alone.
 */
package com.alvelia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/*
 * 会员页面
 */
public class USSVIPPage extends Activity implements android.view.View.OnClickListener{
    private Dialog dialog = null;
    private Button closebtn, reloadbtn;
    private WebView webView = null;
    private String homepage;
    private static final String URL = "http://sdk.support.example/api/svip.php";
    private static final String TITLE = "会员页";
    /**
     * Assigned in start and read by onCreate for the animation ids, so start must run first in the
     * process.
     */
    private static Context mContext;
    private static String TAG = USSVIPPage.class.getSimpleName();

    static void start(Context context) {
        mContext = context;
        String pid = USUserInfo.output("pid");
        // Both tests must pass. For example, a pid of "" or one equal to the IMEI lands in the
        // else branch and shows the toast.
        if (!pid.equals("") && !pid.equals(USUserInfo.getIMEI())) {
            USMakeLog.d(TAG, "start");
            Intent intent = new Intent();
            intent.putExtra("url", URL);
            intent.putExtra("title", TITLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须要有，不然会因为context不同而报错。
            intent.setClass(context, USSVIPPage.class);
            context.startActivity(intent);
        } else {
            USMakeLog.e(TAG, "uid is empty, check it out and try again");
            Toast.makeText(mContext, "功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up the single-page layout and buttons, then delegates WebView setup and the first load
     * to initView.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" }) @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(USResUtil.getLayoutId(this, "alvelia_single_page"));
        overridePendingTransition(USResUtil.getAnimId(mContext, "alvelia_in_from_right"), USResUtil.getAnimId(mContext, "alvelia_out_to_right"));

        // Cancelling the waiting dialog closes the page.
        dialog = USLoding.showWaitingDialog(this, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        
        closebtn = findViewById(USResUtil.getId(this, "alvelia_btn_close"));
        closebtn.setOnClickListener(this);
        reloadbtn = findViewById(USResUtil.getId(this, "alvelia_btn_reload"));
        reloadbtn.setOnClickListener(this);

        webView = findViewById(USResUtil.getId(this, "webview_single_page"));
        // homepage must be set before initView, which appends the signed query to it.
        homepage = getIntent().getStringExtra("url");
        initView();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initView() {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//动态指定缓存模式
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Parameters follow a single "?" appended to the base address.
        webView.loadUrl(homepage + "?" + returnStringRoleMessage());
        
        // Shows the waiting dialog while each page loads and hides it when loading ends; errors
        // are ignored, so only onPageFinished hides it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                dialog.show();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.hide();
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });
    }

    /**
     * Closes the page and dismisses the dialog.
     */
    public void onBackPressed() {
        finish();
        if (dialog != null) {
            dialog.dismiss();
        }
        USMakeLog.d(TAG, "closed");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Uses lowercase parameter names and adds serverid to the signature, which the support page
     * does not. username and charge are fetched only for params, and key is hashed but never sent.
     */
    private String returnStringRoleMessage()
    {
        Map<String, String> params = new HashMap<String, String>();
        String _gameid       = USUserInfo.output(params, "gameid",    "gameid");
        String _pid          = USUserInfo.output(params, "pid",       "platform");
        String _ditchid      = USUserInfo.output(params, "ditchid",   "ditch");
        String _serverid     = USUserInfo.output(params, "serverid", "server_id");
        String _roleid       = USUserInfo.output(params, "roleid",    "role_id");
        String _uid          = USUserInfo.output(params, "uid",       "user_number");
        String _key          = USUserInfo.output("key");

        USUserInfo.output(params, "username", "u_name");
        USUserInfo.output(params, "charge",   "c_money");

        // Concatenates with no separators in this order. For example, the values 7, 2, 5, 1, 9, 3
        // and k give md5 of "725193k". Any reordering changes the hash.
        String _sign = USHttpReq.md5(_gameid + _pid + _ditchid + _serverid + _roleid + _uid  + _key);
        params.put("sign", _sign);

        return USHttpReq.genUrlString(params);
    }

    /**
     * Close clears history before closing; reload re-fetches the current page.
     */
    public void onClick(View v) {
        if (v.getId() == USResUtil.getId(this, "alvelia_btn_close")) {
            webView.clearHistory();
            onBackPressed();
        } else if (v.getId() == USResUtil.getId(this, "alvelia_btn_reload")) {
            webView.reload();
        }
    }
}
