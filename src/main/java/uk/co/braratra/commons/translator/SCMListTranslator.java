/*
 * Computes the list operations that turn a source list into a target list. Every item is wrapped
 * in a one-element array as a box, so equal items stay distinct and are found again by identity
 * while a working copy is rearranged step by step. The working copy replays the deletes, the add
 * and each move exactly as SCMListTranslationPerformer will, so each recorded index is valid at
 * the moment it is applied. A TranslationResult wraps the list, or marks it unsuccessful when it
 * is too long.
 */
package uk.co.braratra.commons.translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Works out the operations (deletes, one add of the missing items at the end, then moves) that turn
 * a source list into a target list, keeping the longest run of items already in order and moving
 * only the rest. Items match by {@code sourceItem.equals(targetItem)}, so only source items need a
 * working {@code equals}.
 */
public final class SCMListTranslator {

	/** One change to a list; {@link SCMListTranslationPerformer} applies it. */
	public interface Operation<T> {
	}

	/** Appends the items at the end. */
	public static final class AddItemsOperation<T> implements Operation<T> {
		private final List<T> mItems;

		AddItemsOperation(final List<T> items) {
			mItems = items;
		}

		public List<T> getItems() {
			return mItems;
		}

		@Override
		public String toString() {
			return "add" + mItems;
		}
	}

	/** Takes the item out at the from index and puts it back at the to index (of the list without it). */
	public static final class MoveItemOperation<T> implements Operation<T> {
		private final T mItem;
		private final int mFromIndex;
		private final int mToIndex;

		MoveItemOperation(final T item, final int fromIndex, final int toIndex) {
			mItem = item;
			mFromIndex = fromIndex;
			mToIndex = toIndex;
		}

		public T getItem() {
			return mItem;
		}

		public int getFromIndex() {
			return mFromIndex;
		}

		public int getToIndex() {
			return mToIndex;
		}

		@Override
		public String toString() {
			return "move[" + mItem + " " + mFromIndex + "->" + mToIndex + "]";
		}
	}

	/** Removes the item. */
	public static final class DeleteItemOperation<T> implements Operation<T> {
		private final T mItem;

		DeleteItemOperation(final T item) {
			mItem = item;
		}

		public T getItem() {
			return mItem;
		}

		@Override
		public String toString() {
			return "delete[" + mItem + "]";
		}
	}

	/** The operations, or none and unsuccessful when more than the maximum would be needed. */
	public static final class TranslationResult<T> {
		private final boolean mSuccessful;
		private final List<Operation<T>> mOperations;

		TranslationResult(final boolean successful, final List<Operation<T>> operations) {
			mSuccessful = successful;
			mOperations = operations;
		}

		public boolean isSuccessful() {
			return mSuccessful;
		}

		public List<Operation<T>> getOperations() {
			return mOperations;
		}
	}

