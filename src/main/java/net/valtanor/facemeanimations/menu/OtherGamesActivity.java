/*
 * A screen that shows another game as a tappable image and a back button that closes the screen. A
 * tap on the image opens the game's store page through an ACTION_VIEW intent. The image darkens
 * while pressed through a color filter set in its touch listener. The activity registers itself
 * with MApplication while resumed and clears that in onPause.
 */
package net.valtanor.facemeanimations.menu;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class OtherGamesActivity extends BaseActivity {
	private static final String FIRST_GAME_URL = "https://play.google.com/store/apps/details?id=com.example.sampleapp";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_games_dialog);
		ImageView game1 = (ImageView)findViewById(R.id.other_game1);
		Button backButton = (Button)findViewById(R.id.back_btn);
		
		game1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event other than ACTION_UP and ACTION_CANCEL, including moves, tints the image
				// with semi-transparent black over its drawn pixels only. Those two clear the tint.
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView)v).setColorFilter(null);
				} else {
					((ImageView)v).setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
				}
				// Forces a redraw so the filter change shows at once.
				v.invalidate();
				// Returning false leaves the event unconsumed, so the view's own handling still
				// delivers the click below.
				return false;
			}			
		});
		game1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Any installed app that handles the URL, such as the store or a browser, opens
				// it.
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(FIRST_GAME_URL));
				startActivity(i);
			}			
		});
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}			
		});		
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
