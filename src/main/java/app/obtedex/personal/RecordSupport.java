/*
 * Static helpers that build hash codes and record-style strings from field values. Each hash
 * overload folds its arguments left to right as h = h * 31 + fieldHash, using Long.hashCode,
 * Boolean.hashCode or the null-tolerant Objects.hashCode, so a null field adds 0.
 */
package app.obtedex.personal;

import java.util.Objects;

public final class RecordSupport {
	public static int hash(long first, long second, Object third, Object fourth, Object fifth, Object sixth) {
		return ((((Long.hashCode(first) * 31 + Long.hashCode(second)) * 31
			+ Objects.hashCode(third)) * 31 + Objects.hashCode(fourth)) * 31
			+ Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth);
	}

	public static int hash(long first, long second, Object third, Object fourth) {
		return ((Long.hashCode(first) * 31 + Long.hashCode(second)) * 31
			+ Objects.hashCode(third)) * 31 + Objects.hashCode(fourth);
	}

	/**
	 * For example hash(1L, null) gives 1 * 31 + 0 = 31; larger results silently wrap on int
	 * overflow.
	 */
	public static int hash(long first, Object second) {
		return Long.hashCode(first) * 31 + Objects.hashCode(second);
	}

	public static int hash(Object first, Object second, Object third) {
		return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31
			+ Objects.hashCode(third);
	}

	public static int hash(boolean first, Object second) {
		return Boolean.hashCode(first) * 31 + Objects.hashCode(second);
	}

	public static int hash(boolean first, Object second, Object third) {
		return (Boolean.hashCode(first) * 31 + Objects.hashCode(second)) * 31
			+ Objects.hashCode(third);
	}

	public static String recordToString(Object[] values, Class<?> type, String names) {
		// Names arrive as one semicolon-separated string and pair with values by index, so values
		// needs at least as many elements as there are names; an empty string gives output like
		// Type[].
		String[] fields = names.length() == 0 ? new String[0] : names.split(";");
		StringBuilder builder = new StringBuilder();
		builder.append(type.getSimpleName()).append("[");

		for (int i = 0; i < fields.length; i++) {
			builder.append(fields[i]).append("=").append(values[i]);
			if (i != fields.length - 1) {
				builder.append(", ");
			}
		}

		builder.append("]");
		return builder.toString();
	}
}
