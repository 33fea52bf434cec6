package com.dralera.android.config;

import android.os.Handler;
import android.support.v4.view.af;
import android.support.v4.view.aj;
import android.support.v4.view.y;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.bd;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView item animator that fades items in and out on additions, removals and changes.
 */
public final class FadeItemAnimator extends bd {
	/**
	 * Holders queued by the override methods below. Each list is emptied when a() starts its
	 * batch, or by d() and c() if they end early.
	 */
	private ArrayList<RecyclerView.w> pendingRemovals = new ArrayList<>();
	private ArrayList<RecyclerView.w> pendingAdditions = new ArrayList<>();
	private ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
	private ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();
	/**
	 * Batches taken from the pending lists whose runnable may still be waiting on a delay. b()
	 * counts them, so the animator stays busy until each runnable empties and dequeues its batch.
	 */
	ArrayList<ArrayList<RecyclerView.w>> additionsQueue = new ArrayList<>();
	ArrayList<ArrayList<MoveInfo>> movesQueue = new ArrayList<>();
	ArrayList<ArrayList<ChangeInfo>> changesQueue = new ArrayList<>();
	/**
	 * Holders whose animation has started. Each end callback removes its holder before calling
	 * dispatchFinishedIfIdle.
	 */
	ArrayList<RecyclerView.w> addAnimations = new ArrayList<>();
	ArrayList<RecyclerView.w> moveAnimations = new ArrayList<>();
	ArrayList<RecyclerView.w> removeAnimations = new ArrayList<>();
	ArrayList<RecyclerView.w> changeAnimations = new ArrayList<>();
	/**
	 * Set in a() to the sum of the pending list sizes. For example, 2 removals, 1 move and 3
	 * additions give 6.
	 */
	int animationCount = 0;
	
