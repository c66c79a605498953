/*
 * Hosts a web game page in a WebView and decides which address to open. After shared data finishes
 * initialising, initStart builds a layered view stack and asks for permissions. It then forms a
 * start URL from the stored local domain, the promote id, the device id, and either a register
 * flag or encrypted account credentials. validateAndOpenUrl probes the local domain with a HEAD
 * request. On failure, showErrorWithRetry clears isLoadLocalUrl and loadS3Url fetches a domain
 * that re-enters handleAccountLogin; a second failure shows a retry screen. isLoadLocalUrl and
 * s3FetchUrl also steer permission grants, the stored domain after page load, APK download
 * handoff, file picking and keyboard adjustment.
 */
package com.game.pawpaw_play;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldatra.shared.SharedAccount;
import com.weldatra.shared.SharedAccountResult;
import com.weldatra.shared.SharedData;
import com.weldatra.shared.callback.OnResult;
import com.tools.AESUtil;
import com.tools.DomainManager;
import com.tools.MCUtilsFactory;
import com.tools.PromoteTools;
import com.tools.WebAppInterface;
import com.tools.bridge.VirtualSpaceBridge;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

public class MainActivity extends Activity {
    final String TAG = "MainActivity";

    /**
     * Root of the view stack; addTestIconButton adds to it too, so it must be built by
     * initializeUIComponents before that runs.
     */
    private FrameLayout container;         // 主容器
    /**
     * Collects the lines written by updateStatus, each appended under the previous text; it is
     * created with visibility GONE.
     */
    private TextView statusText;
    /**
     * Null until initializeUIComponents runs, which is why the keyboard, loading and
     * back-navigation paths check it first.
     */
    public WebView webView;
    public ImageView backgroundImage;
    public ImageView loadingIndicator;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the batch request below.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Requested together in one call as soon as any single entry is not yet granted.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,           // 摄像头权限
            Manifest.permission.RECORD_AUDIO,     // 音频录制权限
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,    // 外部存储管理权限
    };

    public boolean webViewShown = false;
    /**
     * True while the stored local domain is being tried. showErrorWithRetry sets it false once, so
     * the second failure shows the retry screen instead of another fetch. It also picks which
     * origin onPermissionRequest compares against and whether onPageFinished stores s3FetchUrl.
     */
    private boolean isLoadLocalUrl = false;
    /**
     * Domain returned by DomainManager.getDomain; stays empty until loadS3Url succeeds.
     */
    private String s3FetchUrl = "";
    /**
     * Already URL-encoded when set in initStart, and reused unchanged by loadS3Url when it
     * rebuilds the start URL.
     */
    private String deviceID = "unknown";

    /**
     * Millisecond timestamps used by updateStatus; zero means no status line has been written yet.
     */
    private long lastUpdateTime = 0;
    private long firstUpdateTime = 0;

    // 控制是否清空缓存的状态变量
    private boolean needClearCache = false;

    // 处理文件选择的回调
    private ValueCallback<Uri[]> filePathCallback;
    private static final int FILE_CHOOSER_RESULT_CODE = 1002;
    
    // 键盘检测相关变量
    private int lastKeypadHeight = 0;

    /**
     * Re-applies the portrait lock each time the activity returns to the foreground, in case
     * another component changed the requested orientation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 确保在恢复时保持竖屏
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 锁定屏幕为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Nothing else is built until shared data is ready; initStart runs only from the success
        // callback.
        SharedData.getInstance().init(this, new OnResult() {
            @Override
            public void onSuccess(Object object) {
                initStart();
            }

            @Override
            public void onFail(Exception e) {
                // Posted with runOnUiThread so the dialog is shown on the main thread whichever
                // thread reports the failure; it cannot be cancelled, so the button is the only
                // way out.
                runOnUiThread(()-> new AlertDialog.Builder(MainActivity.this)
                        .setTitle("权限获取失败")
                        .setMessage("未获取到可用权限，请关闭后重试！")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                // finish alone would leave the process alive; System.exit ends it
                                // as well.
                                System.exit(0);
                            }
                        })
                        .show());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The beforeunload event is dispatched before destroy because a destroyed WebView can no
        // longer run script.
        if (this.webView != null) {
            // 通知JavaScript页面即将关闭
            this.webView.evaluateJavascript("window.dispatchEvent(new Event('beforeunload'));", null);
            // 销毁WebView
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Only logs the new orientation; onCreate and onResume keep the activity in portrait.
        super.onConfigurationChanged(newConfig);
        // 记录屏幕方向变化
        Log.d(TAG, "屏幕方向改变: " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏"));
    }

    /**
     * Order matters here: promote info is read first because the promote id goes into every URL
     * and status line. The views are built before the permission check because that check calls
     * updateStatus, which needs statusText.
     */
    private void initStart(){
        //获取推广信息
        PromoteTools.getInstance().initPromoteInfoFromWalle(this);

        // 初始化组件
        initializeUIComponents();

        // 首先检查权限
        checkAndRequestPermissions();

        // 域名加载
        DomainManager.getInstance(MainActivity.this).setStatusCallback(new DomainManager.StatusCallback() {
            @Override
            public void onStatusUpdate(String message) {
                updateStatus(message);
            }
        });

        // 初始化时支持 内置域名
        if(isFirstLaunch()){
            //内置域名
            DomainManager.getInstance(MainActivity.this).setLocalDomain("https://game.example");

            //s3返回数据
            DomainManager.getInstance(MainActivity.this).setDynamicS3Url("https://storage.example/domain.json");

            //初始化完成
            setFirstLaunchComplete();
        }

        String pid = PromoteTools.getInstance().getPromoteId();
        // With local domain D and promote id 7 this gives "D?pid=7"; every later parameter is
        // appended with "&", which relies on this "?".
        String localDomainUrl = DomainManager.getInstance(this).getLocalDomain() + "?pid=" + pid;

        // The start URL always comes from the local domain, so validateAndOpenUrl will probe it
        // before opening.
        isLoadLocalUrl = true;
        deviceID = "unknown";
        try {
            String deviceNo = MCUtilsFactory.getInstance(MainActivity.this).getDeviceNo();
            // A null or empty device number becomes "unknown"; encoding keeps spaces and reserved
            // characters from breaking the query. Any exception leaves deviceID as "unknown".
            deviceID = URLEncoder.encode(deviceNo == null || deviceNo.isEmpty() ? "unknown" : deviceNo, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.handleAccountLogin(localDomainUrl, deviceID);
    }

    /*
     * 处理帐号登录
     */
    private void handleAccountLogin(final String urlStr, final String deviceID) {
        // Chooses between login and registration. A shared account adds its credentials; otherwise
        // the URL gets register=1, e.g. "D?pid=7&register=1&deviceid=abc".
        SharedAccountResult sharedAccountResult = SharedData.getInstance().readSharedAccountResult();
        Log.d(TAG, "读取到的账号数据: hasBoxAccount=" + sharedAccountResult.hasBoxAccount());

        if (sharedAccountResult.hasBoxAccount()) {
            this.loginWithBoxAccount(urlStr, sharedAccountResult.boxAccount, deviceID);
        } else {
            this.validateAndOpenUrl(urlStr + "&register=1&deviceid=" + deviceID);
        }
    }

    /*
     * 登录帐号盒子
     */
    private void loginWithBoxAccount(String urlStr, SharedAccount account, String deviceID) {
        // The encrypted password is URL-encoded because it may contain characters reserved in a
        // query. If encrypt returns null, encoding is skipped and the %s below writes the text
        // null.
        String pwd = AESUtil.encrypt(account.pass);
        if (pwd != null) {
            try {
                pwd = URLEncoder.encode(pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch does not
                // occur in practice.
                throw new RuntimeException(e);
            }
        }
        // register is fixed at 0 for login. The user name is encoded with Uri.encode, the password
        // was encoded above, and deviceID is already encoded, so no value is encoded twice.
        String urlStrWithAccount = urlStr + String.format("&register=%d&account=%s&pwd=%s&deviceid=%s", 0, Uri.encode(account.user), pwd, deviceID);
        this.validateAndOpenUrl(urlStrWithAccount);
    }

    /**
     * 从S3获取URL并更新变量
     */
    private void loadS3Url() {
        // Both outcomes are posted to the main thread before touching the WebView or replacing the
        // content view.
        DomainManager.getInstance(null).getDomain(new DomainManager.DomainCallback() {
            @Override
            public void onSuccess(String domain) {
                // Stored so onPermissionRequest can compare origins against it and onPageFinished
                // can save it as the new local domain.
                s3FetchUrl = domain;
                String pid = PromoteTools.getInstance().getPromoteId();
                String urlWithParams = s3FetchUrl + "?pid=" + pid;
                // 切换到主线程加载，带上账号或注册参数
                runOnUiThread(() -> {
                    // isLoadLocalUrl is already false here, so validateAndOpenUrl opens this URL
                    // directly without a HEAD probe.
                    handleAccountLogin(urlWithParams, deviceID);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Because isLoadLocalUrl is false by now, this shows the retry screen rather
                    // than fetching again.
                    showErrorWithRetry("页面地址获取失败，请稍后刷新重试");
                });
            }
        });
    }

    private void validateAndOpenUrl(String urlParam) {
        String urlWithOutParams = urlParam.contains("?") ? urlParam.substring(0, urlParam.indexOf("?")) : urlParam;

        // 创建新线程进行网络请求
        if(isLoadLocalUrl){
            // Runs on a worker thread because Android rejects network calls on the main thread.
            new Thread(() -> {
                try {
                    updateStatus("验证 Url1..." + urlWithOutParams);
                    URL url = new URL(urlWithOutParams);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // With two-second connect and read limits, an unreachable local domain falls
                    // back to S3 within about four seconds.
                    connection.setConnectTimeout(2000); // 设置超时时间为2000毫秒
                    connection.setReadTimeout(2000);    // 设置读取超时时间为2000毫秒
                    // HEAD fetches only the status and headers, enough to tell whether the page
                    // answers.
                    connection.setRequestMethod("HEAD"); // 只请求头部信息

                    int responseCode = connection.getResponseCode();
                    connection.disconnect();

                    // Any final status other than 200, such as 404 or 503, takes the fallback
                    // path.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        runOnUiThread(() -> {
                            // 打开包含参数的完整URL，状态中不记录账号参数
                            updateStatus("验证成功 打开页面OpenUrl1..." + urlWithOutParams);
                            openUrlInApp(urlParam);
                        });
                    } else {
                        runOnUiThread(() -> {
                            updateStatus("验证失败" + urlWithOutParams);
                            showErrorWithRetry("页面暂时无法访问" + urlWithOutParams);
                        });
                    }

                } catch (Exception e) {
                    // Timeouts, DNS failures and malformed URLs all land here and take the same
                    // fallback as a bad status.
                    runOnUiThread(() -> {
                        showErrorWithRetry("页面验证失败，请稍后刷新重试\n" + urlWithOutParams);
                    });
                }
            }).start();
        }else{
            try {
                updateStatus("打开页面OpenUrl2..." + urlWithOutParams);
                openUrlInApp(urlParam);
            } catch (Exception e) {
                showErrorWithRetry("页面加载失败，请稍后刷新重试\n" + urlWithOutParams);
            }
        }
    }

    /**
     * 显示错误信息和刷新按钮
     */
    private void showErrorWithRetry(String message) {
        if(isLoadLocalUrl){
            updateStatus("localUrl加载失败，从S3获取url");
            isLoadLocalUrl = false;
            //验证失败，从S3获取url
            loadS3Url();
        }else {
            LinearLayout errorLayout = new LinearLayout(this);
            errorLayout.setOrientation(LinearLayout.VERTICAL);
            errorLayout.setGravity(Gravity.CENTER);

            TextView errorText = new TextView(this);
            errorText.setText(message);
            errorText.setGravity(Gravity.CENTER);

            Button retryButton = new Button(this);
            retryButton.setText("刷新重试");
            retryButton.setOnClickListener(v -> {
                // recreate runs onCreate again on a new instance, so the retry starts once more
                // from the local domain probe.
                recreate(); // 重新创建Activity
            });

            errorLayout.addView(errorText);
            errorLayout.addView(retryButton);

            setContentView(errorLayout);
        }
    }

    /**
     * Stops at the first permission not yet granted and then requests the whole array. It does not
     * wait for the answer; initStart carries on loading the page.
     */
    private void checkAndRequestPermissions() {
        updateStatus("申请所需权限...");
        boolean allPermissionsGranted = true;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
    }

    /**
     * preferences.getBoolean defaults to true when the key is missing. The false value is stored
     * with apply, so a second call in the same run already returns false.
     */
    private boolean isFirstLaunch(){
        SharedPreferences preferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        boolean isFirstLaunch = preferences.getBoolean("is_first_launch", true);

        if (isFirstLaunch) {
            // 第一次启动时保存标记
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_first_launch", false);
            editor.apply();
        }

        return isFirstLaunch;
    }

    /**
     * Writes the same key isFirstLaunch sets, leaving the flag false for later launches.
     */
    private void setFirstLaunchComplete(){
        SharedPreferences preferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        // 第一次启动时保存标记
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_first_launch", false);
        editor.apply();
    }

    /**
     * Builds four layers in a FrameLayout, where later children draw on top: background image,
     * spinner, transparent WebView, then status text. It also configures the WebView, its clients
     * and the download listener, and finally hooks keyboard detection.
     */
    private void initializeUIComponents() {
        // 创建 FrameLayout 作为主容器
        container = new FrameLayout(this);

        // 初始化状态文本
        statusText = new TextView(this);
        statusText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(16);
        statusText.setGravity(Gravity.CENTER);
        // The padding is raw pixels, not dp, so its visual size varies with screen density.
        statusText.setPadding(0, 50, 0, 0); // 距离顶部50像素
        statusText.setText("初始化组件...");
        statusText.setVisibility(View.GONE);

        statusText.setShadowLayer(3, 2, 2, Color.BLACK);

        // 初始化背景图片
        backgroundImage = new ImageView(this);
        backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setImageResource(R.drawable.launch_bg);

        // 初始化 WebView
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // WebView 配置
        WebSettings webSettings = webView.getSettings();
        // The game page needs JavaScript and DOM storage; without them scripts and localStorage
        // fail.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // ========== Cookie和摄像头支持配置 ==========
        
        // 启用文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        
        // 文件URL不允许跨源访问
        webSettings.setAllowFileAccessFromFileURLs(false);
        // File URLs may not read other origins, even though file and content access is enabled
        // above.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        // ========== Cookie配置 ==========
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for this WebView, so embedded frames from other
        // hosts can keep sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        
        // 验证Cookie配置
        Log.d(TAG, "Cookie配置完成 - acceptCookie: " + cookieManager.acceptCookie() + 
              ", hasCookies: " + cookieManager.hasCookies() + 
              ", SDK_INT: " + Build.VERSION.SDK_INT);
        
        // 启用媒体播放自动播放
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 允许JavaScript打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 不允许混合内容（HTTPS页面中的HTTP资源）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 添加JavaScript接口
        webView.addJavascriptInterface(new WebAppInterface(MainActivity.this), "Android");
        // 绑定虚拟空间桥
        VirtualSpaceBridge.get(this).attachWebView(webView);

        // 设置WebView背景透明
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Every load goes to the network instead of the HTTP cache; cookies and DOM storage are
        // unaffected.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 设置 WebChromeClient 处理权限请求
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    // 只授予游戏站点自身请求的权限，其它页面拒绝
                    Uri site = Uri.parse(isLoadLocalUrl ? DomainManager.getInstance(null).getLocalDomain() : s3FetchUrl);
                    Uri origin = request.getOrigin();
                    if (origin != null && Objects.equals(origin.getScheme(), site.getScheme())
                            && Objects.equals(origin.getAuthority(), site.getAuthority())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }
            
            // 处理文件选择
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is answered later in onActivityResult with the chosen files.
                MainActivity.this.filePathCallback = filePathCallback;
                
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Multiple selection means results may come back as ClipData rather than a single
                // data Uri.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                
                try {
                    startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_CHOOSER_RESULT_CODE);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the chooser cannot start, the page gets null at once so it does not wait
                    // forever.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        MainActivity.this.filePathCallback = null;
                    }
                    return false;
                }
            }
        });

        // 设置 WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // 确保Cookie同步到持久存储
                CookieManager cookieManager = CookieManager.getInstance();
                // Writes cookies to persistent storage after each page load so a session survives
                // the app being killed.
                cookieManager.flush();
                Log.d(TAG, "Cookie同步完成 - " + url);

                // After a successful load from the S3 domain, that domain becomes the stored local
                // domain, so the next launch probes it first.
                if(!isLoadLocalUrl){
                    //更新内部域名
                    DomainManager.getInstance(null).setLocalDomain(s3FetchUrl);
                }

                // 将页面ready事件回传到虚拟空间
                VirtualSpaceBridge.get(MainActivity.this).onPageReady();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                if (urlStr.endsWith(".apk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlStr));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 必须加这个标志！
                    startActivity(intent);
                    return true;
                }

                Uri uri = Uri.parse(urlStr);
                String scheme = uri.getScheme();
                if (scheme == null) return false;

                // 1. 标准协议，不拦截
                if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
                    return false;
                }

                // 2. 支付宝/微信等常用唤起协议，尝试唤起指定应用
                if (scheme.equals("alipay") || scheme.equals("alipays") || scheme.equals("weixin") || scheme.equals("wechat")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Thrown when no installed app handles the scheme; the navigation is still
                        // consumed so the WebView shows no error page.
                        Log.w(TAG, "未安装对应App: " + scheme);
                    }
                    return true;
                }

                // 3. 其它非标准协议，不让WebView尝试加载，只记录日志
                Log.d(TAG, "拦截非标准协议，不加载" + 2 + ": " + urlStr);
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download counts as an APK by MIME type, by the name in Content-Disposition, or
                // by URL suffix, all compared in lower case; anything else is only logged.
                boolean apkByMime = mimeType != null && mimeType.toLowerCase().contains("vnd.android.package-archive");
                boolean apkByDisposition = contentDisposition != null && contentDisposition.toLowerCase().contains(".apk");
                boolean apkByUrl = url != null && url.toLowerCase().endsWith(".apk");
                if (apkByMime || apkByDisposition || apkByUrl) {
                    // The id is "web_" plus the current time in milliseconds, so two downloads in
                    // the same millisecond get the same id.
                    String gameId = "web_" + System.currentTimeMillis();
                    String displayName = extractApkName(contentDisposition, url);
                    Log.i(TAG, "DownloadListener: enqueue downloadApk gameId=" + gameId + " name=" + displayName + " url=" + url);
                    try {
                        VirtualSpaceBridge.get(MainActivity.this).downloadApk(url, gameId, displayName);
                        // The toast is posted to the main thread because download callbacks may
                        // arrive on another thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.widget.Toast.makeText(MainActivity.this, "开始下载: " + displayName, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Throwable e) {
                        Log.e(TAG, "downloadApk failed: " + e.getMessage(), e);
                    }
                } else {
                    Log.w(TAG, "DownloadListener: skip non-apk url=" + url + " mime=" + mimeType);
                }
            }
        });
        // 创建加载指示图标
        loadingIndicator = new ImageView(this);
        // A 60dp square centred in the container and pushed down 150dp; at density 2.0 that is
        // 120px square with a 300px offset.
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(60));
        indicatorParams.gravity = Gravity.CENTER;
        indicatorParams.topMargin = dpToPx(150);
        loadingIndicator.setLayoutParams(indicatorParams);

        // 设置旋转动画
        loadingIndicator.setImageResource(R.drawable.loading_spinner);
        // One full turn about the image centre every two seconds, repeated forever, with a linear
        // interpolator for constant speed.
        RotateAnimation rotate = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadingIndicator.startAnimation(rotate);

        // 按顺序添加到容器
        container.addView(backgroundImage);

        container.addView(loadingIndicator);

        container.addView(webView);

        container.addView(statusText);

        // 设置内容视图
        setContentView(container);
        
        // 设置键盘检测
        setupKeyboardListener();
    }
    
    /**
     * Keyboard height is the root view height minus the bottom of the visible frame. With a root
     * of 2000px, a bottom of 1200 gives 800, which beats the 15% threshold of 300, so inputs are
     * moved up. A bottom of 1900 gives 100, so the layout is restored. Repeated layout passes with
     * the same height inject nothing.
     */
    private void setupKeyboardListener() {
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();
                    int keypadHeight = screenHeight - r.bottom;
                    
                    if (keypadHeight != lastKeypadHeight && webView != null) {
                        lastKeypadHeight = keypadHeight;
                        if (keypadHeight > screenHeight * 0.15) {
                            // 键盘弹出
                            adjustInputContainerForKeyboard(keypadHeight);
                        } else {
                            // 键盘收起
                            restoreInputContainer();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Acts only on game pages. The script treats a focused input or textarea as hidden when its
     * bottom falls below innerHeight minus the keyboard, and a focused iframe as always hidden. It
     * then climbs up to ten ancestors for a positioned element, or one near the bottom at depth
     * two or more, and shifts it up by its margin. It also pads the body by the keyboard height
     * and centres the focused field after 350ms, once the 0.3s transition ends.
     */
    private void adjustInputContainerForKeyboard(int keypadHeight) {
        if (webView == null) {
            return;
        }
        
        String currentUrl = webView.getUrl();
        if (currentUrl == null || !isGamePage(currentUrl)) {
            return;
        }
        
        // 注入JavaScript来调整输入框容器位置
        String js = "(function() {" +
                "  try {" +
                "    var keypadHeight = " + keypadHeight + ";" +
                "    var activeEl = document.activeElement;" +
                "    if (activeEl && (activeEl.tagName === 'INPUT' || activeEl.tagName === 'TEXTAREA' || activeEl.tagName === 'IFRAME')) {" +
                "      var rect = activeEl.getBoundingClientRect();" +
                "      var isBlocked = rect.bottom > window.innerHeight - keypadHeight;" +
                "      if (activeEl.tagName === 'IFRAME') {" +
                "        isBlocked = true;" +
                "      }" +
                "      if (isBlocked) {" +
                "        var targetEl = null;" +
                "        if (activeEl.tagName === 'IFRAME') {" +
                "          targetEl = activeEl;" +
                "        } else {" +
                "          var parent = activeEl.parentElement;" +
                "          var level = 0;" +
                "          while (parent && level < 10) {" +
                "            var style = window.getComputedStyle(parent);" +
                "            var parentRect = parent.getBoundingClientRect();" +
                "            if (style.position === 'fixed' || style.position === 'absolute' || style.position === 'sticky') {" +
                "              targetEl = parent;" +
                "              break;" +
                "            }" +
                "            if (parentRect.bottom > window.innerHeight - 100 && level >= 2) {" +
                "              targetEl = parent;" +
                "              break;" +
                "            }" +
                "            parent = parent.parentElement;" +
                "            level++;" +
                "          }" +
                "        }" +
                "        var inputContainer = targetEl;" +
                "        if (inputContainer) {" +
                "          var containerRect = inputContainer.getBoundingClientRect();" +
                "          var availableHeight = window.innerHeight;" +
                "          var blockedHeight = containerRect.bottom - availableHeight;" +
                "          if (blockedHeight < 0) blockedHeight = 0;" +
                // 自适应：根据遮挡程度计算安全距离，确保用户看到容器顶部
                "          var safeMargin = Math.max(10, Math.min(30, blockedHeight * 0.1));" +
                "          var moveDistance = Math.min(blockedHeight + safeMargin, keypadHeight * 0.7);" +
                "          if (!inputContainer.__androidKeyboardOriginal) {" +
                "            inputContainer.__androidKeyboardOriginal = {" +
                "              marginTop: inputContainer.style.marginTop," +
                "              transition: inputContainer.style.transition" +
                "            };" +
                "          }" +
                "          inputContainer.style.transition = 'margin-top 0.3s ease';" +
                "          var currentMarginTop = parseInt(window.getComputedStyle(inputContainer).marginTop) || 0;" +
                "          inputContainer.style.marginTop = (currentMarginTop - moveDistance) + 'px';" +
                "        }" +
                "      }" +
                "    }" +
                "    if (!document.body.__androidKeyboardOriginal) {" +
                "      document.body.__androidKeyboardOriginal = { paddingBottom: document.body.style.paddingBottom };" +
                "    }" +
                "    document.body.style.paddingBottom = keypadHeight + 'px';" +
                "    setTimeout(function() {" +
                "      var activeEl = document.activeElement;" +
                "      if (activeEl && (activeEl.tagName === 'INPUT' || activeEl.tagName === 'TEXTAREA')) {" +
                "        activeEl.scrollIntoView({behavior: 'smooth', block: 'center'});" +
                "      }" +
                "    }, 350);" +
                "  } catch(e) { }" +
                "})()";
        
        webView.evaluateJavascript(js, null);
    }
    
    /**
     * Unlike adjustInputContainerForKeyboard, this runs on any page. It visits every element
     * carrying the saved marker, puts back the stored marginTop and transition, sets top and
     * bottom to the stored values or empty strings, and deletes the marker. It then restores the
     * body padding.
     */
    private void restoreInputContainer() {
        if (webView == null) {
            return;
        }
        
        // 恢复输入框容器的位置和样式
        String js = "(function() {" +
                "  try {" +
                "    var allElements = document.querySelectorAll('*');" +
                "    for (var i = 0; i < allElements.length; i++) {" +
                "      var el = allElements[i];" +
                "      if (el.__androidKeyboardOriginal) {" +
                "        el.style.bottom = el.__androidKeyboardOriginal.bottom || '';" +
                "        el.style.top = el.__androidKeyboardOriginal.top || '';" +
                "        el.style.marginTop = el.__androidKeyboardOriginal.marginTop || '';" +
                "        el.style.transition = el.__androidKeyboardOriginal.transition || '';" +
                "        delete el.__androidKeyboardOriginal;" +
                "      }" +
                "    }" +
                "    if (document.body.__androidKeyboardOriginal) {" +
                "      document.body.style.paddingBottom = document.body.__androidKeyboardOriginal.paddingBottom || '';" +
                "      delete document.body.__androidKeyboardOriginal;" +
                "    }" +
                "  } catch(e) { }" +
                "})()";
        
        webView.evaluateJavascript(js, null);
    }
    
    /**
     * Returns true for any URL containing "/open_game", which also covers the longer
     * "/game/open_game" path.
     */
    private boolean isGamePage(String url) {
        if (url == null) {
            return false;
        }
        return url.contains("/game/open_game") || url.contains("/open_game");
    }

    /**
     * Prefers the Content-Disposition filename, handling quoted and RFC 5987 "filename*=UTF-8''"
     * forms: attachment; filename="My Game.apk" gives "My Game". Otherwise it uses the last path
     * segment with ".apk" or ".html" removed, so ".../dl/pack.apk?x=1" gives "pack". URLDecoder
     * turns "+" into a space. Decode errors and empty names fall through to the fixed label.
     */
    private static String extractApkName(String contentDisposition, String url) {
        try {
            if (contentDisposition != null) {
                java.util.regex.Pattern p = java.util.regex.Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", java.util.regex.Pattern.CASE_INSENSITIVE);
                java.util.regex.Matcher m = p.matcher(contentDisposition);
                if (m.find()) {
                    String filename = java.net.URLDecoder.decode(m.group(1).trim(), "UTF-8");
                    if (filename.toLowerCase().endsWith(".apk")) filename = filename.substring(0, filename.length() - 4);
                    if (!filename.isEmpty()) return filename;
                }
            }
            if (url != null) {
                String last = Uri.parse(url).getLastPathSegment();
                if (last != null) {
                    if (last.toLowerCase().endsWith(".apk")) last = last.substring(0, last.length() - 4);
                    if (last.toLowerCase().endsWith(".html")) last = last.substring(0, last.length() - 5);
                    if (!last.isEmpty()) return last;
                }
            }
        } catch (Exception ignored) {}
        return "网页下载";
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 60dp gives 165px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    /**
     * Adds a round floating button 80dp above the bottom edge and 20dp from the end, which opens
     * IconSelectorActivity. It needs container, so it can only run after initializeUIComponents.
     */
    private void addTestIconButton() {
        Button testButton = new Button(this);
        testButton.setText("🎨");
        testButton.setTextSize(24);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(60));
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.bottomMargin = dpToPx(80);
        params.rightMargin = dpToPx(20);
        testButton.setLayoutParams(params);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor("#5DADE2"));
        testButton.setBackground(shape);

        testButton.setTextColor(Color.WHITE);
        testButton.setElevation(dpToPx(8));

        testButton.setOnClickListener(v -> {
            // 跳转到图标选择器 Activity
            Intent intent = new Intent(MainActivity.this, IconSelectorActivity.class);
            startActivity(intent);
        });

        container.addView(testButton);
    }

    /**
     * Each line shows the promote id, the message, seconds since the previous call and seconds
     * since the first. For calls at 1000ms and 2500ms, the first line shows 0.000s for both and
     * the second shows 1.500s for both. The text is built from the current contents and applied on
     * the main thread; nothing happens before statusText exists.
     */
    public void updateStatus(String message) {
        if (statusText != null) {
            long currentTime = System.currentTimeMillis();
            if(firstUpdateTime == 0){ firstUpdateTime = currentTime; }
            long elapsedTime = (lastUpdateTime == 0) ? 0 : (currentTime - lastUpdateTime);
            lastUpdateTime = currentTime;

            String pid = PromoteTools.getInstance().getPromoteId();
            String formattedMessage = pid + "_"+ message + ", 距离上次调用时间: " + String.format("%.3f", elapsedTime / 1000.0) + "s";
            String allTime = String.format(", 总运行时间: %.3f s", (currentTime - firstUpdateTime) / 1000.0);
            formattedMessage += allTime;

            String currentText = statusText.getText().toString();
            String updatedText = currentText.isEmpty() ? formattedMessage : currentText + "\n" + formattedMessage;

            runOnUiThread(() -> {
                statusText.setBackgroundColor(Color.argb(200, 255, 255, 255));
                statusText.setText(updatedText);
            });

            // 添加日志记录
            Log.d(TAG, "Status: " + message + ", 距离上次调用时间: " + String.format("%.3f", elapsedTime / 1000.0) + "s" + allTime);
        }
    }

    // 在应用中打开URL
    private void openUrlInApp(String urlStr) {
        try {
            if (webView != null) {
                // 只在需要时清除缓存，保持Cookie和本地存储
                if (needClearCache) {
                    // Clears the cache and back history but not cookies or DOM storage, so login
                    // state survives.
                    webView.clearCache(true);
                    webView.clearHistory();
                    needClearCache = false;
                    Log.d(TAG, "清除缓存(保留账号历史和本地存储)");
                }

                // 确保WebView加载前同步Cookie
                CookieManager.getInstance().flush();
                Log.d(TAG, "加载前Cookie同步完成");
                
                // 加载URL
                webView.loadUrl(urlStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks WebView history; only an empty history lets the activity close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 本地APK选择结果
        if (requestCode == VirtualSpaceBridge.REQ_PICK_LOCAL_APK) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                VirtualSpaceBridge.get(this).handlePickedLocalApk(this, data.getData());
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // 处理文件选择结果
        if (requestCode == FILE_CHOOSER_RESULT_CODE && filePathCallback != null) {
            Uri[] results = null;
            // Cancelling or returning no data leaves results null, which tells the page no file
            // was chosen; the callback must still be answered.
            if (resultCode == RESULT_OK && data != null) {
                // 支持多选
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
