// Replacement for recyclerview-animators' SlideInRightAnimationAdapter (the served versions lack
// setFirstOnly/setInterpolator): wraps an adapter and slides its items in from the right as they bind.
package jp.wasabeef.recyclerview.animators.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class SlideInRightAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	private int duration = 300;
	private Interpolator interpolator = new LinearInterpolator();
	private boolean isFirstOnly = true;
	private int lastAnimatedPosition = -1;

	@SuppressWarnings("unchecked")
	public SlideInRightAnimationAdapter(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setFirstOnly(boolean firstOnly) {
		this.isFirstOnly = firstOnly;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return adapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		adapter.onBindViewHolder(holder, position);
		View view = holder.itemView;
		if (!isFirstOnly || position > lastAnimatedPosition) {
			View parent = (View) view.getParent();
			// The item starts off-screen by the parent's width when it has a parent, unlike the
			// library, which always slides it in from the root view's width.
			view.setTranslationX(parent != null ? parent.getWidth() : view.getRootView().getWidth());
			view.animate().translationX(0).setDuration(duration).setInterpolator(interpolator).start();
			lastAnimatedPosition = position;
		} else {
			view.animate().cancel();
			view.setTranslationX(0);
		}
	}

	@Override
	public int getItemCount() {
		return adapter.getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.registerAdapterDataObserver(observer);
		adapter.registerAdapterDataObserver(observer);
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.unregisterAdapterDataObserver(observer);
		adapter.unregisterAdapterDataObserver(observer);
	}
}
