/*
 * Supplies small reusable objects for the JSAArrayUtil function interfaces: filters that accept or
 * reject one value, map functions that convert a value or pull one item out of a map, tuple or
 * triple, and matchers that compare one map entry with a fixed value. Each object keeps only what
 * its constructor was given, so one instance can be reused across calls.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

public class JSAFilterUtil {

	/**
	 * Filter to keep only non-null values
	 * @param <T>
	 */
	public static class NonNullFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

		@Override
		public boolean test(T x) {

			// Every non-null value passes, empty strings and zero included; only null is rejected.
			if(x == null) return false;
			return true;
		}
	}

	public static class NonNegativeFilterFunction<T extends Number> implements JSAArrayUtil.FilterFunction<T> {

		@Override
		public boolean test(T input) {
			
			// The test is strictly greater than zero, so 0 and -0.0 fail along with negatives and
			// null; NaN also fails because any comparison with NaN is false.
			return input != null && input.doubleValue() > 0;
		}
	}

	public static class IncludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

		/**
		 * The values that test accepts; set by the constructor.
		 */
		private Collection<T> included;
		
		public IncludeFilterFunction(Collection<T> included) {
			
			// The collection is kept by reference, so adding to it later widens what test accepts.
			this.included = included;
		}

		@Override
		public boolean test(T target) {

			return included.contains(target);
		}
	}
	
	public static class ExcludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {
		
		private final Collection<T> excluded;
		
		public ExcludeFilterFunction(Collection<T> excluded) {
			
			if(excluded == null) throw new IllegalArgumentException();
			this.excluded = excluded;
		}

		@Override
		public boolean test(T target) {

			// Passes each value the collection does not contain, the inverse of
			// IncludeFilterFunction.
			return !excluded.contains(target);
		}
	}
	
	/**
	 * Map to convert object to string value
	 * @param <T>
	 */
	public static final class ObjectToStringMapFunction<T> implements JSAArrayUtil.MapFunction<T, String> {
		
		@Override
		public String apply(T input) {
			
			return toStringValue(input);
		}
		
		/**
		 * Derivable value output function
		 */
		public String toStringValue(T input) {
			
			// A null input throws NullPointerException; ObjectToLogStringMapFunction maps null to
			// text instead.
			return input.toString();
		}
	}
	
	public static final class StringToDoubleMapFunction implements JSAArrayUtil.MapFunction<String, Double> {

		@Override
		public Double apply(String input) {
			
			// Text that is not a number, such as "abc", throws NumberFormatException; "1e3" gives
			// 1000.0.
			return Double.parseDouble(input);
		}
	}
	
	/**
	 * Map to convert object to string value
	 * @param <T>
	 */
	public static final class ObjectToLogStringMapFunction<T> implements JSAArrayUtil.MapFunction<T, String> {
		
		@Override
		public String apply(T input) {
			
			return toLogString(input);
		}
		
		/**
		 * Derivable value output function
		 */
		public String toLogString(T input) {
			
			// Null maps to the text "null" instead of throwing.
			if(input == null) return "null";
			return input.toString();
		}
	}
	
	public static final class StringToIntegerMapFunction implements JSAArrayUtil.MapFunction<String, Integer> {

		@Override
		public Integer apply(String input) {
			
			// Only whole decimal integers parse: "42" gives 42, while "4.2" or a value past
			// Integer.MAX_VALUE throws NumberFormatException.
			return Integer.parseInt(input);
		}
	}
	
	public static final class MapItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<Map<S, T>, T> {
		
		private S key;
		
		public MapItemMapFunction(S key) {
			
			this.key = key;
		}
		
		@Override
		public T apply(Map<S, T> input) {
			
			// Under the usual Map contract a missing key yields null.
			return input.get(key);
		}
	}
	
	public static final class MapItemIndexOfFunction<S, T> implements JSAArrayUtil.IndexOfFunction<Map<S, T>> {
		
		private S key;
		private T value;
		
		public MapItemIndexOfFunction(S key, T value) {
			
			this.key = key;
			this.value = value;
		}
		
		@Override
		public boolean matches(Map<S, T> input) {
			
			// The map must hold a non-null value under the key, since equals is called on what get
			// returns.
			return input.get(key).equals(value);
		}
	}
	
	public static final class MapItemFindFunction<S, T> implements JSAArrayUtil.FindFunction<Map<S, T>> {
		
		private S key;
		private T value;
		
		public MapItemFindFunction(S key, T value) {
			
			this.key = key;
			this.value = value;
		}
		
		@Override
		public boolean matches(Map<S, T> input) {
			
			return input.get(key).equals(value);
		}
	}
	
	public static class FirstTupleItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<JSATuple<S, T>, S> {

		@Override
		public S apply(JSATuple<S, T> input) {

			return input.first();
		}
	}
	
	public static class SecondTupleItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<JSATuple<S, T>, T> {

		@Override
		public T apply(JSATuple<S, T> input) {

			return input.second();
		}
	}
	
	public static class FirstTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, S> {

		@Override
		public S apply(JSATriple<S, T, U> input) {

			return input.first();
		}
	}
	
	public static class SecondTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, T> {

		@Override
		public T apply(JSATriple<S, T, U> input) {

			return input.second();
		}
	}

	public static class ThirdTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, U> {

		@Override
		public U apply(JSATriple<S, T, U> input) {

			return input.third();
		}
	}
}
