/*
 * Keeps one method's source line numbers without duplicates. write emits them as a single
 * comma-separated line in ascending order, and read parses that line back. equals and hashCode
 * depend only on the set contents.
 */
package com.zalvolin.debug.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LineNumberSet {

	final Set<Integer> values = new HashSet<>();

	public final int getMax() {
		// An empty set yields -1.
		int max = -1;
		for (Integer i : this.values)
			if (i.intValue() > max)
				max = i.intValue();
		return max;
	}

	public final int getMin() {
		// An empty set yields Integer.MAX_VALUE, so getMin greater than getMax means no lines.
		int min = Integer.MAX_VALUE;
		for (Integer i : this.values)
			if (i.intValue() < min)
				min = i.intValue();
		return min;
	}

	public final int size() {
		return this.values.size();
	}

	public final List toSortedList() {
		List list = new ArrayList();

		for (Integer integer : this.values)
			list.add(integer);

		Collections.sort(list);

		return list;
	}

	public final void write(Writer writer) {
		try {
			List list = toSortedList();
			for (int j = 0; j < list.size(); j++) {
				writer.write(((Integer) list.get(j)).toString());
				if (j < list.size() - 1)
					writer.write(",");
			}
			writer.write("\n");
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public static LineNumberSet read(BufferedReader reader) {
		try {
			String[] s = reader.readLine().split(",");
			LineNumberSet set = new LineNumberSet();

			for (String string : s) {
				// Splitting an empty line yields one empty string, which is skipped so an empty
				// set round-trips.
				if (string.equals(""))
					continue;
				set.values.add(Integer.parseInt(string));
			}

			return set;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public final int hashCode() {
		return 31 + this.values.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineNumberSet other = (LineNumberSet) obj;
		if (!this.values.equals(other.values))
			return false;
		return true;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
