/*
 * A text screen whose title and HTML body come from string resource IDs passed as intent extras.
 * onCreate throws IllegalArgumentException if either ID is missing. The body string is put into an
 * HTML template read from assets and loaded into a transparent WebView. A back button closes the
 * screen, and an optional boolean extra shows a button that opens OtherGamesActivity.
 */
package net.valtanor.facemeanimations.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenberel.utils.InputStreamUtils;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class AboutActivity extends BaseActivity {
	public static final String INTENT_PARAM_CONTENT_RES = "content_res";
	public static final String INTENT_PARAM_CONTENT_TITLE_RES = "title_res";
	/**
	 * Boolean extra. When it is absent it reads as false and the button stays hidden.
	 */
	public static final String INTENT_PARAM_SHOW_EXTRA_GAMES = "extra_games";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);		
		
		if(!getIntent().hasExtra(INTENT_PARAM_CONTENT_TITLE_RES)){
			throw new IllegalArgumentException("You must supply INTENT_PARAM_CONTENT_TITLE_RES value");
		}
		
		if(!getIntent().hasExtra(INTENT_PARAM_CONTENT_RES)){
			throw new IllegalArgumentException("You must supply INTENT_PARAM_CONTENT_RES value");
		}
		
		TextView helpTitle = (TextView) findViewById(R.id.helpTitle);
		// The default 0 is never used, because the extra's presence was checked above.
		helpTitle.setText(getIntent().getIntExtra(INTENT_PARAM_CONTENT_TITLE_RES, 0));
		
		WebView webView = (WebView) findViewById(R.id.about_text_view);
		try {
			String html = InputStreamUtils.toString(getAssets().open("html_template.html"));
			// replaceFirst takes a regex, so the question marks are escaped to match the literal
			// placeholder "?TEXT?". Only its first occurrence is replaced.
			html = html.replaceFirst("\\?TEXT\\?", getString(getIntent().getIntExtra(INTENT_PARAM_CONTENT_RES, 0)));
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} catch(Exception ex){
			// Any failure reading the template is rethrown unchecked, so creating the activity
			// fails.
			throw new RuntimeException(ex);
		}
		// Transparent so the dialog layout's background shows through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);

		Button backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		
		Button otherGamesButton = (Button) findViewById(R.id.others_games_btn);
		if(getIntent().getBooleanExtra(INTENT_PARAM_SHOW_EXTRA_GAMES, false)){
			otherGamesButton.setVisibility(View.VISIBLE);
			otherGamesButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(AboutActivity.this, OtherGamesActivity.class);
					startActivity(i);
				}			
			});
		} else {
			// GONE also frees the button's layout space, unlike INVISIBLE.
			otherGamesButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);
	}
}
