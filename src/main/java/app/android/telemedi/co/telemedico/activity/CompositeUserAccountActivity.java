/*
 * Shows a three-page account screen (account, payments, packets) in a ViewFlipper, with a left
 * navigation drawer and a dot page indicator. onCreate places one fragment in each flipper
 * container and builds the drawer. Horizontal swipes, which reach onTouchEvent through the drawer
 * layout's touch listener, and drawer item taps both change the displayed page. onResume attaches
 * a layout listener that keeps the dots in step and, when the outgoing animation ends, shows the
 * newly visible fragment's guide; onPause detaches it. Clicks reported by fragments go to the
 * fragment whose container id matches the visible flipper child.
 */
package app.android.telemedi.co.telemedico.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseCompositeAccountActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.activity.fragment.AccountMainFragment;
import app.android.telemedi.co.telemedico.activity.fragment.PacketFragment;
import app.android.telemedi.co.telemedico.activity.fragment.PaymentFragment;
import app.android.telemedi.co.telemedico.activity.fragment.utils.PageIndicator;
import app.android.telemedi.co.telemedico.activity.fragment.utils.TiteledImageArrayAdapter;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import io.sff.activity.WebActivity;

import java.util.ArrayList;

public class CompositeUserAccountActivity extends BaseCompositeAccountActivity implements GenericClickInterface {

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView labelName;
    private String[] menuItems;
    private ViewFlipper viewFlipper;
    private float lastX;
    private PageIndicator pageIndicator;
    /**
     * Created anew in each onResume and removed in onPause, so only the current instance stays
     * attached to the flipper.
     */
    View.OnLayoutChangeListener pageChangeListener;
    /**
     * Each field holds the instance placed in the container with the matching tab id, which lets
     * onFragmentClick and showGuide call into it directly.
     */
    private BaseFragment accountFragment = null;
    private BaseFragment paymentsFragment = null;
    private BaseFragment packetFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "CompositeUserAccountActivity";
        analyticsDescrition = "User account view";
        setContentView(R.layout.activity_composite_user_account);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        labelName = (TextView) findViewById(R.id.textName);
        pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);

        accountFragment = new AccountMainFragment();
        paymentsFragment = new PaymentFragment();
        packetFragment = new PacketFragment();

        // The container ids are also the ids of the flipper's children, which is how
        // onFragmentClick and the animation listener map the visible page back to its fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.tabAccount, accountFragment)
                .replace(R.id.tabPayments, paymentsFragment)
                .replace(R.id.tabPackets, packetFragment)
                .commit();
        // Runs the commit at once so all three fragments are attached before onResume and any
        // click or guide call reaches them.
        getSupportFragmentManager().executePendingTransactions();

        // Icons pair with menu_item_array entries by position in the adapter, so both lists must
        // stay in the same order.
        ArrayList<Integer> iconsList = new ArrayList<Integer>();
        iconsList.add(R.drawable.home_360);
        iconsList.add(R.drawable.promo_360);
        iconsList.add(R.drawable.gift_360);
        iconsList.add(R.drawable.heart_menu_360);
        final Integer iconsArray[] = iconsList.toArray(new Integer[iconsList.size()]);
        menuItems = getResources().getStringArray(R.array.menu_item_array);

        drawerList.setAdapter(new TiteledImageArrayAdapter(this, R.layout.listview_element_menu_item, R.id.imageIcon, R.id.textName, iconsArray, menuItems));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Forwards touches to onTouchEvent only while the drawer is fully hidden, so dragging the
        // drawer never flips pages; returning false leaves the event to DrawerLayout's own
        // handling.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // isDrawerVisible also covers a drawer that is partly dragged out or still
                // animating, which isDrawerOpen alone would miss.
                if (!drawerLayout.isDrawerOpen(drawerList) && !drawerLayout.isDrawerVisible(drawerList)) {
                    onTouchEvent(event);
                }
                return false;
            }
        });
        // Registered as the drawer listener so that opening or closing the drawer refreshes the
        // options menu.
        drawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, R.drawable.logo_telemedi_360, R.string.ok, R.string.cancel);
        drawerLayout.setDrawerListener(drawerToggle);
        UserObject user = User.i().getObject();
        // A null name shows as an empty label.
        labelName.setText(user.name != null? user.name : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopWaiting();
        // Dot count follows the number of flipper children, and the active dot follows the page
        // kept across a pause.
        pageIndicator.setTotalNoOfDots(viewFlipper.getChildCount());
        pageIndicator.setDotSpacing(10);
        pageIndicator.setActiveDot(viewFlipper.getDisplayedChild());

        // The flipper lays out again after each page change, so this runs once per change and
        // hooks the out-animation set by the swipe or drawer code.
        pageChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("onLayoutChange", "has changed to: " + viewFlipper.getDisplayedChild());
                pageIndicator.setActiveDot(viewFlipper.getDisplayedChild());
                Animation anim = viewFlipper.getOutAnimation();
                if (anim != null) {

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {

                                // Finds the fragment hosted in the now-visible container; the
                                // account fragment is skipped because its guide is chained from
                                // the activity's own guide in showGuide.
                                Fragment f = getSupportFragmentManager().findFragmentById(viewFlipper.getCurrentView().getId());
                                if (f != null) {
                                    if (f instanceof BaseFragment && f != accountFragment) ((BaseFragment) f).showGuide();
                                }
                                // Detaches itself so this Animation object does not fire the guide
                                // again at a later end.
                                viewFlipper.getOutAnimation().setAnimationListener(null);
                            } catch (Exception e) {
                                Log.d(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        };

        viewFlipper.addOnLayoutChangeListener(pageChangeListener);

        showGuide();
    }

    /**
     * Highlights the settings button; when that showcase is hidden, the account fragment's guide
     * follows. Because onResume calls this, it runs on every resume.
     */
    public void showGuide() {
        Resources res = getResources();

        new ShowcaseViews.Builder(this)
                .setStyle(R.style.CustomShowcaseTheme)
                .addView(new ShowcaseViews.ViewProperties(
                        R.id.buttonSettings,
                        res.getString(R.string.guide_settings_button_title),
                        res.getString(R.string.guide_settings_button_description)))
                .setDisableGuidedView()
                .setListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        accountFragment.showGuide();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume; without it, every resume would stack another listener on
        // the flipper.
        viewFlipper.removeOnLayoutChangeListener(pageChangeListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swipe is the x difference between ACTION_DOWN and ACTION_UP, with no minimum distance. For
     * example, down at 300 and up at 100 gives lastX > currentX, so the next page slides in from
     * the right. Equal x values flip nothing.
     */
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentX = touchevent.getX();
                if (lastX < currentX) {
                    // The first page has no previous page. break leaves the whole switch, so there
                    // is no wrap-around.
                    if (viewFlipper.getDisplayedChild() == 0)
                        break;
                    viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
                    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
                    viewFlipper.showPrevious();
                }
                if (lastX > currentX) {
                    // The last page likewise has no next page.
                    if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) break;
                    viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
                    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
                    viewFlipper.showNext();
                }
                break;
            }
            default:
                break;
        }
        // The default handling still runs after any flip.
        return super.onTouchEvent(touchevent);
    }

    /**
     * Opens the drawer from the start edge, the side where drawerList sits.
     */
    public void onMenu(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onFragmentClick(View v) {
        // find fragment which is being displayed and delegate onClick action to selected fragment so he can handle them internally
        switch (viewFlipper.getCurrentView().getId()) {
            // An id that matches no case is ignored, so the click goes nowhere.
            case R.id.tabAccount: accountFragment.onFragmentClick(v); break;
            case R.id.tabPayments: paymentsFragment.onFragmentClick(v); break;
            case R.id.tabPackets: packetFragment.onFragmentClick(v); break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if(drawerLayout.isDrawerOpen(drawerList)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Activity activity = CompositeUserAccountActivity.this;
            int currentPage = viewFlipper.getDisplayedChild();
            // Menu positions map directly to flipper pages, except the last item, which opens the
            // FAQ URL in WebActivity instead of flipping. No activity starts if the API returns no
            // "data" URL. The FAQ item also opens from the language page, which shares its index.
            if (currentPage != position || position == menuItems.length - 1) {
                if (position == menuItems.length - 1) {
                    String url = API.i().getFaq().getJsonObject().optString("data", null);
                    if (url != null) {
                        Intent launchIntent = new Intent(CompositeUserAccountActivity.this, WebActivity.class);
                        launchIntent.putExtra(WebActivity.EXTRA_TEXT, url);
                        startActivity(launchIntent);
                    }
                } else {
                    // Slide direction follows the jump: from page 2 to item 0, the new page comes
                    // in from the left. Here position never equals currentPage, so one of the two
                    // branches always applies.
                    if (currentPage > position) {
                        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_left);
                        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_right);
                    }else if (currentPage < position) {
                        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_right);
                        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_left);
                    }
                    // The page change triggers the layout listener, which updates the dots and
                    // shows that page's guide.
                    viewFlipper.setDisplayedChild(position);
                }
            }
            // The drawer closes after every tap, including a tap on the page already shown.
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Invalidating the options menu on each open and close makes onPrepareOptionsMenu run again,
     * which here defers to the default.
     */
    private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

        public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
        }
    }
}
