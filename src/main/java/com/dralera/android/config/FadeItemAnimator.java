/*
 * Animates RecyclerView item updates by fading: removed items fade out, added items fade in from
 * alpha 0, moved items slide from an offset back to their laid-out place, and a change cross-fades
 * the old view out as it slides while the new view fades in. The animate* methods only record work
 * in pending lists and preset start translation or alpha. runPendingAnimations starts removals at
 * once, posts moves and changes after the remove duration and additions after all of those, while
 * queued batches and started holders keep isRunning() true. endAnimation and endAnimations jump
 * views to their end state and report them finished.
 */
package com.dralera.android.config;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView item animator that fades items in and out on additions, removals and changes.
 */
public final class FadeItemAnimator extends SimpleItemAnimator {
	/**
	 * Holders queued by the override methods below. Each list is emptied when runPendingAnimations()
	 * starts its batch, or by endAnimations() and endAnimation() if they end early.
	 */
	private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
	private ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
	private ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
	private ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();
	/**
	 * Batches taken from the pending lists whose runnable may still be waiting on a delay.
	 * isRunning() counts them, so the animator stays busy until each runnable empties and dequeues its batch.
	 */
	ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsQueue = new ArrayList<>();
	ArrayList<ArrayList<MoveInfo>> movesQueue = new ArrayList<>();
	ArrayList<ArrayList<ChangeInfo>> changesQueue = new ArrayList<>();
	/**
	 * Holders whose view animation has started and not yet finished; each listener or move
	 * fallback removes its holder, and endAnimations cancels the view animations of those still
	 * listed.
	 */
	ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
	ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();
	ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
	ArrayList<RecyclerView.ViewHolder> changeAnimations = new ArrayList<>();
	/**
	 * Set in runPendingAnimations() to the sum of the pending list sizes. For example, 2 removals, 1 move and 3
	 * additions give 6.
	 */
	int animationCount = 0;
	
