/*
 * Shows every animation and animation pack from Storage in a 3D cover flow, with the front item's
 * title, price and a single action button below it. Storage's sorted list is copied into items.
 * The cover flow reads that list through its listener, and whichever tile comes to the front
 * becomes currentItem, which drives the title and button. While resumed, the screen observes
 * Storage, the current User and each item, and refreshes the list, covers or button as they
 * change; onPause drops these observers. The action button buys, downloads or opens creation for
 * the current item.
 */
package net.valtanor.facemeanimations.catalog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fengji.android.CoverFlowOpenGL;
import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.TimeInterval;

import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.SourceSelect;
import net.valtanor.facemeanimations.menu.MainMenuActivity;
import net.valtanor.facemeanimations.model.Animation;
import net.valtanor.facemeanimations.model.AnimationsPack;
import net.valtanor.facemeanimations.model.ListItem;
import net.valtanor.facemeanimations.model.ListItemObserver;
import net.valtanor.facemeanimations.model.Storage;
import net.valtanor.facemeanimations.model.User;
import net.valtanor.facemeanimations.shop.FunShopActivity;
import net.valtanor.facemeanimations.shop.MoneyButton;

public class CatalogActivity extends BaseActivity implements Storage.StorageObserver, User.UserObserver, ListItemObserver {
    /**
     * A static handler on the main looper. Cover-flow callbacks post through it so that selection
     * and view changes run on the main thread, and it also schedules the delayed overlay hide and
     * the progress polling.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    private MoneyButton moneyButton;

    private TextView animationTitle;
    private TextView animationPrice;

    private View screenView;
    
    private Button backButton;
    private Button actionButton;

    private ViewGroup coverflowContainer;
    private CoverFlowOpenGL coverflow;

    /**
     * A private copy of Storage's list, replaced whole by setItems; cover-flow positions index
     * into it.
     */
    private List<ListItem> items;
    /**
     * Null until the first item is selected. A list refresh does not reset it, even if the new
     * list no longer holds that item.
     */
    private ListItem currentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_activity);

        animationTitle = (TextView) findViewById(R.id.animationTitle);
        animationPrice = (TextView) findViewById(R.id.animationPrice);
        screenView = findViewById(R.id.screenView);

        backButton = (Button) findViewById(R.id.backButton);
        moneyButton = (MoneyButton) findViewById(R.id.money_button);
        actionButton = (Button) findViewById(R.id.actionButton);

        // Loaded before the cover flow exists so the first item's title and button show at once;
        // setItems also registers for each item's updates.
        setItems(Storage.getInstance().getAllAnimationsAndPacksSorted());
        if (items.size() > 0)
            itemSelected(items.get(0));

        coverflowContainer = (ViewGroup) findViewById(R.id.coverflowContainer);

        coverflow = new CoverFlowOpenGL(this);
        coverflow.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener() {
            @Override
            public int getCount(CoverFlowOpenGL view) {
                return items.size();
            }

            @Override
            public Bitmap getImage(CoverFlowOpenGL view, int position) {
                // Positions are range-checked because items is replaced whole whenever Storage
                // reports new data; an out-of-range position yields no image.
                return (position >= 0 && position < items.size()) ? items.get(position).getThumb() : null;
            }

            @Override
            public void tileOnTop(CoverFlowOpenGL view, final int position) {
                // Posted rather than run here, so the title and button are updated on the main
                // thread; the range check is repeated because the list may have changed by then.
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position >= 0 && position < items.size()) {
                            ListItem item = items.get(position);
                            itemSelected(item);
                        }
                    }
                });
            }

            @Override
            public void topTileClicked(CoverFlowOpenGL view, final int position) {
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Previews currentItem, the last tile reported on top, rather than looking
                        // up the clicked position.
                        if (currentItem != null)
                            Preview.show(CatalogActivity.this, currentItem);
                    }
                });
            }

            @Override
            public void onViewReady() {
                mainLoopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screenView overlay is hidden half a second after the cover flow
                        // reports ready, uncovering it.
                        screenView.setVisibility(View.GONE);
                    }
                }, 500);
            }

            @Override
            public boolean shouldDrawBadge(int position) {
                return (position >= 0 && position < items.size()) ? items.get(position).isNew() : false;
            }
        });

        coverflowContainer.addView(coverflow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CatalogActivity.this.finish();
            }
        });

        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(CatalogActivity.this, FunShopActivity.class);
                CatalogActivity.this.startActivity(newActivity);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performActionOnCurrentItem();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MApplication.setCurrentActivity(null);
        // Mirrors onResume: the GL view is paused and the observers added on resume are removed,
        // so the screen gets no updates while in the background.
        coverflow.onPause();
        Storage.getInstance().removeObserver(this);
        User.getCurrentUser().removeObserver(this);
        stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MApplication.setCurrentActivity(this);
        coverflow.onResume();

        Storage.getInstance().addObserver(this);
        // Reloads the list at once, since Storage changes made while paused were not observed.
        dataUpdated();

        User user = User.getCurrentUser();

        user.addObserver(this);
        // Refresh thresholds are a minute for the balance and five minutes for the item list.
        // Below them, cached values are kept.
        if (user.timeSinceLastBalanceUpdate() > TimeInterval.MINUTE.duration) {
            user.updateBalance();
        }

        if (user.timeSinceLastItemsUpdate() > TimeInterval.FIVE_MINUTES.duration) {
            user.updateItemsList();
        }

        startListening();

        // Reselecting makes the title, price and button reflect purchases or downloads made while
        // paused; an empty list leaves them as they were.
        if (items.size() > 0) {
            if (currentItem == null)
                currentItem = items.get(0);
            itemSelected(currentItem);
        }

        // The result is ignored here; only the warning is wanted when storage is not mounted.
        checkSDCard();
    }

    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED; any other state
     * shows a warning box and returns false.
     */
    private boolean checkSDCard() {
        boolean res = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            res = true;
        else {
            MessageBox.show(R.string.error_no_external_storage_title,
                    R.string.error_no_external_storage_message, Icon.WARNING);
        }
        return res;
    }

    private void startListening() {
        if (items != null)
            for (ListItem item : items)
                item.addObserver(this);
    }

    private void stopListening() {
        // Does nothing while items is still null, before the first setItems.
        if (items != null)
            for (ListItem item : items)
                item.removeObserver(this);
    }

    private void itemSelected(ListItem item) {
        currentItem = item;

        refreshTitle();
        refreshActionButton();
    }

    private void refreshTitle() {
        if (currentItem != null) {
            animationTitle.setText(currentItem.getTitle());
            // A purchased item hides the price; otherwise the integer price is shown as text, e.g.
            // 30 as '30'.
            if (currentItem.isPurchased()) {
                animationPrice.setVisibility(View.GONE);
            } else {
                animationPrice.setVisibility(View.VISIBLE);
                animationPrice.setText(Integer.toString(currentItem.getPrice()));
            }
        } else {
            animationTitle.setText("");
            animationPrice.setVisibility(View.GONE);
        }
    }

    private void refreshActionButton() {
        if (currentItem == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
            
            // For an animation, the label follows its state in order: not purchased gives Buy;
            // purchased but neither downloaded nor downloading gives Download; downloading
            // disables the button and shows progress; downloaded gives Create. A pack shows Buy
            // until purchased, after which the button is hidden.
            if (currentItem instanceof Animation) {
                Animation animation = (Animation) currentItem;

                actionButton.setEnabled(true);
                
                if (!animation.isPurchased()) {
                    actionButton.setText(R.string.buy_btn);
                } else if (!animation.isDownloaded() && !animation.isDownloading()) {
                    actionButton.setText(R.string.download_btn);
                } else if (animation.isDownloading()) {
                    actionButton.setEnabled(false);
                    // Zero progress shows moving dots; any other value is printed with no decimals
                    // in a three-wide field, so 42.4 shows as ' 42%'.
                    if (animation.getDownloadProgress() == 0) {
                        // Step is wall-clock seconds mod 6, giving 0 to 5 dots: 3604 s since the
                        // epoch gives 3604 % 6 = 4, so '....'.
                        int step = (int) ((System.currentTimeMillis() / 1000) % 6);
                        StringBuilder ellipsis = new StringBuilder();
                        for (int i = 0; i < step; i++) {
                            ellipsis.append('.');
                        }
                        actionButton.setText(ellipsis.toString());
                    } else
                        actionButton.setText(String.format("%3.0f%%", animation.getDownloadProgress()));
                    // Polls every 500 ms. Reposting stops once the current item is no longer a
                    // downloading animation, or once the screen is closing.
                    mainLoopHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing())
                                refreshActionButton();
                        }
                    }, 500);
                } else {
                    actionButton.setText(R.string.create_btn);
                }

            } else if (currentItem instanceof AnimationsPack) {
                AnimationsPack pack = (AnimationsPack) currentItem;
                if (pack.isPurchased())
                    actionButton.setVisibility(View.GONE);
                else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.buy_btn);
                }
            }
        }
    }

    private void setItems(List<ListItem> newItems) {
        stopListening();
        // The copy keeps later changes to Storage's list from shifting what the cover flow
        // indexes; observers move from the old items to the new ones.
        items = new ArrayList<ListItem>(newItems);
        startListening();
    }

    @Override
    public void dataUpdated() {
        setItems(Storage.getInstance().getAllAnimationsAndPacksSorted());
        // Every cover is reloaded, because positions may now map to different items.
        coverflow.invalidateAll();
    }

    @Override
    public void balanceUpdated() {
        // ignore
    }

    @Override
    public void purchasedItemsUpdated() {
        // ignore
    }

    @Override
    public void authorizationChanged() {
        // ignore
    }

    @Override
    public void previewUpdated(ListItem item) {
        // indexOf matches by equals. An item no longer in the list gives -1 and no redraw; a match
        // reloads just that one cover.
        int index = items.indexOf(item);
        if (index != -1)
            coverflow.invalidateOne(index);
    }
    
    private void performActionOnCurrentItem() {
        // Nothing happens without mounted external storage. The choice mirrors the button label:
        // buy, then download, then create, and a pack goes to purchase.
        if (checkSDCard()) {
            if (currentItem instanceof Animation) {
                Animation animation = (Animation) currentItem;
                if (!animation.isPurchased()) {
                    purchase(animation);
                } else if (!animation.isDownloaded()) {
                    download(animation);
                } else {
                    create(animation);
                }
            } else if (currentItem instanceof AnimationsPack) {
                AnimationsPack pack = (AnimationsPack) currentItem;
                purchase(pack);
            }
        }
    }
    
    private void purchase(ListItem item) {
        // A failed purchase changes nothing on screen. On success, the title and button are
        // redrawn, so the price hides and the label moves past Buy.
        User.getCurrentUser().buyItem(item, new User.ItemPurchaseObserver() {
            @Override
            public void onPurchaseFailed() {
            }
            
            @Override
            public void onPurchaseComplete() {
                refreshTitle();
                refreshActionButton();
            }
        });
    }
    
    private void download(Animation animation) {
        // Starts the download only when notifyUserIfNoConnection returns false, then redraws the
        // button at once so it enters the disabled, polling progress state.
        if (!InternetConnection.notifyUserIfNoConnection()) {
            animation.downloadData();
            refreshActionButton();
        }
    }
    
    private void create(Animation animation) {
        Intent i = new Intent(this, SourceSelect.class);
        // The animation travels as an intent extra under SourceSelect's key, so Animation has to
        // be a type an Intent extra can hold.
        i.putExtra(SourceSelect.INTENT_PARAM_ANIMATION, animation);
        startActivity(i);
    }

    @Override
    public void finish() {
        // Every finish of this screen, the back button's included, first shows the main menu
        // through MainMenuActivity.show.
        MainMenuActivity.show(this);
        super.finish();
    }
}
