package com.obvovik.visualizations.story;

/**
 * Statistics over a series of numeric strings whose timestamps line up index for index with the
 * values.
 */
public class SeriesStats {

	public SymbolValues series;

	public SeriesStats(SymbolValues series) {
		this.series = series;
	}

	/**
	 * Each value is parsed with Float.valueOf, so a non-numeric entry throws
	 * NumberFormatException. An empty series gives 0f/0, which is NaN.
	 */
	public float average() {
		float sum = 0;
		for (int i = 0; i < series.values.size(); i++) {
			sum += Float.valueOf(series.values.get(i));
		}
		return (sum / series.values.size());
	}

	public String getValue(int index) {
		if (index >= 0 && index < series.values.size()) {
			return series.values.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Returns the value as is (a string).
	 * 
	 * @param target the timestamp to look for
	 * @param tolerance the largest distance (exclusive) accepted for the nearest timestamp
	 * @return the value at the target or nearest timestamp, or null if none is within tolerance
	 */
	public String getValueNear(long target, long tolerance) {
		String value = null;

		int index = series.timestamps.indexOf(target);

		if (index != -1) {
			value = series.values.get(index);
		} else {
			// With no exact match, the nearest timestamp is taken, and the strict < keeps the
			// earlier index on ties. For example, with timestamps 100 and 200, target 160 and
			// tolerance 50, the distance of 40 picks the value at 200. An empty series always
			// returns null.
			int candidateIndex = 0;
			long minDistance = Long.MAX_VALUE;

			for (int i = 0, size = series.values.size(); i < size; ++i) {
				long dist = series.timestamps.get(i) - target;

				if (Math.abs(dist) < minDistance) {
					candidateIndex = i;
					minDistance = Math.abs(dist);
				}
			}

			if (minDistance < tolerance) {
				value = series.values.get(candidateIndex);
			}
		}

		return value;
	}

	public float max() {
		// The lowest float, so zero or negative values can be the largest; an empty series returns
		// it.
		float currentMax = -Float.MAX_VALUE;
		for (int i = 0; i < series.values.size(); i++) {
			if (Float.valueOf(series.values.get(i)) > currentMax) {
				currentMax = Float.valueOf(series.values.get(i));
			}
		}
		return currentMax;
	}

	public int size() {
		// -1 marks a missing series, which keeps it distinct from an empty one (0).
		if (this.series != null) {
			return this.series.values.size();
		} else {
			return -1;
		}
	}
	
	/**
	 * Values are joined as stored, without quoting. An empty series gives "".
	 */
	public String toCsv() {
		StringBuffer b = new StringBuffer();
		
		for (int i = 0; i < series.values.size(); ++i) {
			b.append(series.values.get(i));
			
			if (i < series.values.size() - 1) {
				b.append(",");
			}
		}
		
		return b.toString();
	}
}
