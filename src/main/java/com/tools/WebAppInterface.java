/*
 * Exposes native operations to JavaScript running in a WebView: opening links in other apps,
 * hiding the loading screen, storing account credentials in the SharedData singleton, drawing a
 * username/password card and writing it to the device gallery, and forwarding virtual-space
 * install, launch and listing requests to VirtualSpaceBridge. The only state is the Context given
 * to the constructor. Several methods act only when it is a MainActivity, and APK picking only
 * when it is an Activity; otherwise they do nothing visible. Bridge calls arrive on a background
 * thread, so view changes, image drawing and starting IconSelectorActivity are posted through
 * runOnUiThread. Each method catches its own errors and logs them, several also with a Toast, so
 * nothing is thrown back to the page.
 */
package com.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.game.pawpaw_play.IconSelectorActivity;
import com.game.pawpaw_play.MainActivity;
import com.weldatra.shared.SharedAccount;
import com.weldatra.shared.SharedData;
import com.tools.bridge.VirtualSpaceBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 供 WebView 中 JS 调用的接口类
 * 注意：使用时需要妥善处理敏感数据
 */
public class WebAppInterface {

    private static final String TAG = "WebAppInterface";
    /**
     * Context used by every call; its runtime type decides which branches run, MainActivity for UI
     * work and any Activity for APK picking.
     */
    private Context mContext;


    // 默认密钥常量
    static final String SECRET_KEY = "YourSecretKey123";

    public WebAppInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public String getData() {
        // Returns a constant string and reads no state.
        return "Shell";
    }