	@Override
	public final void a() { // runPendingAnimations
		// Captured before the lists are cleared, because the later steps use these flags to choose
		// their delays.
		boolean removalsPending = !pendingRemovals.isEmpty();
		boolean movesPending = !pendingMoves.isEmpty();
		boolean changesPending = !pendingChanges.isEmpty();
		boolean additionsPending = !pendingAdditions.isEmpty();
		
		if (!removalsPending && !movesPending && !additionsPending && !changesPending)
			return; // no any animations
		
		animationCount = pendingRemovals.size() + pendingMoves.size() + pendingChanges.size()
				+ pendingAdditions.size();
		
		// remove
		for (final RecyclerView.w holder : pendingRemovals) {
			final af anim = y.r(holder.a);
			removeAnimations.add(holder);
			anim.a(j).a(0.0F).a(new NoopAnimatorListener() {
				@Override
				public void a(View view) {}
				
				@Override
				public void b(View view) {
					anim.a((aj)null);
					y.c(view, 1.0F);
					e(holder);
					// The holder must leave removeAnimations before the idle check, or b() would
					// still count it.
					removeAnimations.remove(holder);
					dispatchFinishedIfIdle();
					animationCount--;
				}
			}).c();
		}
		pendingRemovals.clear();
		
		// move
		if (movesPending) {
			// The batch is copied so pendingMoves can be cleared and refilled while this batch
			// waits. movesQueue keeps it visible to b(), d() and c() until mover runs.
			final ArrayList<MoveInfo> moves = new ArrayList<>();
			moves.addAll(pendingMoves);
			movesQueue.add(moves);
			pendingMoves.clear();
			Runnable mover = new Runnable() {
				@Override
				public void run() {
					for (final MoveInfo moveInfo : moves) {
						final RecyclerView.w holder = moveInfo.holder;
						final int fromX = moveInfo.fromX;
						final int fromY = moveInfo.fromY;
						final int toX = moveInfo.toX;
						final int toY = moveInfo.toY;
						final View view = holder.a;
						final int deltaX = toX - fromX;
						final int deltaY = toY - fromY;
						// Only axes that actually moved are touched.
						if (deltaX != 0) {
							y.r(view).b(0.0F);
						}
						if (deltaY != 0) {
							y.r(view).c(0.0F);
						}
						final af anim = y.r(view);
						moveAnimations.add(holder);
						// finish the move once its duration has passed, independent of the listener
						Handler canceller = new Handler();
						canceller.postDelayed(new Runnable() {
							@Override
							public void run() {
								view.setLayerType(View.LAYER_TYPE_NONE, null);
								anim.a((aj)null);
								e(holder);
								moveAnimations.remove(holder);
								dispatchFinishedIfIdle();
								moveAnimations.size();
								animationCount--;
								
							}
						}, anim.a());
						anim.a(k).a(new NoopAnimatorListener() {
							@Override
							public void a(View view) {}
							
							@Override
							public void b(View view) {
								anim.a((aj)null);
								e(holder);
								moveAnimations.remove(holder);
								dispatchFinishedIfIdle();
								animationCount--;
							}
							
							@Override
							public void c(View view) {
								if (deltaX != 0) {
									y.a(view, 0.0F);
								}
								if (deltaY != 0) {
									y.b(view, 0.0F);
								}
							}
						}).c();
					}
					// All holders are now tracked in moveAnimations, so the batch can leave
					// movesQueue.
					moves.clear();
					movesQueue.remove(moves);
				}
			};
			
			// With removals in flight, moves are posted with delay j, the same value the removal
			// animations were given, so they start once removals finish. moves is non-empty here
			// because movesPending was true.
			if (removalsPending) {
				View view = moves.get(0).holder.a;
				y.a(view, mover, j);
			} else {
				mover.run();
			}
		}
		
		// change
		if (changesPending) {
			// Same copy-and-queue pattern as moves, so pendingChanges can refill while this batch
			// waits.
			final ArrayList<ChangeInfo> changes = new ArrayList<>();
			changes.addAll(pendingChanges);
			changesQueue.add(changes);
			pendingChanges.clear();
			Runnable changer = new Runnable() {
				@Override
				public void run() {
					for (final ChangeInfo change : changes) {
						RecyclerView.w oldHolder = change.oldHolder;
						// Either holder may be null. Each side animates only when its view exists.
						final View oldView = oldHolder == null ? null : oldHolder.a;
						RecyclerView.w newHolder = change.newHolder;
						final View newView = newHolder != null ? newHolder.a : null;
						if (oldView != null) {
							final af anim = y.r(oldView).a(l);
							changeAnimations.add(change.oldHolder);
							anim.b((float)(change.toX - change.fromX));
							anim.c(change.toY - change.fromY);
							anim.a(0.0F).a(new NoopAnimatorListener() {
								@Override
								public void a(View view) {}
								
								@Override
								public void b(View view) {
									anim.a((aj)null);
									y.c(view, 1.0F);
									y.a(view, 0.0F);
									y.b(view, 0.0F);
									e(change.oldHolder);
									changeAnimations.remove(change.oldHolder);
									dispatchFinishedIfIdle();
								}
							}).c();
						}
						if (newView != null) {
							final af oldViewAnim = y.r(newView);
							changeAnimations.add(change.newHolder);
							oldViewAnim.b(0.0F).c(0.0F).a(l).a(1.0F).a(new NoopAnimatorListener() {
								@Override
								public void a(View view) {}
								
								@Override
								public void b(View view) {
									oldViewAnim.a((aj)null);
									y.c(newView, 1.0F);
									y.a(newView, 0.0F);
									y.b(newView, 0.0F);
									e(change.newHolder);
									changeAnimations.remove(change.newHolder);
									dispatchFinishedIfIdle();
									animationCount--;
								}
							}).c();
						}
					}
					changes.clear();
					changesQueue.remove(changes);
				}
			};
			
			// Like moves, changes wait j when removals are pending.
			if (removalsPending) {
				RecyclerView.w holder = changes.get(0).oldHolder;
				y.a(holder.a, changer, this.j);
			} else {
				changer.run();
			}
		}
		
		// add
		if (additionsPending) {
			final ArrayList<RecyclerView.w> additions = new ArrayList<>();
			additions.addAll(pendingAdditions);
			additionsQueue.add(additions);
			pendingAdditions.clear();
			Runnable adder = new Runnable() {
				@Override
				public void run() {
					for (final RecyclerView.w holder : additions) {
						final af anim = y.r(holder.a);
						addAnimations.add(holder);
						anim.a(1.0F).a(i).a(new NoopAnimatorListener() {
							@Override
							public void a(View view) {}
							
							@Override
							public void b(View view) {
								anim.a((aj)null);
								e(holder);
								addAnimations.remove(holder);
								dispatchFinishedIfIdle();
							}
							
							@Override
							public void c(View view) {
								y.c(view, 1.0F);
							}
						}).c();
					}
					additions.clear();
					additionsQueue.remove(additions);
				}
			};
			
			// Moves and changes start together after removals, so additions wait for removals plus
			// the longer of the two. With j = 120, k = 250 and no changes, the delay is 120 + 250
			// = 370.
			if (removalsPending || movesPending || changesPending) {
				long removalDelay = removalsPending ? j : 0;
				long moveDelay = movesPending ? k : 0;
				long changeDelay = changesPending ? l : 0;
				long additionDelay = removalDelay + Math.max(moveDelay, changeDelay);
				View view = additions.get(0).a;
				y.a(view, adder, additionDelay);
			} else {
				adder.run();
			}
		}
	}
	
