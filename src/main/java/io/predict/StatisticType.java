/*
 * Summary statistic kinds, each mapped by getLabel() to a short text label such as "25%" or
 * "sample_count".
 */
package io.predict;

public enum StatisticType {
	PERCENTILE_25,
	PERCENTILE_50,
	PERCENTILE_75,
	MAX,
	MIN,
	MEAN,
	MEDIAN,
	SAMPLE_COUNT;
	
	public String getLabel(){
		switch(this){
			case PERCENTILE_25:
				return "25%";
			case PERCENTILE_50:
				return "50%";
			case PERCENTILE_75:
				return "75%";
			case MAX:
				return "max";
			case MIN:
				return "min";
			case MEAN:
				return "mean";
			case MEDIAN:
				return "median";
			case SAMPLE_COUNT:
				return "sample_count";
		}
		// This line is reached only by a constant that has no case above.
		return "";
	}
}
