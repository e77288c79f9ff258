/*
 * The main menu, where each button handler opens one screen: the catalog, the gallery, options,
 * help or about text, a Facebook page or Tapjoy offers. On every resume it shows a Tapjoy featured
 * app if one is available. Unless the interstitial has already run in this process, it also
 * schedules showIntrestitial half a second later. onPause cancels that schedule, so the
 * interstitial only runs if the menu stays in front for the whole delay.
 */
package net.valtanor.facemeanimations.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppManager;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.catalog.CatalogActivity;
import net.valtanor.facemeanimations.gallery.GalleryActivity;
import net.valtanor.facemeanimations.options.OptionsMenu;

public class MainMenuActivity extends BaseActivity {
	
	/**
	 * CLEAR_TOP with SINGLE_TOP closes any activities above an existing menu in the task and hands
	 * the intent to that instance instead of creating a new one.
	 */
	public static void show(Activity context){
        Intent i = new Intent(context, MainMenuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
	}
	
    /**
     * Static, so it lasts across menu instances for the life of the process. It is set only when
     * the runnable actually runs, so a menu paused before 500 ms tries again on its next resume.
     */
    private static boolean shownIntrestitial = false;
    
	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);
		
		if(TapjoyFeaturedAppManager.getInstance().canShowFeaturedApp()){
        	TapjoyFeaturedAppManager.getInstance().showFeaturedApp(this);
		}
		if(!shownIntrestitial){
			// Removing first keeps repeated resumes from queuing the runnable twice.
			mainThreadHandler.removeCallbacks(showDelayed);
			mainThreadHandler.postDelayed(showDelayed, 500);
		}
	}
    
    private Runnable showDelayed = new Runnable(){
		@Override
		public void run() {
			shownIntrestitial = true;
			showIntrestitial();
		}    	
    };

	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
		mainThreadHandler.removeCallbacks(showDelayed);
	}
	
	public void onStartClicked(View v){
        Intent i = new Intent(this, CatalogActivity.class);
        startActivity(i);	
	}	

	public void onGalleryClicked(View v){
        Intent i = new Intent(this, GalleryActivity.class);
        startActivity(i);	
	}	
    
	public void onOptionsClicked(View v){
        Intent i = new Intent(this, OptionsMenu.class);
        startActivity(i);	
	}
	
    public void onHelpClicked(View v){
        Intent i = new Intent(this, AboutActivity.class);
        // Help reuses AboutActivity with the help strings. The extra-games flag is not set, so
        // that button stays hidden.
        i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_TITLE_RES, R.string.help_title);
        i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_RES, R.string.help_text);
        startActivity(i);
    }
    
    public void onAboutClicked(View v){
        Intent i = new Intent(this, AboutActivity.class);
        i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_TITLE_RES, R.string.about_title);
        i.putExtra(AboutActivity.INTENT_PARAM_CONTENT_RES, R.string.about_text);
        // Only the about screen shows the other-games button.
        i.putExtra(AboutActivity.INTENT_PARAM_SHOW_EXTRA_GAMES, true);
        startActivity(i);
    }
    
    /**
     * Opens the app's Facebook page.
     */
    public void onFacebookClicked(View v){
        String url = "https://www.facebook.com/SamplePage";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }
    
    public void onTapjoyClicked(View v){
    	// Tapjoy shows its offer list over this activity.
    	TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
    }
}
