/*
 * Shows the sync help screen, whose web-step text contains a tappable link. The back button
 * behaves like the system back key. initWebStep formats the string resource with WEB_URL and
 * colours only that URL. Tapping the URL opens it through a chooser.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;

public class SyncHelpActivity extends BaseActivity {

	private static final String WEB_URL = "https://www.jianguoyun.com/d/mobile_asp";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_help);
		findViewById(R.id.btn_back).setOnClickListener((v) -> {
			onBackPressed();
		});
		initWebStep();
	}

	private void initWebStep() {
		TextView tv_web_step = findViewById(R.id.tv_web_step);
		// The resource must take WEB_URL as a format argument. The span below covers the first
		// place the URL appears in the formatted text.
		String text = getString(R.string.sync_account_help_web_step, WEB_URL);
		SpannableString ss = new SpannableString(text);
		int urlStartIndex = text.indexOf(WEB_URL);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				// Keeps the link colour but drops the underline that ClickableSpan draws by
				// default.
				ds.setColor(Color.parseColor("#1496D9"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(@NonNull View widget) {
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL));
				// Wrapping the intent in a chooser lets the user pick the app that opens the link.
				intent=Intent.createChooser(intent,"www.jianguoyun.com");
				startActivity(intent);
			}
		}, urlStartIndex, urlStartIndex + WEB_URL.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpan, and
		// the link would do nothing.
		tv_web_step.setMovementMethod(LinkMovementMethod.getInstance());
		tv_web_step.setText(ss);
	}

}
