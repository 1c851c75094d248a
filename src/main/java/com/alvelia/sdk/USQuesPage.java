/*
 * Shows a support web page in a WebView. The static start method opens it only when the stored uid
 * is non-empty, passing the page address in the intent. onCreate builds the layout, a waiting
 * dialog and four navigation buttons. initView then sets up the WebView, exposes a USJSLinker
 * built with the log path from start to page scripts, and loads the address with a signed query
 * from USUserInfo. Page file-input requests go to the system chooser, and onActivityResult hands
 * the picked file back to the page. The static isActive flag is set by start and cleared in
 * onStop.
 */
package com.alvelia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * 客服页面
 */
public class USQuesPage extends Activity implements android.view.View.OnClickListener{
    private Dialog dialog = null;
    private Button closebtn, backbtn, forwardbtn, reloadbtn;
    private WebView webView = null;
    private String homepage;
    private static final String URL = "http://sdk.support.example/api/index.php";
    private static final String TITLE = "客服页";
    /**
     * Set only by start and read in onCreate for the animation lookups, so the activity relies on
     * start having run earlier in the process.
     */
    private static Context mContext;
    private static String TAG = USQuesPage.class.getSimpleName();
    /**
     * Request code that onActivityResult uses to tell chooser results apart from other results.
     */
    private final static int FILECHOOSER_RESULTCODE=1; 
    /**
     * The page's pending file-input callback; at most one is held, and each stored callback is
     * answered once, with a Uri or with null.
     */
    private  ValueCallback<Uri> mUploadMessage;
    /**
     * Log path from the latest start call, handed to USJSLinker when initView runs.
     */
    private static String filePath = null;

    public static boolean isActive = false;
    
    /**
     * Returns the flag boxed; it is true from a successful start until the activity's next onStop.
     */
    static Boolean getActiveState(){
        return isActive;
    }
    