	@Override
	public final boolean a(RecyclerView.w item) {
		// Any earlier animation on this holder is ended first, so it is never tracked twice.
		stopAnimation(item);
		pendingRemovals.add(item);
		return true;
	}
	
	@Override
	public final boolean a(RecyclerView.w item, int fromX, int fromY, int toX, int toY) {
		final View view = item.a;
		// The offsets are read before stopAnimation resets the view, so the move starts from where
		// the view currently is.
		fromX += y.m(item.a);
		fromY += y.n(item.a);
		stopAnimation(item);
		int deltaX = toX - fromX;
		int deltaY = toY - fromY;
		// A zero-distance move ends at once, and false reports that nothing was queued.
		if (deltaX == 0 && deltaY == 0) {
			e(item);
			return false;
		}
		if (deltaX != 0) {
			// For example, fromX 10 and toX 40 give deltaX 30, stored as -30. mover later drives
			// that axis to 0.
			y.a(view, (float)-deltaX);
		}
		if (deltaY != 0) {
			y.b(view, (float)-deltaY);
		}
		pendingMoves.add(new MoveInfo(item, fromX, fromY, toX, toY));
		return true;
	}
	
	@Override
	public final boolean a(RecyclerView.w item, RecyclerView.w newItem,
			int fromLeft, int fromTop, int toLeft, int toTop) {
		// A change that keeps the same holder is handled as a plain move.
		if (item == newItem) {
			return a(item, fromLeft, fromTop, toLeft, toTop);
		}
		// These values are read before stopAnimation, so deltaX and deltaY use them and they can
		// be put back below. For example, from 0 to 100 with a previous value of 30 gives deltaX
		// 70.
		float prevTranslationX = y.m(item.a);
		float prevTranslationY = y.n(item.a);
		float prevAlpha = y.e(item.a);
		stopAnimation(item);
		int deltaX = (int)(toLeft - fromLeft - prevTranslationX);
		int deltaY = (int)(toTop - fromTop - prevTranslationY);
		// recover prev translation/alpha
		y.a(item.a, prevTranslationX);
		y.b(item.a, prevTranslationY);
		y.c(item.a, prevAlpha);
		// newItem may be null; then only the old view animates.
		if (newItem != null) {
			// carry over translation values
			stopAnimation(newItem);
			y.a(newItem.a, (float)-deltaX);
			y.b(newItem.a, (float)-deltaY);
			// The new view starts at 0.0F, and changer later brings it to 1.0F.
			y.c(newItem.a, 0.0F);
		}
		pendingChanges.add(new ChangeInfo(item, newItem, fromLeft, fromTop, toLeft, toTop));
		return true;
	}
	
	@Override
	public final boolean a(RecyclerView.w item, List<Object> payloads) {
		return !payloads.isEmpty() || super.a(item, payloads);
	}
	