	/**
	 * Empties the pending lists in the order remove, move, change, add. Removals start in this
	 * call; each other batch is copied into its queue and run either here or from a runnable
	 * posted on one of its views, delayed so moves and changes begin after removals and additions
	 * after those.
	 */
	@Override
	public final void runPendingAnimations() {
		boolean removalsPending = !pendingRemovals.isEmpty();
		boolean movesPending = !pendingMoves.isEmpty();
		boolean changesPending = !pendingChanges.isEmpty();
		boolean additionsPending = !pendingAdditions.isEmpty();
		
		if (!removalsPending && !movesPending && !additionsPending && !changesPending)
			return; // no any animations
		
		animationCount = pendingRemovals.size() + pendingMoves.size() + pendingChanges.size()
				+ pendingAdditions.size();
		
		// remove
		for (final RecyclerView.ViewHolder holder : pendingRemovals) {
			// Each removed view fades to alpha 0 over the remove duration.
			final ViewPropertyAnimatorCompat anim = ViewCompat.animate(holder.itemView);
			removeAnimations.add(holder);
			anim.setDuration(getRemoveDuration()).alpha(0.0F).setListener(new NoopAnimatorListener() {
				@Override
				public void onAnimationStart(View view) {}
				
				@Override
				public void onAnimationEnd(View view) {
					anim.setListener(null);
					// Alpha goes back to 1 once the fade ends, so the view is not left transparent
					// after it leaves the list.
					ViewCompat.setAlpha(view, 1.0F);
					dispatchAnimationFinished(holder);
					// The holder must leave removeAnimations before the idle check, or isRunning()
					// would still count it.
					removeAnimations.remove(holder);
					dispatchFinishedIfIdle();
					animationCount--;
				}
			}).start();
		}
		pendingRemovals.clear();
		
		// move
		if (movesPending) {
			// The batch is copied so pendingMoves can be cleared and refilled while this batch
			// waits. movesQueue keeps it visible to isRunning(), endAnimations() and
			// endAnimation() until mover runs.
			final ArrayList<MoveInfo> moves = new ArrayList<>();
			moves.addAll(pendingMoves);
			movesQueue.add(moves);
			pendingMoves.clear();
			Runnable mover = new Runnable() {
				@Override
				public void run() {
					for (final MoveInfo moveInfo : moves) {
						final RecyclerView.ViewHolder holder = moveInfo.holder;
						final int fromX = moveInfo.fromX;
						final int fromY = moveInfo.fromY;
						final int toX = moveInfo.toX;
						final int toY = moveInfo.toY;
						final View view = holder.itemView;
						final int deltaX = toX - fromX;
						final int deltaY = toY - fromY;
						// animateMove set the start translation to minus the distance, so
						// animating it to 0 slides the view from its old spot into place; axes
						// that did not move are left alone.
						if (deltaX != 0) {
							ViewCompat.animate(view).translationX(0.0F);
						}
						if (deltaY != 0) {
							ViewCompat.animate(view).translationY(0.0F);
						}
						// ViewCompat.animate hands back the view's animator, so the duration,
						// listener and start below also apply to the translations set just above.
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
						moveAnimations.add(holder);
						// finish the move once its duration has passed, unless its listener has already
						final Handler canceller = new Handler();
						canceller.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The listener may have finished the move already
								if (!moveAnimations.contains(holder)) {
									return;
								}
								view.setLayerType(View.LAYER_TYPE_NONE, null);
								anim.setListener(null);
								dispatchAnimationFinished(holder);
								moveAnimations.remove(holder);
								dispatchFinishedIfIdle();
								animationCount--;
								
							}
						}, getMoveDuration());
						anim.setDuration(getMoveDuration()).setListener(new NoopAnimatorListener() {
							@Override
							public void onAnimationStart(View view) {}
							
							@Override
							public void onAnimationEnd(View view) {
								anim.setListener(null);
								// Removing the fallback callback keeps the holder from being
								// finished a second time once its delay runs out.
								canceller.removeCallbacksAndMessages(null);
								dispatchAnimationFinished(holder);
								moveAnimations.remove(holder);
								dispatchFinishedIfIdle();
								animationCount--;
							}
							
							@Override
							public void onAnimationCancel(View view) {
								// A cancelled move clears the translation on the moved axes so the
								// view rests at its laid-out position.
								if (deltaX != 0) {
									ViewCompat.setTranslationX(view, 0.0F);
								}
								if (deltaY != 0) {
									ViewCompat.setTranslationY(view, 0.0F);
								}
							}
						}).start();
					}
					// Once every move has started, the batch is emptied and dropped from
					// movesQueue; from here moveAnimations alone keeps isRunning() true for these
					// holders.
					moves.clear();
					movesQueue.remove(moves);
				}
			};
			
			// With removals in flight, moves are posted with the remove duration, the same value the removal
			// animations were given, so they start once removals finish. moves is non-empty here
			// because movesPending was true.
			if (removalsPending) {
				View view = moves.get(0).holder.itemView;
				ViewCompat.postOnAnimationDelayed(view, mover, getRemoveDuration());
			} else {
				mover.run();
			}
		}
		
		// change
		if (changesPending) {
			final ArrayList<ChangeInfo> changes = new ArrayList<>();
			changes.addAll(pendingChanges);
			changesQueue.add(changes);
			pendingChanges.clear();
			Runnable changer = new Runnable() {
				@Override
				public void run() {
					for (final ChangeInfo change : changes) {
						RecyclerView.ViewHolder oldHolder = change.oldHolder;
						// Either holder may be null, so each side is animated only when its view
						// exists.
						final View oldView = oldHolder == null ? null : oldHolder.itemView;
						RecyclerView.ViewHolder newHolder = change.newHolder;
						final View newView = newHolder != null ? newHolder.itemView : null;
						if (oldView != null) {
							// The old view slides by the full change offset while it fades out;
							// for fromY 40 and toY 100 it moves 60 pixels down.
							final ViewPropertyAnimatorCompat anim = ViewCompat.animate(oldView).setDuration(getChangeDuration());
							changeAnimations.add(change.oldHolder);
							anim.translationX(change.toX - change.fromX);
							anim.translationY(change.toY - change.fromY);
							anim.alpha(0.0F).setListener(new NoopAnimatorListener() {
								@Override
								public void onAnimationStart(View view) {}
								
								@Override
								public void onAnimationEnd(View view) {
									anim.setListener(null);
									// Alpha and translation are reset after the fade, so the old
									// view is left at its place and opaque.
									ViewCompat.setAlpha(view, 1.0F);
									ViewCompat.setTranslationX(view, 0.0F);
									ViewCompat.setTranslationY(view, 0.0F);
									dispatchAnimationFinished(change.oldHolder);
									changeAnimations.remove(change.oldHolder);
									dispatchFinishedIfIdle();
								}
							}).start();
						}
						if (newView != null) {
							final ViewPropertyAnimatorCompat newViewAnim = ViewCompat.animate(newView);
							changeAnimations.add(change.newHolder);
							// The new view starts from the negative offset and alpha 0 that
							// animateChange gave it and animates back to no translation and full
							// alpha.
							newViewAnim.translationX(0.0F).translationY(0.0F).setDuration(getChangeDuration()).alpha(1.0F).setListener(new NoopAnimatorListener() {
								@Override
								public void onAnimationStart(View view) {}
								
								@Override
								public void onAnimationEnd(View view) {
									newViewAnim.setListener(null);
									ViewCompat.setAlpha(newView, 1.0F);
									ViewCompat.setTranslationX(newView, 0.0F);
									ViewCompat.setTranslationY(newView, 0.0F);
									dispatchAnimationFinished(change.newHolder);
									changeAnimations.remove(change.newHolder);
									dispatchFinishedIfIdle();
									animationCount--;
								}
							}).start();
						}
					}
					// As for moves, the emptied batch leaves changesQueue so only changeAnimations
					// still counts these holders.
					changes.clear();
					changesQueue.remove(changes);
				}
			};
			
			// Like moves, changes wait the remove duration when removals are pending.
			if (removalsPending) {
				RecyclerView.ViewHolder holder = changes.get(0).oldHolder;
				ViewCompat.postOnAnimationDelayed(holder.itemView, changer, getRemoveDuration());
			} else {
				changer.run();
			}
		}
		
		// add
		if (additionsPending) {
			final ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<>();
			additions.addAll(pendingAdditions);
			additionsQueue.add(additions);
			pendingAdditions.clear();
			Runnable adder = new Runnable() {
				@Override
				public void run() {
					for (final RecyclerView.ViewHolder holder : additions) {
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(holder.itemView);
						addAnimations.add(holder);
						// Added views start at alpha 0, set in animateAdd, and fade to 1.
						anim.alpha(1.0F).setDuration(getAddDuration()).setListener(new NoopAnimatorListener() {
							@Override
							public void onAnimationStart(View view) {}
							
							@Override
							public void onAnimationEnd(View view) {
								anim.setListener(null);
								dispatchAnimationFinished(holder);
								addAnimations.remove(holder);
								dispatchFinishedIfIdle();
							}
							
							@Override
							public void onAnimationCancel(View view) {
								// A cancelled fade-in jumps to full alpha so the view is not left
								// half visible.
								ViewCompat.setAlpha(view, 1.0F);
							}
						}).start();
					}
					additions.clear();
					additionsQueue.remove(additions);
				}
			};
			
			// Moves and changes start together after removals, so additions wait for removals plus
			// the longer of the two. With remove 120, move 250 and no changes, the delay is 120 + 250
			// = 370.
			if (removalsPending || movesPending || changesPending) {
				long removalDelay = removalsPending ? getRemoveDuration() : 0;
				long moveDelay = movesPending ? getMoveDuration() : 0;
				long changeDelay = changesPending ? getChangeDuration() : 0;
				long additionDelay = removalDelay + Math.max(moveDelay, changeDelay);
				View view = additions.get(0).itemView;
				ViewCompat.postOnAnimationDelayed(view, adder, additionDelay);
			} else {
				adder.run();
			}
		}
	}
	
	/**
	 * Ends any animation on the holder, then queues it; returning true asks RecyclerView for a
	 * later runPendingAnimations call.
	 */
	@Override
	public final boolean animateRemove(RecyclerView.ViewHolder item) {
		stopAnimation(item);
		pendingRemovals.add(item);
		return true;
	}
	
	/**
	 * Shifts the view back by the distance it moves so it still draws at its old spot until mover
	 * slides it to 0. For fromY 100 with translationY -20 already on the view, the start is 80;
	 * with toY 200, deltaY is 120 and translationY becomes -120, drawn at 80.
	 */
	@Override
	public final boolean animateMove(RecyclerView.ViewHolder item, int fromX, int fromY, int toX, int toY) {
		final View view = item.itemView;
		// Translation is read before stopAnimation, which resets it to 0 when the holder already
		// has a pending or queued move.
		fromX += ViewCompat.getTranslationX(item.itemView);
		fromY += ViewCompat.getTranslationY(item.itemView);
		stopAnimation(item);
		int deltaX = toX - fromX;
		int deltaY = toY - fromY;
		// With nothing to travel, the holder is reported finished now and false means no run is
		// needed for it.
		if (deltaX == 0 && deltaY == 0) {
			dispatchAnimationFinished(item);
			return false;
		}
		if (deltaX != 0) {
			ViewCompat.setTranslationX(view, -deltaX);
		}
		if (deltaY != 0) {
			ViewCompat.setTranslationY(view, -deltaY);
		}
		pendingMoves.add(new MoveInfo(item, fromX, fromY, toX, toY));
		return true;
	}
	
	/**
	 * A change on the same holder is run as a move. Otherwise the old view's translation and alpha
	 * are saved around stopAnimation and put back, so the fade starts from how it is drawn, while
	 * the new view waits at the reverse offset with alpha 0. For fromTop 40, toTop 100 and a saved
	 * translationY of 10, deltaY is 50 and the new view starts at translationY -50.
	 */
	@Override
	public final boolean animateChange(RecyclerView.ViewHolder item, RecyclerView.ViewHolder newItem,
			int fromLeft, int fromTop, int toLeft, int toTop) {
		if (item == newItem) {
			return animateMove(item, fromLeft, fromTop, toLeft, toTop);
		}
		float prevTranslationX = ViewCompat.getTranslationX(item.itemView);
		float prevTranslationY = ViewCompat.getTranslationY(item.itemView);
		float prevAlpha = ViewCompat.getAlpha(item.itemView);
		stopAnimation(item);
		int deltaX = (int)(toLeft - fromLeft - prevTranslationX);
		int deltaY = (int)(toTop - fromTop - prevTranslationY);
		// recover prev translation/alpha
		ViewCompat.setTranslationX(item.itemView, prevTranslationX);
		ViewCompat.setTranslationY(item.itemView, prevTranslationY);
		ViewCompat.setAlpha(item.itemView, prevAlpha);
		if (newItem != null) {
			// carry over translation values
			stopAnimation(newItem);
			ViewCompat.setTranslationX(newItem.itemView, -deltaX);
			ViewCompat.setTranslationY(newItem.itemView, -deltaY);
			ViewCompat.setAlpha(newItem.itemView, 0.0F);
		}
		pendingChanges.add(new ChangeInfo(item, newItem, fromLeft, fromTop, toLeft, toTop));
		return true;
	}
	
	/**
	 * A non-empty payload list lets RecyclerView keep the same holder for an update, which makes
	 * animateChange get item == newItem and run a move instead of a cross-fade; with no payloads
	 * the superclass decides.
	 */
	@Override
	public final boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder item, List<Object> payloads) {
		return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(item, payloads);
	}
	
	/**
	 * True while any holder is pending, waiting in a queued batch, or animating and not yet
	 * finished.
	 */
	@Override
	public final boolean isRunning() {
		return !pendingAdditions.isEmpty() || !pendingChanges.isEmpty() || !pendingMoves.isEmpty()
				|| !pendingRemovals.isEmpty() || !moveAnimations.isEmpty() || !removeAnimations.isEmpty()
				|| !addAnimations.isEmpty() || !changeAnimations.isEmpty() || !movesQueue.isEmpty()
				|| !additionsQueue.isEmpty() || !changesQueue.isEmpty();
	}
	
	@Override
	public final boolean animateAdd(RecyclerView.ViewHolder item) {
		stopAnimation(item);
		// The view stays invisible at alpha 0 until its batch fades it in; ending the animation
		// early restores alpha 1.
		ViewCompat.setAlpha(item.itemView, 0.0F);
		pendingAdditions.add(item);
		return true;
	}
	
	/**
	 * Jumps every animation to its end: pending moves, removals, additions and changes get final
	 * translation or alpha and are reported, then, if anything is still running, queued batches
	 * are emptied the same way, started view animations are cancelled and the whole set is
	 * reported finished.
	 */
	@Override
	public final void endAnimations() {
		for (int i = pendingMoves.size() - 1; i >= 0; i--) {
			MoveInfo moveInfo = pendingMoves.get(i);
			View view = moveInfo.holder.itemView;
			ViewCompat.setTranslationY(view, 0.0F);
			ViewCompat.setTranslationX(view, 0.0F);
			dispatchAnimationFinished(moveInfo.holder);
			pendingMoves.remove(i);
		}
		for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
			RecyclerView.ViewHolder item = pendingRemovals.get(i);
			dispatchAnimationFinished(item);
			pendingRemovals.remove(i);
		}
		for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
			RecyclerView.ViewHolder item = pendingAdditions.get(i);
			View view = item.itemView;
			ViewCompat.setAlpha(view, 1.0F);
			dispatchAnimationFinished(item);
			pendingAdditions.remove(i);
		}
		for (int i = pendingChanges.size() - 1; i >= 0; i--) {
			ChangeInfo change = pendingChanges.get(i);
			endChangeAnimation(change);
		}
		pendingChanges.clear();
		// When only pending items remained, the method returns here and the last
		// dispatchAnimationsFinished call is not reached.
		if (!isRunning()) {
			return;
		}
		for (int i = movesQueue.size() - 1; i >= 0; i--) {
			ArrayList<MoveInfo> moves = movesQueue.get(i);
			for (int j = moves.size() - 1; j >= 0; j--) {
				MoveInfo moveInfo = moves.get(j);
				View view = moveInfo.holder.itemView;
				ViewCompat.setTranslationY(view, 0.0F);
				ViewCompat.setTranslationX(view, 0.0F);
				dispatchAnimationFinished(moveInfo.holder);
				moves.remove(j);
				// A batch is dropped from movesQueue when its last item goes; its posted runnable
				// later finds the list empty, starts nothing, and its removal from movesQueue does
				// nothing.
				if (moves.isEmpty()) {
					movesQueue.remove(moves);
				}
			}
		}
		for (int i = additionsQueue.size() - 1; i >= 0; i--) {
			ArrayList<RecyclerView.ViewHolder> additions = additionsQueue.get(i);
			for (int j = additions.size() - 1; j >= 0; j--) {
				RecyclerView.ViewHolder item = additions.get(j);
				ViewCompat.setAlpha(item.itemView, 1.0F);
				dispatchAnimationFinished(item);
				additions.remove(j);
				if (additions.isEmpty()) {
					additionsQueue.remove(additions);
				}
			}
		}
		for (int i = changesQueue.size() - 1; i >= 0; i--) {
			ArrayList<ChangeInfo> changes = changesQueue.get(i);
			for (int j = changes.size() - 1; j >= 0; j--) {
				endChangeAnimation(changes.get(j));
				changes.remove(j);
				if (changes.isEmpty()) {
					changesQueue.remove(changes);
				}
			}
		}
		cancelAnimations(removeAnimations);
		cancelAnimations(moveAnimations);
		cancelAnimations(addAnimations);
		cancelAnimations(changeAnimations);
		dispatchAnimationsFinished();
	}
	
	/**
	 * Cancels each holder's view animation, walking from the end; it does not remove holders from
	 * the list.
	 */
	private void cancelAnimations(List<RecyclerView.ViewHolder> holders) {
		int count = holders.size();
		for (int i = count - 1; i >= 0; i--) {
			RecyclerView.ViewHolder item = holders.get(i);
			View view = item.itemView;
			ViewCompat.animate(view).cancel();
		}
	}
	
	/**
	 * dispatchAnimationsFinished() is called only once isRunning() is false, meaning nothing is pending, queued or running.
	 */
	final void dispatchFinishedIfIdle() {
		if (!isRunning()) {
			dispatchAnimationsFinished();
		}
	}
	
	/**
	 * clearChangeInfo nulls each holder it ends, so ending the same change again reports nothing.
	 */
	private void endChangeAnimation(ChangeInfo changeInfo) {
		if (changeInfo.oldHolder != null) {
			clearChangeInfo(changeInfo, changeInfo.oldHolder);
		}
		if (changeInfo.newHolder != null) {
			clearChangeInfo(changeInfo, changeInfo.newHolder);
		}
	}
	
	/**
	 * Checks newHolder first, then oldHolder; on a match it nulls that field, restores alpha 1 and
	 * zero translation, reports the holder and returns true. Returns false if item is neither.
	 */
	private boolean clearChangeInfo(ChangeInfo changeInfo, RecyclerView.ViewHolder item) {
		if (changeInfo.newHolder == item) {
			changeInfo.newHolder = null;
		} else if (changeInfo.oldHolder == item) {
			changeInfo.oldHolder = null;
		} else {
			return false;
		}
		ViewCompat.setAlpha(item.itemView, 1.0F);
		ViewCompat.setTranslationX(item.itemView, 0.0F);
		ViewCompat.setTranslationY(item.itemView, 0.0F);
		dispatchAnimationFinished(item);
		return true;
	}
	
	@Override
	public final void endAnimation(RecyclerView.ViewHolder item) {
		View view = item.itemView;
		ViewCompat.animate(view).cancel();
		for (int i = pendingMoves.size() - 1; i >= 0; i--) {
			MoveInfo moveInfo = pendingMoves.get(i);
			if (moveInfo.holder == item) {
				ViewCompat.setTranslationY(view, 0.0F);
				ViewCompat.setTranslationX(view, 0.0F);
				dispatchAnimationFinished(item);
				pendingMoves.remove(i);
			}
		}
		clearChangesFor(pendingChanges, item);
		if (pendingRemovals.remove(item)) {
			ViewCompat.setAlpha(view, 1.0F);
			dispatchAnimationFinished(item);
		}
		if (pendingAdditions.remove(item)) {
			ViewCompat.setAlpha(view, 1.0F);
			dispatchAnimationFinished(item);
		}
		for (int i = changesQueue.size() - 1; i >= 0; i--) {
			ArrayList<ChangeInfo> changes = changesQueue.get(i);
			clearChangesFor(changes, item);
			// Removing by index i is sound because the loop runs from the end.
			if (changes.isEmpty()) {
				changesQueue.remove(i);
			}
		}
		for (int i = movesQueue.size() - 1; i >= 0; i--) {
			ArrayList<MoveInfo> moves = movesQueue.get(i);
			for (int j = moves.size() - 1; j >= 0; j--) {
				MoveInfo moveInfo = moves.get(j);
				if (moveInfo.holder == item) {
					ViewCompat.setTranslationY(view, 0.0F);
					ViewCompat.setTranslationX(view, 0.0F);
					dispatchAnimationFinished(item);
					moves.remove(j);
					if (moves.isEmpty()) {
						movesQueue.remove(i);
					}
					// Scanning this batch stops at the first match for the holder.
					break;
				}
			}
		}
		for (int i = additionsQueue.size() - 1; i >= 0; i--) {
			ArrayList<RecyclerView.ViewHolder> additions = additionsQueue.get(i);
			if (additions.remove(item)) {
				ViewCompat.setAlpha(view, 1.0F);
				dispatchAnimationFinished(item);
				if (additions.isEmpty()) {
					additionsQueue.remove(i);
				}
			}
		}
		removeAnimations.remove(item);
		addAnimations.remove(item);
		changeAnimations.remove(item);
		moveAnimations.remove(item);
		dispatchFinishedIfIdle();
	}
	
	/**
	 * The view's animator gets the interpolator a new ValueAnimator has by default, so one set
	 * earlier is not carried into the next animation, and then every animation of the holder is
	 * ended.
	 */
	private void stopAnimation(RecyclerView.ViewHolder item) {
		item.itemView.animate().setInterpolator(new ValueAnimator().getInterpolator());
		endAnimation(item); // end all animations
	}
	

	/**
	 * Ends item in each change of the list and drops a change once both its holders are null; the
	 * loop runs backward so removals skip no entry.
	 */
	private void clearChangesFor(List<ChangeInfo> changes, RecyclerView.ViewHolder item) {
		for (int i = changes.size() - 1; i >= 0; i--) {
			ChangeInfo change = changes.get(i);
			if (clearChangeInfo(change, item)) {
				if (change.oldHolder == null && change.newHolder == null) {
					changes.remove(change);
				}
			}
		}
	}
	
	/**
	 * The holders of one update plus its start and end coordinates from animateChange; either
	 * holder may be null, and clearChangeInfo nulls each side as it is ended.
	 */
	static final class ChangeInfo {
		public RecyclerView.ViewHolder oldHolder;
		public RecyclerView.ViewHolder newHolder;
		public int fromX;
		public int fromY;
		public int toX;
		public int toY;
		
		private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
			this.oldHolder = oldHolder;
			this.newHolder = newHolder;
		}
		
		private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
			this(oldHolder, newHolder);
			this.fromX = fromX;
			this.fromY = fromY;
			this.toX = toX;
			this.toY = toY;
		}
		
		@Override
		public final String toString() {
			return "ChangeInfo{"
					+ "oldHolder=" + oldHolder
					+ ", newHolder=" + newHolder
					+ ", fromX=" + fromX
					+ ", fromY=" + fromY
					+ ", toX=" + toX
					+ ", toY=" + toY
					+ '}';
		}
	}
	
	/**
	 * fromX and fromY already include the translation the view had when animateMove was called.
	 */
	private static final class MoveInfo {
		public RecyclerView.ViewHolder holder;
		public int fromX;
		public int fromY;
		public int toX;
		public int toY;
		
		private MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
			this.holder = holder;
			this.fromX = fromX;
			this.fromY = fromY;
			this.toX = toX;
			this.toY = toY;
		}
	}
	
	/**
	 * Empty callbacks, so the listeners above override only the ones they use.
	 */
	static class NoopAnimatorListener implements ViewPropertyAnimatorListener {
		@Override
		public void onAnimationStart(View view) {
			
		}
		
		@Override
		public void onAnimationEnd(View view) {
			
		}
		
		@Override
		public void onAnimationCancel(View view) {
			
		}
	}
}
