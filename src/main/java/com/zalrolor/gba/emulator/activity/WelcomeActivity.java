/*
 * Entry screen shown at launch. It goes full screen, clears temporary ROM files, syncs and moves
 * save files, then may copy an example ROM out of the assets. After a short delay it opens either
 * the emulator on that example or the main screen, then finishes. The static Existence flag is set
 * in onCreate and cleared in onDestroy. The delayed launch checks it so a destroyed screen starts
 * nothing. If MainActivity.Existence is already set, the screen closes at once and does none of
 * this work.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.window.SplashScreenView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltedex.tools.top.component.bean.FileNameBean;
import com.caltedex.tools.top.component.log.LOG;
import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.FontDisplayUtils;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.SaveSlotUtils;
import com.zalrolor.gba.emulator.utils.SpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WelcomeActivity extends AppCompatActivity {

	private static final String TAG = "WelcomeActivity" + "--->";

	//页面是否存在标标志位
	private static boolean Existence = false;
	//intent携带isFromInternal为true时，不加载示例文件
	private boolean isFromInternal = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(FontDisplayUtils.attachBaseContext(newBase, 1.0F));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The main screen is already running, so this entry screen closes without touching files
		// or starting anything.
		if (MainActivity.Existence) {
			finish();
			return;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Must be read before initialize(), because initExampleFile() returns null straight
			// away when this is true.
			isFromInternal = intent.getBooleanExtra("isFromInternal", false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// On Android 12 and later the system splash view is removed as soon as it exits, with
			// no exit animation.
			getSplashScreen().setOnExitAnimationListener(SplashScreenView::remove);
		}

		setFullScreen();

		// Set before initialize() posts the delayed runnable, which reads this flag when it runs.
		Existence = true;

		AppContext.getApplicationContext();
		FileUtils.clearRomTempFile(); //删除ROM临时目录
		SaveSlotUtils.syncHistorySaveSlot(); //同步旧版的存档文件

		initialize();
	}


	private void initialize() {
		long initStart = System.currentTimeMillis();
		File example = initExampleFile();
		FileUtils.moveSaveSlotFile(); //移动记录文件

		long initEnd = System.currentTimeMillis();
		long minStartupTime = 100L;

		long diff = initEnd - initStart;
		LOG.e(TAG, "初始化用时：" + diff + "毫秒");

		// Makes the total startup time at least 100 ms. For example, 30 ms of work gives a 70 ms
		// delay, while 150 ms of work gives only 10 ms.
		diff = diff >= minStartupTime ? 10 : (minStartupTime - diff);
		LOG.e(TAG, "延时：" + diff + "毫秒");

		new Handler().postDelayed(() -> {
			// The screen was destroyed during the delay, so no next screen is opened.
			if (!Existence) {
				return;
			}
			if (example != null) {
				startEmulatorActivity(example);
			} else {
				startMainActivity();
			}
		}, diff);
	}


	/**
	 * Reads asset_name and display_name from the key=value lines of rom_config.ini. It copies that
	 * asset into the files directory once per example version. It returns the copy only on that
	 * launch and only if the copy exists; every other case returns null.
	 */
	private File initExampleFile() {
		if (isFromInternal) {
			return null;
		}

		InputStream in = null;
		BufferedReader reader = null;
		String assetName = null;
		String displayName = null;
		try {
			in = getAssets().open("rom_config.ini");
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				// 跳过空行和注释
				line = line.trim();
				// Blank lines and lines starting with '#' are skipped.
				if (line.isEmpty() || line.startsWith("#")) continue;

				// A line with more than one '=' splits into more than two parts and is ignored;
				// for example "asset_name=a=b" gives three parts.
				String[] parts = line.split("=");
				if (parts.length == 2) {
					String key = parts[0].trim();
					String value = parts[1].trim();

					if ("asset_name".equals(key)) {
						assetName = value;
					} else if ("display_name".equals(key)) {
						displayName = value;
					}
				}

				// Stops reading once both keys are found; later lines are never read.
				if (assetName != null && displayName != null) {
					break;
				}
			}
		} catch (Exception ignore) {
		} finally {
			// Any exception while reading is swallowed. Keys read before the failure are kept, and
			// the streams are closed either way.
			IOUtils.closeQuietly(reader, in);
		}

		if (assetName == null) {
			return null;
		}


		// With no usable display name, the asset name itself becomes the name of the copy.
		if (displayName == null || displayName.isEmpty()) {
			displayName = new FileNameBean(assetName).toString();
		}

		FileNameBean destEntity = new FileNameBean(displayName);
		// When the display name has no suffix, it takes the suffix from the asset name, so the
		// copy keeps the asset's file extension.
		if (!destEntity.hasSuffix()) {
			FileNameBean sourceEntity = new FileNameBean(assetName);
			String suffix = sourceEntity.getSuffix();
			destEntity.setSuffix(suffix);
		}

		File example = new File(getFilesDir(), destEntity.toString());
		String oldVersionName = SpUtils.getInstance().getString("example_file_version");
		String newVersionName = "1.6.0";
		// The version is stored before copying, so the copy runs once per example version; the
		// example is returned only on that launch, and only when the copy exists.
		boolean isFirstLaunch = !newVersionName.equals(oldVersionName);
		if (isFirstLaunch) {
			SpUtils.getInstance().setString("example_file_version", newVersionName);
			FileUtils.copyAssetFile(this, assetName, example);
		}

		// A failed copy leaves no file, so the main screen opens instead. The version is already
		// stored, so the copy is not tried again.
		if (isFirstLaunch && FileUtils.existsFile(example)) {
			return example;
		}

		return null;
	}



	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
		// The entry screen is finished so back navigation never returns to it.
		finish();
	}

	private void startEmulatorActivity(File file) {
		Intent intent = new Intent(this, EmulatorActivity.class);
		intent.setData(Uri.fromFile(file));
		startActivity(intent);
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
		finish();
	}


	private void statusBarTransparent() {
		Window window = getWindow();
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * 设置沉浸式全屏
	 */
	protected void setFullScreen() {
		// Hides the status bar and lets content draw under the system bars. It also sets the
		// navigation bar colour.
		Window window = getWindow();
		//设置全屏。。。FLAG_FULLSCREEN
		WindowManager.LayoutParams params = window.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(params);
		//让应用主题内容占用系统状态栏的空间,注意:等同于Activity全屏显示的方式
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		//设置虚拟导航栏颜色
		window.setNavigationBarColor(Color.parseColor("#F8F8F8"));
		//支持全屏显示
		//处理刘海
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The attributes are read again after the first setAttributes. On Android 9 and later,
			// content then extends into the short-edge display cutout.
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(lp);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Existence = false; //标志页面不存在
	}

	@Override
	public void onBackPressed() {
		// 屏蔽BACK
	}
}