	/**
	 * Example: with source [A, B, C] and target [C, A, D], C and A pair up and B gets a delete. D
	 * goes into one add, leaving working order A, C, D with target positions 1, 0, 2. The longest
	 * increasing run is 1, 2, so A and D stay. Only C moves, from 1 to 0, giving delete B, add
	 * [D], move C 1->0.
	 */
	public <T> TranslationResult<T> translate(final List<? extends T> source, final List<? extends T> target, final int maxOperations) {
		final List<Operation<T>> operations = new ArrayList<>();

		// pair each target item with the first unpaired equal source item
		final Object[] paired = new Object[target.size()];
		// used marks source items already taken, so with duplicates each equal source item pairs
		// with at most one target item; boxes keeps the box made for each paired source index.
		final boolean[] used = new boolean[source.size()];
		final Object[] boxes = new Object[source.size()];
		final List<T> added = new ArrayList<>();
		final List<Object> addedBoxes = new ArrayList<>();
		for (int t = 0; t < target.size(); t++) {
			// The paired[t] == null test ends the scan at the first match.
			for (int s = 0; s < source.size() && paired[t] == null; s++) {
				if (!used[s] && source.get(s).equals(target.get(t))) {
					used[s] = true;
					paired[t] = boxes[s] = new Object[] {source.get(s)};
				}
			}
			// No source item matches, so the target item itself is boxed and goes into the add
			// operation.
			if (paired[t] == null) {
				paired[t] = new Object[] {target.get(t)};
				added.add(target.get(t));
				addedBoxes.add(paired[t]);
			}
		}

		final List<Object> working = new ArrayList<>();
		// The working list mirrors the list after the deletes, with paired source items in their
		// source order.
		for (int s = 0; s < source.size(); s++) {
			if (used[s]) {
				working.add(boxes[s]);
			} else {
				operations.add(new DeleteItemOperation<T>(source.get(s)));
			}
		}
		// All new items go into one operation at the end, so the moves below start from source
		// order followed by the additions.
		if (!added.isEmpty()) {
			operations.add(new AddItemsOperation<>(added));
			working.addAll(addedBoxes);
		}

		// keep the longest increasing run of target positions, move every other item after its
		// target predecessor
		final List<Object> desired = Arrays.asList(paired);
		// positions[i] is the target index of the i-th working item; every working box is also in
		// desired, so no entry is -1.
		final int[] positions = new int[working.size()];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = indexOf(desired, working.get(i));
		}
		final boolean[] kept = new boolean[desired.size()];
		// Items whose target positions form an increasing run are already in target order relative
		// to each other, so they stay where they are.
		for (final int position : longestIncreasing(positions)) {
			kept[position] = true;
		}
		// Going up through t, each moved item lands directly after desired[t - 1], which was
		// either kept or moved in an earlier step.
		for (int t = 0; t < desired.size(); t++) {
			if (!kept[t]) {
				final int from = indexOf(working, desired.get(t));
				working.remove(from);
				// The to index is measured after the removal, as MoveItemOperation and the
				// performer expect; for t == 0 the item goes to the front.
				final int to = t == 0 ? 0 : indexOf(working, desired.get(t - 1)) + 1;
				working.add(to, desired.get(t));
				// For a paired item the box holds the source item, and for an added item it holds
				// the target item.
				@SuppressWarnings("unchecked") final T item = (T) ((Object[]) desired.get(t))[0];
				operations.add(new MoveItemOperation<>(item, from, to));
			}
		}

		// The limit is checked only after all operations are built. Over the limit the result is
		// unsuccessful with an empty list. A limit of zero accepts only lists that need no change,
		// and a negative limit accepts nothing.
		if (operations.size() > maxOperations) {
			return new TranslationResult<>(false, Collections.<Operation<T>>emptyList());
		}
		return new TranslationResult<>(true, operations);
	}

	/**
	 * Searches by identity, so a box is found even among several equal items; returns -1 when the
	 * box is absent.
	 */
	private static int indexOf(final List<Object> list, final Object item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** The values of one longest strictly increasing subsequence. */
	private static List<Integer> longestIncreasing(final int[] values) {
		// Quadratic dynamic programme: length[i] is the longest run ending at i, and previous[i]
		// is the index before i in that run, or -1 at a run's start.
		final int[] length = new int[values.length];
		final int[] previous = new int[values.length];
		int best = -1;
		for (int i = 0; i < values.length; i++) {
			length[i] = 1;
			previous[i] = -1;
			for (int j = 0; j < i; j++) {
				if (values[j] < values[i] && length[j] + 1 > length[i]) {
					length[i] = length[j] + 1;
					previous[i] = j;
				}
			}
			// The strict > keeps the earliest end among equally long runs.
			if (best < 0 || length[i] > length[best]) {
				best = i;
			}
		}
		final List<Integer> run = new ArrayList<>();
		// Walks back from the best end, so the values come out last first; the caller uses them
		// only as a set. An empty array gives an empty list.
		for (int i = best; i >= 0; i = previous[i]) {
			run.add(values[i]);
		}
		return run;
	}
}