	@Override
	public final boolean b() {
		// Busy while anything is pending, queued in a batch or running. dispatchFinishedIfIdle
		// relies on this.
		return !pendingAdditions.isEmpty() || !pendingChanges.isEmpty() || !pendingMoves.isEmpty()
				|| !pendingRemovals.isEmpty() || !moveAnimations.isEmpty() || !removeAnimations.isEmpty()
				|| !addAnimations.isEmpty() || !changeAnimations.isEmpty() || !movesQueue.isEmpty()
				|| !additionsQueue.isEmpty() || !changesQueue.isEmpty();
	}
	
	@Override
	public final boolean b(RecyclerView.w item) {
		stopAnimation(item);
		// Added views start at 0.0F, and the adder brings them to 1.0F.
		y.c(item.a, 0.0F);
		pendingAdditions.add(item);
		return true;
	}
	
	@Override
	public final void d() {
		// Pending work never started, so it is ended directly. Lists are walked backwards so that
		// removing by index skips nothing.
		for (int i = pendingMoves.size() - 1; i >= 0; i--) {
			MoveInfo moveInfo = pendingMoves.get(i);
			View view = moveInfo.holder.a;
			y.b(view, 0.0F);
			y.a(view, 0.0F);
			e(moveInfo.holder);
			pendingMoves.remove(i);
		}
		for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
			RecyclerView.w item = pendingRemovals.get(i);
			e(item);
			pendingRemovals.remove(i);
		}
		for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
			RecyclerView.w item = pendingAdditions.get(i);
			View view = item.a;
			y.c(view, 1.0F);
			e(item);
			pendingAdditions.remove(i);
		}
		for (int i = pendingChanges.size() - 1; i >= 0; i--) {
			ChangeInfo change = pendingChanges.get(i);
			endChangeAnimation(change);
		}
		pendingChanges.clear();
		// If only pending work existed, there is nothing left to cancel.
		if (!b()) {
			return;
		}
		for (int i = movesQueue.size() - 1; i >= 0; i--) {
			ArrayList<MoveInfo> moves = movesQueue.get(i);
			for (int j = moves.size() - 1; j >= 0; j--) {
				MoveInfo moveInfo = moves.get(j);
				View view = moveInfo.holder.a;
				y.b(view, 0.0F);
				y.a(view, 0.0F);
				e(moveInfo.holder);
				moves.remove(j);
				if (moves.isEmpty()) {
					movesQueue.remove(moves);
				}
			}
		}
		for (int i = additionsQueue.size() - 1; i >= 0; i--) {
			ArrayList<RecyclerView.w> additions = additionsQueue.get(i);
			for (int j = additions.size() - 1; j >= 0; j--) {
				RecyclerView.w item = additions.get(j);
				y.c(item.a, 1.0F);
				e(item);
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
				if (changes.isEmpty()) {
					changesQueue.remove(changes);
				}
			}
		}
		// Running animations are cancelled only after the queued batches have been emptied.
		cancelAnimations(removeAnimations);
		cancelAnimations(moveAnimations);
		cancelAnimations(addAnimations);
		cancelAnimations(changeAnimations);
		e();
	}
	
	private void cancelAnimations(List<RecyclerView.w> holders) {
		int count = holders.size();
		for (int i = count - 1; i >= 0; i--) {
			RecyclerView.w item = holders.get(i);
			View view = item.a;
			y.r(view).b();
		}
	}
	
	/**
	 * e() is called only once b() is false, meaning nothing is pending, queued or running.
	 */
	final void dispatchFinishedIfIdle() {
		if (!b()) {
			e();
		}
	}
	
	private void endChangeAnimation(ChangeInfo changeInfo) {
		if (changeInfo.oldHolder != null) {
			clearChangeInfo(changeInfo, changeInfo.oldHolder);
		}
		if (changeInfo.newHolder != null) {
			clearChangeInfo(changeInfo, changeInfo.newHolder);
		}
	}
	
	/**
	 * Returns false when item is neither side of changeInfo. Nulling the matched side lets callers
	 * see when both sides are done.
	 */
	private boolean clearChangeInfo(ChangeInfo changeInfo, RecyclerView.w item) {
		if (changeInfo.newHolder == item) {
			changeInfo.newHolder = null;
		} else if (changeInfo.oldHolder == item) {
			changeInfo.oldHolder = null;
		} else {
			return false;
		}
		y.c(item.a, 1.0F);
		y.a(item.a, 0.0F);
		y.b(item.a, 0.0F);
		e(item);
		return true;
	}
	
	@Override
	public final void c(RecyclerView.w item) {
		// Drops item from every pending list, queued batch and running list, resetting its view
		// wherever it is found.
		View view = item.a;
		y.r(view).b();
		for (int i = pendingMoves.size() - 1; i >= 0; i--) {
			MoveInfo moveInfo = pendingMoves.get(i);
			if (moveInfo.holder == item) {
				y.b(view, 0.0F);
				y.a(view, 0.0F);
				e(item);
				pendingMoves.remove(i);
			}
		}
		clearChangesFor(pendingChanges, item);
		if (pendingRemovals.remove(item)) {
			y.c(view, 1.0F);
			e(item);
		}
		if (pendingAdditions.remove(item)) {
			y.c(view, 1.0F);
			e(item);
		}
		for (int i = changesQueue.size() - 1; i >= 0; i--) {
			ArrayList<ChangeInfo> changes = changesQueue.get(i);
			clearChangesFor(changes, item);
			if (changes.isEmpty()) {
				changesQueue.remove(i);
			}
		}
		for (int i = movesQueue.size() - 1; i >= 0; i--) {
			ArrayList<MoveInfo> moves = movesQueue.get(i);
			for (int j = moves.size() - 1; j >= 0; j--) {
				MoveInfo moveInfo = moves.get(j);
				if (moveInfo.holder == item) {
					y.b(view, 0.0F);
					y.a(view, 0.0F);
					e(item);
					moves.remove(j);
					if (moves.isEmpty()) {
						movesQueue.remove(i);
					}
					// Only the first match in each batch is handled.
					break;
				}
			}
		}
		for (int i = additionsQueue.size() - 1; i >= 0; i--) {
			ArrayList<RecyclerView.w> additions = additionsQueue.get(i);
			if (additions.remove(item)) {
				y.c(view, 1.0F);
				e(item);
				if (additions.isEmpty()) {
					additionsQueue.remove(i);
				}
			}
		}
		removeAnimations.remove(item);
		addAnimations.remove(item);
		changeAnimations.remove(item);
		moveAnimations.remove(item);
		// This may have been the last tracked holder.
		dispatchFinishedIfIdle();
	}
	
	private void stopAnimation(RecyclerView.w item) {
		android.support.v4.a.a.a(item.a);
		c(item); // end all animations
	}
	

	private void clearChangesFor(List<ChangeInfo> changes, RecyclerView.w item) {
		for (int i = changes.size() - 1; i >= 0; i--) {
			ChangeInfo change = changes.get(i);
			if (clearChangeInfo(change, item)) {
				// A change is dropped only after both of its holders are cleared.
				if (change.oldHolder == null && change.newHolder == null) {
					changes.remove(change);
				}
			}
		}
	}
	
	/**
	 * Old and new holder of one change. Either may be null, and each is set to null as its side is
	 * ended.
	 */
	static final class ChangeInfo {
		public RecyclerView.w oldHolder;
		public RecyclerView.w newHolder;
		public int fromX;
		public int fromY;
		public int toX;
		public int toY;
		
		private ChangeInfo(RecyclerView.w oldHolder, RecyclerView.w newHolder) {
			this.oldHolder = oldHolder;
			this.newHolder = newHolder;
		}
		
		private ChangeInfo(RecyclerView.w oldHolder, RecyclerView.w newHolder, int fromX, int fromY, int toX, int toY) {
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
	
	private static final class MoveInfo {
		public RecyclerView.w holder;
		public int fromX;
		public int fromY;
		public int toX;
		public int toY;
		
		private MoveInfo(RecyclerView.w holder, int fromX, int fromY, int toX, int toY) {
			this.holder = holder;
			this.fromX = fromX;
			this.fromY = fromY;
			this.toX = toX;
			this.toY = toY;
		}
	}
	
	/**
	 * Empty callbacks, so each listener overrides only the ones it needs.
	 */
	static class NoopAnimatorListener implements aj {
		@Override
		public void a(View view) {
			
		}
		
		@Override
		public void b(View view) {
			
		}
		
		@Override
		public void c(View view) {
			
		}
	}
}
