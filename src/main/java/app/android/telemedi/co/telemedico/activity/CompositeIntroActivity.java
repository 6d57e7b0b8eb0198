/*
 * Runs a three-page intro in a ViewFlipper, where horizontal swipes or a next button move between
 * pages and a dot indicator follows the page on screen. onCreate builds the three IntroFragment
 * instances, and onPostCreate puts them into the tabIntro1 to tabIntro3 containers. Because
 * fragments are looked up by the flipper's displayed child index, list position and flipper child
 * position must stay in step. Moving forward from the last page does not wrap; it calls
 * onAccept(null) on that page's fragment. The layout listener that moves the indicator is added in
 * onResume and removed in onPause, so those two calls must stay paired.
 */
package app.android.telemedi.co.telemedico.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.activity.fragment.IntroFragment;
import app.android.telemedi.co.telemedico.activity.fragment.utils.PageIndicator;

import java.util.LinkedList;
import java.util.List;

public class CompositeIntroActivity extends BaseActionBarActivity implements GenericClickInterface {

    private ViewFlipper viewFlipper;
    private PageIndicator pageIndicator;
    /**
     * Index i is the fragment of flipper child i; every lookup uses getDisplayedChild() as the
     * index.
     */
    private List<IntroFragment> introFragments = null;
    /**
     * X position of the last ACTION_DOWN, compared on ACTION_UP to tell the swipe direction.
     */
    private float lastX;
    /**
     * Kept in a field so onPause removes the same listener instance that onResume added.
     */
    private View.OnLayoutChangeListener pageChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsDescrition = "Application intro view";
        LOGTAG = getClass().getName();
        setContentView(R.layout.activity_composite_intro);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);

        constructIntroFragments();

        View view = findViewById(R.id.mainLayout);
        // Touches on the main layout are forwarded here so swipes are seen. Returning false leaves
        // the touch unconsumed, so the layout's own handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchEvent(event);
                return false;
            }
        });
    }

    private void constructIntroFragments() {

        introFragments = new LinkedList<>();
        introFragments.add(IntroFragment.newInstance(R.layout.fragment_intro_first));
        introFragments.add(IntroFragment.newInstance(R.layout.fragment_intro_second));
        introFragments.add(IntroFragment.newInstance(R.layout.fragment_intro_third));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (introFragments == null) {
            constructIntroFragments();
        }

        // The fragments go into three fixed containers in list order. executePendingTransactions
        // runs the commit at once, so their views exist before onResume.
        getSupportFragmentManager().beginTransaction().replace(R.id.tabIntro1, introFragments.get(0)).replace(R.id.tabIntro2,
                introFragments.get(1)).replace(R.id.tabIntro3, introFragments.get(2)).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initFragments();

        if (introFragments == null) {
            constructIntroFragments();
        }

        pageIndicator.setTotalNoOfDots(introFragments.size());
        pageIndicator.setDotSpacing(10);
        // Brings the indicator in line with the page the flipper already shows, for example after
        // returning to this screen.
        pageIndicator.setActiveDot(viewFlipper.getDisplayedChild());

        // The indicator is refreshed on the flipper's layout passes, and this is how showNext and
        // showPrevious reach the dots.
        pageChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                Log.d("onLayoutChange", "has changed to: " + viewFlipper.getDisplayedChild());
                pageIndicator.setActiveDot(viewFlipper.getDisplayedChild());
            }
        };
        viewFlipper.addOnLayoutChangeListener(pageChangeListener);
    }

    private void initFragments() {
        if (introFragments == null) {
            constructIntroFragments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewFlipper.removeOnLayoutChangeListener(pageChangeListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            lastX = touchevent.getX();
            break;
        }
        case MotionEvent.ACTION_UP: {
            float currentX = touchevent.getX();
            // Finger moved right, so go back one page. On page 0 nothing happens and there is no
            // wrap.
            if (lastX < currentX) {
                if (viewFlipper.getDisplayedChild() == 0) {
                    break;
                }
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
                viewFlipper.showPrevious();
            }
            // Example: down at x=300 and up at x=100 gives 300 > 100, a forward swipe. Equal X
            // values, as in a plain tap, match neither branch.
            if (lastX > currentX) {
                // On the last page a forward swipe accepts the intro through the fragment instead
                // of flipping.
                if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
                    introFragments.get(viewFlipper.getDisplayedChild()).onAccept(null);
                    break;
                }
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
                viewFlipper.showNext();
            }
            break;
        }
        }
        // The swipe handling above does not consume the event; it still goes to the default
        // handler.
        return super.onTouchEvent(touchevent);
    }

    @Override
    public void onFragmentClick(View view) {
        if (introFragments == null) {
            constructIntroFragments();
        }
        // Only the fragment of the page the flipper shows gets the click.
        introFragments.get(viewFlipper.getDisplayedChild()).onFragmentClick(view);
    }

    /**
     * Behaves like a forward swipe: it flips to the next page, or accepts on the last page.
     */
    public void onButtonNext(View view) {
        if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
            introFragments.get(viewFlipper.getDisplayedChild()).onAccept(null);
        }
        else {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.showNext();
        }
    }
}