    /**
     * Launch entry point for the page; on an empty uid it shows a toast and returns without
     * setting isActive or starting anything.
     */
    static void start(Context context, String logPath) {
        mContext = context;
        if (USUserInfo.output("uid").equals("")) {
            USMakeLog.e(TAG, "uid is empty, check it out and try again");
            Toast.makeText(mContext, "功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show();
            return;
        }
        USMakeLog.d(TAG, "start");
        isActive = true;

        filePath = logPath;
        Intent intent = new Intent();
        intent.putExtra("url", URL);
        intent.putExtra("title", TITLE);
        // Starting an activity from a context that is not an Activity requires NEW_TASK, and start
        // accepts any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, USQuesPage.class);
        context.startActivity(intent);
    }

    /**
     * Builds the screen, then leaves all WebView setup and the first load to initView, which needs
     * webView and homepage set first.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" }) @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(USResUtil.getLayoutId(this, "alvelia_multi_page"));
        overridePendingTransition(USResUtil.getAnimId(mContext, "alvelia_in_from_right"), USResUtil.getAnimId(mContext, "alvelia_out_to_right"));

        // Cancelling the waiting dialog, for example with the back key while a page loads, closes
        // the whole page.
        dialog = USLoding.showWaitingDialog(this, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        
        closebtn = findViewById(USResUtil.getId(this, "alvelia_btn_close"));
        closebtn.setOnClickListener(this);
        backbtn = findViewById(USResUtil.getId(this, "alvelia_btn_back"));
        backbtn.setOnClickListener(this);
        forwardbtn = findViewById(USResUtil.getId(this, "alvelia_btn_forward"));
        forwardbtn.setOnClickListener(this);
        reloadbtn = findViewById(USResUtil.getId(this, "alvelia_btn_reload"));
        reloadbtn.setOnClickListener(this);

        webView = findViewById(USResUtil.getId(this, "webview_multi_page"));
        // Only the url extra is read; it becomes the base that initView appends the signed query
        // to.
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
        // Registered before loadUrl so the first page can reach the object under this name.
        webView.addJavascriptInterface(new USJSLinker(this, filePath), "QdazzleClientService");
        
        // The base address carries no query of its own, so the parameters follow a single "?".
        webView.loadUrl(homepage + "?" + returnStringRoleMessage());
        
        // Shows the waiting dialog for each page start and hides it on finish; hide keeps the
        // dialog so the next start can show it again.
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

            // Load errors are ignored here, so the dialog is cleared only by onPageFinished.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                USMakeLog.i(TAG, "openFile Uri Callback");
                if(mUploadMessage != null){
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;  
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // The raw callback type is stored into the Uri-typed field unchecked.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                USMakeLog.i(TAG, "openFile Uri Callback has accept Type" + acceptType);
                if(mUploadMessage != null){
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                USMakeLog.i(TAG, "openFile Uri Callback has accept Type " + acceptType + " has capture" + capture);
                if(mUploadMessage != null){
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }
        });
    }

    /**
     * Finishes, drops the dialog, then asks USSwitch to query the switch again. This relies on
     * USSwitch.startChecking having already created its handler.
     */
    public void onBackPressed() {
        finish();
        if (dialog != null) {
            dialog.dismiss();
        }
        USMakeLog.d(TAG, "closed");
        USSwitch.updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on every stop, not only on finish, so leaving the app also resets the flag.
        isActive = false;
    }
    
    /**
     * Builds the query string. The five returned values feed the signature, and the later calls
     * run only for their effect on params. The key value is hashed but never added to params.
     */
    private String returnStringRoleMessage()
    {
        Map<String, String> params = new HashMap<String, String>();
        String _gameid       = USUserInfo.output(params, "gameid",    "GameId");
        String _pid          = USUserInfo.output(params, "pid",       "Platform");
        String _ditchid      = USUserInfo.output(params, "ditchid",   "DitchId");
        String _roleid       = USUserInfo.output(params, "roleid",    "RoleId");
        String _uid          = USUserInfo.output(params, "uid",       "UserId");
        String _key          = USUserInfo.output("key");

        USUserInfo.output(params, "serverid", "Area");
        USUserInfo.output(params, "username", "UserName");
        USUserInfo.output(params, "level",    "UserLevel");
        USUserInfo.output(params, "charge",   "RechargeMoney");
        USUserInfo.output(params, "vip",      "VipLevel");
        USUserInfo.output(params, "device",   "MobileModel");
        USUserInfo.output(params, "systemver","SystemVersion");
        USUserInfo.output(params, "imei",     "Imei");
        USUserInfo.output(params, "mac",      "Mac");

        // Hashes gameid, pid, ditchid, roleid, uid and key joined with no separators, in exactly
        // this order. For example, the values 7, 2, 5, 9, 3 and k give md5 of "72593k".
        String _sign = USHttpReq.md5(_gameid + _pid + _ditchid + _roleid + _uid + _key);
        params.put("Sign", _sign);

        return USHttpReq.genUrlString(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            Uri result = null;
            if (null != data && resultCode == RESULT_OK){
                result = data.getData();
            }
            if(result == null){
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }else{
                USMakeLog.i(TAG, "openFile onActivityResult" + result.toString());
                String path = USFileUtil.getPath(this, result);
                if (TextUtils.isEmpty(path)){
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }else{
                    Uri uri = Uri.fromFile(new File(path));
                    USMakeLog.i(TAG, "openFile onActivityResult after parser uri:" + uri.toString());
                    mUploadMessage.onReceiveValue(uri);
                    mUploadMessage = null;
                }
            }
        }
    }

    /**
     * Each branch resolves the resource id by name at click time and compares it with the clicked
     * view's id.
     */
    public void onClick(View v) {
        if (v.getId() == USResUtil.getId(this, "alvelia_btn_close")) {
            webView.clearHistory();
            // History is cleared first, then the same closing path as the back key runs.
            onBackPressed();
        } else if (v.getId() == USResUtil.getId(this, "alvelia_btn_back")) {
            // Back and forward move only when the WebView history allows it; otherwise the tap
            // does nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v.getId() == USResUtil.getId(this, "alvelia_btn_forward")) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v.getId() == USResUtil.getId(this, "alvelia_btn_reload")) {
            webView.reload();
        }
    }
}
