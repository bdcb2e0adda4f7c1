/*
 * Applies one list operation to a copy of the list and returns the copy, leaving the argument
 * untouched. Feeding it a translation's operations one by one, in order, walks the source list
 * towards the target.
 */
package uk.co.braratra.commons.translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies one {@link SCMListTranslator} operation to a copy of a list.
 */
public final class SCMListTranslationPerformer {

	public <T> List<T> perform(final List<T> list, final SCMListTranslator.Operation<T> operation) {
		final List<T> result = new ArrayList<>(list);
		if (operation instanceof SCMListTranslator.AddItemsOperation) {
			result.addAll(((SCMListTranslator.AddItemsOperation<T>) operation).getItems());
		} else if (operation instanceof SCMListTranslator.MoveItemOperation) {
			final SCMListTranslator.MoveItemOperation<T> move = (SCMListTranslator.MoveItemOperation<T>) operation;
			// The remove happens first, so the to index counts positions in the list without the
			// moved item; an index out of range throws IndexOutOfBoundsException.
			result.add(move.getToIndex(), result.remove(move.getFromIndex()));
		} else if (operation instanceof SCMListTranslator.DeleteItemOperation) {
			// Removes the first element equal to the item, or nothing when there is none.
			result.remove(((SCMListTranslator.DeleteItemOperation<T>) operation).getItem());
		} else {
			throw new IllegalArgumentException("unknown operation: " + operation);
		}
		return result;
	}
}
