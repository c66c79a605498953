/*
 * Lists the icons IconManager offers in a grid and puts a check mark on the one whose id equals
 * the current icon id. Tapping another icon opens a confirmation dialog, then asks IconManager to
 * switch. While the switch runs, a loading dialog that cannot be cancelled stays on screen. On
 * success the callback closes the loading dialog and ends the whole process, and on error it shows
 * the error text in a toast. The dialogs are kept in fields so dismissAllDialogs can close them
 * from onDestroy or before a new switch.
 */
package com.game.pawpaw_play;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.IconManager;

import java.util.List;

public class IconSelectorActivity extends Activity {
    
    /**
     * Filled by loadIcons, one child per entry, in the order getAllIcons returns them.
     */
    private GridLayout gridIcons;
    private IconManager iconManager;
    /**
     * Set only once, in onCreate. It drives both the check mark and the short-circuit in
     * onIconClick, and it is not changed after a switch.
     */
    private int currentIconId;
    
    // 同时持有 Loading 和 Success 的对话框引用，方便随时销毁
    private AlertDialog loadingDialog;
    private AlertDialog successDialog; // switchIcon 不使用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain grid_icons and btn_back, because initViews looks both up.
        setContentView(R.layout.activity_icon_selector);
        
        iconManager = IconManager.getInstance(this);
        currentIconId = iconManager.getCurrentIconId();
        
        Log.d("IconSelectorActivity", "界面创建，当前图标ID: " + currentIconId);
        
        // initViews must run before loadIcons, since loadIcons adds children to gridIcons and
        // would hit a null field otherwise.
        initViews();
        loadIcons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 【关键】界面销毁时，强制关闭所有残留的 Dialog，防止 WindowLeaked
        dismissAllDialogs();
    }

    // 统一销毁弹窗的方法
    private void dismissAllDialogs() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
            successDialog = null;
        }
    }

    /**
     * The steps run in order: finish every activity in the task, kill this process, then exit. If
     * any step throws, the exception is printed and swallowed, so the later steps are skipped and
     * the app may stay alive.
     */
    private void exitApplication() {
        try {
            // 退出整个任务栈
            finishAffinity();
            // 彻底杀掉进程
            android.os.Process.killProcess(android.os.Process.myPid());
            // 系统退出
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        gridIcons = findViewById(R.id.grid_icons);
        ImageView backBtn = findViewById(R.id.btn_back);
        
        // Finishes only this activity, not the task.
        backBtn.setOnClickListener(v -> finish());
    }

    private void loadIcons() {
        List<IconManager.IconInfo> icons = iconManager.getAllIcons();
        for (IconManager.IconInfo icon : icons) {
            View iconView = createIconView(icon);
            gridIcons.addView(iconView);
        }
    }

    private View createIconView(IconManager.IconInfo icon) {
        // Passing the grid as parent with attachToRoot false applies the grid's layout params,
        // while loadIcons adds the view itself.
        View view = LayoutInflater.from(this).inflate(R.layout.item_icon, gridIcons, false);
        
        ImageView imageView = view.findViewById(R.id.icon_image);
        TextView nameView = view.findViewById(R.id.icon_name);
        ImageView checkView = view.findViewById(R.id.icon_check);
        
        imageView.setImageResource(icon.iconResId);
        nameView.setText(icon.displayName);
        
        // Only an icon whose id equals currentIconId shows the check. If no id matches, no cell is
        // marked.
        if (icon.id == currentIconId) {
            checkView.setVisibility(View.VISIBLE);
            Log.d("IconSelectorActivity", "图标 " + icon.displayName + " (ID:" + icon.id + ") 设置为选中");
        } else {
            checkView.setVisibility(View.GONE);
        }
        
        // Each lambda captures its own icon, so a tap reports the entry that cell was built from.
        view.setOnClickListener(v -> onIconClick(icon));
        
        return view;
    }

    private void onIconClick(IconManager.IconInfo icon) {
        // Tapping the icon already in use only shows a toast, and no dialog opens.
        if (icon.id == currentIconId) {
            Toast.makeText(this, "已经是当前图标", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // switchIcon runs only from the positive button. The negative button has a null listener,
        // so it just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("切换图标")
                .setMessage("确定要将桌面图标切换为「" + icon.displayName + "」吗？\n\n确定后应用会自动关闭以完成图标更新。")
                .setPositiveButton("确定", (dialog, which) -> {
                    switchIcon(icon);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void switchIcon(IconManager.IconInfo icon) {
        // 先清理旧的弹窗（防止重复弹出）
        dismissAllDialogs();

        // 显示加载对话框
        loadingDialog = new AlertDialog.Builder(this)
                .setMessage("正在切换图标，请稍候...")
                .setCancelable(false)
                .create();
        // Because the dialog cannot be cancelled, the back key does not close it; only the
        // callback branches or dismissAllDialogs do.
        loadingDialog.show();

        // Both callback branches post through runOnUiThread, so the dialog and toast calls run on
        // the UI thread whichever thread IconManager calls back on.
        iconManager.switchIcon(icon.id, new IconManager.SwitchCallback() {
            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    // A finishing activity skips the work, which leaves any open dialog to
                    // dismissAllDialogs in onDestroy.
                    if (isFinishing()) return;

                    // 1. 销毁加载弹窗
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // 2. 强制立即退出
                    exitApplication();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // After an error the activity stays open with currentIconId unchanged, so
                    // another icon can be picked.
                    if (isFinishing()) return;
                    
                    // 销毁加载弹窗
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Toast.makeText(IconSelectorActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void refreshIconList() {
        int childCount = gridIcons.getChildCount();
        List<IconManager.IconInfo> icons = iconManager.getAllIcons();
        
        for (int i = 0; i < childCount && i < icons.size(); i++) {
            View view = gridIcons.getChildAt(i);
            ImageView checkView = view.findViewById(R.id.icon_check);
            IconManager.IconInfo icon = icons.get(i);
            
            if (icon.id == currentIconId) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }
        }
    }
}