    @JavascriptInterface
    public void receiveData(String jsonData) {
        // Expects JSON with a "url" key; malformed JSON or a missing key throws here and only
        // reaches the outer catch, so nothing opens.
        try {
            JSONObject data = new JSONObject(jsonData); // 解析 JSON 数据
            String url = data.getString("url");
            Log.d(TAG, "Received URL: " + url);

            try {
                // 方式1：使用Intent.ACTION_VIEW，添加必要的标志
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is needed because mContext may not be an Activity; NO_HISTORY keeps the
                // opened screen off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                // 验证是否有应用可以处理Intent
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(intent);
                } else {
                    // 如果没有应用可以处理，尝试使用系统浏览器打开
                    Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Pins the intent to one package; if that package is not installed,
                    // startActivity throws ActivityNotFoundException and control moves to the
                    // catch below.
                    webViewIntent.setPackage("com.android.browser");
                    mContext.startActivity(webViewIntent);
                }
            } catch (Exception e) {
                // Last attempt uses a plain VIEW intent with no category or history flag; if it
                // also throws, the outer catch prints the stack trace.
                Log.e(TAG, "Error opening URL: " + e.getMessage());
                // 如果上述方法失败，尝试最基本的方式
                Intent basicIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                basicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(basicIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 切换WebView显示，关闭加载界面
    @JavascriptInterface
    public void showWebView() {
        try {
            // Any other Context type makes this call a no-op.
            if (mContext instanceof MainActivity) {
                MainActivity activity = (MainActivity) mContext;
                activity.runOnUiThread(() -> {
                    try {
                        // The flag makes the call idempotent: the first call hides the background
                        // and spinner, later calls do nothing. It is read and written only inside
                        // the posted runnable, so on the UI thread.
                        if (!activity.webViewShown) {
                            activity.webViewShown = true;
                            activity.updateStatus("关闭loading...");
                            activity.backgroundImage.setVisibility(View.GONE);
                            // Clearing the animation before hiding stops the spinner from
                            // continuing to animate off screen.
                            activity.loadingIndicator.clearAnimation();
                            activity.loadingIndicator.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing WebView: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing WebView: " + e.getMessage());
        }
    }

    // 解密密码并保存登录账号
    @JavascriptInterface
    public void setLoginInfo(String account, String encryptedPassword) {
        try {
            // The password arrives encrypted; a null result is treated as a decryption failure and
            // turned into an exception so the single catch reports it.
            String decrypted = AESUtil.decrypt(encryptedPassword);
            if (decrypted != null) {
                // 处理解密后的数据
                SharedAccount boxAccount = new SharedAccount(account, decrypted);
                SharedData sharedData = SharedData.getInstance();
                // updateBoxAccount reports failure by returning false, which is converted to an
                // exception for the same Toast and log path.
                if (!sharedData.updateBoxAccount(boxAccount)) throw new Exception("Account save failed");
                // Only the account name is logged; the decrypted password is not.
                Log.d(TAG, "account:" + account);
                Log.d(TAG, "Login info processed successfully");
            } else {
                throw new Exception("Password decryption failed");
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "处理登录信息失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("MainActivity", "处理登录信息失败: " + e.getMessage());
        }
    }

    // 保存注册账号
    @JavascriptInterface
    public void setRegisterInfo(String account, String password) {
        try {
            // Same flow as setLoginInfo except the password is stored as given, without
            // decryption; the error texts are the same as the login ones.
            SharedAccount boxAccount = new SharedAccount(account, password);
            SharedData sharedData = SharedData.getInstance();
            if (!sharedData.updateBoxAccount(boxAccount)) throw new Exception("Account save failed");
            Log.d(TAG, "account:" + account);
            Log.d(TAG, "Login info processed successfully");
        } catch (Exception e) {
            Toast.makeText(mContext, "处理登录信息失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("MainActivity", "处理登录信息失败: " + e.getMessage());
        }
    }

    // 解密密码后生成账号密码截图
    @JavascriptInterface
    public void captureScreenshotWithEncodePwd(String account, String enAccountAuthPwd) {
        try {
            // Decrypts, then delegates to captureScreenshot, which does its own posting to the UI
            // thread.
            String decrypted = AESUtil.decrypt(enAccountAuthPwd);
            if (decrypted != null) {
                captureScreenshot(account, decrypted);
            } else {
                throw new Exception("Password decryption failed");
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "处理自动注册信息失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "处理登录信息失败: " + e.getMessage());
        }
    }

    // 截图方法
    @JavascriptInterface
    public void captureScreenshot(String username, String password) {
        Log.d(TAG, "接收到用户名: " + username);
        try {
            // Non-MainActivity contexts skip silently: no image and no Toast.
            if (mContext instanceof MainActivity) {
                MainActivity activity = (MainActivity) mContext;
                activity.runOnUiThread(() -> {
                    try {
                        // 生成账号密码图片
                        Bitmap bitmap = createCredentialImage(mContext, username, password);

                        // 保存到相册
                        saveScreenshotToGallery(bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "生成图片失败: " + e.getMessage());
                        Toast.makeText(mContext, "生成图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "生成图片操作失败: " + e.getMessage());
        }
    }

    /**
     * 创建账号密码图片
     */
    private static Bitmap createCredentialImage(Context context, String username, String password) {
        // 创建高质量的位图
        int width = 600;
        // Fixed 600x500 canvas; the icon area (y 40 to at most 160) and text baselines at y 260,
        // 330, 390 and 450 all fit inside the 500 px height.
        int height = 500;
        // ARGB_8888 uses 4 bytes per pixel, so this bitmap takes 600 * 500 * 4 = 1,200,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 填充背景
        canvas.drawColor(Color.WHITE);

        // 准备绘图工具
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);

        // 绘制应用图标
        try {
            // 从资源目录加载 PNG 图标
            int resId = context.getResources().getIdentifier("mgw", "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable named "mgw" exists; the card is then drawn
            // without an icon but with all its text.
            if (resId != 0) {
                Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                if (iconBitmap != null) {
                    // 调整图标大小
                    int iconSize = 120;
                    int iconWidth = iconBitmap.getWidth();
                    int iconHeight = iconBitmap.getHeight();

                    // Only shrinks: smaller icons keep their size. Example: a 240x180 icon gives
                    // scales 0.5 and 0.667, the minimum 0.5 is used, and it becomes 120x90 with
                    // its aspect ratio kept.
                    if (iconWidth > iconSize || iconHeight > iconSize) {
                        float scaleWidth = ((float) iconSize) / iconWidth;
                        float scaleHeight = ((float) iconSize) / iconHeight;
                        float scale = Math.min(scaleWidth, scaleHeight);

                        int scaledWidth = (int)(iconWidth * scale);
                        int scaledHeight = (int)(iconHeight * scale);

                        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledWidth, scaledHeight, true);
                    }

                    // 居中显示图标
                    int x = (width - iconBitmap.getWidth()) / 2;
                    int y = 40;
                    canvas.drawBitmap(iconBitmap, x, y, paint);
                } else {
                    Log.w(TAG, "无法解码mgw.png图标");
                }
            } else {
                Log.w(TAG, "未找到mgw.png图标资源");
            }
        } catch (Exception e) {
            Log.e(TAG, "加载图标失败: " + e.getMessage());
        }

        // 设置文本样式
        paint.setTextSize(36);

        // 绘制标题
        canvas.drawText("账号信息", 50, 260, paint);

        // 绘制账号密码信息
        paint.setTextSize(36);
        // Null values are drawn as empty text; drawText does not wrap, so long values are cut off
        // at the 600 px right edge.
        canvas.drawText("用户名：" + (username != null ? username : ""), 50, 330, paint);
        canvas.drawText("密码：" + (password != null ? password : ""), 50, 390, paint);

        // 绘制时间戳
        paint.setTextSize(28);
        // The timestamp uses the device's current locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        canvas.drawText("创建时间：" + sdf.format(new Date()), 50, 450, paint);

        return bitmap;
    }

    private void saveScreenshotToGallery(Bitmap bitmap) {
        try {
            // 创建唯一的文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "账号密码截图_" + timeStamp + ".png";

            // From Android 10 on, scoped storage applies, so the image is inserted through
            // MediaStore instead of writing a file path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上版本使用MediaStore API
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // RELATIVE_PATH places the entry in the shared Pictures folder.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                Uri uri = mContext.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // A null URI means the insert failed; nothing is written and no Toast is shown.
                if (uri != null) {
                    try (OutputStream outputStream = mContext.getContentResolver().openOutputStream(uri)) {
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        Toast.makeText(mContext, "账号和密码的截图已保存到相册，请注意查看", Toast.LENGTH_LONG).show();

                        Log.d(TAG, "截图保存成功: " + fileName);
                    }
                }
            } else {
                // Android 9及以下版本使用传统方式
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File imageFile = new File(picturesDir, fileName);

                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    // 通知媒体库扫描新文件
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(imageFile));
                    mContext.sendBroadcast(mediaScanIntent);
                    Toast.makeText(mContext, "账号和密码的截图已保存到相册，请注意查看", Toast.LENGTH_LONG).show();

                    Log.d(TAG, "截图保存成功: " + imageFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            // IOException shows its message to the user; any other exception gets a generic
            // failure Toast.
            Log.e(TAG, "保存截图失败: " + e.getMessage());
            Toast.makeText(mContext, "保存截图失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "截图操作异常: " + e.getMessage());
            Toast.makeText(mContext, "截图操作失败", Toast.LENGTH_SHORT).show();
        }
    }


    /* ===================== 虚拟空间桥接（JS -> 原生） ===================== */

    @JavascriptInterface
    public void downloadApk(String appid,String apkUrl, String iconUrl) {
        // JS passes (appid, apkUrl, iconUrl) but the bridge receives (apkUrl, appid, iconUrl); the
        // log line omits appid.
        Log.d("BridgeMock", "← Android.downloadApk(" + apkUrl + "," + iconUrl + ")");
        // The bridge is fetched through VirtualSpaceBridge.get on every call; this class keeps no
        // reference to it.
        VirtualSpaceBridge.get(mContext).downloadApk(apkUrl, appid, iconUrl);
    }

    @JavascriptInterface
    public void installApk(String appid,String apkUrl, String iconUrl) {
        Log.d("BridgeMock", "← Android.installApk(" + apkUrl + "," + iconUrl + ")");
        // Same argument reordering as downloadApk.
        VirtualSpaceBridge.get(mContext).installApk(apkUrl, appid, iconUrl);
    }

    @JavascriptInterface
    public String getVirtualInstallStatus(String gameId) {
        // The bridge's status string is returned to JS as is.
        String res = VirtualSpaceBridge.get(mContext).getVirtualInstallStatus(gameId);
        Log.d("BridgeMock", "← Android.getVirtualInstallStatus(" + gameId + ") = " + res);
        return res;
    }

    @JavascriptInterface
    public void launchVirtualGame(String gameId) {
        Log.d("BridgeMock", "← Android.launchVirtualGame(" + gameId + ")");
        VirtualSpaceBridge.get(mContext).launchVirtualGame(gameId);
    }

    @JavascriptInterface
    public String getInstalledGames() {
        // The bridge's result is returned to JS as is and logged in full.
        String res = VirtualSpaceBridge.get(mContext).getInstalledGames();
        Log.d("BridgeMock", "← Android.getInstalledGames() = " + res);
        return res;
    }

    @JavascriptInterface
    public void uninstallVirtualGame(String gameId) {
        Log.d("BridgeMock", "← Android.uninstallVirtualGame(" + gameId + ")");
        VirtualSpaceBridge.get(mContext).uninstallVirtualGame(gameId);
    }

    @JavascriptInterface
    public void cloneApp(String gameId) {
        Log.d("BridgeMock", "← Android.cloneApp(" + gameId + ")");
        VirtualSpaceBridge.get(mContext).cloneApp(gameId);
    }

    /** 返回系统已安装应用列表 */
    @JavascriptInterface
    public String getSystemInstalledApps() {
        // The result may be large, so the log shows at most its first 200 characters followed by
        // "...", or "null".
        String res = VirtualSpaceBridge.get(mContext).getSystemInstalledApps();
        // 不要把整个列表都打印出来，简单限个长度日志
        Log.d("BridgeMock", "← Android.getSystemInstalledApps() = "
                + (res == null ? "null" : (res.length() > 200 ? res.substring(0, 200) + "..." : res)));
        return res;
    }

    // 从当前 Activity 拉起本地 APK 选择
    @JavascriptInterface
    public void pickLocalApk() {
        Log.d("BridgeMock", "← Android.pickLocalApk()");
        // requestPickLocalApk needs an Activity; any other Context only logs a warning and no
        // picker opens.
        if (mContext instanceof Activity) {
            VirtualSpaceBridge.get(mContext).requestPickLocalApk((Activity) mContext);
        } else {
            Log.w("BridgeMock", "pickLocalApk: mContext is not Activity");
        }
    }

    @JavascriptInterface
    public void openIconSelector() {
        try {
            // Only a MainActivity context opens the selector; other contexts do nothing.
            if (mContext instanceof MainActivity) {
                MainActivity activity = (MainActivity) mContext;
                activity.runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(mContext, IconSelectorActivity.class);
                        // NEW_TASK is set although the context is an Activity here; the catch
                        // around it reports a failed start with a log and Toast.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "打开图标选择界面失败: " + e.getMessage());
                        Toast.makeText(mContext, "打开图标选择界面失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "打开图标选择界面失败: " + e.getMessage());
        }
    }
}
