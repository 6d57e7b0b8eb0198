/*
 * Runs a queue of showcase overlays over an activity's content, one target view at a time. The
 * queue is filled through Builder, whose show() builds the object and starts at once, or through
 * the deprecated constructors plus addView and a manual show(). This object listens to each
 * overlay. When one hides, the head of the queue is removed and the next overlay is built. Once
 * the queue is empty, the content root's enabled state and alpha are restored and the external
 * listener receives onShowcaseViewHide(null).
 */
package app.android.telemedi.co.telemedico.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.android.telemedi.co.telemedico.api.Guard;

import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a sequence of showcase views, one after another.
 */

public class ShowcaseViews implements
        OnShowcaseEventListener {

    /**
     * Filled in show() before dimming and written back when the queue empties. It only matters
     * when guidedViewAlpha is non-null.
     */
    private float viewOriginalAlpha;

    /**
     * id is a view resource id, used both as the overlay target and as the single-shot key.
     */
    public static class ViewProperties {
    	protected final int id;
    	protected final String title;
    	protected final String message;
    	
    	public ViewProperties(int id, String title, String message) {
			super();
			this.id = id;
			this.title = title;
			this.message = message;
		}
    }
    
    /**
     * Adds itemType. As a non-static inner class, it can only be created through an existing
     * ShowcaseViews instance.
     */
    public class ItemViewProperties extends ViewProperties {
    	
    	public static final int ID_TITLE = 0;
    	public static final int ID_SPINNER = 0;
    	protected final int itemType;
    	
    	public ItemViewProperties(int id, String title, String message, int itemType) {
			super(id, title, message);
			this.itemType = itemType;
		}
    }

    ShowcaseView showcaseView = null;
	private final Activity activity;
    private final int showcaseStyleResId;
	private final OnShowcaseEventListener listener;
	/**
	 * Consumed from index 0, so it shrinks as guides finish. On the Builder path, it is the
	 * Builder's own list object.
	 */
	private final List<ViewProperties> views;
	private boolean disableGuidedView;
	private ViewGroup topViewGroup;
	/**
	 * A null value means the content is not dimmed.
	 */
	private Float guidedViewAlpha;

	/**
	 * @deprecated use {@link Builder#Builder(Activity)}
	 */
	@Deprecated
	public ShowcaseViews(Activity activity, int showcaseStyleResId) {
		this(activity, showcaseStyleResId, null, false);
	}
	
	/**
	 * @deprecated use {@link Builder#Builder(Activity)}
	 */
	@Deprecated
	public ShowcaseViews(Activity activity, int showcaseStyleResId, OnShowcaseEventListener listener, boolean disableGuidedView) {
		this.activity = activity;
		this.showcaseStyleResId = showcaseStyleResId;
		this.listener = listener;
		this.disableGuidedView = disableGuidedView;
		views = new ArrayList<ViewProperties>();
		// The android.R.id.content root is the view that gets disabled and dimmed during the
		// sequence.
		topViewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

    private ShowcaseViews(Builder builder) {
        this.activity = builder.activity;
        this.views = builder.views;
        this.showcaseStyleResId = builder.showcaseStyleResId;
        this.listener = builder.listener;
        this.disableGuidedView = builder.disableGuidedView;
        this.guidedViewAlpha = builder.guidedViewAlpha;
        topViewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // On the Builder path the sequence starts inside the constructor; the deprecated
        // constructors need an explicit show().
        show();
    }

	/**
	 * @deprecated use {@link #addView(app.android.telemedi.co.telemedico.util.ShowcaseViews.ViewProperties)}, {@link ItemViewProperties}
	 */
	@Deprecated
	public void addView(ItemViewProperties properties) {
		views.add(properties);
	}
	
	/**
	 * @deprecated use {@link Builder#addView(app.android.telemedi.co.telemedico.util.ShowcaseViews.ViewProperties)}
	 */
	@Deprecated
	public void addView(ViewProperties properties) {
		views.add(properties);
	}

	/**
	 * @deprecated use {@link Builder#setDisableGuidedView()}
	 */
	@Deprecated
	public void setDisableGuidedView() {
		this.disableGuidedView = true;
	}

	/**
	 * Recurses through nested groups, so every descendant view and each group itself gets the same
	 * enabled state.
	 */
	private static void setFlags(ViewGroup layout, boolean flag) {
		layout.setEnabled(flag);

		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				setFlags((ViewGroup) child, flag);
			} else {
				child.setEnabled(flag);
			}
		}
	}

	/**
	 * Checks if the last guide was shown.
	 *
	 * @return true if guide shown
     */
	private boolean didShowLastGuide() {
		// Only the last view's single-shot flag is checked. Once the final guide has been shown,
		// the whole sequence is skipped. show() calls this only for a non-empty view list.
		ViewProperties viewProperties = views.get(views.size() - 1);
		int shotId = viewProperties.id;

		// Reads the key "hasShot" plus the id, so id 42 gives "hasShot42"; a missing key counts as
		// not shown.
		SharedPreferences settings = activity.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE);

		return settings.getBoolean("hasShot" + shotId, false);
	}

	public void show() {
		// With an empty queue or the last guide already shown, nothing runs and the listener is
		// not called.
		if (!views.isEmpty() && !didShowLastGuide()) {
			if (disableGuidedView) {
				setFlags(topViewGroup, false);
			}
			if (guidedViewAlpha != null) {
				viewOriginalAlpha = topViewGroup.getAlpha();
				topViewGroup.setAlpha(guidedViewAlpha);
			}
			showNextGuide();
		}
	}
	
	private void showNextGuide(){
		// End of the sequence: enabled state and alpha are restored in reverse of show(), and the
		// listener gets null because no single overlay applies.
		if (views.isEmpty()){
			if (disableGuidedView) {
				setFlags(topViewGroup, true);
			}
			if (guidedViewAlpha != null) {
				topViewGroup.setAlpha(viewOriginalAlpha);
			}
			if (listener != null) {
				listener.onShowcaseViewHide(null);
			}
		} else {
			// The head is only peeked here. It is removed on hide, or below when the overlay does
			// not appear.
			final ViewProperties viewProperties = views.get(0);
			showcaseView = null;
			// Each overlay is single-shot on the same id that didShowLastGuide checks, and this
			// object receives its hide callback.
			showcaseView = new ShowcaseView.Builder(activity, true)
			    .setTarget(new ViewTarget(viewProperties.id, activity))
			    .setContentTitle(viewProperties.title)
			    .setContentText(viewProperties.message)
			    .setShowcaseEventListener(this)
			    .setStyle(showcaseStyleResId)
			    .singleShot(viewProperties.id)
			    .build();

			// An overlay that is not visible right after build is skipped at once. The recursion
			// goes one level deeper for each such entry.
			if (showcaseView.getVisibility() != View.VISIBLE){
				removeZero();
				showNextGuide();
			}
		}
	}
	
	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		// Dropping the finished head and then advancing is what moves the queue forward.
		removeZero();
		showNextGuide();
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {	
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}
	
	/**
	 * On an empty list, get(0) throws; the exception is logged and the list is left unchanged.
	 */
	private void removeZero(){
		try{
			ViewProperties vp = views.get(0);
			views.remove(vp);
		} catch (Exception e) {
			Log.d("ShowcaseViews", Guard.g(e.getLocalizedMessage()), e);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		showcaseView = null;
		super.finalize();
	}
    /**
     * Collects settings and views. show() hands them to the private constructor, which starts the
     * sequence immediately.
     */
    public static class Builder {
        private final Activity activity;
        private int showcaseStyleResId;
        private OnShowcaseEventListener listener;
        private boolean disableGuidedView;
        private Float guidedViewAlpha = null;
        private List<ViewProperties> views;

        public Builder(Activity activity){
            views = new ArrayList<>();
            this.activity = activity;
        }
        public Builder setStyle(int styleId){
            showcaseStyleResId = styleId;
            return this;
        }

        public Builder setListener(OnShowcaseEventListener listener){
            this.listener = listener;
            return this;
        }

        public Builder setDisableGuidedView(){
            disableGuidedView = true;
            return this;
        }

        /**
         * The alpha is applied to the content root for as long as the sequence runs.
         */
        public Builder setGuidedViewAlpha(float alpha){
            guidedViewAlpha = alpha;
            return this;
        }

        public Builder addView(ItemViewProperties properties){
            views.add(properties);
            return this;
        }

        public Builder addView(ViewProperties properties){
            views.add(properties);
            return this;
        }

        /**
         * When override is true, views added earlier are cleared first; when false, the new list
         * is appended.
         */
        public Builder addViews(List<ViewProperties> views, boolean override){
            if(override){
                this.views.clear();
            }
            this.views.addAll(views);
            return this;
        }

        public ShowcaseViews show(){
            return new ShowcaseViews(this);
        }
    }

    /**
     * Sets the alpha only when ApiUtils reports Honeycomb compatibility; otherwise the view is
     * left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void dimView(View view, float alpha) {
        if (new ApiUtils().isCompatWithHoneycomb()){
            view.setAlpha(alpha);
        }
    }
}
